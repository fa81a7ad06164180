/*
 * Serializable conversation: a date, a text, an unread flag, its messages and the other party.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Conversation implements Serializable {
    public Date date;
    public String text;
    public List<Message> messages;
    public boolean unread;
    public Conversator conversator;
}
