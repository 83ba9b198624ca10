/*
 * Stand-in for Huawei's com.huawei.hms.hmsscankit.ScanUtil (HMS Scan Kit, a device service not served by
 * any registry here): reads the codes of a bitmap with the Play services barcode detector; none when that
 * detector is not available on the device.
 */
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        BarcodeDetector detector = new BarcodeDetector.Builder(context).setBarcodeFormats(options.getScanTypes()).build();
        try {
            if (!detector.isOperational()) {
                return new HmsScan[0];
            }
            SparseArray<Barcode> codigos = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
            HmsScan[] resultado = new HmsScan[codigos.size()];
            for (int i = 0; i < codigos.size(); i++) {
                resultado[i] = new HmsScan(codigos.valueAt(i).rawValue);
            }
            return resultado;
        } finally {
            detector.release();
        }
    }
}
