/*
 * Stand-in for com.stfalcon.frescoimageviewer.ImageViewer (FrescoImageViewer, not served by any registry
 * here): shows the given images full screen in a dialog, one per page of a ViewPager (Fresco's
 * SimpleDraweeView), starting at the given position, with the caller's overlay view on top.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewer {
    private final Dialog dialogo;

    private ImageViewer(final Builder<?> builder) {
        final Object[] imagenes = builder.imagenes;
        ViewPager pager = new ViewPager(builder.context);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imagenes.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page here is a plain SimpleDraweeView with no gesture handling, so in this
                // stub an image cannot be pinch-zoomed and the dialog cannot be swiped away,
                // unlike FrescoImageViewer, which offers pinch-to-zoom and swipe-to-dismiss.
                SimpleDraweeView imagen = new SimpleDraweeView(container.getContext());
                imagen.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                imagen.setImageURI(String.valueOf(imagenes[position]));
                container.addView(imagen);
                return imagen;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.posicionInicial, false);

        FrameLayout contenido = new FrameLayout(builder.context);
        contenido.setBackgroundColor(Color.BLACK);
        contenido.addView(pager);
        if (builder.overlay != null) {
            contenido.addView(builder.overlay);
        }
        dialogo = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialogo.setContentView(contenido);
    }

    public static class Builder<T> {
        private final Context context;
        private final T[] imagenes;
        private int posicionInicial;
        private View overlay;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.imagenes = images;
        }

        public Builder<T> setStartPosition(int position) {
            this.posicionInicial = position;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlay = view;
            return this;
        }

        public ImageViewer show() {
            ImageViewer visor = new ImageViewer(this);
            visor.dialogo.show();
            return visor;
        }
    }
}
