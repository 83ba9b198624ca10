/*
 * Clips each draw to a circle recomputed from the current size, then lets AppCompatImageView draw
 * the image as usual inside it.
 */
package cl.ino.mobile.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows its image inside the largest circle centred in the view.
 */
public class CircularImageView extends AppCompatImageView {

    /**
     * One path is kept and reset on each draw, so onDraw does not allocate a new object every
     * frame.
     */
    private final Path circulo = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circulo.reset();
        // For a 200x120 view the centre is (100, 60) and the radius is 60, so the circle touches
        // the top and bottom edges and leaves the sides cut off.
        circulo.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circulo);
        super.onDraw(canvas);
    }
}
