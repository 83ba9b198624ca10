/*
 * Shows a grid of skull 3D images for the current patient, loaded with two chained HTTP requests.
 * onCreateView sets a loading state and calls invocarToken, which sends app, os, version and the
 * stored token to Default.URL_TOKEN_FOTOS. A successful reply's "object" string is put into a
 * photos URL together with the stored "ficha", and that URL is passed to invocar. invocar GETs
 * that URL plus "/craneo", flattens every entry's photos into the static IMAGES array and sets the
 * grid adapter. Tapping a cell opens IMAGES at that position with an ACTION_VIEW intent.
 */
package cl.ino.mobile.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.Galeria3dAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleriaDientesCraneo extends Fragment {

    /**
     * Set in onCreate and used for the title, the preferences, toasts and cerrarSesion, so the
     * host must be a MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * Kept across onCreateView calls, so the layout is inflated only once per fragment instance
     * and the grid keeps its adapter when the view is recreated.
     */
    private View rootView;
    private AbsListView listView;
    private ImageOverlayView overlayView;
    private TextView tv_emptystate;
    private RelativeLayout rl_emptystate;
    private ProgressBar pb_cargando;
    private ImageView iv_emptystate;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private RequestParams params = new RequestParams();

    public static String[] IMAGES_URLS_CHICAS;

    /**
     * Written by invocar on success and read by the click listener by position, so its order must
     * match the array given to Galeria3dAdapter. It is static, so every instance of this fragment
     * shares it.
     */
    public static String[] IMAGES;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Cráneo 3D");
        preferences = mainActivity.getSharedPreferences("inoPreferences", mainActivity.MODE_PRIVATE);


        // Only the first call inflates and looks up the views. Later calls reuse the cached ones.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_3d, container, false);
            listView = (GridView) rootView.findViewById(R.id.gr_galeria_clinica);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }

        // The loading state is reset on every view creation, before a new request is made.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        // This local shadows the field of the same name. The token falls back to an empty string
        // when none is stored.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", preferences.getString("token", ""));
        invocarToken(params);


        // The clicked position indexes IMAGES directly, which holds because the adapter was built
        // from that same array.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Log.d("aers", IMAGES[position]);
                intent.setData(Uri.parse(IMAGES[position]));
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Replaces the whole activity content with a new WebView that has JavaScript and plugins
     * enabled, then loads the URL in it.
     */
    public void openUrl(String url) {
        WebView wv = new WebView(this.getContext());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);

        mainActivity.setContentView(wv);

        wv.loadUrl(url);

    }


    /**
     * The argument is a base URL, not a bare token: invocarToken passes the full photos URL, and
     * "/craneo" is appended here.
     */
    public void invocar(String token) {
        // When offline, an empty grid shows the no-connection image and text. A grid that already
        // has images keeps them, and a dialog is shown instead.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }


        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5000 ms timeout, so a slow server ends in onFailure after about five
        // seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        String MAIN_URL = token;
        client.get(MAIN_URL + "/craneo", null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Default text for an empty result. It is replaced by the server's "mensaje" when
                // "object" is JSON null.
                String mensajeVacio = "No hay imagenes Cráneo 3D para mostrar";
                String res = null;
                try {
                    // UTF-8 is always supported, so this catch does not run in practice.
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // Expects {"peticion":{"exito","mensaje","codigo"},"object":[...]}. A missing
                    // key throws JSONException and goes to the catch below.
                    JSONObject obj = new JSONObject(res);
                    JSONObject info = obj.getJSONObject("peticion");
                    if (info.getBoolean("exito")) {
                        // A JSON null in "object" prints as "null", so this string check tells a
                        // null value apart from an array.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray list = obj.getJSONArray("object");
                            Log.d("aers", list.toString());
                            // Photos of every entry are collected in order; an empty list
                            // yields an empty array.
                            List<String> fotos = new ArrayList<>();
                            // Example: two entries with two photos and one photo give IMAGES of
                            // length 3, in entry order and then photo order. optString yields ""
                            // for a missing "foto".
                            for (int i = 0; i < list.length(); i++) {
                                JSONArray photos = list.getJSONObject(i).getJSONArray("listadoFotos");
                                for (int j = 0; j < photos.length(); j++) {
                                    JSONObject tamanio = photos.getJSONObject(j).getJSONObject("tamanio");
                                    fotos.add(tamanio.optString("foto"));
                                }
                            }
                            IMAGES = fotos.toArray(new String[0]);
                            // A new adapter is built on each load, so the grid count follows the
                            // new IMAGES length.
                            listView.setAdapter(new Galeria3dAdapter(mainActivity, IMAGES));
                            listView.deferNotifyDataSetChanged();
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = info.getString("mensaje");
                        }

                    } else {
                        // When "exito" is false, the server message is shown, and code ERR-001
                        // also closes the session. The empty-state block below then still shows
                        // the default text.
                        Toast.makeText(mainActivity.getApplicationContext(), info.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if (info.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed or unexpected JSON hides the spinner, shows the server-problem
                    // text and returns early, skipping the empty-state block.
                    e.printStackTrace();
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setVisibility(View.VISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Runs after every outcome except JSON errors, so an empty grid ends with the
                // spinner hidden and the server's message or the no-images text shown.
                if (listView.getCount() == 0) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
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
     * First step of loading. It fetches the token that invocar's URL is built from, using the
     * parameters prepared in onCreateView.
     */
    public void invocarToken(RequestParams param) {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            // Same offline handling as in invocar, so a fragment opened without a connection never
            // reaches either request.
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }


        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Unlike invocar, this request goes to a fixed endpoint and sends the given query
        // parameters.
        String MAIN_URL = Default.URL_TOKEN_FOTOS;
        Log.d("aers", MAIN_URL);
        client.get(MAIN_URL, param, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String mensajeVacio = "No hay imagenes 3D para mostrar";
                String res = null;
                try {
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject obj = new JSONObject(res);
                    JSONObject info = obj.getJSONObject("peticion");
                    if (info.getBoolean("exito")) {
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            // On success the "object" value is the token string itself, not an
                            // array.
                            String objectToken = obj.getString("object");
                            // The stored "ficha" is appended after the token, or an empty string
                            // if none is stored. Returning here skips the empty-state block, so
                            // the spinner stays visible until invocar's handler finishes.
                            invocar("https://photos.dental.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + objectToken + "/" + preferences.getString("ficha", ""));
                            return;
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = info.getString("mensaje");
                        }

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), info.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if (info.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // Unlike invocar, a JSON error here does not return. It falls through to the
                    // empty-state block, which shows "No hay imagenes 3D para mostrar".
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Reached when the token was null, the request was rejected or the JSON was bad.
                // Since no adapter has been set yet on a first load, the count is normally 0.
                if (listView.getCount() == 0) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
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
