/*
 * Serializable gallery: an id and the assets it shows.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.List;

public class GalleryItem implements Serializable {
    public int id;
    public List<Asset> file_names;
}
