/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no package registry serves.
 * Written from the app's calls only: with(Context|Fragment).permission(..).request(callback),
 * isGranted and startPermissionActivity. Permissions are checked and requested through Android's
 * own API (ContextCompat.checkSelfPermission, Fragment.requestPermissions), the two special
 * permissions through their own settings pages.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    /**
     * The request runs in the fragment's activity.
     */
    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.getActivity());
    }

    /**
     * Adds one or more permissions; a name given twice is asked once.
     */
    public XXPermissions permission(String... permissions) {
        for (String permission : permissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        return this;
    }

    /**
     * Asks the user for every permission that is not granted yet, and answers through the
     * callback once the user has decided. When everything is already granted, or the context is
     * not an activity that can ask, the callback is answered at once from the current state.
     */
    public void request(OnPermissionCallback callback) {
        List<String> permissions = new ArrayList<>(mPermissions);
        Activity activity = findActivity(mContext);
        if (getDenied(mContext, permissions).isEmpty()
                || !(activity instanceof FragmentActivity) || activity.isFinishing()) {
            deliver(mContext, permissions, new ArrayList<String>(), callback);
            return;
        }
        PermissionFragment.launch((FragmentActivity) activity, permissions, callback);
    }

    public static boolean isGranted(Context context, String... permissions) {
        return getDenied(context, Arrays.asList(permissions)).isEmpty();
    }

    /**
     * Opens the settings page where the user can grant the permissions by hand: the special
     * permission's own page when that is the only one missing, otherwise the app's details page.
     */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        List<String> denied = getDenied(activity, Arrays.asList(permissions));
        Intent intent = null;
        if (denied.size() == 1 && isSpecial(denied.get(0))) {
            intent = getSpecialSettingsIntent(activity, denied.get(0));
        }
        if (intent == null) {
            intent = getAppDetailsIntent(activity);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(getAppDetailsIntent(activity));
        }
    }

    static boolean isPermissionGranted(Context context, String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            return isRuntimeGranted(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    && isRuntimeGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.getPackageManager().canRequestPackageInstalls();
            }
            return true;
        }
        List<String> runtime = getRuntimePermissions(permission);
        for (String p : runtime) {
            if (!isRuntimeGranted(context, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * MANAGE_EXTERNAL_STORAGE on API 30+ and REQUEST_INSTALL_PACKAGES on API 26+ are granted in a
     * settings page rather than the runtime dialog.
     */
    static boolean isSpecial(String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        }
        if (Permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }
        return false;
    }

    /**
     * The runtime permissions that stand for a permission on this API level: the storage pair
     * for MANAGE_EXTERNAL_STORAGE below API 30, fine location for background location below
     * API 29, nothing for the Bluetooth permissions below API 31.
     */
    static List<String> getRuntimePermissions(String permission) {
        List<String> list = new ArrayList<>();
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                list.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                list.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (Permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
            // granted in the settings page, or needed by nothing below API 26
        } else if (Permission.ACCESS_BACKGROUND_LOCATION.equals(permission)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            list.add(Permission.ACCESS_FINE_LOCATION);
        } else if ((Permission.BLUETOOTH_SCAN.equals(permission)
                || Permission.BLUETOOTH_CONNECT.equals(permission)
                || Permission.BLUETOOTH_ADVERTISE.equals(permission))
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Bluetooth is an install-time permission before Android 12
        } else {
            list.add(permission);
        }
        return list;
    }

    static List<String> getDenied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Answers the callback from the current state: onGranted with the granted ones (all when none
     * is denied), onDenied with the denied ones. never lists the denied ones that Android will no
     * longer ask for.
     */
    static void deliver(Context context, List<String> permissions, List<String> never,
                        OnPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionGranted(context, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        boolean isNever = false;
        for (String permission : denied) {
            if (never.contains(permission)) {
                isNever = true;
                break;
            }
        }
        callback.onDenied(denied, isNever);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
    }

    static Intent getSpecialSettingsIntent(Context context, String permission) {
        Uri uri = Uri.parse("package:" + context.getPackageName());
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        }
        if (Permission.REQUEST_INSTALL_PACKAGES.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
        }
        return null;
    }

    static Intent getAppDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    private static boolean isRuntimeGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
