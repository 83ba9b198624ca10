/*
 * Stand-in for dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter (AStickyHeader, not served by any
 * registry here): wraps a grid's adapter and puts a header row before each section. A section starts at
 * an item of the wrapped adapter; its header takes a whole row (the header cell, drawn across the row,
 * then blank cells), and its items are padded with blank cells to whole rows, at least one row. With
 * 3 columns and sections of 4 and 2 items: cells 0-2 header, 3-6 items, 7-8 blank, 9-11 header, 12-13.
 * Header and blank cells are not clickable.
 */
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dev.dworks.libs.astickyheader.ui.PinnedSectionGridView;

public class SimpleSectionedGridAdapter extends BaseAdapter {
    private static final int ITEM = 0, CABECERA = 1, CABECERA_VACIA = 2, VACIA = 3;

    private final Context context;
    private final ListAdapter base;
    private final int headerLayout, headerTextId;
    private GridView gridView;
    private Section[] secciones = new Section[0];
    // Per grid cell: its kind, and the wrapped adapter's position (items) or the section (headers)
    private int[] tipos = new int[0], datos = new int[0];

    public static class Section {
        final int firstPosition;
        final CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /** headerLayoutId names the header's container; the whole inflated header spans the row here. */
    public SimpleSectionedGridAdapter(Context context, ListAdapter baseAdapter, int headerLayout,
                                      int headerLayoutId, int headerTextId) {
        this.context = context;
        this.base = baseAdapter;
        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                calcularCeldas();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        calcularCeldas();
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
        calcularCeldas();
    }

    public void setSections(Section[] sections) {
        this.secciones = sections;
        calcularCeldas();
        notifyDataSetChanged();
    }

    private int columnas() {
        int columnas = 1;
        if (gridView instanceof PinnedSectionGridView) {
            columnas = ((PinnedSectionGridView) gridView).getRequestedNumColumns();
        }
        if (columnas < 1 && gridView != null) {
            columnas = gridView.getNumColumns();
        }
        return Math.max(columnas, 1);
    }

    private void calcularCeldas() {
        int columnas = columnas();
        List<int[]> celdas = new ArrayList<>();
        int total = base.getCount();
        int inicio = 0;
        for (int s = 0; s <= secciones.length; s++) {
            int fin = s < secciones.length ? Math.min(secciones[s].firstPosition, total) : total;
            // Items of the previous section (or before the first one), padded to whole rows
            boolean conCabecera = s > 0;
            for (int p = inicio; p < fin; p++) {
                celdas.add(new int[]{ITEM, p});
            }
            int enFila = (fin - inicio) % columnas;
            int vacias = fin == inicio ? (conCabecera ? columnas : 0) : (enFila == 0 ? 0 : columnas - enFila);
            for (int i = 0; i < vacias; i++) {
                celdas.add(new int[]{VACIA, -1});
            }
            if (s < secciones.length) {
                celdas.add(new int[]{CABECERA, s});
                for (int i = 1; i < columnas; i++) {
                    celdas.add(new int[]{CABECERA_VACIA, s});
                }
                inicio = fin;
            }
        }
        tipos = new int[celdas.size()];
        datos = new int[celdas.size()];
        for (int i = 0; i < tipos.length; i++) {
            tipos[i] = celdas.get(i)[0];
            datos[i] = celdas.get(i)[1];
        }
    }

    /** The position of the header of the section that holds this position, or -1 before any section. */
    public int getHeaderPosition(int position) {
        for (int p = Math.min(position, tipos.length - 1); p >= 0; p--) {
            if (tipos[p] == CABECERA) {
                return p;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return tipos.length;
    }

    @Override
    public Object getItem(int position) {
        return tipos[position] == ITEM ? base.getItem(datos[position]) : null;
    }

    @Override
    public long getItemId(int position) {
        return tipos[position] == ITEM ? base.getItemId(datos[position]) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return base.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        switch (tipos[position]) {
            case ITEM:
                return base.getItemViewType(datos[position]);
            case VACIA:
                return base.getViewTypeCount() + 1;
            default:
                return base.getViewTypeCount();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return tipos[position] == ITEM && base.isEnabled(datos[position]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (tipos[position]) {
            case ITEM:
                return base.getView(datos[position], convertView, parent);
            case VACIA:
                return convertView != null ? convertView : new CeldaVacia(context);
            default:
                CeldaCabecera celda = (CeldaCabecera) convertView;
                if (celda == null) {
                    celda = new CeldaCabecera(context);
                    celda.addView(LayoutInflater.from(context).inflate(headerLayout, celda, false));
                }
                ((TextView) celda.findViewById(headerTextId)).setText(secciones[datos[position]].title);
                // The header cell draws across its row; the row's other cells only give it room
                celda.setVisibility(tipos[position] == CABECERA ? View.VISIBLE : View.INVISIBLE);
                return celda;
        }
    }

    /** Holds a header measured at the grid's full row width; the grid lets it draw past its cell. */
    private class CeldaCabecera extends FrameLayout {
        CeldaCabecera(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int ancho = MeasureSpec.getSize(widthMeasureSpec);
            if (gridView != null) {
                ancho = Math.max(ancho, gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight());
            }
            View cabecera = getChildAt(0);
            cabecera.measure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int propio = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? ancho : MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(propio, cabecera.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View cabecera = getChildAt(0);
            cabecera.layout(0, 0, cabecera.getMeasuredWidth(), cabecera.getMeasuredHeight());
        }
    }

    /** A blank cell as tall as the cell before it in the grid, so that its row keeps its height. */
    private static class CeldaVacia extends View {
        CeldaVacia(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int alto = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup grilla = (ViewGroup) getParent();
                int indice = grilla.indexOfChild(this);
                if (indice > 0) {
                    alto = grilla.getChildAt(indice - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), alto);
        }
    }
}
