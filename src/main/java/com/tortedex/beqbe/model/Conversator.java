/*
 * Serializable summary of one party; it keeps both its own id and a separate user_id.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/**
 * The other party of an alert or a conversation.
 */
public class Conversator implements Serializable {
    public int id;
    public int user_id;
    public String name;
    public String thumbnail;
}
