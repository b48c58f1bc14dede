/*
 * Process-wide static holder for resource settings. The two namespace strings start with defaults;
 * prefix, suffix, name, tag, type and class stay null until their setters run. There is no
 * instance state, so every caller shares one configuration, and a later setter call replaces the
 * value for all of them.
 */
package com.sdk.common;

/**
 * Resource configuration
 */
public class ResourceConfig {
    /**
     * The default can be replaced through setAndroidNamespace, and likewise for the app namespace
     * below.
     */
    private static String androidNamespace = "http://schemas.android.com/apk/res/android";
    private static String appNamespace = "http://schemas.android.com/apk/res-auto";
    private static String resourcePrefix;
    private static String resourceSuffix;
    /**
     * MessageExecutor appends "::WakeLockTag" to this value for its wake lock tag, so if it is
     * never set the tag becomes "null::WakeLockTag".
     */
    private static String resourceName;
    private static String resourceTag;
    private static String resourceType;
    /**
     * A raw Class that is stored and returned as given, with no check on what it refers to.
     */
    private static Class resourceClass;

    public static String getAndroidNamespace() {
        return androidNamespace;
    }

    public static void setAndroidNamespace(String androidNamespace) {
        ResourceConfig.androidNamespace = androidNamespace;
    }

    public static String getAppNamespace() {
        return appNamespace;
    }

    public static void setAppNamespace(String appNamespace) {
        ResourceConfig.appNamespace = appNamespace;
    }

    public static String getResourceName() {
        return resourceName;
    }

    public static void setResourceName(String resourceName) {
        ResourceConfig.resourceName = resourceName;
    }

    public static String getResourcePrefix() {
        return resourcePrefix;
    }

    public static void setResourcePrefix(String resourcePrefix) {
        ResourceConfig.resourcePrefix = resourcePrefix;
    }

    public static Class getResourceClass() {
        return resourceClass;
    }

    public static void setResourceClass(Class resourceClass) {
        ResourceConfig.resourceClass = resourceClass;
    }

    public static String getResourceSuffix() {
        return resourceSuffix;
    }

    public static void setResourceSuffix(String resourceSuffix) {
        ResourceConfig.resourceSuffix = resourceSuffix;
    }

    public static String getResourceType() {
        return resourceType;
    }

    public static void setResourceType(String resourceType) {
        ResourceConfig.resourceType = resourceType;
    }

    public static void setResourceTag(String resourceTag) {
        ResourceConfig.resourceTag = resourceTag;
    }

    public static String getResourceTag() {
        return resourceTag;
    }
}
