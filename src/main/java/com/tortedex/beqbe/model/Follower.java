/*
 * Serializable entry for a follower whose identity rests on user_id alone.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Follower implements Serializable {
    public String name;
    public String thumbnail;
    public int user_id;

    /**
     * Followers are the same user when their user_id matches, so cached lists can drop repeats.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Follower && ((Follower) o).user_id == user_id;
    }

    /**
     * Returns user_id itself, so equal entries hash alike as equals requires; name and thumbnail
     * play no part in either.
     */
    @Override
    public int hashCode() {
        return user_id;
    }
}
