/*
 * Stand-in for Huawei Scan Kit (com.huawei.hms), which no package registry serves.
 * Written from the app's calls only: new HmsScanAnalyzerOptions.Creator().create().
 */
package com.huawei.hms.ml.scan;

/**
 * Options of a scan request. The stand-in scanner reads any code, so the options carry nothing.
 */
public class HmsScanAnalyzerOptions {

    private HmsScanAnalyzerOptions() {
    }

    public static class Creator {

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}
