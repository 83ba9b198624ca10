/*
 * Shows a paged grid of products and the user's coin balance, and lets the user answer a pending
 * redemption (canje) through a modal dialog. onCreateView wires the grid, adapter and button, then
 * calls invocar for the first page and invocarInoCoins. The coin response chains into
 * invocarCanjeActivo, which stores canje and reveals botonCambiar, and opens the dialog at once
 * when fromPush is "si". Stopping a scroll on the last item bumps paginaActual and calls invocar
 * again, which appends each page to totalProductos, the list the adapter reads. The dialog's
 * buttons set confirmacionCanje and call invocarConfirmarCanje, which posts the answer and then
 * refreshes the balance and active canje. Every request carries ls_token from SharedPreferences,
 * and a non-success status shows the server message and calls cerrarSesion.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.ProductoAdapter;
import cl.ino.mobile.model.Canje;
import cl.ino.mobile.model.Producto;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class FragmentProducto extends Fragment implements AbsListView.OnScrollListener {

    private View rootView;
    /**
     * Holds only the most recently parsed page; the accumulated catalogue lives in totalProductos.
     */
    private Producto[] productos;
    private GridView gridCatalogo;
    private MenuItem notificaciones;

    // ---> Globales para evento de Scrooll
    private int currentFirstVisibleItem;
    /**
     * These values are written by onScroll and read by isScrollCompleted when the scroll state
     * changes.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int currentLastVisibleItem;
    private int total;
    // <--- Globales para evento de Scrooll

    private int paginaActual;
    /**
     * Last page number reported by the server in "paginas"; invocar sends no request while
     * paginaActual is above it.
     */
    private int paginaFinal;

    private SharedPreferences pref;
    private TextView cantidadInoCoins;

    private int idProducto;
    private int idEmpresa;

    private MainActivity mainActivity;

    private String ls_token;

    private AlertDialog.Builder alertBuilderCanje;

    private AlertDialog alertDialogCanje;

    private String ficha;

    /**
     * Answer sent by invocarConfirmarCanje: true when the confirm button was pressed, false when
     * the cancel button was pressed.
     */
    private boolean confirmacionCanje;

    /**
     * Pending redemption built by invocarCanjeActivo; mostrarCanje and invocarConfirmarCanje
     * dereference it, so both need a successful active-canje response first.
     */
    private Canje canje;

    private ProgressBar pb_cargando;

    private ImageView iv_emptystate;

    private TextView tv_emptystate;

    private RelativeLayout rl_emptystate;

    private Button botonCambiar;
    /**
     * Balance from the last getPaciente response, used by the dialog to show the current amount
     * and the balance left after redeeming.
     */
    private int inocoinsActuales;
    /**
     * One holder is reused; mostrarCanje rebinds its fields to the views of each newly inflated
     * dialog layout.
     */
    private ViewHolderModal holderModal;
    private Producto productoCanje;
    private ProductoAdapter adapterProducto;

    /**
     * Guard that stops a second dialog from opening while one is shown; it is cleared only by the
     * response handlers of invocarConfirmarCanje.
     */
    private Boolean mostrandoCanje;

    private DisplayImageOptions options;

    /**
     * Compared case-insensitively with "si"; after the dialog has been auto-opened once it is set
     * to "no" so later refreshes don't reopen it.
     */
    private String fromPush;

    public FragmentProducto(String fromPush) {
        productos = null;
        holderModal = new ViewHolderModal();
        // The adapter gets this same list instance, so appending to it and calling
        // notifyDataSetChanged is enough to show new pages.
        totalProductos = new ArrayList<Producto>();
        this.fromPush = fromPush;
    }

    /**
     * Every product loaded so far, in page order; item clicks index into it by grid position.
     */
    private ArrayList<Producto> totalProductos;

    /**
     * Caches the views of the redemption dialog so mostrarCanje can fill and wire them after
     * inflation.
     */
    static class ViewHolderModal {
        TextView nombre;
        TextView ubicacion;
        TextView balance;
        TextView inoCoinsActuales;
        TextView valorProducto;
        Button cancelar;
        Button canjear;
        ImageView imgCanje;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true); // <-- esto hace que se despliegue el
        // MENU, si fuera = false, NO MUESTRA NADA.
        super.onCreate(savedInstanceState);
        // Both page counters start at 1, so the first invocar call always requests page 1 before
        // the server has reported the page count.
        paginaActual = 1;
        paginaFinal = 1;

        mostrandoCanje = false;


        // Image options for the dialog photo: placeholders for loading, empty URI and failure,
        // memory and disk caching, and RGB_565, which uses 2 bytes per pixel instead of 4.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.getArguments();

        // The view is inflated once per fragment instance and reused when the fragment returns.
        // The listeners, adapter and coin requests below are set up again on every call; products
        // are requested only while none are loaded.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_productos, container,
                    false);
            gridCatalogo = (GridView) rootView
                    .findViewById(R.id.gr_catalogo_productos);
            tv_emptystate = (TextView) rootView
                    .findViewById(R.id.textViewEmptyState);

            rl_emptystate = (RelativeLayout) rootView
                    .findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView
                    .findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView
                    .findViewById(R.id.imageViewEmptyState);

        }
        // getActivity is cast to MainActivity because the fragment later calls openFragmentBundle
        // and cerrarSesion on it.
        mainActivity = (MainActivity) getActivity();
        pref = mainActivity.getSharedPreferences("inoPreferences",
                Context.MODE_PRIVATE);
        ls_token = pref.getString("token", "");

        // The coin counter is a view of the activity, not of this fragment, so it is looked up
        // through mainActivity and made visible here.
        cantidadInoCoins = (TextView) mainActivity
                .findViewById(R.id.cantidad_coins);

        cantidadInoCoins.setVisibility(View.VISIBLE);
        pref = mainActivity.getSharedPreferences("inoPreferences",
                Context.MODE_PRIVATE);
        ficha = pref.getString("ficha", "");
        // The GridView shows rl_emptystate only while the adapter is empty; the lines after it
        // preset that panel to a loading state with the spinner visible.
        gridCatalogo.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");
        new RequestParams();
        gridCatalogo.setOnScrollListener(this); // <-- indica que se asignarán
        // acciones por SCROLL en el
        // GRIDVIEW.
        adapterProducto = new ProductoAdapter(mainActivity, totalProductos);
        gridCatalogo.setAdapter(adapterProducto);


        gridCatalogo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // Position maps straight into totalProductos because the adapter is built on
                    // that list; a NullPointerException, for example from a null slot or a missing
                    // empresa, makes the click do nothing.
                    int producto = totalProductos.get(position).getId();
                    String empresa = totalProductos.get(position).getEmpresa().getId();

                    Bundle b5 = new Bundle();
                    b5.putInt("idProducto", producto);
                    // The company id arrives as a String and is parsed to an int before being put
                    // in the bundle for openFragmentBundle.
                    b5.putInt("idEmpresa", Integer.valueOf(empresa));
                    mainActivity.openFragmentBundle(1002, b5);
                } catch (NullPointerException npe) {
                    return;
                }
            }
        });

        botonCambiar = (Button) rootView.findViewById(R.id.botoncambiar);

        botonCambiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarCanje();
            }
        });

        // The builder is created once per view setup and reused by mostrarCanje, which sets a
        // fresh layout on it each time the dialog opens.
        alertBuilderCanje = new AlertDialog.Builder(mainActivity);
        alertDialogCanje = alertBuilderCanje.create();


        if (totalProductos.isEmpty()) {
            invocar();
        }
        invocarInoCoins();

        return rootView;
    }

    public void invocarCanjeActivo() {

        // With no connection a dialog is shown and no request is made, so canje and botonCambiar
        // keep their previous state.
        if (!NetworkUtil.checkInternet(mainActivity)) { //compruebo conexion a internet
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        String url = "https://api.example/coins/backend/api.php/getCanjeActivoPaciente/" + ls_token + "/" + ficha;
        AsyncHttpClient cliente = new AsyncHttpClient();
        // Zero retries and a 10 000 ms timeout, so a slow server goes to onFailure after one
        // attempt.
        cliente.setMaxRetriesAndTimeout(0, 10000);

        cliente.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = null;
                JSONObject json, obj;

                try {
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    json = new JSONObject(response);
                    String status = json.getString("status");

                    if ("success".equalsIgnoreCase(status)) {

                        // Code OK-001 inside a success status means a pending redemption exists;
                        // any other code hides botonCambiar so the dialog can't be opened.
                        if (json.get("code").toString().equalsIgnoreCase("OK-001")) {
                            obj = json.getJSONObject("data");
                            canje = Canje.build(obj);

                            botonCambiar.setVisibility(View.VISIBLE);

                            // When the fragment was opened from a push with a pending redemption,
                            // the dialog opens by itself once.
                            if ("si".equalsIgnoreCase(fromPush)){
								fromPush = "no";
								mostrarCanje();
							}


                        } else {
                            botonCambiar.setVisibility(View.GONE);
                        }
                    } else {
                        // A non-success status shows the server's message and calls cerrarSesion.
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // All three branches currently show the same server-problem toast; nothing else
                // changes on failure.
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

    //trae los datos de inocoins
    public void invocarInoCoins() {

        if (!NetworkUtil.checkInternet(mainActivity)) { //compruebo conexion a internet
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        String url = "https://api.example/coins/backend/api.php/getPaciente/" + ls_token + "/" + ficha;
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 10000);

        cliente.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = null;
                JSONObject json, obj;
                try {
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    json = new JSONObject(response);
                    String status = json.getString("status");
                    if ("success".equalsIgnoreCase(status)) {
                        // JSONObject.NULL prints as "null", so a null data field leaves the
                        // balance unchanged and skips the active-canje request.
                        if (!json.get("data").toString().equalsIgnoreCase("null")) {
                            obj = json.getJSONObject("data");
                            // Formats with the Chilean Spanish currency format and removes the
                            // "$", so the counter shows the grouped amount with an "x" before it.
                            String cantidadTotal = NumberFormat.getCurrencyInstance(new Locale("es", "CL")).format(obj.getInt("inoCoins")).replace("$", "");

                            inocoinsActuales = obj.getInt("inoCoins");
                            cantidadInoCoins.setText("x" + cantidadTotal);

                            // The active canje is requested only after the balance is known, so
                            // the dialog always has an inocoinsActuales value to compute the
                            // remaining balance from.
                            invocarCanjeActivo();
                        }

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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
     * Sends the user's answer to the pending redemption. It needs canje to be set and
     * confirmacionCanje to be chosen by the dialog button that calls it.
     */
    public void invocarConfirmarCanje() {

        if (!NetworkUtil.checkInternet(mainActivity)) { //compruebo conexion a internet
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        String url = "https://api.example/coins/backend/api.php/confirmarCanje/" + ls_token;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 10000);

        JSONObject jsonObj = new JSONObject();
        try {
            // Builds the body from the pending canje's product and company ids, the user's ficha
            // and the true/false answer.
            jsonObj.put("idProducto", canje.getProducto().getId());
            jsonObj.put("idEmpresa", canje.getProducto().getEmpresa().getId());
            jsonObj.put("ficha", ficha);
            jsonObj.put("respuesta", confirmacionCanje);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity se = null;
        // The body is sent as UTF-8 with the content type application/json given in the post call.
        se = new StringEntity(jsonObj.toString(), "UTF-8");

        client.post(mainActivity.getApplicationContext(), url, se, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = null;
                JSONObject json;

                try {
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    json = new JSONObject(response);
                    String status = json.getString("status");

                    if ("success".equalsIgnoreCase(status)) {
                        if (json.get("code").toString().equalsIgnoreCase("OK-001")) {

                            // A confirmed redemption refreshes the balance, whose success also
                            // requests the active canje again, and shows a success alert; a
                            // cancellation only refreshes the active canje and shows the cancelled
                            // alert.
                            if (confirmacionCanje) {

                                invocarInoCoins();
                                invocarCanjeActivo();

                                Alert alerta = new Alert(getContext(), "exito");
                                alerta.setTitle("Canje OK");
                                alerta.setMessage(getString(R.string.canjeExitoso));
                                alerta.setPositiveButton("Ok");
                                alerta.setBtnOkListener(null);
                                alerta.show();

                            } else {
                                Alert alerta = new Alert(getContext(), "alerta");
                                alerta.setTitle("Canje cancelado");
                                alerta.setMessage(getString(R.string.canjeCancelado));

                                invocarCanjeActivo();

                                alerta.setPositiveButton("Ok");
                                alerta.setBtnOkListener(null);
                                alerta.show();


                            }

                            // On OK-001 the redemption dialog closes right away; on any other code
                            // it stays open until Ok is pressed in the failure dialog, which
                            // closes both.
                            alertDialogCanje.dismiss();
                        } else {
                            AlertDialog.Builder alertBuilderFalla = new AlertDialog.Builder(mainActivity);
                            alertBuilderFalla.setMessage(getString(R.string.canjeFallido))
                                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            alertDialogCanje.dismiss();
                                        }
                                    });
                            AlertDialog alertFalla = alertBuilderFalla.create();
                            alertFalla.show();
                        }
                        // Clearing the guard here lets botonCambiar open the dialog again after
                        // the server has answered, whatever the code was.
                        mostrandoCanje = false;
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                        mostrandoCanje = false;
                        mainActivity.cerrarSesion();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The guard is cleared on network failure as well; the dialog itself stays open,
                // so the user can press confirm or cancel again.
                mostrandoCanje = false;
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
     * Opens the redemption dialog for canje, showing the product photo, name, price, current
     * balance and balance after redeeming. Calls made while a dialog is showing are ignored.
     */
    public void mostrarCanje() {

        if (mostrandoCanje == false) {
            mostrandoCanje = true;
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            // A new layout is inflated for each dialog, with no parent, and all holder fields are
            // rebound to it.
            View dialoglayout = inflater.inflate(R.layout.confirma_canje, null);
            holderModal.nombre = (TextView) dialoglayout.findViewById(R.id.nombreproducto);
            holderModal.inoCoinsActuales = (TextView) dialoglayout.findViewById(R.id.inocoinsactuales);
            holderModal.balance = (TextView) dialoglayout.findViewById(R.id.balancemonto);
            holderModal.valorProducto = (TextView) dialoglayout.findViewById(R.id.valorprod);
            holderModal.canjear = (Button) dialoglayout.findViewById(R.id.buttonconfirmar);
            holderModal.cancelar = (Button) dialoglayout.findViewById(R.id.buttoncancelar);

            holderModal.imgCanje = (ImageView) dialoglayout.findViewById(R.id.imgCanje);

            // The product photo is loaded through the shared ImageLoader with the options from
            // onCreate; the listeners are empty, so the placeholders alone show progress and
            // errors.
            ImageLoader.getInstance().displayImage(canje.getProducto().getFoto(),
                    holderModal.imgCanje,
                    options,

                    new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                }
            });

            NumberFormat f = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));

            holderModal.nombre.setText(canje.getProducto().getNombre());
            holderModal.inoCoinsActuales.setText(f.format(inocoinsActuales).replace("$", ""));
            // The balance is current coins minus the canje price and can go below zero: 1000 coins
            // and a price of 1500 show -500.
            holderModal.balance.setText(f.format(inocoinsActuales - canje.getMontoInoCoins()).replace("$", ""));
            holderModal.valorProducto.setText(f.format(canje.getMontoInoCoins()).replace("$", ""));
            holderModal.canjear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both buttons go through invocarConfirmarCanje, and only the
                    // confirmacionCanje flag set before the call tells them apart.
                    confirmacionCanje = true;
                    invocarConfirmarCanje();

                }
            });
            holderModal.cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    confirmacionCanje = false;
                    invocarConfirmarCanje();
                }
            });

            // show() builds a new dialog from the reused builder, and alertDialogCanje is replaced
            // so later dismiss calls reach the dialog that is on screen.
            alertBuilderCanje.setView(dialoglayout);
            alertDialogCanje = alertBuilderCanje.show();
            // A transparent window background leaves only the inflated layout visible, without the
            // default dialog frame colour.
            alertDialogCanje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Neither an outside touch nor the back key closes the dialog, so it closes only
            // through the confirm/cancel flow that also resets mostrandoCanje.
            alertDialogCanje.setCanceledOnTouchOutside(false);
            alertDialogCanje.setCancelable(false);
        }

    }

    /**
     * Requests page paginaActual of the product list and appends it to totalProductos. The scroll
     * handler raises paginaActual before calling it, and failures roll the number back so the same
     * page is asked for again.
     */
    public void invocar() {

        if (!NetworkUtil.checkInternet(mainActivity)) { //compruebo conexion a internet
            // The page number raised by the scroll is undone, so a later scroll retries the same
            // page; page 1 is never lowered.
            if (paginaActual > 1) {
                paginaActual--;
            }
            pb_cargando.setVisibility(View.INVISIBLE);
            // With an empty grid the offline state is drawn in the empty panel; with products
            // already shown a dialog is used so the grid stays visible.
            if (gridCatalogo.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        // Pages beyond the last one are skipped: with paginaFinal 3, stopping at the end while on
        // page 3 raises paginaActual to 4 and no request is sent.
        if (paginaActual <= paginaFinal) {
            String url = "https://api.example/coins/backend/api.php/getProductos/" + ls_token + "/" + paginaActual;
            AsyncHttpClient cliente = new AsyncHttpClient();
            cliente.setMaxRetriesAndTimeout(0, 10000);

            cliente.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = null;
                    JSONObject json, obj;
                    try {
                        try {
                            response = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        json = new JSONObject(response);
                        String status = json.getString("status");
                        if ("success".equalsIgnoreCase(status)) {
                            if (!json.get("data").toString().equalsIgnoreCase("null")) {
                                obj = json.getJSONObject("data");
                                JSONArray jLisProductos = obj.getJSONArray("listado");
                                // The page count is refreshed from every response, so the limit
                                // follows the server if the catalogue grows or shrinks.
                                paginaFinal = obj.getInt("paginas");

                                productos = new Producto[jLisProductos.length()];


                                // A listado entry that throws JSONException leaves its slot in
                                // productos null, and that null slot is still appended.
                                for (int i = 0; i < jLisProductos.length(); i++) {
                                    try {
                                        Producto lprod;
                                        lprod = Producto.build(jLisProductos
                                                .getJSONObject(i));

                                        productos[i] = lprod;

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                // Inserting at index size() appends the page after the ones
                                // already loaded.
                                totalProductos.addAll(totalProductos.size(), Arrays.asList(productos));

                                adapterProducto.notifyDataSetChanged();
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                    }

                                }, 1000);
                            }

                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                            mainActivity.cerrarSesion();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The empty-state panel is set to "no products" after every response, but the
                    // GridView shows it only while the adapter has no items.
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("No hay productos para mostrar");

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    // Rolls back the scroll increment so the failed page is requested again next
                    // time; page 1 stays at 1.
                    if (paginaActual > 1) {
                        paginaActual--;
                    }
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
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onAttach(Activity activity) { // <-- Método que es llamado
        // cuando el fragmento es adjuntado
        // al contenedor del activity.
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The end-of-list check runs only when the scroll state changes, not on every onScroll, so
     * reaching the end while idle loads one page.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        // The last visible position comes from the view, because firstVisibleItem plus
        // visibleItemCount can count a partly shown row.
        this.currentLastVisibleItem = view.getLastVisiblePosition();
        this.currentVisibleItemCount = visibleItemCount;
        this.total = totalItemCount;
    }

    // Carga la siguiente página cuando el scroll se detiene en el último elemento
    private void isScrollCompleted() {
        // The next page loads only when scrolling is idle and the last visible position is the
        // final item: with 20 items, last position 19 gives 20 == 19 + 1.
        if (this.currentScrollState == SCROLL_STATE_IDLE
                && (this.total == currentLastVisibleItem + 1)) {
            paginaActual++;
            invocar();
        }
    }

    /**
     * Builds an array sized to hold src1 followed by src2; either argument being null throws
     * IllegalArgumentException before anything is allocated.
     */
    public static String[] concatArrays(Producto[] src1, Producto[] src2) {


        if (src1 == null) {
            throw new IllegalArgumentException(
                    "src1 is required.");
        }

        if (src2 == null) {
            throw new IllegalArgumentException(
                    "src2 is required.");
        }

        // With 3 and 2 elements the destination has 5 slots, and src2 starts at index 3, just
        // after src1.
        String[] dest = new String[src1.length
                + src2.length];


        System.arraycopy(src1, 0, dest, 0, src1.length);

        System.arraycopy(src2, 0, dest, src1.length,
                src2.length);

        return dest;
    }

}
