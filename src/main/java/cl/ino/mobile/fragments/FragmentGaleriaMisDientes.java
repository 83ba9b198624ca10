/*
 * Shows the patient's tooth photos in a grid, loaded in two chained requests: a token request to
 * Default.URL_TOKEN_FOTOS, then a photo-list request whose URL is built from that token and the
 * stored "ficha". onCreateView calls cargarFotos, which calls invocarToken, which calls invocar
 * only once a non-null token arrives. The parsed photos go into the static arrays IMAGES,
 * IMAGES_GRANDES and NOMBRES_IMAGES, which back the grid adapter and the viewer, and into the
 * album and arrayFotos fields, which are read when a photo is tapped. Each outcome switches the
 * spinner, empty-state image and text, and the viewer button, and keeps photos already shown
 * whenever the grid has items.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.GaleriaMisDientesAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleriaMisDientes extends Fragment {

    /**
     * Holds the GridView; getCount() reports the adapter's item count and is used throughout as
     * the test for whether photos are already on screen.
     */
    private AbsListView listView;
    private MainActivity mainActivity;
    private ProgressBar pb_cargando;
    private RelativeLayout rl_emptystate;
    private ImageView iv_emptystate;
    private TextView tv_emptystate;
    private Button btn_visualizar;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    /**
     * Static thumbnail URLs taken from each photo's "tamanio.fotoChica". They are shared by every
     * instance of this fragment and are rebuilt on each successful load.
     */
    public static String[] IMAGES;
    /**
     * Full-size URLs from "tamanio.foto", in the same order as IMAGES, and passed to the viewer
     * under "Urls".
     */
    public static String[] IMAGES_GRANDES;
    /**
     * Values from each photo's "nombre", index-aligned with IMAGES, and passed to the viewer under
     * the key "Fechas".
     */
    public static String[] NOMBRES_IMAGES;
    private FloatingActionButton fab_foto;
    /**
     * A copy of the album's photo list in grid order, so grid position i is element i here. Unlike
     * album, it stays whole after a tap.
     */
    private JSONArray arrayFotos;
    /**
     * The first album object from the photo response. obtenerFotoString overwrites its
     * "listadoFotos" each time it runs.
     */
    private JSONObject album;
    /**
     * Reused by every load. RequestParams.put replaces an existing key, so repeated loads do not
     * pile up values.
     */
    private RequestParams params = new RequestParams();
    private GaleriaMisDientesAdapter galeriaAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host to be a MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();

    }

    /**
     * Kept across onCreateView calls, so the layout is inflated and the widget fields are looked
     * up only the first time; later calls reuse the same views.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Mis Dientes");
        // Runtime permission requests exist only from API 23, so older devices skip the check.
        if(Build.VERSION.SDK_INT >= 23){
            checkPermissions();
        }
        // Source of the "token" sent with the token request and of the "ficha" used in the photo
        // URL.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_galeria_mis_dientes, container, false);
            listView = (GridView) rootView.findViewById(R.id.gr_galeria_dientes);
            fab_foto = (FloatingActionButton)rootView.findViewById(R.id.fabNuevaFoto);
            btn_visualizar = (Button)rootView.findViewById(R.id.buttonVisualizacion);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }
        // While the adapter is empty the grid shows rl_emptystate instead. The view starts in the
        // loading state: spinner on, text and image hidden, viewer button hidden until a photo
        // request succeeds.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.INVISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        btn_visualizar.setVisibility(View.GONE);
        // A tap sends screen 105 the album JSON reduced to only the tapped photo, built by
        // obtenerFotoString from the grid position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("Foto",(obtenerFotoString(position)));
                mainActivity.openFragmentBundle(105, bundle);
            }
        });
        fab_foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromGaleria",true);
                mainActivity.openFragmentBundle(106, bundle);
            }
        });
        btn_visualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer needs at least two photos; with zero or one, an error alert is shown
                // instead.
                if(IMAGES.length >1) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("Urls", IMAGES_GRANDES);
                    bundle.putStringArray("Fechas", NOMBRES_IMAGES);
                    mainActivity.openFragmentBundle(107, bundle);
                }
                else{
                        Alert alert = new Alert(getContext(), "error");
                        alert.setTitle("Lo sentimos");
                        alert.setMessage("Para usar el visualizador es necesario tener almenos 2 fotografias");
                        alert.setPositiveButton("Ok");
                        alert.setBtnOkListener(null);
                        alert.show();
                }
            }
        });
        // Starts a fresh load on every onCreateView, even when the cached rootView and its adapter
        // are reused.
        cargarFotos();
        return rootView;
    }

    /**
     * Shows the spinner only if the grid is empty, then checks connectivity. Offline, it shows the
     * no-internet empty state on an empty grid or a dialog over existing photos; online, it fills
     * params and starts the token request.
     */
    public void cargarFotos() {
        if (listView.getCount() == 0) {
            tv_emptystate.setVisibility(View.INVISIBLE);
            iv_emptystate.setImageResource(R.drawable.ic_not_found);
            iv_emptystate.setVisibility(View.INVISIBLE);
            pb_cargando.setVisibility(View.VISIBLE);
        }
        if (!NetworkUtil.checkInternet(mainActivity)) {
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
        } else {
            // These keys go with the token request, and the same params object is passed unchanged
            // to the photo request. A missing stored token is sent as an empty string.
            params.put("app", "YOUR_APP_ID");
            params.put("os", "ANDROID");
            params.put("version", "3.9.4");
            params.put("token", preferences.getString("token", ""));
            invocarToken(params);

        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Tags the permission request so that onRequestPermissionsResult can tell its answer from
     * others.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Gathers camera and external-storage write permissions that are not yet granted and asks for
     * them in a single request; when both are already granted, nothing is asked.
     */
    private void checkPermissions() {
        final List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
            new StringBuilder().append("Permisos para Fotografía DentApp:")
                    .append("\nCámara para capturar Fotografías.").toString();
        }
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Inicializamos con los permisos
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Rellenar con los resultados
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Verificar resultado
                Boolean camera_accepted = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                Boolean write_accepted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (camera_accepted && write_accepted) {
                    Toast.makeText(mainActivity, "Permisos otorgados.", Toast.LENGTH_SHORT).show();
                } else if (camera_accepted) {
                    Toast.makeText(mainActivity, "Permiso de acceso a memoria externa requerido.", Toast.LENGTH_LONG).show();
                } else if (write_accepted) {
                    Toast.makeText(mainActivity, "Permiso de acceso a cámara requerido.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, "Permisos requeridos para capturar fotos", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    /**
     * Fetches the photo at the grid position from arrayFotos, replaces album's "listadoFotos" with
     * a one-element array holding that photo, and returns the album serialized. Later taps still
     * work because arrayFotos keeps the full list. An index out of range raises JSONException,
     * which is printed, and null is returned.
     */
    public String obtenerFotoString(int posicion){
        String fotoString = null;
        try {
            JSONObject foto = arrayFotos.getJSONObject(posicion);
            album.remove("listadoFotos");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(foto);
            album.put("listadoFotos", jsonArray);
            fotoString = album.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fotoString;
    }

    /**
     * Checks connectivity again, since the state may have changed after cargarFotos, then GETs the
     * token. A success with "exito" true and a non-null "object" hands off to invocar and returns
     * at once, leaving the spinner on until invocar clears it. Every other success outcome falls
     * through to the empty state.
     */
    public void invocarToken(RequestParams params) {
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
        } else {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            // Zero retries, then a 5000 ms timeout for the connection and the response, so a dead
            // server fails quickly into onFailure.
            asyncHttpClient.setMaxRetriesAndTimeout(0, 5000);
            asyncHttpClient.setTimeout(5000);
            Log.d("aers",Default.URL_TOKEN_FOTOS);
            asyncHttpClient.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, byte[] responseBytes) {
                    String mensajeVacio = "No hay imagenes para mostrar";
                    String respuesta = null;
                    JSONObject obj;
                    JSONObject peticion;
                    try {
                        try {
                            respuesta = new String(responseBytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        obj = new JSONObject(respuesta);
                        peticion = obj.getJSONObject("peticion");
                        if (peticion.getBoolean("exito")) {
                            // A JSON null in "object" reads back as JSONObject.NULL, whose
                            // toString() is "null"; this string test catches it.
                            if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                                String token = obj.getString("object");
                                // The "ficha" comes from preferences and is an empty string when
                                // it was never stored.
                                invocar(params,preferences.getString("ficha",""),token);
                                return;
                            } else {
                                Log.d("peticion","!obj.elseelseelseelse(");
                                mensajeVacio = peticion.getString("mensaje");
                            }
                        }
                        else{
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                                if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                                    mainActivity.cerrarSesion();
                                }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached on every outcome except the hand-off to invocar, but it changes the
                    // views only on an empty grid, so a failed refresh leaves existing photos in
                    // place. The text is the server's message when the token was null, otherwise
                    // the default.
                    if(listView.getCount() == 0){
                        tv_emptystate.setVisibility(View.VISIBLE);
                        iv_emptystate.setVisibility(View.VISIBLE);
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText(mensajeVacio);
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, byte[] responseBytes, Throwable error) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    if (code == 404) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else if (code == 500) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
    /**
     * Fetches the album's photos with the token and ficha placed in the URL path, sending the same
     * params as query data. Success is decided by "codigo" being OK-002 rather than by "exito".
     */
    public void invocar(RequestParams params,String ficha,String token) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setMaxRetriesAndTimeout(0, 5000);
        asyncHttpClient.setTimeout(5000);
        // The token and ficha are joined into the path as they are, without encoding.
        String url = "https://api.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/"+token+"/"+ficha+"/dientes/?ambito=I";
        asyncHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBytes) {
                String respuesta = null;
                JSONObject obj, peticion;
                try {
                    try {
                        respuesta = new String(responseBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    obj = new JSONObject(respuesta);
                    peticion = obj.getJSONObject("peticion");
                    if ("OK-002".equalsIgnoreCase(peticion.getString("codigo"))) {
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            // Only the first album in the "object" array is read; any others are
                            // ignored.
                            JSONObject album = obj.getJSONArray("object").getJSONObject(0);
                            JSONArray arrayFotos = album.getJSONArray("listadoFotos");
                            JSONArray arrayAux = new JSONArray();
                            // All three arrays are sized to the photo count and filled at the same
                            // index i, so a grid position points to the same photo in each of them
                            // and in arrayAux.
                            IMAGES = new String[arrayFotos.length()];
                            IMAGES_GRANDES = new String[arrayFotos.length()];
                            NOMBRES_IMAGES = new String[arrayFotos.length()];
                            for (int i = 0; i < arrayFotos.length(); i++) {
                                JSONObject foto = arrayFotos.getJSONObject(i);
                                arrayAux.put(foto);
                                // A photo without "tamanio" gets an empty object, so optString
                                // returns "" for both URLs instead of throwing.
                                JSONObject tamanio = foto.optJSONObject("tamanio");
                                if (tamanio == null) {
                                    tamanio = new JSONObject();
                                }
                                IMAGES[i] = tamanio.optString("fotoChica");
                                IMAGES_GRANDES[i] = tamanio.optString("foto");
                                NOMBRES_IMAGES[i] = foto.optString("nombre");
                            }
                            // album and arrayFotos are replaced only after every photo has been
                            // read.
                            FragmentGaleriaMisDientes.this.album = album;
                            FragmentGaleriaMisDientes.this.arrayFotos = arrayAux;
                        } else {
                            // A null album list gives an empty adapter, which shows the empty
                            // state and the no-photos text below.
                            IMAGES = new String[0];
                        }
                        // A new adapter replaces the previous grid contents on each successful
                        // load.
                        galeriaAdapter = new GaleriaMisDientesAdapter(mainActivity, IMAGES);
                        listView.setAdapter(galeriaAdapter);
                        listView.deferNotifyDataSetChanged();

                        // The button shows after any OK-002 response, even with one photo or none;
                        // its click handler enforces the two-photo minimum.
                        btn_visualizar.setVisibility(View.VISIBLE);
                        if(listView.getCount() == 0){
                            mostrarSinFotos();
                        }
                    } else {
                        // A non-OK code keeps any photos already shown and keeps the button
                        // visible with them; on an empty grid, the no-photos state is shown and
                        // the button is hidden.
                        if(listView.getCount() == 0){
                            mostrarSinFotos();
                            btn_visualizar.setVisibility(View.GONE);
                        }else{
                            btn_visualizar.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON changes the views only on an empty grid, so photos from an
                    // earlier load remain usable.
                    e.printStackTrace();
                    if(listView.getCount() == 0){
                        mostrarSinFotos();
                        btn_visualizar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBytes, Throwable error) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");

                btn_visualizar.setVisibility(View.GONE);
                Log.d("onFailure",String.valueOf(error));
                if (code == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (code == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** The empty state with its "no photos" text, in place of the loading spinner. */
    private void mostrarSinFotos() {
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.VISIBLE);
        pb_cargando.setVisibility(View.INVISIBLE);
        tv_emptystate.setText("No hay fotos para mostrar");
    }
}
