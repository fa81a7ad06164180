/*
 * Serializable contact with a name, a thumbnail and a selection flag.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Friend implements Serializable {
    public String name;
    public String thumbnail;
    public boolean selected;
}
