/*
 * Stand-in for Huawei's com.huawei.hms.ml.scan.HmsScanAnalyzerOptions (HMS Scan Kit, a device service not
 * served by any registry here): which code formats ScanUtil looks for.
 */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    private final int tipos;

    private HmsScanAnalyzerOptions(int tipos) {
        this.tipos = tipos;
    }

    public int getScanTypes() {
        return tipos;
    }

    public static class Creator {
        private int tipos = HmsScan.ALL_SCAN_TYPE;

        public Creator setHmsScanTypes(int type) {
            tipos = type;
            return this;
        }

        /** Whether the bitmap is a photo rather than a camera frame; the stand-in reads both alike. */
        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(tipos);
        }
    }
}
