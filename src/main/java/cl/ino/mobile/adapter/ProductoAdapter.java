/*
 * Fills catalogue grid cells with a product's name, its prices in InoCoins and in Chilean pesos,
 * and a photo loaded asynchronously. getView reuses tagged views through a ViewHolder and drives
 * each cell's progress bar from the ImageLoader callbacks, using one set of display options built
 * in the constructor. setProductos appends a batch of products to the held list and asks the grid
 * to redraw.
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
import cl.ino.mobile.model.Producto;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ProductoAdapter extends BaseAdapter {
    /**
     * Public, and replaced by the constructor with the caller's list object, so setProductos adds
     * to the same list the caller passed in.
     */
    public ArrayList<Producto> productos = new ArrayList<>();
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private Context context;

    static class ViewHolder {
        TextView nombre;
        TextView precioInoCoins;
        TextView precioClp;
        ImageView imageView;
        ProgressBar progressBar;
    }

    public ProductoAdapter(Context context, ArrayList<Producto> productos) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.productos = productos;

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
        return productos.size();  //returns total of items in the list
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
        final ViewHolder holder;

        // A recycled view without a tag is inflated afresh, so the cast in the else branch only
        // sees views whose tag was set.
        if (convertView == null || convertView.getTag() == null) {
            // Inflating against the parent with attachToRoot false gives the cell layout
            // parameters from the grid, while getView returns it unattached as an AdapterView
            // requires.
            convertView = inflater.inflate(R.layout.item_grid_catalogo, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.nombre = (TextView) convertView.findViewById(R.id.nombreproducto);
            holder.precioClp = (TextView) convertView.findViewById(R.id.precioclp);
            holder.precioInoCoins = (TextView) convertView.findViewById(R.id.precioinocoins);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nombre.setText(productos.get(position).getNombre());

        // One Chilean currency format serves both amounts; removing "$" leaves the number with the
        // locale's digit grouping, so the InoCoin amount borrows the peso format only for that
        // grouping.
        final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
        String precioInoCoins = (numberFormat.format(productos.get(position).getMontoInoCoins())).replace("$","");
        String precioClp = (numberFormat.format(productos.get(position).getMontoClp())).replace("$","");

        holder.precioInoCoins.setText(precioInoCoins);
        holder.precioClp.setText(precioClp);

        // Zero for the other sides means no drawable there; the InoCoin icon sits to the left of
        // that price on every bind.
        holder.precioInoCoins.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inocoin_rojo_small, 0, 0, 0);

        // The photo URI goes through the shared options, so an empty URI shows the not-found
        // drawable and a failed load shows the failure drawable.
        ImageLoader.getInstance().displayImage(productos.get(position).getFoto(), holder.imageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Turns bytes received into a percentage, e.g. current 300 of total 1200
                        // gives 25.
                        holder.progressBar.setProgress(Math.round(100.0f * current / total));
                    }
                }
        );
        return convertView;
    }

    /**
     * Appends rather than replaces, so passing the same array twice lists each product twice;
     * notifyDataSetChanged then makes the grid rebuild its visible cells through getView.
     */
    public void setProductos(Producto[] productos) {
        this.productos.addAll(Arrays.asList(productos));
        notifyDataSetChanged();
    }


}
