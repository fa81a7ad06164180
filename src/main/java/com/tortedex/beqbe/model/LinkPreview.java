/*
 * Serializable preview of a link: its URL, a description and an image address.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class LinkPreview implements Serializable {
    public String url;
    public String description;
    public String imageUrl;
}
