/*
 * Binds a list of MiLogro achievements to list rows, each showing a name, a description, a date
 * and a remote picture. The constructor keeps the caller's list and builds one set of image
 * display options that every row shares. getView inflates the row layout only when it has no
 * tagged view to reuse, caches the row's widgets in a ViewHolder stored as the view's tag, and
 * fills them for the position. The picture loads asynchronously through the ImageLoader singleton,
 * and its callbacks show, advance and hide the row's progress bar.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.MiLogro;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MisLogrosAdapter extends BaseAdapter {
    /**
     * Per instance, set from the context passed to the constructor.
     */
    private LayoutInflater inflater = null;
    /**
     * Shared by every row: placeholder drawables for loading, for an empty URI and for failure,
     * memory and disk caching, EXIF-based orientation, and RGB_565 bitmaps, which take two bytes
     * per pixel instead of four.
     */
    private DisplayImageOptions options;
    /**
     * The constructor replaces this empty list with the caller's list object itself, so later
     * changes to that list appear here once the list view is told to refresh.
     */
    private ArrayList<MiLogro> logros = new ArrayList<>();

    /**
     * Holds a row's child views so findViewById runs only when a row is first inflated, not on
     * every rebind.
     */
    static class ViewHolder {
        TextView nombre;
        TextView descripcion;
        TextView fecha;
        ImageView imagen;
        ProgressBar prgbar;
    }

    public MisLogrosAdapter(Context context, ArrayList<MiLogro> logros) {
        inflater = LayoutInflater.from(context);

        this.logros = logros;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_logo)
                .showImageForEmptyUri(R.drawable.ic_not_found)
                .showImageOnFail(R.drawable.ic_on_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return logros.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a tag is treated like no view and a fresh row is inflated, so
        // the cast in the else branch only ever sees a view whose tag was set.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.listview_item_mis_logros, null);

            holder = new ViewHolder();

            holder.nombre = (TextView) convertView.findViewById(R.id.nombremilogro);
            holder.descripcion = (TextView) convertView.findViewById(R.id.descripcionlogro);
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagenmilogro);
            holder.fecha = (TextView) convertView.findViewById(R.id.fechamilogro);
            holder.prgbar = (ProgressBar) convertView.findViewById(R.id.progresslogro);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position must lie in 0..getCount()-1; the achievement's name and description come
        // from the nested object returned by getLogro().
        MiLogro miLogro = logros.get(position);
        holder.nombre.setText(miLogro.getLogro().getNombre());
        holder.descripcion.setText(miLogro.getLogro().getDescripcion());
        holder.fecha.setText(miLogro.getFechaLogro());

        // Captured by the loader callbacks below, which can run after getView has returned.
        final ViewHolder finalHolder = holder;

        // Loads the achievement's photo URI into the row's ImageView with the shared options; an
        // empty URI shows the not-found drawable instead.
        ImageLoader.getInstance().displayImage(logros.get(position).getLogro().getFoto(), holder.imagen, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Reset to 0 so a reused row does not start from the previous image's
                        // progress.
                        finalHolder.prgbar.setProgress(0);
                        finalHolder.prgbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        finalHolder.prgbar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        finalHolder.prgbar.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Turns bytes received into a percentage, e.g. current 512 of total 2048
                        // gives 25, which fits the bar's default maximum of 100 unless the layout
                        // sets another.
                        finalHolder.prgbar.setProgress(Math.round(100.0f * current / total));
                    }
                }
        );
        return convertView;
    }


}
