/*
 * Serializable personal details attached to a profile, used as they arrive from the JSON.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class PersonalData implements Serializable {
    /**
     * An ISO country code, or a longer country name.
     */
    public String country;
    public String city;
    /**
     * "female" or "male".
     */
    public String gender;
    /**
     * 0 means none.
     */
    public int birthyear;
}
