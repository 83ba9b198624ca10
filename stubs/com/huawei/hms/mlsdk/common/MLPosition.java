/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.common.MLPosition (HMS ML Kit, a device service not served by
 * any registry here): a point in the analysed image, in pixels.
 */
package com.huawei.hms.mlsdk.common;

public class MLPosition {
    private final Float x, y;

    public MLPosition(Float x, Float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
