/*
 * Serializable result of an email check, holding each address together with a selection flag.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a check of phone contacts: the addresses that can be invited.
 */
public class EmailsResponse implements Serializable {
    /**
     * Starts empty, so a reply without this member still yields an iterable list.
     */
    public List<CanInvite> can_invite = new ArrayList<>();

    public static class CanInvite implements Serializable {
        public String email;
        public boolean selected;
    }
}
