/*
 * Serializable alert that Gson builds from push JSON, with its sender, read state and an optional
 * attached cube.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

public class Alert implements Serializable {
    public int id;
    public String text;
    public Date date;
    /**
     * Filled in by the service from date; not part of the JSON.
     */
    public String dateParsed;
    public boolean unread;
    public Conversator conversator;
    public Cube attached_qube;

    /**
     * True when the alert carries no cube.
     */
    public boolean isCubeNull() {
        return attached_qube == null;
    }
}
