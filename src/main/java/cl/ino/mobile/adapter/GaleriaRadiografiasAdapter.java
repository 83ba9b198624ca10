/*
 * Extends the plain gallery with a selection: seleccionadas holds one flag per cell, imagenesSel
 * holds the URLs of the flagged cells, and seleccionar is the single place that keeps the two in
 * step. Checkbox taps and the bulk calls selectAll, deselectAll and hideCheckBox all go through it
 * and then call the callback, which can read the result with getImagenesSel. hideCheckBox calls
 * the callback only when something was selected.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cl.ino.mobile.R;

import java.util.ArrayList;

/**
 * Grid of radiograph thumbnails with a checkbox per cell for choosing radiographs to download or
 * send by e-mail. The checkboxes show only in selection mode (setCheckBox / hideCheckBox); every
 * change of the selection is reported through AdapterCallback.getImgs.
 */
public class GaleriaRadiografiasAdapter extends GaleriaFotoClinicaAdapter {

    private AdapterCallback callback;
    private boolean mostrarCheckBox = false;
    /**
     * Sized once from the array at construction, so it matches the grid only while the array keeps
     * its length. With a null array it is empty and the bulk calls do nothing.
     */
    private boolean[] seleccionadas;
    /**
     * URLs of the chosen radiographs, in the order they were chosen.
     */
    private ArrayList<String> imagenesSel = new ArrayList<String>();

    public GaleriaRadiografiasAdapter(Context context, String[] imagenes, AdapterCallback callback) {
        super(context, imagenes);
        this.callback = callback;
        seleccionadas = new boolean[getCount()];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.item_grid_radiografia, parent, false);
            holder = new ViewHolder();
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagenRadiografia);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressRadiografia);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkRadiografia);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        mostrarImagen(imagenes[position], holder.imagen, holder.progressBar);

        holder.checkBox.setVisibility(mostrarCheckBox ? View.VISIBLE : View.GONE);
        // A recycled cell takes the checked state of the position it now shows, not of the one it
        // showed before.
        holder.checkBox.setChecked(seleccionadas[position]);
        // The listener is replaced on every bind, so the captured position is the cell's current
        // one.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seleccionar(position, ((CheckBox) v).isChecked());
                callback.getImgs();
            }
        });
        return convertView;
    }

    private void seleccionar(int position, boolean seleccionada) {
        String url = imagenes[position];
        // Only a real change of state touches the list, so selecting an already selected cell adds
        // no duplicate. For example, choosing cell 2 and then cell 0 gives [url2, url0], and
        // selectAll then appends only the cells not yet chosen.
        if (seleccionada && !seleccionadas[position]) {
            imagenesSel.add(url);
        } else if (!seleccionada && seleccionadas[position]) {
            imagenesSel.remove(url);
        }
        seleccionadas[position] = seleccionada;
    }

    /**
     * Enters selection mode: every cell shows its checkbox.
     */
    public void setCheckBox() {
        mostrarCheckBox = true;
        notifyDataSetChanged();
    }

    /**
     * Leaves selection mode: the checkboxes hide and the selection is dropped.
     */
    public void hideCheckBox() {
        mostrarCheckBox = false;
        // Read before clearing, so the callback is only called when the selection actually
        // changes.
        boolean habiaSeleccion = !imagenesSel.isEmpty();
        for (int i = 0; i < seleccionadas.length; i++) {
            seleccionar(i, false);
        }
        notifyDataSetChanged();
        if (habiaSeleccion) {
            callback.getImgs();
        }
    }

    public void selectAll() {
        for (int i = 0; i < seleccionadas.length; i++) {
            seleccionar(i, true);
        }
        notifyDataSetChanged();
        callback.getImgs();
    }

    public void deselectAll() {
        for (int i = 0; i < seleccionadas.length; i++) {
            seleccionar(i, false);
        }
        notifyDataSetChanged();
        callback.getImgs();
    }

    public ArrayList<String> getImagenesSel() {
        return imagenesSel;
    }

    public interface AdapterCallback {
        void getImgs();
    }

    static class ViewHolder {
        ImageView imagen;
        ProgressBar progressBar;
        CheckBox checkBox;
    }
}
