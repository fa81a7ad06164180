/*
 * Reads and writes the conversation list as one JSON file through CreationsStore's shared lock.
 * Each save replaces the whole file, cached messages included.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Conversations;

import java.io.File;

/**
 * Keeps the signed-in user's conversations, with their cached messages, in conversations.json in
 * the files directory, so the logout's wipe of that folder empties it. All state is on disk: each
 * getInstance is a light handle on the caller's files directory.
 */
public class ConversationsController {

    private final File file;

    private ConversationsController(Context context) {
        file = new File(context.getFilesDir(), "conversations.json");
    }

    public static ConversationsController getInstance(Context context) {
        return new ConversationsController(context);
    }

    /**
     * The stored list, or null when nothing is stored.
     */
    public Conversations getConversations() {
        // Also null when the file exists but cannot be read or parsed, because readJson logs the
        // error and returns null.
        return CreationsStore.readJson(file, Conversations.class);
    }

    public void saveConversations(Conversations conversations) {
        // Overwrites the file whole, so the value passed in must already hold every conversation
        // to keep.
        CreationsStore.writeJson(file, conversations);
    }
}
