/*
 * Loads the patient's face photos into a grid in two chained GET requests and opens
 * WebViewActivity when a cell is tapped. onCreateView shows a loading state and calls invocarToken
 * with the stored "token". When that succeeds, the returned "object" string and the stored "ficha"
 * go into the URL for invocar. invocar fills the static IMAGES and IMAGES_URLS_CHICAS arrays and
 * gives the thumbnails to the grid. Both requests share the same empty-state views, so whichever
 * callback finishes last decides the text shown. onCreate must run before onCreateView because
 * mainActivity is only assigned there.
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
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.adapter.Galeria3dAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one cached root view and its child views so that later calls to onCreateView can reuse
 * them.
 */
public class FragmentGaleriaDientesRostro extends Fragment{

    /**
     * Declared as AbsListView but always assigned the GridView found in the layout.
     */
    private AbsListView listView;

    /**
     * Full-size photo URLs filled by invocar, in the same order as IMAGES_URLS_CHICAS.
     */
    public static String[] IMAGES;

    /**
     * Thumbnail URLs used as the grid's adapter data. A grid position is therefore also an index
     * into IMAGES.
     */
    public static String[] IMAGES_URLS_CHICAS;

    private View rootView;

    private TextView tv_emptystate;

    private RelativeLayout rl_emptystate;

    private ProgressBar pb_cargando;

    private ImageOverlayView overlayView;

    private RequestParams params = new RequestParams();

    private ImageView iv_emptystate;

    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    private MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later use of mainActivity assumes the fragment is attached to a MainActivity;
        // otherwise this cast throws.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Rostro 3D");

        //la información del usuario la extraemos de esta forma de un SharedPreferences
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // The layout is inflated and its views looked up only the first time. The state reset and
        // request below still run on every call, so each re-creation of the view reloads the
        // photos.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_3d, container, false);
            listView = (GridView) rootView.findViewById(R.id.gr_galeria_clinica);

            //sección relacionada con el progressbar cargando
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }
        // With this set, the grid shows rl_emptystate in its place whenever the adapter has no
        // items, including before any adapter is set.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");


        // This local params shadows the field of the same name, and only the local one is sent.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");

        // If no token was ever saved, an empty string is sent.
        params.put("token", preferences.getString("token", ""));
        invocarToken(params);

        // Only the tapped position and the flagRostro3D flag go into the intent, and no URL is
        // passed with it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent inte = new Intent(mainActivity, WebViewActivity.class);
                inte.putExtra("position",position);
                inte.putExtra("flagRostro3D", true);
                startActivity(inte);
            }
        });

        return rootView;
    }

    /**
     * Replaces the whole activity layout with a new WebView that has JavaScript enabled, then
     * loads the given URL.
     */
    public void openUrl(String url) {
        WebView wv = new WebView(getContext());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        mainActivity.setContentView(wv);
        wv.loadUrl(url);
    }

    /**
     * Second step of the load: fetches the photo list from the URL built in invocarToken and shows
     * it in the grid.
     */
    public void invocar(String URL){

        // When offline, an empty grid shows the no-connection icon and message. If photos are
        // already shown, they stay and a dialog is shown instead.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries and a 5000 ms limit, so a slow server goes straight to onFailure.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get(URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                // Default text for the empty state. It is replaced by the server's "mensaje" when
                // "object" is null.
                String mensajeVacio = "No hay imagenes Rostro 3D para mostrar";
                JSONObject obj = null;
                try {
                    String jsonString = null;
                    try {
                        jsonString = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    obj = new JSONObject(jsonString);
                    JSONObject json = obj.getJSONObject("peticion");

                    if (json.getBoolean("exito")){
                        // A JSON null in "object" has the string form "null", which this check
                        // treats as no photos rather than an error.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray jsonArray = obj.getJSONArray("object");
                            Log.d("aers",jsonArray.toString());
                            // Both arrays are reset before filling, so a reload replaces the
                            // earlier photos instead of adding to them.
                            IMAGES = new String[0];
                            IMAGES_URLS_CHICAS = new String[0];
                            for(int i=0; i<jsonArray.length(); i++){
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                JSONArray jsonArray2 = jsonObj.getJSONArray("listadoFotos");

                                // Both arrays grow for each element of "object" and get that
                                // element's "listadoFotos" appended.
                                int base = IMAGES.length;
                                // For example, two entries with 3 and 2 photos: the first grows
                                // the arrays to length 3 and fills indexes 0 to 2, then the second
                                // uses base 3, grows them to 5 and fills indexes 3 and 4.
                                IMAGES = Arrays.copyOf(IMAGES, base + jsonArray2.length());
                                IMAGES_URLS_CHICAS = Arrays.copyOf(IMAGES_URLS_CHICAS, base + jsonArray2.length());

                                for (int i2 = 0; i2 < jsonArray2.length(); i2++) {
                                    JSONObject jsonObj2 = jsonArray2.getJSONObject(i2);
                                    JSONObject jsonObj2Tamanio = jsonObj2.getJSONObject("tamanio");

                                    // optString gives an empty string when "foto" or "fotoChica"
                                    // is missing, so array slots are never left null.
                                    IMAGES[base + i2] = jsonObj2Tamanio.optString("foto");
                                    IMAGES_URLS_CHICAS[base + i2] = jsonObj2Tamanio.optString("fotoChica");
                                }
                            }

                            // Only the thumbnails go to the adapter. The full-size URLs stay in
                            // IMAGES, at the same index.
                            listView.setAdapter(new Galeria3dAdapter(mainActivity, IMAGES_URLS_CHICAS));
                            listView.deferNotifyDataSetChanged();

                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = json.getString("mensaje");
                        }
                    }else {
                        // If "exito" is false, the server's message is shown as a toast. A
                        // "codigo" of ERR-001 (in any letter case) also calls cerrarSesion.
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(json.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every successful response and after a parse error. While the grid is
                // still empty it shows the server's "mensaje" kept above, else the no-images text.
                if(listView.getCount() == 0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.1", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.2", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor3.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * First step of the load: sends the app parameters and stored token to Default.URL_TOKEN_FOTOS
     * and, on success, passes the returned token to invocar.
     */
    public void invocarToken(RequestParams params){

        // Same offline handling as in invocar, so nothing is requested without a connection.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        Log.d("aers",Default.URL_TOKEN_FOTOS);

        client.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String mensajeVacio = "No hay imagenes 3D para mostrar";
                JSONObject obj = null;
                try {
                    String jsonString = null;
                    try {
                        jsonString = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    obj = new JSONObject(jsonString);
                    JSONObject json = obj.getJSONObject("peticion");

                    if (json.getBoolean("exito")){
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {

                            // Here "object" is read as a plain string and used as a path segment
                            // in the photo URL, next to the stored "ficha" (empty if absent).
                            String token = obj.getString("object");
                            invocar("https://api.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token + "/" + preferences.getString("ficha", "") + "/bellus?ambito=I");
                            // Returning here skips the empty-state update below. The progress bar
                            // keeps showing until invocar's callback replaces it.
                            return;

                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = json.getString("mensaje");
                        }
                    }else {
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(json.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // Unlike in invocar, a malformed response in this step also shows a toast
                    // before falling through to the empty state.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Reached for a null "object", for exito false, or for a parse error. An empty
                // grid then stops the spinner and shows mensajeVacio.
                if(listView.getCount() == 0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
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
