/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.face.MLFaceEmotion (HMS ML Kit, a device service not served
 * by any registry here): how likely the face is to be smiling.
 */
package com.huawei.hms.mlsdk.face;

public class MLFaceEmotion {
    private final float sonrisa;

    public MLFaceEmotion(float sonrisa) {
        this.sonrisa = sonrisa;
    }

    public float getSmilingProbability() {
        return sonrisa;
    }
}
