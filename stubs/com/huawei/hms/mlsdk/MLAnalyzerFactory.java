/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.MLAnalyzerFactory (HMS ML Kit, a device service not served by
 * any registry here): hands out analyzers. The real kit keeps the application context it records at the
 * app's start; this one reads it from the running process.
 */
package com.huawei.hms.mlsdk;

import android.content.Context;

import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;

public class MLAnalyzerFactory {
    private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

    public static MLAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public MLFaceAnalyzer getFaceAnalyzer() {
        try {
            Context aplicacion = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new MLFaceAnalyzer(aplicacion);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
