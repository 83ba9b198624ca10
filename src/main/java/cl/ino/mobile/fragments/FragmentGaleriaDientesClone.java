/*
 * Shows a grid of 3D clone image links for the signed-in patient, loaded by two chained HTTP GET
 * requests. onCreateView sets a loading state and calls invocarToken with app, os, version and the
 * stored token; on success that response's "object" string and the stored "ficha" form a base URL,
 * which invocar extends with "/clone". invocar flattens every group's "listadoFotos" into the
 * static IMAGES array and gives it to Galeria3dAdapter, and tapping a cell opens IMAGES[position]
 * through an ACTION_VIEW intent. Both requests drive the same empty-state views, and an
 * unsuccessful "peticion" with code ERR-001 ends the session through cerrarSesion.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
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

public class FragmentGaleriaDientesClone extends Fragment {
    private View rootView;
    private MainActivity mainActivity;
    private ImageOverlayView overlayView;
    private RelativeLayout rl_emptystate;
    private ImageView iv_emptystate;
    private TextView tv_emptystate;
    private ProgressBar pb_cargando;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Static, so it is shared by every instance and kept across view recreation; it is written
     * only by invocar's success path and read by the click listener, whose positions match because
     * the adapter is built from this same array.
     */
    public static String[] IMAGES;

    private RequestParams params = new RequestParams();

    public static String[] IMAGES_URLS_CHICAS;

    private AbsListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity or this cast throws; onCreateView and both request
        // callbacks depend on this reference being set here first.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainActivity.getSupportActionBar().setTitle("Clon 3D");
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // The inflated view is cached, so on later onCreateView calls the same views are reused
        // and only the lookups are skipped; everything below still runs each time, which sends a
        // fresh token request on every view creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_3d, container, false);
            listView = (GridView) rootView.findViewById(R.id.gr_galeria_clinica);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }
        // The GridView shows rl_emptystate only while its adapter has no items, so that layout
        // doubles as the loading, empty, offline and error display.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);


        tv_emptystate.setText("Cargando información...");

        // These values go out as query parameters of the token request; an empty string is sent as
        // the token when none has been stored.
        RequestParams x = new RequestParams();
        x.put("app", "INOORTODONCIA");
        x.put("os", "ANDROID");
        x.put("version", "3.9.4");
        x.put("token", preferences.getString("token", ""));
        invocarToken(x);

        // position indexes IMAGES directly, so a tap opens the URL at the same index the adapter
        // showed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long l) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                Log.d("aers", IMAGES[position]);
                webIntent.setData(Uri.parse(IMAGES[position]));
                startActivity(webIntent);
            }
        });
        return rootView;
    }

    /**
     * Replaces the activity's whole content view with a new WebView that has JavaScript enabled
     * and then loads the given URL in it.
     */
    public void openUrl(String url) {
        WebView viewUrl = new WebView(getContext());
        viewUrl.getSettings().setJavaScriptEnabled(true);
        viewUrl.getSettings().setPluginState(WebSettings.PluginState.ON);
        mainActivity.setContentView(viewUrl);
        viewUrl.loadUrl(url);
    }

    /**
     * url must be the base built by invocarToken; "/clone" is appended here. When offline, an
     * empty grid shows the no-connection state, while a grid that already has items keeps them and
     * only a dialog is shown.
     */
    public void invocar(final String url) {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // No retries, with a 5000 ms timeout that setTimeout then sets again.
        httpClient.setMaxRetriesAndTimeout(0, 5000);
        httpClient.setTimeout(5000);

        httpClient.get(url + "/clone", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Default empty-state text, replaced by the server's "mensaje" when the request
                // succeeds but "object" is null.
                String mensajeVacio = "No hay imagenes Clone 3D para mostrar";

                try {
                    String respuesta;
                    try {
                        respuesta = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        respuesta = null;
                        e.printStackTrace();
                    }
                    // The body must be a JSON object with a "peticion" object holding "exito", and
                    // "mensaje" and "codigo" where those branches read them; a missing key throws
                    // JSONException.
                    JSONObject obj = new JSONObject(respuesta);
                    JSONObject peticion = obj.getJSONObject("peticion");
                    if (peticion.getBoolean("exito")) {
                        // A JSON null prints as "null", so this skips parsing when the server
                        // returns no groups.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray grupos = obj.getJSONArray("object");
                            Log.d("aers", grupos.toString());
                            List<String> fotos = new ArrayList<>();
                            // Groups are flattened in order, e.g. two groups with 2 and 1 photos
                            // give a 3-entry array; optString yields an empty string when "foto"
                            // is absent, so the entry is still added and positions stay aligned.
                            for (int i = 0; i < grupos.length(); i++) {
                                JSONObject grupo = grupos.getJSONObject(i);
                                JSONArray lista = grupo.getJSONArray("listadoFotos");

                                for (int o = 0; o < lista.length(); o++) {
                                    JSONObject foto = lista.getJSONObject(o);
                                    JSONObject tamanio = foto.getJSONObject("tamanio");
                                    fotos.add(tamanio.optString("foto"));
                                }
                            }
                            IMAGES = fotos.toArray(new String[0]);

                            // A new adapter is built on each response and replaces whatever the
                            // grid showed before.
                            listView.setAdapter(new Galeria3dAdapter(mainActivity, IMAGES));


                            listView.deferNotifyDataSetChanged();
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = peticion.getString("mensaje");
                        }
                    } else {
                        // exito false: the server message is shown, and code ERR-001 also logs the
                        // user out through MainActivity.
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }

                } catch (JSONException e) {
                    // Parse errors are only logged here, so control falls through to the
                    // empty-state check below with the default message.
                    e.printStackTrace();
                }

                // Runs after every success branch; if no photos were added, the spinner is hidden
                // and the default or server message is shown.
                if (listView.getCount() == 0) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On any failure status the error state is set even if the grid already has items;
                // the toast text is the same for 404, 500 and every other status.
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

    /***
     * METODO PARA RECIBIR TOKEN PARA 3D
     */

    public void invocarToken(RequestParams params) {
        // First request of the chain: when offline it behaves like invocar; otherwise it fetches
        // the value used to build the photo URL and, on success, hands off to invocar.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setMaxRetriesAndTimeout(0, 5000);
        httpClient.setTimeout(5000);
        Log.d("aers", Default.URL_TOKEN_FOTOS);
        // Default.URL_TOKEN_FOTOS is requested with the params built in onCreateView as its query.
        httpClient.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String mensajeVacio = "No hay imagenes 3D para mostrar";
                try {

                    String respuesta;
                    try {
                        respuesta = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        respuesta = null;
                        e.printStackTrace();
                    }
                    JSONObject obj = new JSONObject(respuesta);
                    JSONObject peticion = obj.getJSONObject("peticion");

                    if (peticion.getBoolean("exito")) {
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            // For example, object "abc" with ficha "123" yields
                            // ".../getFotosPaciente/abc/123", which invocar then requests with
                            // "/clone"; a missing ficha leaves a trailing slash.
                            String cont = obj.getString("object");
                            invocar("https://api.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + cont + "/" + preferences.getString("ficha", ""));
                            // Returning here skips the empty-state block, so the loading state
                            // stays until invocar's callback updates it.
                            return;
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = peticion.getString("mensaje");
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }

                } catch (JSONException e) {
                    // Unlike invocar, a malformed response here also tells the user, then the
                    // empty state below is applied.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Reached when "object" is null, when exito is false, or after a parse error.
                if (listView.getCount() == 0) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Server or network failure: shows the error text in the empty state regardless of
                // the grid's contents, with the same toast for every status code.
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
