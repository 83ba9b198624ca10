/*
 * Shows a patient's documents as a grid of thumbnails grouped under pinned category headers, and
 * opens a full-size image viewer when a thumbnail is tapped. Loading takes two chained GET
 * requests. onCreateView builds the shared request parameters and calls invocarToken, whose
 * success handler passes the returned token and the stored "ficha" to invocar, which fetches the
 * categories and builds the adapters. invocar fills the static URL arrays and myMap, which the
 * click listener later reads to turn a grid position into an image index. Both requests share the
 * same no-connection, error-code and empty-state handling, which drives the loading bar and
 * empty-state views.
 */
package cl.ino.mobile.fragments;

import android.content.SharedPreferences;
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

public class FragmentDocumentos extends Fragment {
    private View rootView;
    private MainActivity mainActivity;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ProgressBar pb_cargando;
    /**
     * One section per category, rebuilt from mHeaderPositions and mHeaderNames after each
     * successful load.
     */
    private ArrayList<SimpleSectionedGridAdapter.Section> sections;
    /**
     * Index in the flat image arrays of each category's first image, parallel to mHeaderNames.
     */
    private Integer[] mHeaderPositions;
    private String[] mHeaderNames;
    private PinnedSectionGridView listView;
    private TextView tv_emptystate;
    private ImageView iv_emptystate;
    private RelativeLayout rl_emptystate;
    /**
     * Grid position, as a String, mapped to an index into IMAGESGRANDES; header cells and padding
     * cells have no entry.
     */
    private HashMap<String, Integer> myMap=new HashMap<>();
    /**
     * Thumbnail URLs in flat order across all categories; static, so one array is shared by every
     * instance of the class and replaced on each successful load.
     */
    public static String[] IMAGES = null;
    /**
     * Full-size URLs at the same indices as IMAGES, handed to the image viewer.
     */
    public static  String[] IMAGESGRANDES=null;
    private ImageOverlayView overlayView;

