/*
 * Feeds a grid with one cell per URL in imagenes, inflating item_grid_galeria and loading each URL
 * into the cell through the ImageLoader singleton. mostrarImagen is the shared loading step.
 * Subclasses with their own cell layout, such as GaleriaRadiografiasAdapter, call it from their
 * getView, so every gallery gets the same placeholders, caching and spinner handling. The
 * protected fields are set once in the constructor and read by those subclasses.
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

import cl.ino.mobile.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Grid of photos given by their URLs; each cell loads its photo with a spinner while it comes.
 * The other galleries (3D, mis dientes, videos, radiografias) show their thumbnails through it.
 * A null array, which a gallery hands over while its patient has no photos yet, counts as none.
 */
public class GaleriaFotoClinicaAdapter extends BaseAdapter {
    protected Context context;
    /**
     * Kept by reference, so changes to its entries show after the adapter is notified; it may be
     * null, which getCount reads as zero cells.
     */
    protected String[] imagenes;
    protected LayoutInflater inflater;
    protected DisplayImageOptions options;

    public GaleriaFotoClinicaAdapter(Context context, String[] imagenes) {
        this.context = context;
        this.imagenes = imagenes;
        inflater = LayoutInflater.from(context);

        // The placeholders are ic_logo while loading, ic_not_found for an empty URL and ic_on_fail
        // after a failure. Bitmaps are cached in memory and on disk and decoded as RGB_565, at 2
        // bytes per pixel.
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
        return imagenes == null ? 0 : imagenes.length;
    }

    @Override
    public Object getItem(int position) {
        return imagenes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view without a holder in its tag is inflated anew, so the cast in the else branch
        // meets only holders set here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.item_grid_galeria, parent, false);
            holder = new ViewHolder();
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagenGaleria);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressGaleria);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        mostrarImagen(imagenes[position], holder.imagen, holder.progressBar);
        return convertView;
    }

    /**
     * Each call registers a new listener bound to the given spinner, so a recycled cell's spinner
     * follows the load of the URL it now shows.
     */
    protected void mostrarImagen(String url, ImageView imagen, final ProgressBar progressBar) {
        ImageLoader.getInstance().displayImage(url, imagen, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    static class ViewHolder {
        ImageView imagen;
        ProgressBar progressBar;
    }
}
