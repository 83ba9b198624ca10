/*
 * Shows a redeemable product's details and whether the user's coin balance covers it, through two
 * chained GET requests. onCreate reads idProducto and idEmpresa from the arguments. onCreateView
 * reads token and "ficha" from preferences and calls invocarInoCoins, which stores the patient's
 * balance in inocoinsActuales and only then calls invocarDetalleProducto. That second call fills
 * the ViewHolder views with name, description, es-CL formatted prices, a location or shortfall
 * message, and the image with its progress bar. The balance must be known before rendering because
 * the shortfall is computed from it, and a non-"success" status from either call shows the server
 * message and closes the session.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.ProductoDetalle;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetalleProducto extends Fragment {

    private View rootView;
    private MainActivity mainActivity;
    private MenuItem notificaciones;
    private SharedPreferences preferences;

    private ProgressDialog progressDialog;
    /**
     * The ids come from the arguments and are 0 if absent; inocoinsActuales is set by
     * invocarInoCoins before the product request starts.
     */
    private int idProducto, idEmpresa, inocoinsActuales;
    /**
     * Both are read from preferences in onCreateView and used as path segments in the request
     * URLs.
     */
    private String ls_token,ficha;
    private DisplayImageOptions options;
    /**
     * Holds the views found once when the layout is inflated, so the response handlers can fill
     * them directly.
     */
    private ViewHolder holder;
    /**
     * producto is set from the product response and drives every field shown.
     */
    private ProductoDetalle producto, productoCanje;
    public FragmentDetalleProducto() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the action bar menu, see onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();

        // The image options are built only when arguments exist; otherwise options stays null for
        // the image load.
        if (bundle != null) {
            idProducto =  bundle.getInt("idProducto");
            idEmpresa = bundle.getInt("idEmpresa");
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

        mainActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated only once; on later calls the kept view and holder are reused.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_detalle_producto, container, false);

            holder = new ViewHolder();
            holder.descripcionProducto = (TextView) rootView.findViewById(R.id.descripcionproducto);
            holder.nombre = (TextView) rootView.findViewById(R.id.nombreproducto);
            holder.imageView = (ImageView) rootView.findViewById(R.id.imagenproducto);
            holder.precioClp = (TextView) rootView.findViewById(R.id.precioclp);
            holder.precioInoCoins = (TextView) rootView.findViewById(R.id.precioinocoins);
            holder.progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
            holder.ubicacion = (TextView) rootView.findViewById(R.id.ubicacionproducto);
        }

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // Read on each onCreateView so the request URLs use the current session token.
        ls_token = preferences.getString("token", "");

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_ino_coins);
        // The second setTitle replaces the first, so the bar shows "Detalle producto".
        mainActivity.getSupportActionBar().setTitle("Detalle producto");
        ficha = preferences.getString("ficha","");
        // A new dialog is made each time the view is created, and invocarDetalleProducto and
        // onDetach use the latest one.
        progressDialog = new ProgressDialog(mainActivity);

        // Starts the chain: balance first, then product details.
        invocarInoCoins();

        mainActivity.backInit();

        return rootView;
    }


    /**
     * Fetches the balance from a URL ending in token/ficha, with no progress dialog. On "success"
     * with non-null "data" it saves data.inoCoins and calls invocarDetalleProducto; with null data
     * the chain stops silently. Any other status toasts "message" and closes the session. A parse
     * error is only logged.
     */
    public void invocarInoCoins() {

        if (!NetworkUtil.checkInternet(getActivity())) {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        String urlReplace = "https://estac.clinica.example/coins/backend/api.php/getPaciente/";

        String url = urlReplace + ls_token + "/" + ficha;

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries: one failed attempt goes straight to onFailure.
        client.setMaxRetriesAndTimeout(0, 10 * 1000);


        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String responseString = null;
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject object = null;
                try {
                    object = new JSONObject(responseString);

                    if ("success".equalsIgnoreCase(object.getString("status"))) {

                        // JSONObject.NULL prints as "null", so this detects a JSON null "data".
                        if (!object.get("data").toString().equalsIgnoreCase("null")) {
                            JSONObject respuesta = object.getJSONObject("data");
                            inocoinsActuales = respuesta.getInt("inoCoins");
                            invocarDetalleProducto();
                        }

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {

                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                }
            }

        });
    }

    /**
     * The URL ends in token/idProducto/idEmpresa. The dialog is shown before the connectivity
     * check, so the offline branch dismisses it before showing the network dialog. Every response
     * path below dismisses it as well.
     */
    public void invocarDetalleProducto() {

        progressDialog.setMessage("Cargando producto");
        progressDialog.show();


        if (!NetworkUtil.checkInternet(mainActivity)) {
            progressDialog.dismiss();
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        String url = "https://estac.clinica.example/coins/backend/api.php/getProducto/" + ls_token + "/" + idProducto +"/"+ idEmpresa;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 10 * 1000);

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String responseString = null;
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject object = null;
                try {
                    object = new JSONObject(responseString);

                    if ("success".equalsIgnoreCase(object.getString("status"))) {

                        if (!object.get("data").toString().equalsIgnoreCase("null")) {
                            JSONObject data = object.getJSONObject("data");
                            producto = ProductoDetalle.build(data);
                            holder.nombre.setText(producto.getNombre());
                            holder.descripcionProducto.setText(producto.getDescripcion());
                            // Formats with the es-CL currency rules and strips any "$" from the
                            // result, so only the number and its separators are shown.
                            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));

                            String inoCoins = format.format(producto.getMontoInoCoins()).replace("$", "");
                            String precio = format.format(producto.getMontoClp()).replace("$", "");

                            holder.precioInoCoins.setText(inoCoins);
                            holder.precioClp.setText(precio);
                            // The balance minus the price, for example 300 - 500 = -200. Zero or
                            // more means the user can redeem, so the location is shown with the
                            // map icon above the text.
                            int diferencia = inocoinsActuales - producto.getMontoInoCoins();

                            if (diferencia >= 0) {
                                holder.ubicacion.setText(mainActivity.getString(R.string.encabezado_ubicacion_producto) +" "+ producto.getUbicacion());
                                holder.ubicacion.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_icono_mapa_catalogo,0,0);
                            } else {
                                // setCompoundDrawables needs explicit bounds, unlike the
                                // intrinsic-bounds variant used above, so the icon is fixed at
                                // 90x90 pixels.
                                Drawable img = mainActivity.getResources().getDrawable( R.drawable.ic_cerrar );
                                img.setBounds( 0, 0, 90, 90);
                                holder.ubicacion.setCompoundDrawables(null, img, null, null);
                                // Removing "-" shows the missing amount as a positive number: -200
                                // becomes "te faltan 200 ClinicaCoins".
                                holder.ubicacion.setText("Aun no puedes canjear este producto, te faltan "+String.valueOf(diferencia).replace("-","")+" ClinicaCoins");
                            }

                            // The bar resets to 0 and shows when loading starts, follows the
                            // percentage during download, and hides on failure or completion.
                            ImageLoader.getInstance().displayImage(producto.getFoto(), holder.imageView, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    holder.progressBar.setProgress(0);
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
                                    // Converts bytes to a percentage, for example 512 of 2048
                                    // gives round(25.0) = 25.
                                    holder.progressBar.setProgress(Math.round(100.0f * current / total));
                                }
                            });

                            // Dismissed right after the image load is queued; the holder's
                            // progress bar, not this dialog, tracks the image.
                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                        }

                    } else {
                        // A failed status closes the dialog, shows the server's message and then
                        // ends the session.
                        progressDialog.dismiss();
                        Toast.makeText(mainActivity.getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {

                // Every status code, including 0 for a connection error, dismisses the dialog and
                // shows the same message.
                if (statusCode == 404) {
                    progressDialog.dismiss();
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    progressDialog.dismiss();
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                }
            }

        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Closes the dialog so it is not left showing on the activity after this fragment leaves.
        progressDialog.dismiss();
        super.onDetach();

    }

    /**
     * Holds references to the product views so the asynchronous response handlers can fill them
     * without searching the layout again.
     */
    static class ViewHolder {
        TextView descripcionProducto;
        TextView nombre;
        Button canjearButton;
        TextView stock;
        ImageView imageView;
        TextView precioClp;
        TextView precioInoCoins;
        ProgressBar progressBar;
        TextView ubicacion;
    }

}
