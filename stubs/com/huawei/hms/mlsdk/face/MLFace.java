/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.face.MLFace (HMS ML Kit, a device service not served by any
 * registry here): a face found by MLFaceAnalyzer, from a face of the Play services face detector. Key
 * points 6 and 12 are the mouth corners, 6 the one on the image's left, as the app crops between them;
 * other key points are not given.
 */
package com.huawei.hms.mlsdk.face;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.huawei.hms.mlsdk.common.MLPosition;

public class MLFace {
    private final MLFaceEmotion emociones;
    private MLFaceKeyPoint bocaIzquierda, bocaDerecha;

    public MLFace(Face cara) {
        emociones = new MLFaceEmotion(cara.getIsSmilingProbability());
        for (Landmark marca : cara.getLandmarks()) {
            if (marca.getType() != Landmark.LEFT_MOUTH && marca.getType() != Landmark.RIGHT_MOUTH) {
                continue;
            }
            MLFaceKeyPoint punto = new MLFaceKeyPoint(new MLPosition(marca.getPosition().x, marca.getPosition().y));
            if (bocaIzquierda == null || punto.getPoint().getX() < bocaIzquierda.getPoint().getX()) {
                bocaDerecha = bocaIzquierda;
                bocaIzquierda = punto;
            } else {
                bocaDerecha = punto;
            }
        }
    }

    public MLFaceEmotion getEmotions() {
        return emociones;
    }

    public MLFaceKeyPoint getFaceKeyPoint(int type) {
        return type == 6 ? bocaIzquierda : type == 12 ? bocaDerecha : null;
    }
}
