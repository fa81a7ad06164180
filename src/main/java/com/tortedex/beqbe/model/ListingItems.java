/*
 * Mirrors the nested JSON shape listing, then qubes, then attached_qube, so the cube at index i is
 * reached as listing.qubes.get(i).attached_qube.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.List;

/**
 * One listing of related cubes.
 */
public class ListingItems implements Serializable {
    public Listing listing;

    public static class Listing implements Serializable {
        public int id;
        public List<Item> qubes;
    }

    public static class Item implements Serializable {
        public Cube attached_qube;
    }
}
