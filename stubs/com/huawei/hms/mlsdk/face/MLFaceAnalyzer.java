/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.face.MLFaceAnalyzer (HMS ML Kit, a device service not served
 * by any registry here): a plain stand-in that lets the app's code run. It finds no faces for real; it
 * reports one smiling face filling the frame's centre.
 */
package com.huawei.hms.mlsdk.face;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.Collections;
import java.util.List;

public class MLFaceAnalyzer {

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        MLFace cara = new MLFace(frame.getPreviewBitmap().getWidth(), frame.getPreviewBitmap().getHeight());
        return new Task<>(Collections.singletonList(cara), null);
    }
}
