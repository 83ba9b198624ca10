/*
 * Shows a grid of 3D planning images for the patient whose session token and ficha are stored in
 * the "inoPreferences" preferences. onCreateView puts the grid into a loading state and calls
 * invocarToken, which asks for an image token. On success that token is saved in token_imagenes
 * and used to build the URL that invocar fetches; invocar then fills the grid with small-image
 * URLs through Galeria3dAdapter. Both requests share the same empty-state views, so every outcome
 * ends by swapping the loading text for a message while the grid has no items. A reply with codigo
 * ERR-001 logs the user out through cerrarSesion.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.google.android.gms.common.util.ArrayUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assumes its host is MainActivity, which provides the action bar, fragment navigation and logout.
 */
public class FragmentGaleriaDientesPlanificacion  extends Fragment {

    /**
     * Assigned in onCreateView and read for the "token" and "ficha" keys; it stays null until the
     * first view is created.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Static, so it is shared by every instance and outlives the fragment; invocar rebuilds it on
     * each successful photo reply. It holds full-size URLs, and index i matches index i of
     * IMAGES_URLS_CHICAS.
     */
    public static String[] IMAGES = null;
    /**
     * Small-image URLs; only this array is handed to the grid adapter.
     */
    public static String[] IMAGES_URLS_CHICAS = null;
    private ImageOverlayView overlayView;
    private View rootView;
    private MainActivity mainActivity;
    private AbsListView listView;

    private RequestParams params = new RequestParams();

    private TextView tv_emptystate;
    private ImageView iv_emptystate;
    private ProgressBar pb_cargando;
    private RelativeLayout rl_emptystate;

