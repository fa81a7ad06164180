/*
 * Serializable box summary: its id, its display name and a thumbnail reference.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class BoxNew implements Serializable {
    public int id;
    public String name;
    public String thumbnail;
}
