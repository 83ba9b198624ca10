/*
 * Shows a grid of videos, grouped under category headers, fetched from a web service, and opens
 * the tapped video in a player. Each time the view is created it puts the grid into a loading
 * state and sends a GET with app, platform, version and the stored token. On success it rebuilds
 * the static image and URL arrays, the section headers and a map from grid cell position to video
 * index. The click listener reads that map and the URL array, so a tap only finds a video after a
 * successful load has filled them. The inflated view is kept across view recreations, so the
 * widgets are looked up only once.
 */
package cl.ino.mobile.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import cz.msebera.android.httpclient.Header;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;
import dev.dworks.libs.astickyheader.ui.PinnedSectionGridView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

                                              public class FragmentGaleriaVideos extends Fragment {

    private PinnedSectionGridView listView;
    private ProgressBar pb_cargando;
    private TextView tv_emptystate;
    private ImageView iv_emptystate;
    private RelativeLayout rl_emptystate;
    /**
     * Thumbnail ids per video, in running order across all categories. The array is static, so
     * every instance shares it, and each successful load replaces it.
     */
    public static String[] IMAGES;// Imagenes de los videos
    /**
     * Video URLs, indexed the same way as IMAGES. The click listener reads its URL from here.
     */
    public static String[] URL_VIDEO;// URL de los videos
    /**
     * Category names, paired by index with mHeaderPositions to build the sections for the header
     * adapter.
     */
    private String[] mHeaderNames;
    /**
     * Running item index at which each category begins.
     */
    private Integer[] mHeaderPositions;
    private ArrayList<SimpleSectionedGridAdapter.Section> sections;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private MainActivity mainActivity;
    private ImageOverlayView overlayView;
    /**
     * Maps a grid cell position, written as a decimal string, to its index in IMAGES and
     * URL_VIDEO. Header and padding cells get no entry.
     */
    private HashMap<String, Integer> myMap = new HashMap<>();
    private View rootView;

    public FragmentGaleriaVideos() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is used for the action bar and as the context. The cast throws if the
        // fragment is hosted by any other activity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Videos");

        // The request token is read from this preferences file. An empty string is sent when no
        // token is stored.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        //para evitar que vuelva a cargar el fragment
        if (rootView == null){
            //defino el view del fragment
            rootView = inflater.inflate(R.layout.fragment_grid_videos, container, false);
            listView = (PinnedSectionGridView) rootView.findViewById(R.id.gr_galeria_videos);
            // Defino los elementos del layout
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }
        // Resets to the loading state on every view creation, including when rootView is reused.
        // The grid shows the empty layout only while its adapter has no items.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");
        /** Llamada a la API para conseguir los links de los videos, para esto se debe usar u token **/
        RequestParams parametros =new RequestParams();
        parametros.put("app", "INOORTODONCIA");
        parametros.put("os", "ANDROID");
        parametros.put("version", "3.9.4");
        parametros.put("token", preferences.getString("token",""));
        // The request is sent each time the view is created, so returning to this fragment reloads
        // the list.
        invocar(parametros);
         /**Listener para desplegar el video seleccionado**/
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position counts header and padding cells too, so it is translated through myMap
                // into the video index.
                int selected = myMap.get(String.valueOf(position));
                try {
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    // Tries the YouTube app first. If it is not installed, startActivity throws
                    // ActivityNotFoundException and the catch opens the URL with any app that
                    // handles it.
                    videoIntent.setPackage("com.google.android.youtube");
                    // An index outside URL_VIDEO is caught below, and the tap then does nothing.
                    videoIntent.setData(Uri.parse(URL_VIDEO[selected]));
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    // Sin la app de YouTube se abre con cualquier otra aplicacion
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    videoIntent.setData(Uri.parse(URL_VIDEO[selected]));
                    startActivity(videoIntent);
                } catch (ArrayIndexOutOfBoundsException e){
                }
            }
        });

        return rootView;
    }

    /**
     * Invocar ws
     */
    public void invocar(final RequestParams parametros) {

        // Without a connection no request is made. If the grid is still empty, the offline empty
        // state is shown; otherwise the loaded videos stay and a dialog reports the problem.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (listView.getCount() == 0){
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
        // No retries and a 5 second timeout, so a slow server reaches onFailure after about five
        // seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_VIDEOS, parametros, new AsyncHttpResponseHandler() {
            //Cuando finaliza satisfactoriamente el llamado al servicio
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                Boolean succeso;
                String mensaje, json = null;

                try {
                    json = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject rootObject = new JSONObject(json);
                    JSONObject peticion = rootObject.getJSONObject("peticion");
                    // The envelope's peticion.exito decides between building the grid and showing
                    // the server's mensaje.
                    succeso = peticion.getBoolean("exito");

                    if (succeso) {

                        // A JSON null in object, seen through its string form, leaves the grid
                        // untouched and falls through to the empty check below.
                        if (!rootObject.get("object").toString().equalsIgnoreCase("null")) {
                            Integer positionSize = 0;

                            JSONArray videos = rootObject.getJSONArray("object");
                            int size = 0;
                            int count = 0;
                            // The first pass only counts the items in all categories to size the
                            // arrays. At its end, count and size are equal.
                            for (int j=0; j<videos.length();j++){
                                JSONObject group = videos.getJSONObject(j);
                                JSONArray datos = group.getJSONArray("datos");
                                for (int k=0; k<datos.length(); k++){
                                    count++;
                                    size++;
                                }
                            }
                            /** Imprimir el tamaño total de videos de acuerdo a folders **/
                            Log.d("size", String.valueOf(size));
                            // index2 counts down from size, so size - index2 is the running item
                            // index. It is 0 for the first video of the first category and keeps
                            // increasing across categories.
                            int index2 = count;
                            mHeaderPositions = new Integer[videos.length()];
                            mHeaderNames = new String[videos.length()];
                            URL_VIDEO = new String[size];
                            IMAGES = new String[size];
                            // The old map is cleared before refilling, so keys from a previous
                            // layout cannot point at the new arrays.
                            myMap.clear();
                            for(int i = 0; i < videos.length(); i++){
                                JSONObject group = videos.getJSONObject(i);
                                String name = group.getString("categoria");
                                mHeaderNames[i] = name; //names are usually retrieved from response of server
                                // A header's position is the running index of its first item. An
                                // empty category gets the same position as the category after it.
                                mHeaderPositions[i] = size-index2;
                                JSONArray datos = group.getJSONArray("datos");
                                for (int k=0; k<datos.length(); k++){
                                    /** valores de JSON a objetos **/
                                    JSONObject datoJSON = datos.getJSONObject(k);
                                    // index2 starts at size and only decreases, so this check
                                    // holds for every item.
                                    if (index2 <= size){
                                        /** comprueba el tamaño de la galeria con el total de items
                                         *  si es menor o igual al total, obtene los datos de los arrays del JSON
                                         *  sino no muestra nada
                                         * **/
                                        IMAGES[size-index2] = datoJSON.optString("idFoto");
                                        URL_VIDEO[size-index2] = datoJSON.optString("url");
                                        // cada header hasta el actual ocupa una fila de 3 celdas en la grilla
                                        myMap.put(String.valueOf(((i+1)*3)+positionSize+k),(size-index2));
                                        index2--;
                                    }
                                }
                                /** esto se hizo para correr el valor del header,
                                 * ya que si el tamaño de items no alcanza a llegar a la siguiente fila
                                 * el header se le corria un valor y no era mostrado correctamente **/
                                    int first = (int) Math.ceil(datos.length()/3.0);
                                    // Each category's items fill whole rows of 3, so its cell
                                    // count is rounded up to a multiple of 3. It keeps at least
                                    // one row even with no items: 2 items add 3, 4 add 6 and 0
                                    // adds 3.
                                    if (first == 0){
                                        first = 1;
                                    }
                                    positionSize+= first*3;
                            }
                            sections = new ArrayList<SimpleSectionedGridAdapter.Section>();
                            for(int s = 0 ; s < mHeaderPositions.length; s++){
                                // Sections are added in the same order as the categories in the
                                // response, matching the offsets used for the keys above.
                                sections.add(new SimpleSectionedGridAdapter.Section(mHeaderPositions[s],mHeaderNames[s]));
                            }
                            // A NullPointerException while building or installing the adapters is
                            // swallowed, and the grid keeps its previous adapter.
                            try {
                                // The inner adapter gets only the thumbnail ids. The sectioned
                                // adapter inserts the header cells around them.
                                GaleriaVideosAdapter adapter = new GaleriaVideosAdapter(mainActivity, IMAGES);
                                SimpleSectionedGridAdapter sectionedGridAdapter = new
                                        SimpleSectionedGridAdapter(getContext(), adapter,

                                        R.layout.grid_item_header, R.id.header_layout, R.id.header);
                                sectionedGridAdapter.setGridView(listView);
                                sectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[0]));
                                listView.setAdapter(sectionedGridAdapter);
                            }catch (NullPointerException e){}
                        }

                    } else {
                        // A request the server rejects shows its own mensaje, and the grid keeps
                        // whatever it showed before.
                        mensaje = peticion.getString("mensaje");
                        Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    // Any missing key or malformed body ends here with a generic message. The
                    // arrays and map already replaced before the error stay replaced.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
                // Runs after every outcome of onSuccess. The spinner is hidden here only when
                // there is nothing to show.
                if (listView.getCount()==0){
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText("No hay videos para mostrar");
                }
            }

            //Cuando existe un error o tiempo de espera agotado
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure, including the timeout, shows the same empty state, even over
                // videos already loaded. The status code only chooses between cases that all show
                // the same toast.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                switch (statusCode) {

                    case 404:

                        Toast.makeText(mainActivity.
                                getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        break;
                    case 500:
                        Toast.makeText(mainActivity.
                                getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        break;
                    default:

                        Toast.makeText(mainActivity.
                                        getApplicationContext(),
                                "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG
                        ).show();
                        break;
                }
            }
        });
    }
}