    /**
     * Null until invocarToken gets a token, so a tap before that passes null in the bundle.
     */
    private String token_imagenes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        this.mainActivity = ((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.mainActivity.getSupportActionBar().setTitle("Planificación");
        this.preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        // The inflated view is kept across view recreation, so the grid and its adapter survive a
        // return from the back stack. That is why later listView.getCount() checks can be non-zero
        // on a fresh onCreateView.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_grid_galeria_3d, container, false);
            this.listView = (GridView) this.rootView.findViewById(R.id.gr_galeria_clinica);
            this.tv_emptystate = (TextView) this.rootView.findViewById(R.id.textViewEmptyState);
            this.rl_emptystate = (RelativeLayout) this.rootView.findViewById(R.id.rl_empty_state);
            this.pb_cargando = (ProgressBar) this.rootView.findViewById(R.id.progressBarCargando);
            this.iv_emptystate = (ImageView) this.rootView.findViewById(R.id.imageViewEmptyState);
        }

        // While the adapter is null or empty, the grid hides itself and shows rl_emptystate; the
        // text, image and spinner set below only appear in that state.
        this.listView.setEmptyView(rl_emptystate);
        // Resets to loading on every view creation: text shown, image hidden, spinner shown.
        this.tv_emptystate.setVisibility(View.VISIBLE);
        this.iv_emptystate.setVisibility(View.INVISIBLE);
        this.pb_cargando.setVisibility(View.VISIBLE);
        this.tv_emptystate.setText("Cargando información...");

        RequestParams params = new RequestParams();
        params.put("app","INOORTODONCIA");
        params.put("os","ANDROID");
        params.put("version","3.9.4");
        // With no stored token an empty string is sent; the server's reply decides the outcome
        // (for example ERR-001 and logout).
        params.put("token",this.preferences.getString("token",""));
        this.invocarToken(params);

        // Every cell opens the same fragment with the same token; position and id are ignored.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                Bundle bundle = new Bundle();
                bundle.putString("token_imagenes",token_imagenes);
                mainActivity.openFragmentBundle(2001, bundle);
            }

        });
        //mostramos los datos indicados
        return this.rootView;
    }

    /**
     * Replaces the whole activity content with a new WebView that has JavaScript enabled, rather
     * than placing it inside this fragment's layout.
     */
    public void openUrl (String url){
        //carga el la url en una webView

        WebView myWebView = new WebView(getContext());
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        this.mainActivity.setContentView(myWebView);
        myWebView.loadUrl(url);
    }

    /**
     * Fetches the photo list at url, which must already contain the token and ficha. Offline with
     * an empty grid, it shows the no-connection image and text; offline with items already shown,
     * it keeps the grid and opens a dialog instead.
     */
    public void invocar(String url){
        if (!NetworkUtil.checkInternet(mainActivity)) {
            this.pb_cargando.setVisibility(View.INVISIBLE);
            if (this.listView.getCount()==0){
                //muestra la interfaz de cuando no hay internet con imagen, mensaje
                this.tv_emptystate.setVisibility(View.VISIBLE);
                this.iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                this.iv_emptystate.setVisibility(View.VISIBLE);
                this.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else{
                //muestra el dialog de No hay conexion a internet
                NetworkUtil.mostrarDialog(mainActivity);
            }
        }else{
            AsyncHttpClient client = new AsyncHttpClient();
            // Zero retries, so one attempt bounded by the 5000 ms timeout decides between
            // onSuccess and onFailure.
            client.setMaxRetriesAndTimeout(0, 5000);
            client.setTimeout(5000);
            client.get(url,null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Default empty-state text; it is replaced by the server's mensaje when object
                    // is null.
                    String mensajeVacio = "No hay video de planificacion 3D para mostrar";
                    String datos = null;
                    try {
                        // UTF-8 is required on every Java platform, so this catch is not expected
                        // to run.
                        datos = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Expected reply shape: a peticion object with exito, mensaje and codigo,
                        // plus an object member carrying the data; a missing key throws
                        // JSONException.
                        JSONObject obj = new JSONObject(datos);
                        JSONObject peticion = obj.getJSONObject("peticion");
                        if (peticion.getBoolean("exito")) {//if del exito
                            // A JSON null in object stringifies to "null", so an explicit null
                            // takes the else branch.
                            if (!obj.get("object").toString().equalsIgnoreCase("null")) {//if de que no es nulo el objeto
                                JSONArray objetos = obj.getJSONArray("object");
                                Log.d("aers",objetos.toString());
                                // Reset before the loop, so each reply replaces earlier results
                                // instead of appending to them.
                                IMAGES = new String[0];
                                IMAGES_URLS_CHICAS = new String[0];
                                // Example: entries with 2, 0 and 1 photos give arrays of length 2,
                                // holding the first photo of the first and third entries.
                                for (int f = 0; f < objetos.length(); f++) {
                                    JSONObject fecha = objetos.getJSONObject(f);
                                    JSONArray jsonImagenes = fecha.getJSONArray("listadoFotos");
                                    // Each entry contributes only the first photo of its
                                    // listadoFotos. An entry with an empty list is skipped.
                                    if (jsonImagenes.length() == 0) {
                                        continue;
                                    }
                                    JSONObject imagen = jsonImagenes.getJSONObject(0);
                                    JSONObject imgVersion = imagen.getJSONObject("tamanio");

                                    // optString yields an empty string for a missing key, so both
                                    // arrays still grow together and stay index-aligned.
                                    IMAGES = ArrayUtils.concat(IMAGES, new String[]{imgVersion.optString("foto")});
                                    IMAGES_URLS_CHICAS = ArrayUtils.concat(IMAGES_URLS_CHICAS, new String[]{imgVersion.optString("fotoChica")});
                                }
                                // A new adapter is set on each reply; if every entry was skipped
                                // it is empty and the empty view stays visible.
                                listView.setAdapter(new Galeria3dAdapter(mainActivity,IMAGES_URLS_CHICAS));
                                listView.deferNotifyDataSetChanged();
                            }else{
                                Log.d("peticion", "!obj.elseelseelseelse(");
                                mensajeVacio = peticion.getString("mensaje");
                            }

                            // Only hidden on the exito path; the block below also hides it if the
                            // grid is still empty.
                            pb_cargando.setVisibility(View.GONE);
                        }else{
                            //muestra el mensaje en un toast de que el codigo no es valido o de que hubo algun problema en el sistema
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            // ERR-001 ends the session in addition to the toast.
                            if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                                mainActivity.cerrarSesion();
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; control falls through to the empty-state
                        // check with the default message.
                        e.printStackTrace();
                    }
                    // Runs after every successful response, including unparseable ones. While the
                    // grid is still empty, it shows the server mensaje kept above or the no-video
                    // text.
                    if (listView.getCount()==0){
                        tv_emptystate.setVisibility(View.VISIBLE);
                        iv_emptystate.setVisibility(View.VISIBLE);
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText(mensajeVacio);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    // 404 and 500 get slightly different toast texts from any other status.
                    if(statusCode == 404){
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.1", Toast.LENGTH_LONG).show();
                    }else if(statusCode == 500){
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.2", Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor3.",  Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
    /**
     * First step of loading: requests the image token with the app, os, version and session-token
     * params built in onCreateView.
     */
    public void invocarToken(RequestParams params){
        if (!NetworkUtil.checkInternet(mainActivity)) {
            this.pb_cargando.setVisibility(View.INVISIBLE);
            if (this.listView.getCount()==0){
                //muestra la interfaz de cuando no hay internet con imagen, mensaje
                this.tv_emptystate.setVisibility(View.VISIBLE);
                this.iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                this.iv_emptystate.setVisibility(View.VISIBLE);
                this.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else{
                //muestra el dialog de No hay conexion a internet
                NetworkUtil.mostrarDialog(mainActivity);
            }
        }else{
            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(0, 5000);
            client.setTimeout(5000);
            Log.d("aers", Default.URL_TOKEN_FOTOS);
            // For a GET, params are sent as the query string.
            client.get(Default.URL_TOKEN_FOTOS,params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Shown only when no token is obtained; after exito=false the toast carries
                    // the server message while this default text stays.
                    String mensajeVacio = "No hay imagenes 3D para mostrar";
                    String datos = null;
                    try {
                        datos = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject obj = new JSONObject(datos);
                        JSONObject peticion = obj.getJSONObject("peticion");
                        if (peticion.getBoolean("exito")) {//if del exito
                            if (!obj.get("object").toString().equalsIgnoreCase("null")) {//if de que no es nulo el objeto
                                // The token is stored before the photo request, so a cell tapped
                                // after this point receives it.
                                String token = obj.getString("object");
                                token_imagenes= token;
                                // The token and the stored ficha become path segments; with no
                                // stored ficha that segment is empty.
                                invocar("https://ws.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/"+token+"/"+ preferences.getString("ficha","")+"/m3d?ambito=I");
                                // la carga de las fotos maneja su propio estado vacio
                                return;
                            }else{
                                Log.d("peticion", "!obj.elseelseelseelse(");
                                // The server's explanation of why no token came back is used as
                                // the empty-state text.
                                mensajeVacio = peticion.getString("mensaje");
                            }

                        }else{
                            //muestra el mensaje en un toast de que el codigo no es valido o de que hubo algun problema en el sistema
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            // Same logout rule as in invocar.
                            if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                                mainActivity.cerrarSesion();
                            }
                        }
                    } catch (JSONException e) {
                        // Unlike invocar, a malformed token reply is reported with a toast as well
                        // as logged.
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un error al intentar ingresar. Intente nuevamente",  Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    // Reached only when no token was obtained (null object, exito false or parse
                    // error), since the token path returns early.
                    if (listView.getCount()==0){
                        tv_emptystate.setVisibility(View.VISIBLE);
                        iv_emptystate.setVisibility(View.VISIBLE);
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText(mensajeVacio);
                    }

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Same error state as invocar's failure path; all three branches below show
                    // the same toast text.
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    if(statusCode == 404){
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else if(statusCode == 500){
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.",  Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
