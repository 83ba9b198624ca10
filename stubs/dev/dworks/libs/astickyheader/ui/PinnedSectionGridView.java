/*
 * Stand-in for dev.dworks.libs.astickyheader.ui.PinnedSectionGridView (AStickyHeader, not served by any
 * registry here): a GridView that lets the header cells of a SimpleSectionedGridAdapter draw across their
 * row, and keeps the header of the section at the top pinned there while the grid scrolls, pushed up by
 * the next header.
 */
package dev.dworks.libs.astickyheader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

public class PinnedSectionGridView extends GridView {
    // Set from the super constructor (android:numColumns), so it has no initializer here
    private int columnasPedidas;
    private View cabeceraFija;

    public PinnedSectionGridView(Context context) {
        super(context);
        setClipChildren(false);
    }

    public PinnedSectionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public PinnedSectionGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    @Override
    public void setNumColumns(int numColumns) {
        columnasPedidas = numColumns;
        super.setNumColumns(numColumns);
    }

    /** The column count asked for (android:numColumns or setNumColumns), known before the first layout. */
    public int getRequestedNumColumns() {
        return columnasPedidas;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!(getAdapter() instanceof SimpleSectionedGridAdapter) || getChildCount() == 0) {
            return;
        }
        SimpleSectionedGridAdapter adaptador = (SimpleSectionedGridAdapter) getAdapter();
        int primera = getFirstVisiblePosition();
        int cabecera = adaptador.getHeaderPosition(primera);
        if (cabecera < 0 || (cabecera == primera && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        cabeceraFija = adaptador.getView(cabecera, cabeceraFija, this);
        int ancho = getWidth() - getPaddingLeft() - getPaddingRight();
        cabeceraFija.measure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        cabeceraFija.layout(0, 0, ancho, cabeceraFija.getMeasuredHeight());
        int alto = cabeceraFija.getMeasuredHeight();
        int desplazamiento = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (adaptador.getHeaderPosition(primera + i) == primera + i) {
                desplazamiento = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - alto);
                break;
            }
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), getPaddingTop() + desplazamiento);
        cabeceraFija.draw(canvas);
        canvas.restore();
    }
}
