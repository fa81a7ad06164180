/*
 * Mutable static settings shared across the app. The client builders read the base URLs each time
 * they build, so a change only applies to clients created after it.
 */
package com.tortedex.beqbe.utils;

/**
 * Static settings read across the app. The base URLs point at this machine; the start and the
 * tests set them to the port of the server they run.
 */
public class AppConfig {

    /**
     * Base URL of the REST server, with a trailing slash.
     */
    public static String apiBaseUrl = "http://127.0.0.1:3000/";
    /**
     * Base URL of the upload service, with a trailing slash.
     */
    public static String uploadBaseUrl = "http://127.0.0.1:3000/";

    /**
     * Group sent with every request. The stored private group and login replace it.
     */
    public static String groupEnv = "canalsenior";
    /**
     * Empty means the device language.
     */
    public static String language = "";

    public static final String NOTIFICATIONS_TOPIC = "canalsenior";
    /**
     * Starts at the default topic and can be reassigned, while NOTIFICATIONS_TOPIC keeps the
     * default.
     */
    public static String notificationTopic = NOTIFICATIONS_TOPIC;

    private static final int HOME_CATEGORY_ID = 10;

    private AppConfig() {
    }

    /**
     * Fixed id of the home category; the value stays private and callers read it through this
     * getter.
     */
    public static int getHomeCategoryId() {
        return HOME_CATEGORY_ID;
    }
}
