/*
 * Feeds a list with one row per CategoriaCita, loading its getImagen URL into the row's image
 * through the shared ImageLoader singleton. The load listener drives each row's spinner: it is
 * shown when loading starts and hidden when the load fails or completes. Rows are recycled through
 * a ViewHolder kept in the view's tag, and the loader options are built once per adapter.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cl.ino.mobile.R;
import cl.ino.mobile.model.CategoriaCita;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * List of the appointment categories the patient may book, each shown by its picture.
 */
public class CategoriaCitaAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list, kept by reference and read live by getCount and getView, so after
     * changing it the caller must notify the adapter.
     */
    private ArrayList<CategoriaCita> categorias;
    private DisplayImageOptions options;

    public CategoriaCitaAdapter(Context context, ArrayList<CategoriaCita> categorias) {
        this.context = context;
        this.categorias = categorias;

        // While loading, the row shows ic_logo; for an empty URL it shows ic_not_found, and after
        // a failure ic_on_fail. Images are cached in memory and on disk, and RGB_565 uses 2 bytes
        // per pixel instead of 4.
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
        return categorias.size();
    }

    @Override
    public Object getItem(int position) {
        return categorias.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not stay with its category when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a holder in its tag is inflated anew, so the cast in the else
        // branch only meets holders set here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(context, R.layout.listview_item_categoria_cita, null);
            holder = new ViewHolder();
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagenCategoria);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressCategoria);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ViewHolder holder1 = holder;
        ImageLoader.getInstance().displayImage(categorias.get(position).getImagen(), holder.imagen, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder1.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder1.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder1.progressBar.setVisibility(View.GONE);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView imagen;
        ProgressBar progressBar;
    }
}
