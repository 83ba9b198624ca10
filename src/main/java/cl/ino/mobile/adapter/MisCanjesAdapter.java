/*
 * Turns a list of Canje objects into list rows showing each one's product name, description and
 * photo, the getMontoInoCoins amount with a minus sign, and the date. getView inflates
 * listview_item_mis_canjes only for rows lacking a holder tag, using the LayoutInflater taken from
 * the constructor's context, and caches the child views in a ViewHolder. It binds the text, then
 * loads the product photo asynchronously, and the load's progress callbacks drive a 0 to 100
 * progress bar. The list is kept by reference, not copied.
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
import cl.ino.mobile.model.Canje;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MisCanjesAdapter extends BaseAdapter {
    /**
     * Per instance, set from the context passed to the constructor.
     */
    private LayoutInflater inflater = null;
    private ArrayList<Canje> canjes = new ArrayList<>();
    private DisplayImageOptions options;

    public MisCanjesAdapter(Context context, ArrayList<Canje> arrayList) {
        inflater = LayoutInflater.from(context);
        this.canjes = arrayList;

        // Shared by every row: ic_logo while loading, ic_not_found for an empty URI, ic_on_fail on
        // error, memory and disk caching, EXIF orientation applied, and RGB_565 decoding.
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
        return canjes.size();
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

        if (convertView == null || convertView.getTag() == null) {
            // A null parent means the root's layout_width and layout_height in the XML are not
            // applied as list layout params.
            convertView = inflater.inflate(R.layout.listview_item_mis_canjes, null);

            holder = new ViewHolder();

            holder.nombre = convertView.findViewById(R.id.nombreproductocanje);
            holder.descripcion = convertView.findViewById(R.id.descripcionproductocanje);
            holder.imagen = convertView.findViewById(R.id.imagenproductocanje);
            holder.coins = convertView.findViewById(R.id.montocoins);
            holder.fecha = convertView.findViewById(R.id.fechacanje);
            holder.prgbar = convertView.findViewById(R.id.progresscanje);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        Canje canje = canjes.get(position);

        // Every Canje must have a non-null getProducto.
        holder.nombre.setText(canje.getProducto().getNombre());
        holder.descripcion.setText(canje.getProducto().getDescripcion());
        // Shown as a spend: an amount of 150 displays as -150.
        holder.coins.setText("-" + canje.getMontoInoCoins());
        holder.fecha.setText(canje.getFechaCanje());

        final ViewHolder holder1 = holder;

        ImageLoader.getInstance().displayImage(canjes.get(position).getProducto().getFoto(), holder.imagen, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Reset to 0 so a recycled row does not start from the previous image's
                // percentage.
                holder1.prgbar.setProgress(0);
                holder1.prgbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder1.prgbar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                holder1.prgbar.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Converts bytes read to a percent: 512 of 2048 gives round(25.0f) = 25. The float
                // factor keeps the division from truncating to 0 during partial loads.
                holder1.prgbar.setProgress(Math.round(100.0f * current / total));
            }
        });

        return convertView;
    }

    /**
     * One row's child views, looked up only at inflation.
     */
    static class ViewHolder {
        TextView nombre, descripcion;
        TextView coins;
        TextView fecha;
        ImageView imagen;
        ProgressBar prgbar;
    }
}
