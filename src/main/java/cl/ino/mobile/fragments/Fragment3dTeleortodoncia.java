/*
 * Shows two patient image sections: a dated photo slideshow with previous, next and play controls,
 * and a grid of thumbnails that opens WebViewActivity on tap. Each onCreateView reads the saved
 * token and ficha from shared preferences and calls invocarToken. When invocarToken gets an images
 * token back, it starts invocar, which fills the slideshow, and invocarPly, which fills the grid.
 * invocar then runs MyAsyncTask, which loads the first three images and toggles playback through
 * botonPlayPressed. The arrow buttons, the timer ticks and desplegarFoto all share posicionActual,
 * arraySize, urlsFoto and fechaFoto, and each of them wraps the index around.
 */
package cl.ino.mobile.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.adapter.Galeria3dAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import dev.dworks.libs.astickyheader.ui.PinnedSectionGridView;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment3dTeleortodoncia extends Fragment {
    public static String[] IMAGES_URLS_GRANDES_3D;
    /**
     * Characters that Uri.encode leaves unescaped in invocarPlanificacion. Because '%' is listed,
     * existing escapes survive: "a%20b" stays "a%20b". Because '^' is listed, it also survives
     * encoding, and a later replaceAll rewrites it to %5E.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%^";
    /**
     * Thumbnail URLs of the dated photos, filled by invocar. A length of zero is the signal there
     * to disable the previous, next and play buttons. The field is static, so every instance
     * shares it.
     */
    public static String[] IMAGES;
    /**
     * Full-size URLs from the grid response. invocarPly rebuilds the array for each entry of
     * "object", so only the last entry's list remains.
     */
    public static String[] IMAGES_3D;
    /**
     * Small-image URLs from the grid response, handed to Galeria3dAdapter. It is rebuilt per entry
     * in the same way as IMAGES_3D.
     */
    public static String[] IMAGES_URL_CHICAS_3D;
    /**
     * Index of the grid item tapped last, stored before the same index is sent as an extra to
     * WebViewActivity.
     */
    public int position;

    /**
     * Holds the most recent dated-photo request URL built by invocar.
     */
    private String aux;
    /**
     * Cached inflated layout. onCreateView inflates and binds views only while this is null, and
     * onDestroyView resets it so the next creation inflates again.
     */
    private View rootView;
    /**
     * Host activity, cast in onCreate, so hosting this fragment in any other activity type throws
     * ClassCastException. It serves as the context for preferences, toasts, runOnUiThread and
     * openFragment.
     */
    private MainActivity mainActivity;
    private String urlVideo;

    /**
     * Full-size photo URLs, index-aligned with fechaFoto. desplegarFoto reads them at
     * posicionActual and at its two neighbours.
     */
    private String[] urlsFoto;
    /**
     * Index of the photo in the centre view. The arrows, the timer and desplegarFoto keep it in
     * 0..arraySize-1 by wrapping, and botonPlayPressed resets it to 0 when playback starts.
     */
    private int posicionActual = 0;
    /**
     * Each photo's "nombre" field. Callers split it on '_' and show the first part with '-' turned
     * into '/', so a name like x-y-z_h-m.jpg is shown as x/y/z.
     */
    private String[] fechaFoto;
    /**
     * Slideshow timer. reproducirFotos replaces it, a tick that sees stop cancels and clears it,
     * and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * Session token from preferences, sent as the "token" query parameter by invocarToken.
     */
    private String ls_token;
    private SharedPreferences preferences;
    /**
     * Patient identifier from preferences, inserted into the grid request path by invocarPly.
     */
    private String ficha;
    /**
     * Number of dated photos. It stays 0 until invocar receives a non-empty list, and all the
     * wrap-around arithmetic depends on it.
     */
    private int arraySize = 0;
    /**
     * Image display options built in onCreateView and shared by the three displayImage calls in
     * desplegarFoto.
     */
    private DisplayImageOptions options;
    /**
     * Checked on each timer tick. Setting it does not stop the timer at once: the next tick, up to
     * 4000 ms later, cancels it.
     */
    private boolean stop = false;
    /**
     * Either "PLAY" or "STOP", compared ignoring case. It tells botonPlayPressed whether a press
     * starts or stops the slideshow.
     */
    private String estadoBotonPlay = "PLAY";


    private PinnedSectionGridView listViewPly;
    /**
     * Images token returned by invocarToken. The video button forwards it in a bundle, and it is
     * still null if pressed before that request succeeds.
     */
    private String token_imagenes;

    @Override
    public void onResume() {
        super.onResume();
        Log.e("3d teleortodoncia", "onResume: 3d teleortodoncia " );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Video URI set by invocarPlanificacion from the first planning photo URL.
     */
    private Uri video;

    /**
     * Both holders are created once per fragment instance. Their fields are assigned only when the
     * layout is inflated.
     */
    private ViewHolder3D viewHolder3D = new ViewHolder3D();
    private ViewHolderMisDientes holderMisDientes = new ViewHolderMisDientes();

    private ScrollView sv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views only when no cached layout exists. Otherwise the holders keep pointing
        // at the views of the reused rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_3d_teleortodoncia, container, false);

            //**************************************** MIS DIENTES ********************************************
            holderMisDientes.imagenActual = (ImageView) rootView.findViewById(R.id.imagenPrev);
            holderMisDientes.imagenAnterior = (ImageView) rootView.findViewById(R.id.imagenAnterior);
            holderMisDientes.imagenSiguiente = (ImageView) rootView.findViewById(R.id.imagenSiguiente);
            holderMisDientes.mis_dientes = (ImageView) rootView.findViewById(R.id.misDientes);
            holderMisDientes.iv_anterior = (ImageView) rootView.findViewById(R.id.imageViewFotoAnterior);
            holderMisDientes.iv_play = (ImageView) rootView.findViewById(R.id.imageViewReproducirFotos);
            holderMisDientes.iv_siguiente = (ImageView) rootView.findViewById(R.id.imageViewFotoSiguiente);
            holderMisDientes.fecha_foto = (TextView) rootView.findViewById(R.id.fechaFoto);

            holderMisDientes.tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyStateMisDientes);
            holderMisDientes.rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state_mis_dientes);
            holderMisDientes.pb_cargando = rootView.findViewById(R.id.progressBarCargandoMisDientes);

            holderMisDientes.nueva_foto = (ImageView) rootView.findViewById(R.id.nuevaFoto);

            //*****************************************VIEWPLY***********************************************
            viewHolder3D.listView = (GridView) rootView.findViewById(R.id.gr_galeria_ply);
            viewHolder3D.tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            viewHolder3D.rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            viewHolder3D.pb_cargando = rootView.findViewById(R.id.progressBarCargando);

            viewHolder3D.botonVerVideo = (ImageView) rootView.findViewById(R.id.botonVerVideo);
            viewHolder3D.videoPlanificacion = (FullscreenVideoLayout) rootView.findViewById(R.id.video_planificacion);
            sv = (ScrollView) rootView.findViewById(R.id.scroll3dteleortodoncia);


        }

        // Missing keys read as empty strings, so token and ficha are never null here.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        // Starts the request chain on every onCreateView, so each return to this screen fetches
        // the token and both image lists again.
        invocarToken();


        // The previous arrow steps back, wrapping 0 to the last index: with arraySize 5, index 0
        // becomes 4. It shows the date, reloads the three images, then fades imagenSiguiente out
        // and imagenActual in over 2500 ms. It needs fechaFoto to be filled and each name to
        // contain an underscore, because fecha_editada[1] is read.
        holderMisDientes.iv_anterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((posicionActual > 0)) {
                    posicionActual--;
                } else {
                    posicionActual = arraySize - 1;
                }
                String[] fecha_editada = fechaFoto[posicionActual].split("_");
                fecha_editada[0] = fecha_editada[0].replace("-", "/");
                fecha_editada[1] = fecha_editada[1].replace("-", ":");
                fecha_editada[1] = fecha_editada[1].replace(".jpg", "");
                holderMisDientes.fecha_foto.setText(fecha_editada[0]);
                desplegarFoto();
                ObjectAnimator out = ObjectAnimator.ofFloat(holderMisDientes.imagenSiguiente, View.ALPHA, 1f, 0f);
                out.setDuration(2500).start();
                ObjectAnimator out2 = ObjectAnimator.ofFloat(holderMisDientes.imagenActual, View.ALPHA, 0f, 1f);
                out2.setDuration(2500).start();
            }
        });

        holderMisDientes.nueva_foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The numeric argument is a screen code that MainActivity.openFragment interprets.
                mainActivity.openFragment(106);


                // Opening another fragment leaves this cached rootView inside its old container.
                // Removing it from that container detaches it, so the same view can be returned
                // from onCreateView again without an "already has a parent" error.
                if (getView() != null) {
                    ((ViewGroup) getView().getParent()).removeView(getView());
                }
            }
        });

        // Same detach pattern as nueva_foto, but it uses the cached rootView and checks for a null
        // parent before removing it.
        holderMisDientes.mis_dientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openFragment(104);
                if (rootView != null) {
                    ViewGroup parent = (ViewGroup) rootView.getParent();
                    if (parent != null)
                        parent.removeView(rootView);
                }
            }
        });

        //BOTON VER VIDEO
        viewHolder3D.botonVerVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the images token to the screen opened by openFragmentBundle with code
                // 2001.
                Bundle bundle = new Bundle();
                bundle.putString("token_imagenes", token_imagenes);
                mainActivity.openFragmentBundle(2001,bundle);

            }
        });

        // The three drawables cover loading, an empty URI and a failed load. Memory and disk
        // caching avoid reloading photos when the slideshow cycles, and RGB_565 uses two bytes per
        // pixel instead of the four of ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_logo)
                .showImageForEmptyUri(R.drawable.ic_not_found).showImageOnFail(R.drawable.ic_on_fail).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The next arrow steps forward, wrapping the last index to 0: with arraySize 3, index 2
        // becomes 0. Here imagenAnterior is faded out while imagenActual fades in, the mirror of
        // the previous arrow.
        holderMisDientes.iv_siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (posicionActual < arraySize - 1) {
                    posicionActual++;
                } else {
                    posicionActual = 0;
                }
                String[] fecha_editada = fechaFoto[posicionActual].split("_");
                fecha_editada[0] = fecha_editada[0].replace("-", "/");
                fecha_editada[1] = fecha_editada[1].replace("-", ":");
                fecha_editada[1] = fecha_editada[1].replace(".jpg", "");
                holderMisDientes.fecha_foto.setText(fecha_editada[0]);
                desplegarFoto();
                ObjectAnimator out = ObjectAnimator.ofFloat(holderMisDientes.imagenAnterior, View.ALPHA, 1f, 0f);
                out.setDuration(2500).start();
                ObjectAnimator out2 = ObjectAnimator.ofFloat(holderMisDientes.imagenActual, View.ALPHA, 0f, 1f);
                out2.setDuration(2500).start();

            }
        });

        holderMisDientes.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                botonPlayPressed();
            }
        });

        // Sends the tapped index and a flag marking the request as coming from this screen to
        // WebViewActivity.
        viewHolder3D.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment3dTeleortodoncia.this.position = position;
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("flag3dTeleortodoncia", true);
                startActivity(intent);
            }
        });


        // While the grid has no adapter items, rl_emptystate is shown in its place. Both sections
        // show the loading text and spinner until their responses arrive.
        viewHolder3D.listView.setEmptyView(viewHolder3D.rl_emptystate);
        viewHolder3D.tv_emptystate.setVisibility(View.VISIBLE);
        viewHolder3D.pb_cargando.setVisibility(View.VISIBLE);
        viewHolder3D.tv_emptystate.setText("Cargando información...");

        holderMisDientes.tv_emptystate.setVisibility(View.VISIBLE);
        holderMisDientes.pb_cargando.setVisibility(View.VISIBLE);
        holderMisDientes.tv_emptystate.setText("Cargando información...");

        // Resets the scroll position to the top each time the view is returned.
        sv.smoothScrollTo(0, 0);

        return rootView;
    }

    /**
     * Toggles playback. Starting resets the index to 0, switches the icon to stop and calls
     * reproducirFotos. Stopping only raises the stop flag and restores the play icon, leaving the
     * running timer to cancel itself on its next tick.
     */
    public void botonPlayPressed() {
        if (estadoBotonPlay.equalsIgnoreCase("PLAY")) {
            estadoBotonPlay = "STOP";
            stop = false;
            posicionActual = 0;
            holderMisDientes.iv_play.setImageResource(R.drawable.ic_icono_stop_mis_dientes);
            reproducirFotos();
        } else {
            stop = true;
            holderMisDientes.iv_play.setImageResource(R.drawable.ic_icono_play_mis_dientes);
            estadoBotonPlay = "PLAY";
        }
    }

    /**
     * Cancelling here keeps timer ticks from touching views after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Clearing the cache makes the next onCreateView inflate a fresh layout instead of reusing
     * views from the destroyed hierarchy.
     */
    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Cancels any earlier timer first, so only one slideshow runs at a time. The schedule has a 0
     * ms delay and a 4000 ms period, and each tick advances one photo. The first tick runs at
     * once, so after botonPlayPressed sets index 0 the display moves straight to 1. With arraySize
     * 3 the shown indices run 1, 2, 0, 1 and so on.
     */
    public void reproducirFotos() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs its tasks on a background thread, so each tick posts its view updates
                // to the UI thread.
                mainActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        // This is where a stop request takes effect. Clearing the field lets a
                        // later reproducirFotos start from a null timer.
                        if (stop) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        } else {
                            if (posicionActual < arraySize - 1) {
                                posicionActual++;
                            } else {
                                posicionActual = 0;
                            }
                            // Only the date part is shown here, so the time part is not
                            // reformatted as the arrow handlers do.
                            String[] fecha_editada = fechaFoto[posicionActual].split("_");
                            fecha_editada[0] = fecha_editada[0].replace("-", "/");
                            holderMisDientes.fecha_foto.setText(fecha_editada[0]);
                            desplegarFoto();
                            ObjectAnimator out = ObjectAnimator.ofFloat(holderMisDientes.imagenAnterior, View.ALPHA, 1f, 0f);
                            out.setDuration(2500).start();
                            ObjectAnimator out2 = ObjectAnimator.ofFloat(holderMisDientes.imagenActual, View.ALPHA, 0f, 1f);
                            out2.setDuration(2500).start();
                        }
                    }

                });
            }
        }, 0, 4000);

    }

    // Loads the current photo together with its previous and next neighbours (wrapping around).
    public void desplegarFoto() {
        // anterior gets the previous index and actual gets the following one, which is loaded into
        // imagenSiguiente. With arraySize 4: index 0 gives 3 and 1, index 2 gives 1 and 3, index 3
        // gives 2 and 0. With arraySize 1 both are 0, so all three views show the same photo.
        int anterior = 0, actual = 0;
        if (posicionActual < arraySize - 1) {
            if (posicionActual == 0) {
                anterior = arraySize - 1;
            } else {
                anterior = posicionActual - 1;
            }
            actual = posicionActual + 1;
        } else {
            if (posicionActual == 0) {
                anterior = 0;
                actual = 0;
            } else {
                anterior = posicionActual - 1;
                actual = 0;
            }
        }
        // ImageLoader.getInstance() must have been configured with init before these calls, or
        // Universal Image Loader throws. The listeners attached here do nothing, so failures
        // appear only as the ic_on_fail drawable from options.
        ImageLoader.getInstance().displayImage(urlsFoto[posicionActual], holderMisDientes.imagenActual, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                }
                , new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });

        // Loads the previous photo into the view that the next arrow and the timer fade out.
        ImageLoader.getInstance().displayImage(urlsFoto[anterior], holderMisDientes.imagenAnterior, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


                    }
                }
                , new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });


        // Loads the following photo into the view that the previous arrow fades out.
        ImageLoader.getInstance().displayImage(urlsFoto[actual], holderMisDientes.imagenSiguiente, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


                    }
                }
                , new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });

    }

    /**
     * Requests an images token using the app, platform, version and session token as query
     * parameters. Without a connection it returns silently, leaving both sections on their loading
     * text. Every JSON problem, an unsuccessful "peticion" and a null "object" all end in
     * mostrarErrorCarga.
     */
    public void invocarToken() {
        if (!NetworkUtil.checkInternet(getActivity())) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);

        final AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries means a single attempt per call.
        client.setMaxRetriesAndTimeout(0, 10000);

        Log.d("aers1",Default.URL_TOKEN_FOTOS);

        client.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String contenido_imagen = null;
                try {
                    try {
                        contenido_imagen = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // If decoding failed, contenido_imagen stays null and the JSONObject
                    // constructor throws, which ends in the catch below.
                    JSONObject obj = new JSONObject(contenido_imagen);
                    JSONObject peticionObj = obj.getJSONObject("peticion");
                    if (peticionObj.getBoolean("exito")) {
                        // JSONObject.get returns JSONObject.NULL for a JSON null, and its toString
                        // is "null", so both a null value and the literal string "null" take the
                        // else branch.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            String token = obj.getString("object");
                            token_imagenes=token;

                            // The two requests run concurrently and update separate sections.
                            // invocar reuses the same params, so its request carries the same
                            // query parameters.
                            invocar(params, preferences.getString("ficha", ""), token);
                            invocarPly(token);
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mostrarErrorCarga();
                        }
                    } else {
                        // Reading "codigo" throws JSONException if the key is absent. Either way,
                        // mostrarErrorCarga runs.
                        peticionObj.getString("codigo");
                        mostrarErrorCarga();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mostrarErrorCarga();
                }
            }

            // All three branches show the same toast, and the spinners set in onCreateView stay
            // visible because mostrarErrorCarga is not called here.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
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
     * Hides both spinners and replaces both loading texts with a server error message.
     */
    private void mostrarErrorCarga() {
        holderMisDientes.pb_cargando.setVisibility(View.INVISIBLE);
        holderMisDientes.tv_emptystate.setText("Ocurrio un problema con el servidor");
        viewHolder3D.pb_cargando.setVisibility(View.INVISIBLE);
        viewHolder3D.tv_emptystate.setText("Ocurrió un problema en el servidor.");
    }

    /**
     * Single-element arrays written by invocarPlanificacion: the thumbnail and the full URL of the
     * first planning item.
     */
    public static String[] imgsPlanificacion;
    public static String[] urlsPlanificacion;

    /**
     * Fetches the "m3d" image category and uses only the first photo of the first entry, whose
     * full URL is played in the video layout. It allows two retries, and setTimeout after
     * setMaxRetriesAndTimeout sets the connect and response timeouts to 10 s.
     */
    public void invocarPlanificacion(RequestParams params, String ficha, String token) {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(2, 10000);
        client.setTimeout(10000);

        String url = "https://ws.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token + "/" + ficha + "/" + "m3d/?ambito=I";

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String contenido_imagen = null;
                try {
                    try {
                        contenido_imagen = new String(responseBody, "UTF-8");
                        Log.i("aers5", contenido_imagen);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject obj = new JSONObject(contenido_imagen);
                    JSONObject peticionObj = obj.getJSONObject("peticion");
                    if (peticionObj.getBoolean("exito")) {
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray objArray = obj.getJSONArray("object");


                            urlsPlanificacion = new String[1];
                            imgsPlanificacion = new String[1];

                            // An empty "object" or "listadoFotos" array makes getJSONObject(0) or
                            // get(0) throw, ending in the JSONException catch with no message
                            // shown.
                            JSONObject peticionObjMini = ((JSONObject) objArray.getJSONObject(0).getJSONArray("listadoFotos").get(0)).getJSONObject("tamanio");

                            String foto_chica;
                            // Spaces are not in ALLOWED_URI_CHARS, so Uri.encode already turns
                            // them into %20, and '^' is rewritten to %5E by the final replace.
                            String foto = Uri.encode(peticionObjMini.optString("foto"), ALLOWED_URI_CHARS).replaceAll(" ", "%20").replaceAll("\\^", "%5E");
                            foto_chica = Uri.encode(peticionObjMini.optString("fotoChica"), ALLOWED_URI_CHARS).replaceAll(" ", "%20").replaceAll("\\^", "%5E");
                            imgsPlanificacion[0] = foto_chica;
                            urlsPlanificacion[0] = foto;

                            // Any exception from parsing or configuring the video shows a short
                            // toast instead of leaving this callback.
                            try {
                                video = Uri.parse(urlsPlanificacion[0]);
                                viewHolder3D.videoPlanificacion.setVisibility(View.VISIBLE);
                                viewHolder3D.videoPlanificacion.setVideoURI(video);
                                viewHolder3D.videoPlanificacion.setFullscreen(true);
                                viewHolder3D.videoPlanificacion.setActivity(mainActivity);
                            } catch (Exception e) {
                                Toast.makeText(mainActivity, "Error connecting", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // A null "object" shows the server's "mensaje" text; an absent key
                            // throws into the catch.
                            Toast.makeText(mainActivity, peticionObj.getString("mensaje"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        peticionObj.getString("codigo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_SHORT).show();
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

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fetches the dated photos in the "dientes" category, unlike the other requests without a
     * connectivity check. Success is decided by "codigo" equalling "OK-002" rather than by
     * "exito". Only the first entry's "listadoFotos" is used. A non-empty list fills urlsFoto,
     * fechaFoto, IMAGES and arraySize, then starts MyAsyncTask. An empty list leaves IMAGES at
     * length 0, which disables the slideshow controls.
     */
    public void invocar(RequestParams params, String ficha, String token) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries, with setTimeout raising the connect and response timeouts to 10 s.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(10000);

        String url = "https://ws.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token + "/" + ficha + "/" + "dientes" + "/?ambito=I";
        aux = url;

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String contenido_imagen = null;
                try {
                    try {
                        contenido_imagen = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject obj = new JSONObject(contenido_imagen);
                    JSONObject peticionObj = obj.getJSONObject("peticion");
                    String codigo = peticionObj.getString("codigo");
                    if ("OK-002".equalsIgnoreCase(codigo)) {
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray objArray = ((JSONArray) obj.getJSONArray("object"));
                            objArray = objArray.getJSONObject(0).getJSONArray("listadoFotos");

                            JSONArray listadoFotosArray = new JSONArray();
                            IMAGES = new String[objArray.length()];
                            urlsFoto = new String[objArray.length()];
                            fechaFoto = new String[objArray.length()];

                            for (int i = 0; i < objArray.length(); i++) {
                                JSONObject listadoFotoS = ((JSONObject) objArray.getJSONObject(i));
                                listadoFotosArray.put(listadoFotoS);

                                JSONObject peticionObjMini = ((JSONObject) listadoFotoS.getJSONObject("tamanio"));
                                String foto_chica = peticionObjMini.optString("fotoChica");
                                IMAGES[i] = foto_chica;
                                String foto = peticionObjMini.optString("foto");
                                urlsFoto[i] = foto;
                                fechaFoto[i] = listadoFotoS.optString("nombre");


                            }

                            if (fechaFoto.length > 0) {
                                // The index is 0 on a first load but keeps any value the arrows
                                // gave it earlier, so the date shown matches posicionActual.
                                String[] fecha_editada = fechaFoto[posicionActual].split("_");
                                fecha_editada[0] = fecha_editada[0].replace("-", "/");
                                // Set only here and only for a non-empty list, so an empty or
                                // failed response leaves the previous count in place.
                                arraySize = urlsFoto.length;
                                holderMisDientes.fecha_foto.setText(fecha_editada[0]);
                                holderMisDientes.tv_emptystate.setVisibility(View.INVISIBLE);
                                holderMisDientes.pb_cargando.setVisibility(View.INVISIBLE);

                                // The three images are loaded first, then playback toggles on, but
                                // only if the earlier state was "PLAY".
                                new MyAsyncTask().execute();
                            }




                        } else {
                            // A null "object" empties IMAGES so the check below disables
                            // navigation and shows the no-images text.
                            IMAGES = new String[0];
                        }
                    } else {
                        holderMisDientes.pb_cargando.setVisibility(View.INVISIBLE);
                        IMAGES = new String[0];
                        peticionObj.getString("codigo");
                    }

                    // Covers every successful-response path, including a non-null "object" whose
                    // list is empty: with zero images the three controls are disabled so arrow and
                    // play presses do nothing.
                    if (IMAGES.length == 0) {
                        holderMisDientes.iv_anterior.setEnabled(false);
                        holderMisDientes.iv_siguiente.setEnabled(false);
                        holderMisDientes.iv_play.setEnabled(false);
                        holderMisDientes.pb_cargando.setVisibility(View.INVISIBLE);
                        holderMisDientes.tv_emptystate.setText("No hay imagenes para mostrar");
                    } else {
                        holderMisDientes.iv_anterior.setEnabled(true);
                        holderMisDientes.iv_siguiente.setEnabled(true);
                        holderMisDientes.iv_play.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    holderMisDientes.pb_cargando.setVisibility(View.INVISIBLE);
                    holderMisDientes.tv_emptystate.setText("Ocurrio un problema con el servidor");
                }
            }

            // Updates the slideshow section text and also shows the same toast for every status
            // code.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                holderMisDientes.pb_cargando.setVisibility(View.INVISIBLE);
                holderMisDientes.tv_emptystate.setText("Ocurrio un problema con el servidor");
                Log.d("onFailure", String.valueOf(error));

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
     * Fills the thumbnail grid from the "plypcte" category, using the ficha field in the path and
     * no query parameters. Offline, it shows the no-internet text if the grid is empty, and
     * otherwise opens NetworkUtil's dialog, keeping the shown items. For example, if "object" has
     * two entries with 3 and 5 photos, the arrays end with the second entry's 5 URLs.
     */
    public void invocarPly(String token) {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            viewHolder3D.pb_cargando.setVisibility(View.INVISIBLE);
            if (viewHolder3D.listView.getCount() == 0) {
                viewHolder3D.tv_emptystate.setVisibility(View.VISIBLE);
                viewHolder3D.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog((AppCompatActivity) getActivity());
            }
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(10000);

        String url = "https://ws.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token + "/" + ficha + "/" + "plypcte" + "/?ambito=I";

        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String mensajeVacio = "No hay imagenes Dientes 3D para mostrar";

                String contenido_imagen = null;

                try {
                    try {
                        contenido_imagen = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject obj = new JSONObject(contenido_imagen);
                    JSONObject peticionObj = obj.getJSONObject("peticion");
                    if (peticionObj.getBoolean("exito")) {
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray objArray = obj.getJSONArray("object");

                            Log.d("aers",objArray.toString());

                            for (int j = 0; j < objArray.length(); j++) {
                                JSONArray objArrayPly = ((JSONObject) objArray.getJSONObject(j)).getJSONArray("listadoFotos");

                                IMAGES_3D = new String[objArrayPly.length()];
                                String foto_chica_3d;
                                IMAGES_URL_CHICAS_3D = new String[objArrayPly.length()];
                                for (int i = 0; i < objArrayPly.length(); i++) {
                                    JSONObject peticionObjMini3d = objArrayPly.getJSONObject(i).getJSONObject("tamanio");
                                    String foto_3d = peticionObjMini3d.optString("foto");
                                    IMAGES_3D[i] = foto_3d;
                                    foto_chica_3d = peticionObjMini3d.optString("fotoChica");
                                    IMAGES_URL_CHICAS_3D[i] = foto_chica_3d;
                                }
                            }
                            // A new adapter is set on each successful load, replacing any earlier
                            // grid contents.
                            viewHolder3D.listView.setAdapter(new Galeria3dAdapter(mainActivity, IMAGES_URL_CHICAS_3D));
                            viewHolder3D.listView.deferNotifyDataSetChanged();
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            // A null "object" replaces the default empty text with the server's
                            // "mensaje".
                            mensajeVacio = peticionObj.getString("mensaje");
                        }
                    } else {
                        peticionObj.getString("codigo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every branch, including JSON errors. When the grid is still empty the
                // spinner is hidden and mensajeVacio is shown. When it has items, setEmptyView
                // already hides rl_emptystate.
                if (viewHolder3D.listView.getCount() == 0) {
                    viewHolder3D.tv_emptystate.setVisibility(View.VISIBLE);
                    viewHolder3D.pb_cargando.setVisibility(View.INVISIBLE);
                    viewHolder3D.tv_emptystate.setText(mensajeVacio);
                }
            }

            // The grid section switches to the error text and a toast is shown, whatever the
            // status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                viewHolder3D.tv_emptystate.setVisibility(View.VISIBLE);
                viewHolder3D.pb_cargando.setVisibility(View.INVISIBLE);
                viewHolder3D.tv_emptystate.setText("Ocurrió un problema en el servidor.");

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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Views of the grid and video section, bound once when the layout is inflated.
     */
    static class ViewHolder3D {
        AbsListView listView;
        TextView tv_emptystate;
        RelativeLayout rl_emptystate;
        ProgressBar pb_cargando;
        ImageView iv_emptystate;
        ImageOverlayView overlayView;
        ImageView botonVerVideo;
        FullscreenVideoLayout videoPlanificacion;
    }

    /**
     * Views of the dated photo slideshow, bound in the same inflation step.
     */
    static class ViewHolderMisDientes {
        ImageView imagenActual;
        ImageView imagenAnterior;
        ImageView imagenSiguiente;
        ImageView mis_dientes;
        ImageView iv_anterior;
        ImageView iv_play;
        ImageView iv_siguiente;
        ImageView nueva_foto;
        AbsListView listView;
        TextView tv_emptystate;
        TextView fecha_foto;
        RelativeLayout rl_emptystate;
        ProgressBar pb_cargando;
        ImageView iv_emptystate;
        ImageOverlayView overlayView;
    }

    /**
     * doInBackground runs desplegarFoto to start the three image loads. onPostExecute runs on the
     * main thread and calls botonPlayPressed. From the initial "PLAY" state this starts the
     * slideshow at index 0, but if a slideshow is already running the same call stops it.
     */
    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            desplegarFoto();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            botonPlayPressed();


        }

    }
}
