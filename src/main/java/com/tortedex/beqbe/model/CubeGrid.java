/*
 * One flattened tile with its date already split into day, month number, year and hour for
 * calendar layout.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/**
 * A cube tile of a grid or of the agenda.
 */
public class CubeGrid implements Serializable {
    public int id;
    public String name;
    /**
     * Starts empty rather than null, so a tile without an image still holds a string.
     */
    public String thumbnail = "";
    public int privacyLevel;
    /**
     * Empty for cubes without a date.
     */
    public String month = "";
    public String hour;
    public int dayOfMonth;
    /**
     * 1 to 12.
     */
    public int monthNumber;
    public int year;
}
