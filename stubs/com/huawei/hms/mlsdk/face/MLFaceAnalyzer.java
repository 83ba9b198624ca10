/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.face.MLFaceAnalyzer (HMS ML Kit, a device service not served
 * by any registry here): finds the faces of a frame with the Play services face detector (landmarks and
 * smile); the task fails when that detector is not available on the device.
 */
package com.huawei.hms.mlsdk.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.List;

public class MLFaceAnalyzer {
    private final Context context;

    public MLFaceAnalyzer(Context context) {
        this.context = context;
    }

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        FaceDetector detector = new FaceDetector.Builder(context)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();
        try {
            if (!detector.isOperational()) {
                return new Task<>(null, new IllegalStateException("El detector de caras no está disponible"));
            }
            SparseArray<Face> caras = detector.detect(new Frame.Builder().setBitmap(frame.getPreviewBitmap()).build());
            List<MLFace> resultado = new ArrayList<>();
            for (int i = 0; i < caras.size(); i++) {
                resultado.add(new MLFace(caras.valueAt(i)));
            }
            return new Task<>(resultado, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        } finally {
            detector.release();
        }
    }
}
