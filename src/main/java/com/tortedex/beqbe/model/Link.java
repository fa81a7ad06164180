/*
 * Profile link: a server id and a URL; it is also sent as a request body.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Link implements Serializable {
    public int id;
    public String url;
}