    /**
     * Caches the host activity for the later methods; the cast assumes the fragment is hosted by
     * MainActivity.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainActivity = (MainActivity) getActivity();}

    /**
     * Views are inflated and looked up only on the first call; later calls reuse rootView but
     * still reset the loading state and reload from the network.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        mainActivity.getSupportActionBar().setTitle("Documentos");
        this.preferences = mainActivity.getSharedPreferences("inoPreferences", 0);
        if(this.rootView == null){
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_clinica, container, false);
            listView=(PinnedSectionGridView) rootView.findViewById(R.id.gr_galeria_videos);
            tv_emptystate=(TextView)rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate=(RelativeLayout)rootView.findViewById(R.id.rl_empty_state);
            pb_cargando=(ProgressBar)rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate=(ImageView)rootView.findViewById(R.id.imageViewEmptyState);
        }
        // The loading message lives in the empty-state layout, so it is visible only while the
        // grid has no items.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        // The same params object is sent with the token request and then reused by invocar for the
        // documents request.
        RequestParams params = new RequestParams();
        params.put("app", "YOUR_APP_ID");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        // With no stored token an empty string is sent, and the server's reply decides; code
        // ERR-001 ends the session.
        params.put("token", preferences.getString("token", ""));
        invocarToken(params);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                overlayView = new ImageOverlayView(getContext());
                try{
                    // Header and padding cells have no map entry, so unboxing the null Integer
                    // throws NullPointerException, which the empty catch absorbs and the tap does
                    // nothing.
                    int posicionGrande=myMap.get(String.valueOf(position));
                    // The viewer receives every full-size URL, so the user can swipe across all
                    // categories starting from the tapped image.
                    new ImageViewer.Builder(getContext(), IMAGESGRANDES)
                            .setStartPosition(posicionGrande)
                            .setOverlayView(overlayView)
                            .show();
                }catch(NullPointerException e){

                }
            }
        });

        return rootView;
    }
    /**
     * Requests the token that invocar needs. With no connection it stops early: an empty grid
     * switches to the no-connection state, while a grid already showing documents keeps them and a
     * dialog is shown instead.
     */
    public void invocarToken(final RequestParams params){
        if(!NetworkUtil.checkInternet(mainActivity)){
            pb_cargando.setVisibility(View.INVISIBLE);
            if(listView.getCount()==0){
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else{
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries and a 5000 ms timeout, so a slow server ends in onFailure after about five
        // seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        Log.d("aers", Default.URL_TOKEN_FOTOS);
        client.get(Default.URL_TOKEN_FOTOS,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String mensajeVacio = "No hay documentos para mostrar";

                JSONObject obj;
                String message = null;
                try {
                    message = new String(arg2, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    obj = new JSONObject(message);
                    JSONObject pet = obj.getJSONObject("peticion");
                    if (pet.getBoolean("exito")) {
                        // A JSON null "object" reads back as the text "null", so that case counts
                        // as an empty result and the server's message becomes the empty-state
                        // text.
                        if(!obj.get("object").toString().equalsIgnoreCase("null")){
                            String token=obj.getString("object");
                            // Control passes to invocar and this handler returns, so the loading
                            // state stays up until the second request finishes.
                            invocar(params,preferences.getString("ficha",""),token);
                            return;
                        }else{
                            Log.d("peticion","!obj.elseelseelseelse(");
                            mensajeVacio = pet.getString("mensaje");
                        }
                    }else{
                        // Any failed reply shows the server's message as a toast; ERR-001 also
                        // logs the user out through the activity, and the empty-state text keeps
                        // its default.
                        Toast.makeText(mainActivity.getApplicationContext(),pet.getString("mensaje"),Toast.LENGTH_LONG).show();
                        if(pet.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on every path except the hand-off to invocar, including a JSON parse
                // error; it only changes the screen while the grid is empty, so documents from an
                // earlier load stay visible.
                if(listView.getCount()==0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                // Any HTTP error status or timeout gives the same server-problem text and toast,
                // whatever the status code.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                if(arg0 == 404){
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                }else if(arg0 == 500){
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Fetches the document categories for the token passed as id and the given ficha, both placed
     * in the URL path, then lays them out as a sectioned grid. It exits early on no connection
     * exactly as invocarToken does.
     */
    public void invocar(final RequestParams params, String ficha, String id) {

        if(!NetworkUtil.checkInternet(mainActivity)){
            pb_cargando.setVisibility(View.INVISIBLE);
            if(listView.getCount()==0){
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else{
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0,  5000);
        client.setTimeout( 5000 );

        String peticion="https://ws.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/"+id+"/"+ ficha +"/documentos/?ambito=I";

        client.get(peticion,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String mensajeVacio = "No hay documentos para mostrar";

                JSONObject obj;
                String message = null;
                try {
                    message = new String(arg2, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    obj = new JSONObject(message);
                    JSONObject pet = obj.getJSONObject("peticion");
                    if (pet.getBoolean("exito")) {
                        if(!obj.get("object").toString().equalsIgnoreCase("null")){

                            // Each element is a category with a "categoria" name and a
                            // "listadoFotos" array whose items hold a "tamanio" object with
                            // "fotoChica" and "foto" URLs.
                            JSONArray array=(JSONArray)obj.getJSONArray("object");

                            int posicion=0;
                            int cantidadDocutop=0;
                            int cantidadSecciones=0;
                            int cantidadFotosPendientesWESUFA=0;
                            // This first pass only counts images so the flat arrays can be sized.
                            // Both counters end at the total, and the pending counter then falls
                            // as images are placed, so total minus pending is always the next free
                            // index.
                            for(int i=0;i<array.length();i++){
                                JSONArray listadoFotos = (JSONArray)array.getJSONObject(i).getJSONArray("listadoFotos");
                                for(int j=0;j<listadoFotos.length();j++){
                                    cantidadDocutop++;
                                    cantidadFotosPendientesWESUFA++;
                                }
                            }

                            mHeaderPositions = new Integer[array.length()];
                            mHeaderNames = new String[array.length()];

                            IMAGES=new String[cantidadDocutop];
                            IMAGESGRANDES=new String[cantidadDocutop];
                            // Cleared so that no grid position from a previous load points into
                            // the new arrays.
                            myMap.clear();

                            for(int i=0;i<array.length();i++){
                                JSONObject categoria=(JSONObject)array.getJSONObject(i);
                                String nombre=categoria.getString("categoria");

                                mHeaderNames[i] = nombre;
                                // A section starts at the number of images already placed:
                                // categories of 4 and 2 images put their headers at 0 and 4.
                                mHeaderPositions[i] = cantidadDocutop-cantidadFotosPendientesWESUFA;
                                JSONArray listadoFotos = (JSONArray)categoria.getJSONArray("listadoFotos");
                                cantidadSecciones++;

                                for(int j=0;j<listadoFotos.length();j++){
                                    listadoFotos.getJSONObject(j);
                                    if((cantidadFotosPendientesWESUFA)<=cantidadDocutop){
                                        int posicionImagen=cantidadDocutop-cantidadFotosPendientesWESUFA;
                                        // A missing "tamanio" throws JSONException, which aborts
                                        // the whole layout and skips the adapter setup; missing
                                        // URL keys store empty strings through optString instead.
                                        JSONObject anime=(JSONObject)listadoFotos.getJSONObject(j).getJSONObject("tamanio");
                                        IMAGES[posicionImagen]=anime.optString("fotoChica");
                                        IMAGESGRANDES[posicionImagen]=anime.optString("foto");
                                        // grid position (three columns, one header row per section) -> image index
                                        myMap.put(String.valueOf(cantidadSecciones*3+posicion+j),posicionImagen);
                                        cantidadFotosPendientesWESUFA--;
                                    }
                                }
                                // Rounds the category up to whole rows of three cells, counting an
                                // empty category as one row, and adds them to posicion. For
                                // categories of 4 then 2 images, keys 3 to 6 map to images 0 to 3
                                // (1*3+0+j) and posicion becomes 6. Keys 12 and 13 then map to
                                // images 4 and 5 (2*3+6+j), while cells 7 and 8 are padding and 9
                                // to 11 form the second header row.
                                int numerocrack=(int)Math.ceil(listadoFotos.length()/3f);
                                if(numerocrack==0){
                                    numerocrack=1;
                                }
                                posicion+=numerocrack*3;
                            }

                            sections = new ArrayList<SimpleSectionedGridAdapter.Section>();

                            for(int i = 0; i< mHeaderPositions.length; i++)
                            {
                                sections.add(new SimpleSectionedGridAdapter.Section(mHeaderPositions[i], mHeaderNames[i]));
                            }

                            // A NullPointerException during setup is swallowed and the grid keeps
                            // its previous adapter; the empty-state check below then decides what
                            // is shown.
                            try{

                                // The thumbnail adapter over IMAGES is wrapped by the sectioned
                                // adapter, which inserts header cells at the section starts, so
                                // grid positions differ from indices in IMAGES; myMap bridges the
                                // two.
                                GaleriaVideosAdapter sectionedAdapter = new GaleriaVideosAdapter(mainActivity,IMAGES);

                                SimpleSectionedGridAdapter simpleSectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(),
                                        sectionedAdapter, R.layout.grid_item_header, R.id.header_layout, R.id.header);

                                simpleSectionedGridAdapter.setGridView(listView);

                                SimpleSectionedGridAdapter.Section[] dummy = new SimpleSectionedGridAdapter.Section[sections.size()];
                                simpleSectionedGridAdapter.setSections(sections.toArray(dummy));

                                listView.setAdapter(simpleSectionedGridAdapter);

                            }catch(NullPointerException e){

                            }
                        }
                        else{
                            // As in the token request, a null object only supplies the server's
                            // message for the empty state.
                            mensajeVacio = pet.getString("mensaje");
                        }
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),pet.getString("mensaje"),Toast.LENGTH_LONG).show();
                        if(pet.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a successful layout too, but then the grid has items and nothing
                // changes.
                if(listView.getCount()==0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                // Same handling as the token request's failure: the empty state and toast show the
                // server-problem text for any status.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                if(arg0 == 404){
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                }else if(arg0 == 500){
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
