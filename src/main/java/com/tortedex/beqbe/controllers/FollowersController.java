/*
 * Reads and writes the followers list as one JSON file through CreationsStore's shared lock. Each
 * save replaces the whole file.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Followers;

import java.io.File;

/**
 * Keeps the followers of the signed-in user's profile in followers.json in the files directory, so
 * the logout's wipe of that folder empties it. All state is on disk: each getInstance is a light
 * handle on the caller's files directory.
 */
public class FollowersController {

    private final File file;

    private FollowersController(Context context) {
        file = new File(context.getFilesDir(), "followers.json");
    }

    public static FollowersController getInstance(Context context) {
        return new FollowersController(context);
    }

    /**
     * The stored list, or null when nothing is stored.
     */
    public Followers getFollowers() {
        // Also null when the file cannot be read or parsed, because readJson returns null on those
        // errors.
        return CreationsStore.readJson(file, Followers.class);
    }

    public void saveFollowers(Followers followers) {
        CreationsStore.writeJson(file, followers);
    }
}
