/*
 * Writes the boxes as JSON to one fixed file through CreationsStore, so the write shares that
 * class's lock with every other store in the package.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.BoxesNew;

import java.io.File;

/**
 * Keeps the signed-in user's own boxes in boxes.json in the files directory, so the logout's wipe
 * of that folder empties it. All state is on disk: each getInstance is a light handle on the
 * caller's files directory.
 */
public class BoxesController {

    private final File file;

    private BoxesController(Context context) {
        file = new File(context.getFilesDir(), "boxes.json");
    }

    public static BoxesController getInstance(Context context) {
        return new BoxesController(context);
    }

    /**
     * Replaces the whole file without reading it first, so any merge must happen before this call.
     */
    public void saveBoxes(BoxesNew boxes) {
        CreationsStore.writeJson(file, boxes);
    }
}
