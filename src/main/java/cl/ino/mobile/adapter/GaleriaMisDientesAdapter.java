package cl.ino.mobile.adapter;

import android.content.Context;

/**
 * Grid of the patient's own teeth photos, by thumbnail URL; the cells are those of
 * GaleriaFotoClinicaAdapter.
 */
public class GaleriaMisDientesAdapter extends GaleriaFotoClinicaAdapter {

    public GaleriaMisDientesAdapter(Context context, String[] imagenes) {
        super(context, imagenes);
    }
}
