package cl.ino.mobile.adapter;

import android.content.Context;

/**
 * Thumbnails by URL for the sectioned grids (videos, documents, intraoral photos); the cells
 * are those of GaleriaFotoClinicaAdapter.
 */
public class GaleriaVideosAdapter extends GaleriaFotoClinicaAdapter {

    public GaleriaVideosAdapter(Context context, String[] imagenes) {
        super(context, imagenes);
    }
}
