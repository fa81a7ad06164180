/*
 * Serializable profile whose identity is its full JSON form, so two separately fetched copies
 * compare by content.
 */
package com.tortedex.beqbe.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class Profile implements Serializable {
    public int id;
    public int creator_user_id;
    public String name;
    public String description;
    public String thumbnail;
    public PersonalData personalData;
    public String person_type;
    public ArrayList<Integer> category_ids = new ArrayList<>();
    public ArrayList<Link> links;

    /**
     * Profiles are equal when all their content is, so a refetched unchanged profile is seen as
     * the same one.
     */
    @Override
    public boolean equals(Object o) {
        // Both sides are serialized with new Gson instances and the strings are compared. Every
        // field, links and personalData included, must therefore match, and each call pays for two
        // full serializations.
        return o instanceof Profile && new Gson().toJson(this).equals(new Gson().toJson(o));
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON string that equals compares, which keeps hashCode consistent with
        // equals.
        return new Gson().toJson(this).hashCode();
    }
}
