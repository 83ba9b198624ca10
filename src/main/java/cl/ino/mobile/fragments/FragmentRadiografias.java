/*
 * Shows a patient's radiographs as a sectioned, three-column image grid and lets the user select
 * images to download or send by email. On each view creation it asks a token endpoint, using the
 * stored token, for an id. It then passes that id and the stored ficha to a second request, whose
 * JSON lists categories with their photos. That response fills the static thumbnail and full-size
 * URL arrays, the section headers and a map from grid position to image index. Tapping a cell
 * opens a full-screen viewer at the mapped index, while a long press enters selection mode, whose
 * selection count drives the select-all box and the visibility of the email menu item.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.GaleriaRadiografiasAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stfalcon.frescoimageviewer.ImageViewer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;
import dev.dworks.libs.astickyheader.ui.PinnedSectionGridView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's selection callback, but the adapter built in invocar gets its own
 * anonymous callback. Selection state is held in onCheck, mostrarMenu and imagenesSeleccionadas.
 */
public class FragmentRadiografias extends Fragment implements GaleriaRadiografiasAdapter.AdapterCallback{

    SimpleSectionedGridAdapter simpleSectionedGridAdapter;
    private Toolbar toolbar;
    private PinnedSectionGridView listView;
    private GaleriaRadiografiasAdapter adapter;
    private TextView fotosSelec;
    private MenuItem Notificaciones;
    /**
     * Cleared while the selection callback updates check_all, so that the select-all listener does
     * not treat that programmatic uncheck as the user asking to deselect everything.
     */
    private boolean flag=true;
    private MenuItem opcionEnviarCorreo;
    private ProgressDialog prgDialog;
    /**
     * Paths of the selected images. The list starts empty in onCreate and is replaced by the
     * adapter's list whenever a selection becomes non-empty. It is what the download and email
     * actions receive.
     */
    public ArrayList<String> imagenesSeleccionadas;
    private SharedPreferences preferences;
    private CheckBox check_all;
    public MainActivity mainActivity;
    /**
     * Whether the email menu item should be visible; syncOptionsMenu applies it.
     */
    public boolean mostrarMenu=false;
    private TextView tv_emptystate;
    private RelativeLayout rl_emptystate;
    private ImageView iv_emptystate;
    private ProgressBar pb_cargando;
    private View rootView;
    private SharedPreferences.Editor editor;
    private ImageOverlayView overlayView;
    /**
     * Thumbnail URLs indexed by flat photo position across all categories, rebuilt on each
     * successful photo response. Being static, they are shared by every instance.
     */
    public static String[] IMAGES;
    /**
     * Full-size URLs at the same indexes as IMAGES; the viewer opens this array.
     */
    public static String[] IMAGESGRANDES;
    /**
     * For each category, the flat index of its first photo, used as that section's start position.
     */
    private Integer[] mHeaderPositions;
    private String[] mHeaderNames;
    private ArrayList<SimpleSectionedGridAdapter.Section> sections;
    /**
     * Maps a grid cell position, written as a string, to the flat photo index. Header and padding
     * cells have no entry.
     */
    private HashMap<String, Integer> myMap = new HashMap<String, Integer>();

    public boolean onCheck;
    private ArrayList<CheckBox> checkBoxes;
    private Menu menuImages;

    /**
     * Keeps the email item for syncOptionsMenu and hides the settings item. The email item field
     * is null until this runs, so syncOptionsMenu depends on it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        Log.i("Creando menu images", "onCreateOptionsMenu called");
        inflater.inflate(R.menu.images_menu, menu);
        opcionEnviarCorreo = menu.findItem(R.id.imagesMenu);
        Notificaciones = menu.findItem(R.id.action_settings);
        Notificaciones.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host activity must be a MainActivity. check_all belongs to the activity's layout,
        // not this fragment's view, so it is looked up here once.
        mainActivity = (MainActivity) getActivity();
        check_all = (CheckBox) mainActivity.findViewById(R.id.check_all);
        imagenesSeleccionadas = new ArrayList<String>();
    }

    /**
     * Routes the download and email items to their actions, then returns false for every item, so
     * the event is not reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemThatWasClickedId = item.getItemId();
        if (itemThatWasClickedId == R.id.download)
        {
            downloadImages();
        }

        if (itemThatWasClickedId == R.id.sendCorreo)
        {
            enviarCorreo(imagenesSeleccionadas);
        }
        return false;
    }

    /**
     * Downloading is done by the activity, which receives the current list of selected paths.
     */
    private void downloadImages() {
        listView.getCheckedItemIds();
        listView.getCheckedItemPosition();
        listView.getCheckedItemCount();
        listView.getCheckedItemPositions();
        mainActivity.DownloadImageFromPath(imagenesSeleccionadas);
    }

