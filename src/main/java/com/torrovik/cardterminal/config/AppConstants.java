package com.torrovik.cardterminal.config;

/**
 * Class for common constants.
 */
public final class AppConstants {

    /**
     * Debug mode flag.
     */
    public static final boolean DEBUG = false;

    /**
     * Name of the application ID.
     */
    public static final String APPLICATION_ID = "com.torrovik.cardterminal.common";

    /**
     * Type of the build.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Sentinel for an int that has no value. It only works while valid values are never -1.
     */
    public static final int INVALID_VALUE = -1;

    public static final String EMPTY_STRING = "";
}
