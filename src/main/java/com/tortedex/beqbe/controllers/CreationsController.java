/*
 * Reads and writes the creations list as one JSON file through CreationsStore's shared lock. Each
 * save replaces the whole file.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Creations;

import java.io.File;

/**
 * Keeps the signed-in user's creations in creations.json in the files directory, so the logout's
 * wipe of that folder empties it. All state is on disk: each getInstance is a light handle on the
 * caller's files directory.
 */
public class CreationsController {

    private final File file;

    private CreationsController(Context context) {
        file = new File(context.getFilesDir(), "creations.json");
    }

    public static CreationsController getInstance(Context context) {
        return new CreationsController(context);
    }

    /**
     * The stored list, or null when nothing is stored.
     */
    public Creations getCreations() {
        // Also null when the file cannot be read or parsed, because readJson returns null on those
        // errors too.
        return CreationsStore.readJson(file, Creations.class);
    }

    public void saveCreations(Creations creations) {
        CreationsStore.writeJson(file, creations);
    }
}
