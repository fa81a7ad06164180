/*
 * Stores the profile as a Gson JSON string under one key in private SharedPreferences. getProfile
 * parses that string on each call, so edits to a returned profile change nothing until saveProfile
 * is called.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tortedex.beqbe.model.Profile;

/**
 * Keeps the signed-in user's profile as JSON in the MyApp_Settings preferences, which the wipe of
 * the files folder does not reach: the logout drops it through clear.
 */
public class ProfileController {

    private static final String PREF_PROFILE = "com.tortedex.beqbe.PROFILE";

    private final SharedPreferences prefs;

    private ProfileController(Context context) {
        prefs = context.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
    }

    public static ProfileController getInstance(Context context) {
        return new ProfileController(context);
    }

    /**
     * A new copy of the stored profile, or null.
     */
    public Profile getProfile() {
        String json = prefs.getString(PREF_PROFILE, null);
        // A missing key gives null without calling Gson.
        return json != null ? new Gson().fromJson(json, Profile.class) : null;
    }

    public void saveProfile(Profile profile) {
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // as soon as it returns, so an immediate getProfile sees it.
        prefs.edit().putString(PREF_PROFILE, new Gson().toJson(profile)).apply();
    }

    public void clear() {
        // Removes only the profile key; other entries in MyApp_Settings stay.
        prefs.edit().remove(PREF_PROFILE).apply();
    }
}
