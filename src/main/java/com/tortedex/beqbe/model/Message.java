/*
 * Serializable message with its sender id, a text and an unread flag.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Message implements Serializable {
    public int id;
    public boolean unread;
    public int sender_id;
    public String text;
}
