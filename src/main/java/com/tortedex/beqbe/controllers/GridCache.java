/*
 * Saves a Grid as JSON to a file the caller chooses, through CreationsStore's shared lock.
 */
package com.tortedex.beqbe.controllers;

import com.tortedex.beqbe.model.Grid;

import java.io.File;

/**
 * Writes the home grid to its cache file (grid_cache.json in the files directory).
 */
public class GridCache {

    private static final GridCache INSTANCE = new GridCache();

    public static GridCache getInstance() {
        return INSTANCE;
    }

    /**
     * A null grid writes JSON null.
     */
    public void save(Grid grid, File file) {
        // Overwrites the file whole.
        CreationsStore.writeJson(file, grid);
    }
}
