/*
 * Reads and writes JSON files with Gson under one lock. readJson and writeJson are static
 * synchronized, so every store in the package that calls them shares the lock on
 * CreationsStore.class. save is the instance entry point for a box's creations, and the caller
 * chooses the file.
 */
package com.tortedex.beqbe.controllers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Creations;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Writes the creations of the user's own boxes to their files, one file per box. It also holds the
 * JSON file access that the other stores in this package share, so every file is read and written
 * under one lock.
 */
public class CreationsStore {

    private static final CreationsStore INSTANCE = new CreationsStore();

    public static CreationsStore getInstance() {
        return INSTANCE;
    }

    public void save(Creations creations, File file) {
        writeJson(file, creations);
    }

    /**
     * Reads a file written by writeJson. A missing or unreadable file gives null.
     */
    static synchronized <T> T readJson(File file, Class<T> type) {
        // A missing file is the normal "nothing stored" case, so it gives null without logging.
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            // A new Gson is made for each call, and each read builds new objects, so two callers
            // never share a result.
            return new Gson().fromJson(reader, type);
        } catch (IOException | JsonParseException e) {
            Log.e("CreationsStore", "Cannot read " + file.getName(), e);
            return null;
        }
    }

    /**
     * Writes every field of the value as JSON; a null value writes JSON null.
     */
    static synchronized void writeJson(File file, Object value) {
        // FileWriter truncates the file when it opens, so the old content is gone before the new
        // JSON is written.
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(value, writer);
        } catch (IOException e) {
            Log.e("CreationsStore", "Cannot write " + file.getName(), e);
        }
    }
}
