/*
 * Named list of followed users, with a copy constructor for rebuilding from another collection.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Followeds extends ArrayList<Followed> {
    public Followeds() {
    }

    /**
     * Copies the elements in the source collection's iteration order.
     */
    public Followeds(Collection<? extends Followed> followeds) {
        super(followeds);
    }
}
