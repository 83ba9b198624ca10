/*
 * Stand-in for com.warkiz.widget.IndicatorSeekBar (IndicatorSeekBar, not served by any registry here): a
 * SeekBar that draws its tick marks and, under the track, texts spread evenly from end to end; it takes
 * float bounds and progress, a thumb drawable, and can refuse the user's touch.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cantidadTicks;
    private String[] textosTicks = new String[0];
    private boolean userSeekAble = true;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        pincel.setColor(Color.DKGRAY);
        pincel.setTextAlign(Paint.Align.CENTER);
        pincel.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Room under the track for the tick texts
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + (int) Math.ceil(pincel.getFontSpacing()));
    }

    public void setMin(float min) {
        setMin(Math.round(min));
    }

    public void setMax(float max) {
        setMax(Math.round(max));
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    public void setTickCount(int tickCount) {
        cantidadTicks = tickCount;
        invalidate();
    }

    public void customTickTexts(String[] texts) {
        textosTicks = texts;
        invalidate();
    }

    public void setThumbDrawable(Drawable drawable) {
        setThumb(drawable);
    }

    public void setUserSeekAble(boolean seekAble) {
        userSeekAble = seekAble;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return userSeekAble && super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float izquierda = getPaddingLeft();
        float ancho = getWidth() - getPaddingLeft() - getPaddingRight();
        float centroPista = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radio = 3 * getResources().getDisplayMetrics().density;
        // Ticks first, so the track and the thumb are drawn over them
        for (int i = 0; i < cantidadTicks; i++) {
            float x = cantidadTicks == 1 ? izquierda : izquierda + ancho * i / (cantidadTicks - 1);
            canvas.drawCircle(x, centroPista, radio, pincel);
        }
        super.onDraw(canvas);
        for (int i = 0; i < textosTicks.length; i++) {
            if (textosTicks[i] == null) {
                continue;
            }
            float x = textosTicks.length == 1 ? izquierda : izquierda + ancho * i / (textosTicks.length - 1);
            float mitadTexto = pincel.measureText(textosTicks[i]) / 2;
            // Texts at the ends stay inside the view
            x = Math.max(mitadTexto, Math.min(getWidth() - mitadTexto, x));
            canvas.drawText(textosTicks[i], x, getHeight() - pincel.descent(), pincel);
        }
    }
}
