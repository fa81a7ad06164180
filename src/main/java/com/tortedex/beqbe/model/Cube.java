/*
 * Full cube record built from the server's JSON: its metadata, its creator's profile, its
 * ingredient blocks, and links to similar and listed cubes.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Cube implements Serializable {
    public int id;
    /**
     * Starts as the empty string rather than null, so a cube that never had a name set still has
     * one.
     */
    public String name = "";
    public int privacy_level;
    public int creator_user_id;
    public int creator_profile_id;
    public Profile creator;
    /**
     * A code starting with "v" marks a video cube.
     */
    public String code;
    public String type;
    public String slug;
    public Asset thumbnail;
    public boolean saved_by_user;
    public boolean scheduled;
    /**
     * In yyyy-MM-dd'T'HH:mm:ssZ form.
     */
    public String scheduledDate;
    /**
     * Never null: the service clears and refills it in place.
     */
    public List<Ingredient> ingredients = new ArrayList<>();
    /**
     * Not read by Gson: the profile_info members are copied in by hand as strings.
     */
    public HashMap<String, String> profileInfo = new HashMap<>();
    /**
     * These lists start empty, and Gson keeps the field initializers when a member is absent, so
     * such cubes can be iterated without null checks.
     */
    public List<Cube> similar_qubes = new ArrayList<>();
    public List<Integer> category_ids = new ArrayList<>();
    public List<String> tag_list = new ArrayList<>();
    public int comments_count;
    /**
     * Unlike the lists above, galleries and listings have no default and stay null when absent.
     */
    public List<GalleryItem> galleries;
    public List<ListingItems> listings;
}
