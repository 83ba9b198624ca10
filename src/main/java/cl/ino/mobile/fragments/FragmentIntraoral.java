/*
 * Loads a patient's intraoral photos through two chained HTTP requests and shows them in a
 * three-column grid, grouped under category headers; tapping a photo opens it full size.
 * onCreateView sets the loading state and calls invocarToken, whose success passes the returned
 * token string and the stored "ficha" value to invocar. invocar fills the header arrays, the
 * static thumbnail and full-size URL arrays and myMap, then installs the sectioned adapter. The
 * click listener reads myMap and IMAGESGRANDES, so it can open photos only after invocar has
 * filled them. Failure paths fall back to the empty-state views, which the grid also uses as its
 * empty view.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.GaleriaVideosAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stfalcon.frescoimageviewer.ImageViewer;

import cz.msebera.android.httpclient.Header;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;
import dev.dworks.libs.astickyheader.ui.PinnedSectionGridView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentIntraoral extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private PinnedSectionGridView listView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private TextView tv_emptystate;
    private RelativeLayout rl_emptystate;
    private ProgressBar pb_cargando;
    private ImageView iv_emptystate;

    /**
     * Parallel arrays with one slot per category: the header title, and the flat index of that
     * category's first photo. They are paired into sections after parsing.
     */
    private String[] mHeaderNames;
    private Integer[] mHeaderPositions;
    /**
     * Characters that Uri.encode leaves as they are. Because '%' is among them, escapes already
     * present in a URL are not encoded twice. '^' is kept here and replaced with %5E afterwards.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%^";

    /**
     * Maps a grid position, written as a decimal string, to a photo index in IMAGESGRANDES. Header
     * and padding cells get no key, so lookups for them return null.
     */
    private HashMap<String, Integer> myMap= new HashMap();

    private ImageOverlayView overlayView;
    /**
     * Static, so every instance of this fragment shares them, and each successful load replaces
     * them. IMAGES holds the thumbnail URLs for the grid, and IMAGESGRANDES holds the full-size
     * URLs at the same indexes.
     */
    public static String[] IMAGES;
    public static String[] IMAGESGRANDES;

    private ArrayList<SimpleSectionedGridAdapter.Section> sections;

    SimpleSectionedGridAdapter simpleSectionedGridAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept for the UI and preference calls below; the cast assumes the host activity is
        // MainActivity.
        mainActivity    = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainActivity.getSupportActionBar().setTitle("Intraoral");

        // Read again each time the view is created, so the request below uses the most recently
        // stored token.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // The inflated view is cached on the fragment and reused when the view is created again,
        // so these lookups run once. The photo request below is still sent on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_clinica,
                    container, false);

            listView = (PinnedSectionGridView) rootView.findViewById(R.id.gr_galeria_videos);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }

        // The grid shows rl_emptystate whenever its adapter has no items, so the loading text set
        // below stays visible until photos arrive.
        listView.setEmptyView(rl_emptystate);

        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        // Parameters for the token request; invocar sends the same object again with the photo
        // request.
        RequestParams params = new RequestParams();
        params.put("app","INOORTODONCIA");
        params.put("os","ANDROID");
        params.put("version","3.9.4");
        // An empty token is sent when none is stored; the server's reply then decides what
        // happens, and code ERR-001 ends the session.
        params.put("token",preferences.getString("token", ""));

        invocarToken(params);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                overlayView=new ImageOverlayView(getContext());

                try{
                    // Unboxing the map value throws NullPointerException for positions with no key
                    // (header and padding cells), and the catch below ignores it, so tapping those
                    // cells does nothing. Example: position 4, under the first header, maps to
                    // photo 1.
                    int sectionModificada = myMap.get(String.valueOf(position));
                    // The viewer receives every full-size URL across all categories, starting at
                    // the tapped photo's flat index.
                    new ImageViewer.Builder<>(getContext(), IMAGESGRANDES)
                            .setStartPosition(sectionModificada)
                            .setOverlayView(overlayView)
                            .show();

                }catch(NullPointerException e){

                }

            }
        });

        return rootView;
    }

    /**
     * First step of the load: it fetches a photo token, then hands it to invocar. With no
     * connection it stops early. It shows the offline image and text only if the grid is still
     * empty; otherwise it shows a dialog over the photos already loaded.
     */
    public void invocarToken(RequestParams params){
        if (!NetworkUtil.checkInternet(mainActivity))
        {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                //Si ya se habian cargado fotos se muestra dialogo de error de internet.
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        final AsyncHttpClient client    = new AsyncHttpClient();

        // No retries; setTimeout gives the request a five-second timeout.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        Log.d("aers", Default.URL_TOKEN_FOTOS);

        client.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String mensajeVacio = "No hay fotos intraoral para mostrar";

                try {
                    String response_s = null;
                    try{
                        // Every Java platform supports UTF-8, so this catch is not expected to
                        // run.
                        response_s = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The reply must carry a "peticion" object whose "exito" flag says whether the
                    // server accepted the request. A missing key throws JSONException, and the
                    // code then falls through to the empty-state check.
                    JSONObject jsonObject = new JSONObject(response_s);

                    JSONObject peticion = jsonObject.getJSONObject("peticion");
                    if (peticion.getBoolean("exito")) {

                        //Revisamos que la respuesta del servicio venga con datos en object.
                        if (!jsonObject.get("object").toString().equalsIgnoreCase("null"))
                        {
                            // A non-null "object" is the token used in the photo URL. Returning
                            // here skips the empty-state update, because invocar sets the views
                            // itself.
                            String networkResponse = jsonObject.getString("object");
                            invocar(params,preferences.getString("ficha", ""), networkResponse);
                            return;

                        }else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            // A successful reply with no data shows the server's message instead
                            // of the default text.
                            mensajeVacio = peticion.getString("mensaje");

                        }

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001 also ends the session; other error codes only show the toast.
                        if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // The views change only when nothing is loaded, so a failed refresh leaves earlier
                // photos visible.
                if (listView.getCount() == 0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // The error state is set for every status code, without checking whether the grid
                // already has items.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");




                // Each branch shows the same toast, so the status code does not change what the
                // user sees.
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                else if(statusCode == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Second step: fetches the categorised photo list for patient idPaciente, using the token from
     * invocarToken, and rebuilds the grid. The same offline handling as in invocarToken runs
     * first.
     */
    public void invocar(RequestParams params, String idPaciente, String token){

        if (!NetworkUtil.checkInternet(mainActivity))
        {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                //Si ya se habian cargado fotos se muestra dialogo de error de internet.
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        final AsyncHttpClient client    = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // The token and patient id go into the URL path exactly as given, without encoding.
        String url = "https://fotos.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/"+token+"/"+idPaciente+"/intra/?ambito=I";

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String mensajeVacio = "No hay fotos intraoral para mostrar";

                try {
                    String response_s = null;
                    try{
                        response_s = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObject = new JSONObject(response_s);

                    JSONObject peticion = jsonObject.getJSONObject("peticion");
                    if (peticion.getBoolean("exito")) {

                        //Revisamos que la respuesta del servicio venga con datos en object.
                        if (!jsonObject.get("object").toString().equalsIgnoreCase("null"))
                        {
                            // Each element is one category, with a "categoria" name and a
                            // "listadoFotos" array. Every photo needs a "tamanio" object, or the
                            // whole parse fails with JSONException.
                            JSONArray arrayOuter = jsonObject.getJSONArray("object");



                            // This pass only counts photos. Both counters end equal to the total,
                            // and intGenerator then counts down in the fill pass below.
                            int gridViewElements = 0;
                            int intGenerator = 0;

                            for(int i = 0; i < arrayOuter.length(); i ++){
                                JSONObject object = arrayOuter.getJSONObject(i);
                                JSONArray arrayInner = object.getJSONArray("listadoFotos");

                                for (int j = 0; j < arrayInner.length(); j++){
                                    gridViewElements ++;
                                    intGenerator ++;
                                }
                            }

                            // Sized to the counts just found, so the fill pass writes each slot
                            // exactly once. myMap is cleared so positions from an earlier load do
                            // not linger.
                            mHeaderPositions = new Integer[arrayOuter.length()];
                            mHeaderNames = new String[arrayOuter.length()];

                            IMAGES = new String[gridViewElements];
                            IMAGESGRANDES = new String[gridViewElements];
                            myMap.clear();

                            // k is the 1-based category number; t is the number of cells taken by
                            // the photo rows of earlier categories.
                            int k = 0;
                            int t = 0;

                            for(int i = 0; i < arrayOuter.length(); i ++){
                                JSONObject object = arrayOuter.getJSONObject(i);

                                String nombreCategoria = object.getString("categoria");
                                mHeaderNames[i] = nombreCategoria;

                                // gridViewElements minus intGenerator is the number of photos
                                // already placed, so each header's position is the flat index of
                                // its category's first photo. Example: with categories of 4 and 2
                                // photos, the headers get positions 0 and 4.
                                int position = (gridViewElements - intGenerator);
                                mHeaderPositions[i] = position;

                                JSONArray arrayInner = object.getJSONArray("listadoFotos");

                                k++;

                                for (int j = 0; j < arrayInner.length(); j++){
                                    // intGenerator starts at the total and only decreases, so this
                                    // test holds for every photo.
                                    if(intGenerator <= gridViewElements){

                                        // Flat index of this photo across all categories, rising
                                        // by one per photo.
                                        int indice = (gridViewElements - intGenerator);
                                        JSONObject item  = arrayInner.getJSONObject(j);
                                        JSONObject tamanio = item.getJSONObject("tamanio");
                                        String imagen = tamanio.optString("fotoChica");
                                        // Uri.encode escapes everything except letters, digits and
                                        // ALLOWED_URI_CHARS. '^' survives that step, and the last
                                        // line replaces it with %5E. Example: "a b^c.jpg" becomes
                                        // "a%20b%5Ec.jpg".
                                        String imagenEncodeada = Uri.encode(imagen, ALLOWED_URI_CHARS);
                                        String imagenReemplazada = imagenEncodeada.replaceAll(" ", "%20");
                                        String imagenFinal = imagenReemplazada.replaceAll("\\^", "%5E");


                                        // The full-size URL gets the same encoding and is stored
                                        // at the same index as its thumbnail.
                                        String imagenGrande = tamanio.optString("foto");
                                        String imagenGrandeEncodeada = Uri.encode(imagenGrande, ALLOWED_URI_CHARS);
                                        String imagenGrandeReemplazada = imagenGrandeEncodeada.replaceAll(" ", "%20");
                                        String imagenGrandeFinal = imagenGrandeReemplazada.replaceAll("\\^", "%5E");

                                        // The grid-position key for this photo is j + 3k + t,
                                        // because each header takes a full row of three cells.
                                        // Example: the first category (k=1, t=0) with 4 photos
                                        // gets keys 3 to 6; after it t=6, so a second category
                                        // (k=2) starts at key 12.
                                        IMAGES[indice] = imagenFinal;
                                        IMAGESGRANDES[indice] = imagenGrandeFinal;

                                        // Posicion en la grilla (contando encabezados) -> indice de la imagen
                                        myMap.put(String.valueOf(j+(k*3)+t), indice);

                                        // Counting down keeps indice equal to the number of photos
                                        // placed so far.
                                        intGenerator--;
                                    }
                                }

                                // Rows this category's photos fill in three columns, with a
                                // minimum of one. Example: 4 photos give ceil(4/3)=2 rows, so t
                                // grows by 6; 0 photos still count as 1 row, so t grows by 3.
                                int ini = arrayInner.length();
                                int finCalculado = (int) Math.ceil((float) ini/3);

                                int finFinal = finCalculado;

                                if(finCalculado == 0){
                                    finFinal = 1;
                                }

                                t = t+(3*finFinal);

                            }

                            // One section per category, pairing its title with its first photo
                            // index.
                            sections = new ArrayList<SimpleSectionedGridAdapter.Section>();

                            for (int i = 0; i < mHeaderPositions.length; i++) {
                                sections.add(new SimpleSectionedGridAdapter.Section(mHeaderPositions[i], mHeaderNames[i]));
                                Log.i("Sections",mHeaderNames.toString());
                            }

                            try{
                                // The inner adapter shows thumbnails only. The sectioned adapter
                                // wraps it and inserts the header cells, which is why grid
                                // positions differ from photo indexes.
                                GaleriaVideosAdapter nibs   = new GaleriaVideosAdapter(mainActivity, IMAGES);

                                simpleSectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), nibs, R.layout.grid_item_header, R.id.header_layout, R.id.header);
                                // The sectioned adapter is given the grid before its sections are
                                // set.
                                simpleSectionedGridAdapter.setGridView(listView);

                                // Add your adapter to the sectionAdapter
                                SimpleSectionedGridAdapter.Section[] dummy = new SimpleSectionedGridAdapter.Section[sections.size()];
                                simpleSectionedGridAdapter.setSections(sections.toArray(dummy));

                                // A NullPointerException in this block is ignored and leaves the
                                // grid's previous adapter, if any, in place. The empty-state check
                                // below then decides what is shown.
                                listView.setAdapter(simpleSectionedGridAdapter);
                            }catch(NullPointerException e){

                            }

                        }else {
                            mensajeVacio = peticion.getString("mensaje");

                        }

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001 ends the session, as in invocarToken.
                        if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // Shown while the grid is still empty after any path: the server message kept
                // above for a null "object", else this text.
                if (listView.getCount() == 0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Same failure handling as invocarToken: error text, image and toast, whatever the
                // status code.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");


                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                else if(statusCode == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
