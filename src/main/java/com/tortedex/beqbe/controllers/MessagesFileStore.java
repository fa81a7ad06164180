/*
 * Binds one messages file when created and writes Messages objects to it whole through
 * CreationsStore. forFile returns a new store on each call, so several stores may point at one
 * file; they still share the write lock.
 */
package com.tortedex.beqbe.controllers;

import com.tortedex.beqbe.model.Messages;

import java.io.File;

/**
 * Writes a conversation's messages to one file (messages_<conversation id>.json in the files
 * directory).
 */
public class MessagesFileStore {

    private final File file;

    private MessagesFileStore(File file) {
        this.file = file;
    }

    public static MessagesFileStore forFile(File file) {
        return new MessagesFileStore(file);
    }

    public void saveMessages(Messages messages) {
        CreationsStore.writeJson(file, messages);
    }
}