    /**
     * Cancels the given dialog if there is one; an IllegalArgumentException from cancel is printed
     * instead of propagated.
     */
    public void hideProgressBar(ProgressDialog prgDialog) {
        if (prgDialog !=null){
            try
            {
                prgDialog.cancel();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }


        }
    }

    /**
     * Shows the email item exactly when mostrarMenu is true.
     */
    public void syncOptionsMenu()
    {
        if(mostrarMenu)
        {
            opcionEnviarCorreo.setVisible(true);
        }
        else
        {
            opcionEnviarCorreo.setVisible(false);
        }
    }

    /**
     * Leaves selection mode: hides the adapter's checkboxes and the select-all box, clears the
     * menu flag, and puts back the navigation icon that the long-press handler saved in icono.
     */
    public void hideCheckbox()
    {
        adapter.hideCheckBox();
        onCheck = false;
        mostrarMenu = false;
        check_all.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) mainActivity.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(icono);
        syncOptionsMenu();
    }

    /**
     * Navigation icon taken off the toolbar when selection mode starts, kept here so hideCheckbox
     * can restore it.
     */
    private Drawable icono;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation. The root view is inflated only once and then reused, but
        // the title, the loading state and the data request are redone each time.
        prgDialog = new ProgressDialog(mainActivity);
        mainActivity.getSupportActionBar().setTitle("Radiografías");
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        // When the cached rootView is reused, the child views already found are kept; they are
        // only looked up on first inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_grid_galeria_clinica, container, false);
            listView = (PinnedSectionGridView) rootView.findViewById(R.id.gr_galeria_videos);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        }
        // The empty-state layout shows whenever the grid has no items. It starts as a loading
        // state, with a spinner and text but no image.
        listView.setEmptyView(rl_emptystate);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        // Query parameters sent with both fetch requests: app, os, version and the stored session
        // token, which is an empty string if none is stored.
        RequestParams par = new RequestParams();
        par.put("app","INOORTODONCIA");
        par.put("os","ANDROID");
        par.put("version","3.9.4");
        par.put("token",preferences.getString("token",""));
        invocarToken(par);

        // A long press on any cell enters selection mode instead of opening the viewer. Returning
        // true consumes the press, so the item click does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                adapter.setCheckBox();
                onCheck = true;
                Toolbar toolbar = (Toolbar) mainActivity.findViewById(R.id.toolbar);
                icono = toolbar.getNavigationIcon();
                toolbar.setNavigationIcon(null);
                check_all.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // Checking the box selects every image. Unchecking it deselects all only while flag is
        // true, that is, when the user unchecked it, not when getImgs unchecked it after a single
        // image was removed.
        check_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                {
                    adapter.selectAll();
                }

                else if(flag)
                {
                    adapter.deselectAll();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Cell positions come from myMap, filled in invocar. A header or padding cell has
                // no entry, so unboxing the null throws a NullPointerException, which is caught,
                // and the tap does nothing.
                overlayView =  new ImageOverlayView(getContext());
                try {
                    int position = myMap.get(String.valueOf(i));
                    new ImageViewer.Builder<>(getContext(), IMAGESGRANDES)
                            .setStartPosition(position)
                            .setOverlayView(overlayView)
                            .show();
                }catch (NullPointerException e){

                }
            }

        });

        return rootView;
    }

    /**
     * First of two chained requests. Without connectivity it shows the offline empty state, or a
     * dialog if the grid already has items. Otherwise it asks the token endpoint, with no retries
     * and a 5 second timeout, for the id that invocar needs.
     */
    public void invocarToken(final RequestParams params)
    {
        if(!NetworkUtil.checkInternet(mainActivity))
        {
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
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        Log.d("aers1", Default.URL_TOKEN_FOTOS);
        client.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String mensajeVacio = "No hay radiografias para mostrar";
                try {
                    String str = null;
                    try {
                        str = new String(responseBody, "UTF-8");
                        Log.i("Respuesta",str);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject objResponse = new JSONObject(str);
                    JSONObject obj= objResponse.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    // When exito is true, a non-null object holds the id. An object whose text is
                    // "null", in any case, means there is no id, and the server's mensaje becomes
                    // the empty-state text.
                    if (exito) {

                        if(!objResponse.get("object").toString().equalsIgnoreCase("null"))
                        {
                            String ido = objResponse.getString("object");
                            Log.d("aers3",ido);
                            // Hands over to invocar with the same parameters and the stored ficha.
                            // Returning here skips the empty-state update below, so the spinner
                            // keeps running until the second response arrives.
                            invocar(params,preferences.getString("ficha",""),ido);
                            return;
                        }
                        else{
                            Log.d("peticion","!obj.elseelseelseelse(");
                            mensajeVacio = obj.getString("mensaje");
                        }
                    } else {
                        // When the request is reported as failed, the server message is shown, and
                        // codigo ERR-001, in any case, closes the session through the activity.
                        Toast.makeText(mainActivity.getApplicationContext(), obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(obj.getString("codigo").equalsIgnoreCase("ERR-001"))
                        {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Reached on every outcome except the hand-off. The empty state changes only while
                // the grid is still empty, so images already displayed stay visible on a refresh.
                if(listView.getCount()==0){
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
     * Second request. It fetches the photo listing for the id and ficha, with up to two retries
     * and a 5 second timeout, and rebuilds all of the grid data from the response.
     */
    public void invocar(final RequestParams params, String ficha,String ido) {
        if(!NetworkUtil.checkInternet(mainActivity))
        {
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
        client.setMaxRetriesAndTimeout(2, 10000);
        client.setTimeout(5000);
        String url = "https://api.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + ido + "/" + ficha + "/radioFotos/?ambito=I";
        Log.d("aers4", url);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String mensajeVacio = "No hay radiografias para mostrar";
                try {
                    String str = null;
                    try {
                        str = new String(responseBody, "UTF-8");
                        Log.i("aers5",str);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject objResponse = new JSONObject(str);
                    JSONObject obj= objResponse.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    if (exito) {
                        if(!objResponse.get("object").toString().equalsIgnoreCase("null"))
                        {
                            JSONArray imagenes = objResponse.getJSONArray("object");

                            String categoria;
                            JSONObject dataj;

                            int contimagen=0;
                            int size=0;
                            JSONArray img;
                            int temp=0;
                            // First pass: counts every photo across all categories so the arrays
                            // can be sized. After it, contimagen equals size, and it counts down
                            // during the second pass.
                            for (int i = 0; i < imagenes.length(); i++) {
                                dataj = imagenes.getJSONObject(i);
                                img = dataj.getJSONArray("listadoFotos");
                                for (int j = 0; j < img.length(); j++) {
                                    size++;
                                    contimagen=size;
                                }
                            }
                            mHeaderPositions = new Integer[imagenes.length()];
                            mHeaderNames = new String[imagenes.length()];

                            IMAGES = new String[size];
                            myMap.clear();
                            IMAGESGRANDES= new String[size];
                            int n=3;
                            int temp2=0;
                            int acum=0;
                            // Second pass: fills the arrays in response order. For each category,
                            // size minus contimagen is the number of photos already placed, which
                            // gives both the header position and each photo's flat index.
                            for (int i = 0; i < imagenes.length(); i++) {
                                dataj = imagenes.getJSONObject(i);
                                categoria = dataj.getString("categoria");
                                mHeaderNames[i]=categoria;
                                mHeaderPositions[i]=(size-contimagen);
                                img = dataj.getJSONArray("listadoFotos");
                                Log.i("datos",img.toString());
                                Log.i("mheadernames",mHeaderNames[i].toString());
                                Log.i("mheadersposition",mHeaderPositions[i].toString());
                                // temp is the 1-based category number; below, it counts one header
                                // row of n = 3 cells for every category up to and including this
                                // one.
                                temp++;
                                for (int j = 0; j < img.length(); j++) {
                                    JSONObject data = img.getJSONObject(j);
                                    if(contimagen<=size){
                                        temp2=(size-contimagen);

                                        JSONObject imagen = img.getJSONObject(j);
                                        JSONObject tamanio = imagen.getJSONObject("tamanio");
                                        String direccion = tamanio.optString("fotoChica");
                                        String direccionGrande = tamanio.optString("foto");

                                        // Characters in ALLOWED_URI_CHARS are left as they are, so
                                        // existing percent escapes survive. The '^' that encode
                                        // keeps is then turned into %5E, and spaces into %20.
                                        direccion = Uri.encode(direccion, ALLOWED_URI_CHARS);
                                        direccion = direccion.replaceAll(" ", "%20");
                                        direccion = direccion.replaceAll("\\^", "%5E");
                                        direccionGrande = Uri.encode(direccionGrande, ALLOWED_URI_CHARS);
                                        direccionGrande = direccionGrande.replaceAll(" ", "%20");
                                        direccionGrande = direccionGrande.replaceAll("\\^", "%5E");

                                        IMAGES[temp2]=direccion;
                                        Log.i("Images",IMAGES[temp2]);
                                        IMAGESGRANDES[temp2]=direccionGrande;
                                        Log.i("ImagesGrandes",IMAGESGRANDES[temp2]);

                                        // grid position (3 columns, one header row per section) -> image index
                                        myMap.put(String.valueOf((temp*n)+acum+j), (temp2));

                                        // Lowering contimagen moves the next photo to the next
                                        // flat index. Example: category A with 4 photos and B with
                                        // 2 gives size 6. A's keys are 1*3+0+0..3, so cells 3 to 6
                                        // map to indexes 0 to 3. acum then becomes 6, and B's keys
                                        // 2*3+6+0..1, cells 12 and 13, map to indexes 4 and 5.
                                        contimagen--;
                                    }
                                }
                                // Rows taken by this category's photos, rounded up to whole rows
                                // of 3; an empty category still reserves one row. acum therefore
                                // counts all photo and padding cells of the categories before the
                                // next one.
                                int total=(int) Math.ceil((double)img.length()/3);
                                if(total==0) total=1;
                                acum=acum+(total*3);
                            }
                            // One section per category, starting at the flat index of that
                            // category's first photo.
                            sections = new ArrayList<SimpleSectionedGridAdapter.Section>();

                            for (int i = 0; i < mHeaderPositions.length; i++) {
                                sections.add(new SimpleSectionedGridAdapter.Section(mHeaderPositions[i], mHeaderNames[i]));
                                Log.i("Sections",mHeaderNames.toString());
                            }
                            try{
                                // Runs on each selection change. flag stays false while check_all
                                // is updated, so the select-all listener does not deselect
                                // everything.
                                adapter = new GaleriaRadiografiasAdapter(mainActivity,IMAGES, new GaleriaRadiografiasAdapter.AdapterCallback() {
                                    @Override
                                    public void getImgs()
                                    {
                                    flag = false;
                                    // Only a non-empty selection replaces imagenesSeleccionadas;
                                    // an empty selection just hides the email item.
                                    if(adapter.getImagenesSel().isEmpty())
                                    {
                                        mostrarMenu=false;
                                        Toast.makeText(mainActivity.getApplicationContext(), imagenesSeleccionadas.size() + " Imagen(es) seleccionadas", Toast.LENGTH_SHORT).show();
                                        syncOptionsMenu();
                                    }
                                    else
                                    {
                                        mostrarMenu=true;
                                        imagenesSeleccionadas = adapter.getImagenesSel();
                                        Toast.makeText(mainActivity.getApplicationContext(), imagenesSeleccionadas.size() + " Imagen(es) seleccionadas", Toast.LENGTH_SHORT).show();
                                        Log.i("imagenes",imagenesSeleccionadas.toString());
                                        syncOptionsMenu();
                                    }
                                    // The select-all box shows as checked only when the number of
                                    // selected images equals the number of full-size URLs.
                                    if(adapter.getImagenesSel().size()!=IMAGESGRANDES.length)
                                    {
                                        check_all.setChecked(false);
                                    }
                                    else
                                    {
                                        check_all.setChecked(true);
                                    }
                                    flag=true;
                                    }
                                });

                                // Wraps the image adapter so that section headers, built from the
                                // header layout, appear at the positions in sections. The grid
                                // shows headers and photos as one sequence, which is what the
                                // myMap positions count.
                                simpleSectionedGridAdapter = new SimpleSectionedGridAdapter(getContext(), adapter, R.layout.grid_item_header,
                                        R.id.header_layout, R.id.header);
                                simpleSectionedGridAdapter.setGridView(listView);
                                simpleSectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[0]));

                                listView.setAdapter(simpleSectionedGridAdapter);
                                listView.deferNotifyDataSetChanged();
                            }catch (NullPointerException e){

                            }
                        }

                        else{
                            mensajeVacio = obj.getString("mensaje");
                        }

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(obj.getString("codigo").equalsIgnoreCase("ERR-001"))
                        {
                            mainActivity.cerrarSesion();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // As in invocarToken, the empty state changes only when nothing is displayed. A
                // listing with photos fills the grid, and the empty view stays hidden.
                if(listView.getCount()==0){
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
     * Characters that Uri.encode leaves unescaped in photo URLs. '%' is included, so sequences
     * that are already encoded are not encoded a second time.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%^";

    /**
     * Turns the selected paths into a JSON array body and posts it to the email endpoint, with
     * ficha in the path and token, app, version and os in the query. Any exception while building
     * the request is rethrown as a RuntimeException.
     */
    public void enviarCorreo(ArrayList<String> ruta)
    {
        try
        {
            JSONArray
                    array = new JSONArray(ruta);

            String url = Default.URL_ENVIAR_IMAGENES_CORREO+preferences.getString("ficha","")+"?token="+preferences.getString("token","")+"&app=INOORTODONCIA&version=3.9.4&os=ANDROID";
            StringEntity entity = new StringEntity(array.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            invocarWS(entity, url);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty; the adapter built in invocar is given the anonymous callback defined there instead.
     */
    @Override
    public void getImgs() {

    }

    /**
     * Posts the JSON body with no retries and a 5 second timeout. The progress dialog shows until
     * either handler dismisses it.
     */
    public void invocarWS(StringEntity entidad, String url)
    {
        prgDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(mainActivity.getApplicationContext(), url, entidad, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                prgDialog.dismiss();
                try {

                    //CAPTURAR EL STRING DE RESPONSE
                    String str = null;
                    try {
                        str = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    JSONObject objResponse = new JSONObject(str);
                    JSONObject obj= objResponse.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    // Success shows a confirmation. Otherwise the server message is shown, and
                    // ERR-001 ends the session, as in the fetch requests.
                    if(exito){

                        Toast.makeText(mainActivity.getApplicationContext(), "Las imágenes fueron enviadas a su correo", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(mainActivity.getApplicationContext(), obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(obj.getString("codigo").equalsIgnoreCase("ERR-001"))
                        {
                            mainActivity.cerrarSesion();
                        }

                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed only shows a generic error toast.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                prgDialog.dismiss();
                // Unlike the fetch handlers, 404 and 500 show their status codes in the toast, and
                // any other failure shows the server-problem text.
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "status code ==404", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "status code ==500", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }
}
