/*
 * Loads a patient's 3D tooth image gallery into a grid through three chained GET requests and
 * opens a web view when an item is tapped. onCreateView sends the app identity and the saved
 * session token to Default.URL_TOKEN_FOTOS; a successful reply stores a photo token in
 * token_fotos, which invocar puts into the STL listing URL. A successful STL reply makes invocar
 * start invocarPly for the PLY listing, and the PLY reply merges both photo lists into the static
 * IMAGES3 and IMAGES_URLS_CHICAS3 and sets a Galeria3dAdapter over the small-image URLs. Every
 * step checks connectivity first and reports offline, server or JSON problems through the shared
 * empty-state views, while the error code ERR-001 ends the session.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.adapter.Galeria3dAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.gms.common.util.ArrayUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleriaDientes3D extends Fragment {
    private String token_fotos; private RequestParams params = new RequestParams();
    private AbsListView listView;
    private RelativeLayout rl_emptystate; private TextView tv_emptystate; private ImageView iv_emptystate; private ProgressBar pb_cargando;
    private MainActivity mainActivity; private WebViewActivity webViewActivity; private View rootView; private SharedPreferences preferences; private SharedPreferences.Editor editor;

    /**
     * These arrays are static, so they outlive this fragment. Each successful response empties its
     * list before filling it.
     */
    public static String[] IMAGES;           public static String[] IMAGES_URLS_CHICAS;
    public static String[] IMAGES2;          public static String[] IMAGES_URLS_CHICAS2;
    public static String[] IMAGES3;          public static String[] IMAGES_URLS_CHICAS3;

    /**
     * position holds the grid index of the last tapped item and is set just before WebViewActivity
     * starts.
     */
    private int largoMisDientes; public int position; private ImageOverlayView overlayView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, because the cast throws otherwise; every request method
        // and callback below uses mainActivity for its context, preferences, toasts and session
        // logout.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Dientes 3D");
        View vistaWebView = inflater.inflate(R.layout.webview_3d, container, false);

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // The fragment instance keeps rootView and the view fields, so a later onCreateView reuses
        // the same hierarchy and skips the lookups, yet it still resets the loading state and
        // starts the request chain again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_3d, container, false);
            listView = (GridView) rootView.findViewById(R.id.gr_galeria_clinica);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }
        // AdapterView shows rl_emptystate whenever it has no adapter or an empty one, so the
        // loading text, the offline message and the server messages stay visible until a non-empty
        // adapter is set.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);

        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        final RequestParams params = new RequestParams();
        params.put("app", "YOUR_APP_ID");
        params.put("os", "ANDROID");
        params.put("version","3.9.4");
        // When no session token was ever saved, an empty string is sent and the server's reply
        // decides the outcome.
        params.put("token", preferences.getString("token", ""));
        invocarToken(params);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(mainActivity, WebViewActivity.class);
                FragmentGaleriaDientes3D.this.position = position;

                i.putExtra("position", position);
                i.putExtra("flagDientes3D", true);
                startActivity(i);
            }
        });
        return rootView;
    }

    /**
     * The url must already contain token_fotos, so this is only called from invocarToken's success
     * path.
     */
    public void invocar(String url) { // Modelos STL; al tener exito pide tambien los PLY
        // Offline handling depends on what the grid already shows: with no items (getCount is 0
        // while no adapter is set) the empty view switches to the no-connection icon and text,
        // otherwise the grid is left alone and only NetworkUtil's dialog appears.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else { NetworkUtil.mostrarDialog(mainActivity); }
        } else {
            AsyncHttpClient clienteHttp = new AsyncHttpClient();
            // With zero retries, one failed attempt goes straight to onFailure, and setTimeout on
            // the next line sets the five-second limit for the request.
            clienteHttp.setMaxRetriesAndTimeout(0, 5000); // retries y timeout en millis
            clienteHttp.setTimeout(5000);

            clienteHttp.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = null;
                    try { json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                    try {
                        // A malformed body or a missing "peticion" throws JSONException, which is
                        // caught below to hide the spinner and show the server error text.
                        JSONObject obj = new JSONObject(json);
                        final JSONObject peticion = obj.getJSONObject("peticion");
                        if (peticion.getString("exito").equalsIgnoreCase("TRUE")) {
                            // The PLY request is started before the STL arrays are filled, but its
                            // handler is created on the main thread, so its callback cannot run
                            // until this onSuccess returns; by then IMAGES and IMAGES_URLS_CHICAS
                            // already hold the STL results that invocarPly merges.
                            invocarPly("https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token_fotos + "/" + preferences.getString("ficha", "") + "/plypcte" + "?ambito=I");
                            IMAGES = IMAGES_URLS_CHICAS = null;
                            // The double negation means this branch runs when "object" is JSON
                            // null, and the server's "mensaje" is then shown in the empty view
                            // while IMAGES stays null.
                            if (! (!obj.get("object").toString().equalsIgnoreCase("null"))) {
                                Log.d("peticion", "!obj.elseelseelseelse(");
                                tv_emptystate.setText(peticion.getString("mensaje"));
                            } else {
                                JSONArray array = obj.getJSONArray("object"); //object contiene array
                                Log.d("aers", array.toString());
                                for(int x=0; x<array.length(); x++){
                                    JSONObject json_data = array.getJSONObject(x);

                                    JSONArray lista2D = json_data.getJSONArray("listadoFotos");
                                    // Each element's "listadoFotos" is appended to the arrays,
                                    // so photos from every element of "object" are kept.
                                    String[] fotos = new String[lista2D.length()];
                                    String[] fotosChicas = new String[lista2D.length()];

                                    for(int j=0; j<lista2D.length(); j++){
                                        JSONObject json_cita = lista2D.getJSONObject(j);
                                        JSONObject json_tamanio = json_cita.getJSONObject("tamanio");
                                        fotos[j] = json_tamanio.optString("foto");
                                        fotosChicas[j] = json_tamanio.optString("fotoChica");
                                    }
                                    // ArrayUtils.concat keeps order, so 2 photos from the first
                                    // element and 3 from the second give IMAGES 5 entries, and
                                    // IMAGES_URLS_CHICAS grows in step so index i in both arrays
                                    // refers to the same photo.
                                    IMAGES = IMAGES == null ? fotos : ArrayUtils.concat(IMAGES, fotos);
                                    IMAGES_URLS_CHICAS = IMAGES_URLS_CHICAS == null ? fotosChicas : ArrayUtils.concat(IMAGES_URLS_CHICAS, fotosChicas);
                                }
                            }
                        } else {
                            // When "exito" is not TRUE, invocarPly is never called, so no adapter
                            // is set by this chain and the grid keeps its empty view.
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            pb_cargando.setVisibility(View.GONE);
                            // ERR-001 makes MainActivity end the session via cerrarSesion after
                            // the server message is toasted.
                            if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                                mainActivity.cerrarSesion();/*send user out*/ }
                        }
                    } catch (JSONException e) { e.printStackTrace();
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText("Ocurrió un problema en el servidor."); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // All three status branches below show the same toast; the empty view also
                    // becomes visible with whatever image iv_emptystate last had, since none is
                    // set here.
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");

                    // When Http response code is '404'
                    if (statusCode == 404) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else if (statusCode == 500) { // When Http response code is '500'
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else { // When Http response code other than 404, 500
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * invocarPly is reached only from invocar's success path, and its success callback is where
     * the grid finally gets an adapter.
     */
    public void invocarPly(String url) {//METODO EXCLUSIVO PARA PLYS
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else { NetworkUtil.mostrarDialog(mainActivity); }
        } else {
            AsyncHttpClient clienteHttp = new AsyncHttpClient();
            clienteHttp.setMaxRetriesAndTimeout(0, 5000); // retries y timeout en millis
            clienteHttp.setTimeout(5000);

            clienteHttp.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // This is the default empty-view text; it is replaced by the server's
                    // "mensaje" when "object" is null.
                    String mensajeVacio = "No hay imagenes Dientes 3D para mostrar";
                    String json = null;
                    try { json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                    // Clearing before parsing means a JSONException, an "exito" of false or a null
                    // "object" leaves IMAGES2 null, so the merge below falls back to the STL
                    // photos only.
                    IMAGES2 = IMAGES_URLS_CHICAS2 = null;
                    try {
                        JSONObject obj = new JSONObject(json);
                        final JSONObject peticion = obj.getJSONObject("peticion");
                        // org.json's getBoolean accepts a boolean or the strings "true" and
                        // "false" in any case; invocar instead compares the string form with
                        // "TRUE".
                        if (peticion.getBoolean("exito")) {
                            IMAGES2 = IMAGES_URLS_CHICAS2 = null;
                            if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                                JSONArray array = obj.getJSONArray("object"); //object contiene array
                                Log.d("aers", array.toString());
                                for(int x=0; x<array.length(); x++){
                                    JSONObject json_data = array.getJSONObject(x);

                                    JSONArray lista2D = json_data.getJSONArray("listadoFotos");

                                    IMAGES2 = new String[lista2D.length()];
                                    IMAGES_URLS_CHICAS2 = new String[lista2D.length()];

                                    for(int j=0; j<lista2D.length(); j++){
                                        JSONObject json_cita = lista2D.getJSONObject(j);
                                        JSONObject json_tamanio = json_cita.getJSONObject("tamanio");
                                        IMAGES2[j] = json_tamanio.optString("foto");
                                        IMAGES_URLS_CHICAS2[j] = json_tamanio.optString("fotoChica");
                                    }
                                }
                            } else {
                                Log.d("peticion", "!obj.elseelseelseelse(");
                                mensajeVacio = peticion.getString("mensaje");
                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                                mainActivity.cerrarSesion();/*send user out*/ }
                        }
                    } catch (JSONException e) { e.printStackTrace();    }

                    // This runs before the new adapter is set, so on a first load the count is 0
                    // and the empty view gets mensajeVacio with the spinner hidden; if the adapter
                    // set below has items, the empty view is hidden again.
                    if (listView.getCount() == 0) {
                        tv_emptystate.setVisibility(View.VISIBLE);
                        iv_emptystate.setVisibility(View.VISIBLE);
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText(mensajeVacio);
                    }

                    // The merge runs after every success callback, whatever the parse outcome.
                    // With 4 STL and 2 PLY photos, IMAGES3 has 6 entries with the PLY ones at
                    // indices 4 and 5; when only one list exists, that array is reused as is; when
                    // neither exists, both fields share one zero-length array so the adapter gets
                    // an empty, non-null list.
                    if (IMAGES!=null) {
                        if (IMAGES2!=null) {
                            IMAGES3= ArrayUtils.concat(IMAGES, IMAGES2);
                            IMAGES_URLS_CHICAS3 = ArrayUtils.concat(IMAGES_URLS_CHICAS, IMAGES_URLS_CHICAS2);
                        } else {
                            IMAGES3=IMAGES;
                            IMAGES_URLS_CHICAS3 = IMAGES_URLS_CHICAS; }
                    } else {
                        if (IMAGES2!=null) {
                            IMAGES3=IMAGES2;
                            IMAGES_URLS_CHICAS3 = IMAGES_URLS_CHICAS2;
                        } else {
                            IMAGES3 = new String[0];
                            IMAGES_URLS_CHICAS3 = IMAGES3;
                        }
                    }

                    // Cargar Galeria3dAdapter con las imágenes en IMAGES_URLS_CHICAS3
                    listView.setAdapter(new Galeria3dAdapter(mainActivity, IMAGES_URLS_CHICAS3));
                    // The grid shows IMAGES_URLS_CHICAS3, so a tapped position indexes
                    // IMAGES_URLS_CHICAS3 and IMAGES3 alike.
                    listView.deferNotifyDataSetChanged(); // Notificar GridView
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // This failure path matches invocar's: the same server-error text and icon
                    // visibility, and the same toast for 404, 500 and every other status.
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");

                    // When Http response code is '404'
                    if (statusCode == 404) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }// When Http response code is '500'
                    else if (statusCode == 500) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }// When Http response code other than 404, 500
                    else {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Head of the chain: params carries app, os, version and the saved token, which
     * AsyncHttpClient sends as query parameters on the GET.
     */
    public void invocarToken(RequestParams params) {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else { NetworkUtil.mostrarDialog(mainActivity); }
        } else {
            AsyncHttpClient clienteHttp = new AsyncHttpClient();
            clienteHttp.setMaxRetriesAndTimeout(0, 5000); // retries y timeout en millis
            clienteHttp.setTimeout(5000);

            Log.d("aers", Default.URL_TOKEN_FOTOS);
            clienteHttp.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = null;
                    try { json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

                    try {
                        JSONObject obj = new JSONObject(json);
                        final JSONObject peticion = obj.getJSONObject("peticion");
                        if (peticion.getBoolean("exito")) {
                            if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                                // token_fotos is stored in a field because both invocar and
                                // invocarPly build their URLs from it, and the PLY URL is built
                                // later inside invocar's callback.
                                token_fotos=obj.getString("object");


                                // The "/stl" segment selects the STL listing, while invocar's
                                // success callback requests the same path with "/plypcte".
                                invocar("https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token_fotos + "/" +preferences.getString("ficha", "") + "/stl"+"?ambito=I");

                            } else {
                                Log.d("peticion", "!obj.elseelseelseelse(");
                                // With a null "object" the chain stops here, so neither photo
                                // request is made and the empty view shows the server's message.
                                tv_emptystate.setText(peticion.getString("mensaje"));
                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            // As in the other callbacks, ERR-001 makes MainActivity log the user
                            // out after the message is shown.
                            if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                                mainActivity.cerrarSesion();/*send user out*/ }
                        }
                    } catch (JSONException e) { e.printStackTrace();
                        // A JSON error here also stops the chain before any photo request, leaving
                        // the grid with only the server-error text.
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText("Ocurrió un problema en el servidor."); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // No photo request is made after this, so the grid stays on its empty view
                    // with the server-error text and toast.
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");

                    // When Http response code is '404'
                    if (statusCode == 404) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else if (statusCode == 500) { // When Http response code is '500'
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else { // When Http response code other than 404, 500
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
