/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no package registry serves.
 * Written from the app's calls only.
 */
package com.hjq.permissions;

import java.util.List;

/**
 * Result of XXPermissions.request. onGranted gets the granted permissions, with all true when
 * every requested permission is granted; onDenied gets the ones still denied, with never true when
 * at least one of them was denied with "don't ask again" and can only be granted in the settings.
 */
public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
