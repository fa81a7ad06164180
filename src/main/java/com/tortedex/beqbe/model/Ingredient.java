/*
 * Serializable block of a cube. It mixes fields parsed from the server with local editing flags
 * and paths. Position drives the sort order, and getOriginalUrl turns a stored text into a full
 * address.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One block of a cube. Ingredients sort by their position in the cube.
 */
public class Ingredient implements Serializable, Comparable<Ingredient> {
    public int id;
    public String title;
    public String text;
    public String kind;
    /**
     * The only key compareTo uses; ingredients with the same position compare as equal.
     */
    public int position;
    public int gap;
    public Asset asset;
    public Configs configs;
    public HashMap<String, String> configsMap;
    public int element_id;
    public String element_type;
    public String imgCaption;
    public String imgLink;
    /**
     * Matches a local ingredient with its server copy; 0 means unset.
     */
    public int hashCode;
    public String content_modified_at;

    // Local state, kept from the cached copy
    public String filePath;
    public String videoPath;
    public int positionOld;
    public int adapterPos;
    public boolean isNew;
    public boolean uploaded;
    public boolean update_position;
    public boolean update;
    public boolean updateMedia;
    public boolean updateTitle;

    /**
     * A text that is already a URL is returned as it is; otherwise it is a file id on the CDN.
     */
    public String getOriginalUrl(String text) {
        if (text.startsWith("http")) {
            return text;
        }
        return String.format("https://cdn.example/%s", text);
    }

    @Override
    public int compareTo(Ingredient other) {
        // Integer.compare avoids the overflow that subtracting positions could cause. Ties give 0,
        // so a stable sort keeps the existing order of ingredients that share a position.
        return Integer.compare(position, other.position);
    }

    /**
     * Nested config of an ingredient: a URL and an asset.
     */
    public static class Configs implements Serializable {
        public String url;
        public Asset asset;
    }
}
