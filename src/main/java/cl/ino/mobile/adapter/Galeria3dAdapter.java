package cl.ino.mobile.adapter;

import android.content.Context;

/**
 * Grid of the 3D thumbnails (teeth, face, skull, clone, planning), by URL; the cells are
 * those of GaleriaFotoClinicaAdapter.
 */
public class Galeria3dAdapter extends GaleriaFotoClinicaAdapter {

    public Galeria3dAdapter(Context context, String[] imagenes) {
        super(context, imagenes);
    }
}
