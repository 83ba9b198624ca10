/*
 * Turns a list of Logro objects into list rows, each showing a name, a description and a picture
 * fetched by URL with a spinner over it. getView inflates item_list_card_logro only for rows
 * without a holder tag, caches the child views in a ViewHolder, binds the text, then starts an
 * asynchronous Universal Image Loader request. The display options for that request are built once
 * in the constructor. The list is kept by reference, not copied.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Logro;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class LogrosAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Logro> logros;
    private DisplayImageOptions options;

    public LogrosAdapter(Context context, ArrayList<Logro> arrayList) {
        this.context = context;
        this.logros = arrayList;

        // Shared by every row: ic_logo while loading, ic_not_found for an empty URI, ic_on_fail on
        // error, memory and disk caching, EXIF orientation applied, and RGB_565 decoding at 2
        // bytes per pixel instead of 4.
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
        return this.logros.size();
    }

    @Override
    public Object getItem(int position) {
        return logros.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view with no tag is re-inflated like a new one, so the cast in the else
        // branch only meets holders that this method set.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(context, R.layout.item_list_card_logro, null);

            holder = new ViewHolder();

            holder.imagen = convertView.findViewById(R.id.imagenlogro);
            holder.descripcion = convertView.findViewById(R.id.descripcionlogro);
            holder.nombre = convertView.findViewById(R.id.nombrelogro);
            holder.progressBar = convertView.findViewById(R.id.progresslogro);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        Logro logro = logros.get(position);

        holder.descripcion.setText(logro.getDescripcion());
        holder.nombre.setText(logro.getNombre());

        final ViewHolder holder1 = holder;

        // The load finishes later on its own; the callbacks show the spinner at start and hide it
        // on failure or completion. The progress listener does nothing, so the bar is only
        // toggled, never advanced.
        ImageLoader.getInstance().displayImage(logros.get(position).getFoto(), holder.imagen, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder1.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder1.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                holder1.progressBar.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
            }
        });

        return convertView;
    }

    /**
     * Keeps one row's child views so findViewById runs only at inflation.
     */
    static class ViewHolder {
        TextView descripcion;
        ImageView imagen;
        TextView nombre;
        ProgressBar progressBar;
    }
}
