/*
 * Stand-in for Huawei Scan Kit (com.huawei.hms), which no package registry serves.
 * Written from the app's calls only: ScanUtil.startScan(Activity, int, HmsScanAnalyzerOptions).
 * Instead of a camera scanner it opens ScanKitActivity, where the code's text is entered; the
 * result comes back to the activity's onActivityResult like the real kit's.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {

    /**
     * Extra of the result intent holding the scanned code as a com.huawei.hms.ml.scan.HmsScan.
     */
    public static final String RESULT = "SCAN_RESULT";

    private ScanUtil() {
    }

    /**
     * Starts the scanner for a result: RESULT_OK with the RESULT extra when a code was read,
     * RESULT_CANCELED when the user backed out.
     */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        activity.startActivityForResult(new Intent(activity, ScanKitActivity.class), requestCode);
    }
}
