/*
 * Stand-in for Huawei's com.huawei.hms.ml.scan.HmsScan (HMS Scan Kit, a device service not served by any
 * registry here): one code read from an image.
 */
package com.huawei.hms.ml.scan;

import com.google.android.gms.vision.barcode.Barcode;

public class HmsScan {
    /** Every code format; the value the Play services barcode detector takes for all formats. */
    public static final int ALL_SCAN_TYPE = Barcode.ALL_FORMATS;

    private final String valor;

    public HmsScan(String valor) {
        this.valor = valor;
    }

    public String getOriginalValue() {
        return valor;
    }
}
