/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no package registry serves.
 * The invisible fragment through which a request reaches the user and its answer comes back.
 */
package com.hjq.permissions;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Added to the activity for one request and removed when it is answered. Special permissions are
 * sent one by one to their settings pages first, then the remaining runtime permissions are asked
 * in one system dialog.
 */
public final class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE_SPECIAL = 0x3A01;
    private static final int REQUEST_CODE_RUNTIME = 0x3A02;

    private List<String> mPermissions;
    private OnPermissionCallback mCallback;
    private final List<String> mSpecialQueue = new ArrayList<>();
    private final List<String> mRuntimeAsked = new ArrayList<>();
    private boolean isStarted;
    private boolean isAnswered;

    static void launch(FragmentActivity activity, List<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = permissions;
        fragment.mCallback = callback;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "XXPermissions" + System.nanoTime())
                .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isStarted) {
            return;
        }
        isStarted = true;
        if (mPermissions == null) {
            // Recreated by the system without its request: nothing to answer.
            remove();
            return;
        }
        for (String permission : mPermissions) {
            if (XXPermissions.isPermissionGranted(requireContext(), permission)) {
                continue;
            }
            if (XXPermissions.isSpecial(permission)) {
                mSpecialQueue.add(permission);
            } else {
                for (String runtime : XXPermissions.getRuntimePermissions(permission)) {
                    if (!mRuntimeAsked.contains(runtime)) {
                        mRuntimeAsked.add(runtime);
                    }
                }
            }
        }
        nextStep();
    }

    private void nextStep() {
        while (!mSpecialQueue.isEmpty()) {
            String permission = mSpecialQueue.remove(0);
            Intent intent = XXPermissions.getSpecialSettingsIntent(requireContext(), permission);
            if (intent == null) {
                continue;
            }
            try {
                startActivityForResult(intent, REQUEST_CODE_SPECIAL);
                return;
            } catch (ActivityNotFoundException e) {
                // no settings page for it on this device; it stays denied
            }
        }
        if (!mRuntimeAsked.isEmpty()) {
            requestPermissions(mRuntimeAsked.toArray(new String[0]), REQUEST_CODE_RUNTIME);
            return;
        }
        answer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SPECIAL) {
            nextStep();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_RUNTIME) {
            answer();
        }
    }

    private void answer() {
        if (isAnswered) {
            return;
        }
        isAnswered = true;
        FragmentActivity activity = getActivity();
        List<String> never = new ArrayList<>();
        if (activity != null) {
            // A runtime permission still denied after the dialog, for which Android shows no
            // rationale, was denied with "don't ask again".
            for (String permission : mPermissions) {
                for (String runtime : XXPermissions.getRuntimePermissions(permission)) {
                    if (mRuntimeAsked.contains(runtime)
                            && !XXPermissions.isPermissionGranted(activity, permission)
                            && !shouldShowRequestPermissionRationale(runtime)) {
                        never.add(permission);
                    }
                }
            }
        }
        remove();
        if (activity != null) {
            XXPermissions.deliver(activity, mPermissions, never, mCallback);
        }
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
