/*
 * Named list of followers, with a copy constructor for rebuilding from another collection.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Followers extends ArrayList<Follower> {
    public Followers() {
    }

    /**
     * Copies the elements in the source collection's iteration order.
     */
    public Followers(Collection<? extends Follower> followers) {
        super(followers);
    }
}
