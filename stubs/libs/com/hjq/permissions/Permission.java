/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no package registry serves.
 * Written from the app's calls only: the permission names the app asks for.
 */
package com.hjq.permissions;

/**
 * Permission names, equal to the android.permission.* strings so they can be mixed with
 * Manifest.permission constants.
 */
public final class Permission {

    private Permission() {
    }

    /** Special permission (API 30+): all files access, granted in its own settings page. */
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    /** Special permission (API 26+): install unknown apps, granted in its own settings page. */
    public static final String REQUEST_INSTALL_PACKAGES = "android.permission.REQUEST_INSTALL_PACKAGES";

    public static final String CAMERA = "android.permission.CAMERA";
    public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    /** API 29+; below it, background location comes with ACCESS_FINE_LOCATION. */
    public static final String ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    /** API 31+; below it, Bluetooth needs no runtime permission of its own. */
    public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    public static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    public static final String BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";

    public static final class Group {

        private Group() {
        }

        /** The three Bluetooth permissions of Android 12. */
        public static final String[] BLUETOOTH = new String[]{
                BLUETOOTH_SCAN,
                BLUETOOTH_CONNECT,
                BLUETOOTH_ADVERTISE};
    }
}
