package cl.ino.mobile.adapter;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Layer that the full-screen image viewer lays over the photo it shows. The callers put nothing
 * on it, so it stays a transparent, empty layer.
 */
public class ImageOverlayView extends RelativeLayout {

    public ImageOverlayView(Context context) {
        super(context);
    }
}
