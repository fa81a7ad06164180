/*
 * Stores the result of the contact check as one JSON file, and lets the list of invitable contacts
 * be read or replaced on its own. setInvites reads the stored response, swaps only can_invite, and
 * writes the whole object back, so the response's other fields survive.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.EmailsResponse;

import java.io.File;
import java.util.List;

/**
 * Keeps the last check of phone contacts in emails_response.json in the files directory, so the
 * logout's wipe of that folder empties it. All state is on disk: each getInstance is a light
 * handle on the caller's files directory.
 */
public class FriendsController {

    private final File file;

    private FriendsController(Context context) {
        file = new File(context.getFilesDir(), "emails_response.json");
    }

    public static FriendsController getInstance(Context context) {
        return new FriendsController(context);
    }

    public void saveEmailsResponse(EmailsResponse response) {
        CreationsStore.writeJson(file, response);
    }

    /**
     * The contacts that can be invited, or null when no check is stored.
     */
    public List<EmailsResponse.CanInvite> getInvites() {
        EmailsResponse response = CreationsStore.readJson(file, EmailsResponse.class);
        // Null both when nothing is stored and when the stored response has no can_invite list.
        return response != null ? response.can_invite : null;
    }

    /**
     * Replaces the stored contacts that can be invited.
     */
    public void setInvites(List<EmailsResponse.CanInvite> invites) {
        // The class lock spans the read and the write, so two setInvites calls cannot interleave.
        // A direct saveEmailsResponse from elsewhere does not take this lock.
        synchronized (FriendsController.class) {
            EmailsResponse response = CreationsStore.readJson(file, EmailsResponse.class);
            if (response == null) {
                // With nothing stored, a new EmailsResponse is made so that the invites are still
                // saved.
                response = new EmailsResponse();
            }
            response.can_invite = invites;
            saveEmailsResponse(response);
        }
    }
}
