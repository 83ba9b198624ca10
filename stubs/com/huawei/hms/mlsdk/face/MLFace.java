/*
 * Stand-in for Huawei's com.huawei.hms.mlsdk.face.MLFace (HMS ML Kit, a device service not served by any
 * registry here): a plain stand-in, one smiling face over the middle of a frame of the given size. Key
 * points 6 and 12 are the mouth corners (6 the one on the image's left), as the app crops between them;
 * other key points are not given.
 */
package com.huawei.hms.mlsdk.face;

import com.huawei.hms.mlsdk.common.MLPosition;

public class MLFace {
    private final MLFaceEmotion emociones = new MLFaceEmotion(0.9f);
    private final MLFaceKeyPoint bocaIzquierda, bocaDerecha;

    public MLFace(int ancho, int alto) {
        bocaIzquierda = new MLFaceKeyPoint(new MLPosition(ancho * 0.38f, alto * 0.7f));
        bocaDerecha = new MLFaceKeyPoint(new MLPosition(ancho * 0.62f, alto * 0.7f));
    }

    public MLFaceEmotion getEmotions() {
        return emociones;
    }

    public MLFaceKeyPoint getFaceKeyPoint(int type) {
        return type == 6 ? bocaIzquierda : type == 12 ? bocaDerecha : null;
    }
}
