/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.face.MLFaceKeyPoint (HMS ML Kit, a device service not served
 * by any registry here): one key point of a face.
 */
package com.huawei.hms.mlsdk.face;

import com.huawei.hms.mlsdk.common.MLPosition;

public class MLFaceKeyPoint {
    private final MLPosition punto;

    public MLFaceKeyPoint(MLPosition punto) {
        this.punto = punto;
    }

    public MLPosition getPoint() {
        return punto;
    }
}
