/*
 * Reads and writes the followed profiles as one JSON file through CreationsStore's shared lock.
 * Each save replaces the whole file.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Followeds;

import java.io.File;

/**
 * Keeps the profiles the signed-in user follows in followeds.json in the files directory, so the
 * logout's wipe of that folder empties it. All state is on disk: each getInstance is a light
 * handle on the caller's files directory.
 */
public class FollowedsController {

    private final File file;

    private FollowedsController(Context context) {
        file = new File(context.getFilesDir(), "followeds.json");
    }

    public static FollowedsController getInstance(Context context) {
        return new FollowedsController(context);
    }

    /**
     * The stored list, or null when nothing is stored.
     */
    public Followeds getFolloweds() {
        // Also null when the file cannot be read or parsed, because readJson returns null on those
        // errors.
        return CreationsStore.readJson(file, Followeds.class);
    }

    public void saveFolloweds(Followeds followeds) {
        CreationsStore.writeJson(file, followeds);
    }
}
