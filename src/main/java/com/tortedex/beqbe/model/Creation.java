/*
 * Serializable creation summary with a public flag and the id of its creator.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Creation implements Serializable {
    public int id;
    public String name;
    public boolean is_public;
    public int creator_user_id;
    public String thumbnail;
}
