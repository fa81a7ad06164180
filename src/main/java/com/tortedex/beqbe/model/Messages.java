/*
 * Named list of messages, with a copy constructor that keeps the source order.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Messages extends ArrayList<Message> {
    public Messages() {
    }

    public Messages(Collection<? extends Message> messages) {
        super(messages);
    }
}
