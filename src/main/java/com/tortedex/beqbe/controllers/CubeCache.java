/*
 * Stores each cube in its own JSON file named by its id, so reading or saving one cube never
 * touches the others. Both paths go through CreationsStore's shared lock.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Cube;

import java.io.File;

/**
 * Keeps the signed-in user's own cubes, one file cube_<id>.json each in the files directory, with
 * every field, the local-only ingredient fields included. The logout's wipe of that folder empties
 * it.
 */
public class CubeCache {

    private final File dir;

    private CubeCache(Context context) {
        dir = context.getFilesDir();
    }

    public static CubeCache getInstance(Context context) {
        return new CubeCache(context);
    }

    /**
     * The cached cube, or null.
     */
    public Cube getCube(int id) {
        // Uses the same naming rule as saveCube: a cube saved with id 7 is read back from
        // cube_7.json.
        return CreationsStore.readJson(new File(dir, "cube_" + id + ".json"), Cube.class);
    }

    public void saveCube(Cube cube) {
        // A later save with the same id overwrites that cube's file.
        CreationsStore.writeJson(new File(dir, "cube_" + cube.id + ".json"), cube);
    }
}
