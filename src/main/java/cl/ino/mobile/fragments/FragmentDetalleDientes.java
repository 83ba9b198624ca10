/*
 * Shows one photo described by a JSON argument and lets the user delete it through two chained
 * requests. onCreateView parses the "Foto" argument, loads the first listed image URL into the
 * ImageView behind a progress dialog, fades it in, and fills the shared request params with app,
 * os, version and token. The delete button calls invocarToken, which runs a GET with those params;
 * a non-null "object" in a successful reply goes to eliminarFoto. eliminarFoto builds the delete
 * URL from that value and the stored "ficha", then invocarWSBorrarFoto posts the whole selected
 * photo JSON. The single progress dialog from onCreate serves both the image load and the delete
 * post.
 */
package cl.ino.mobile.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetalleDientes extends Fragment {

    /**
     * Inflated only once and kept, so later onCreateView calls return the same view tree and reuse
     * the views already found instead of inflating again.
     */
    private View rootView;
    private MainActivity mainActivity;
    private ProgressDialog prgDialog;
    private DisplayImageOptions options;
    private SharedPreferences preferences;
    private ImageView iv_foto;
    private Button btn_eliminar;
    private String fotoString;
    /**
     * Parsed form of the "Foto" argument; eliminarFoto later serializes it as the POST body, and
     * invocarWSBorrarFoto logs it. It stays null when there were no arguments or the parse failed.
     */
    private JSONObject fotoSeleccionada;
    /**
     * Built in onCreateView and reused unchanged by every click on the delete button.
     */
    private RequestParams params = new RequestParams();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be MainActivity, whose action bar, session and fragment
        // methods are used throughout.
        mainActivity = (MainActivity) getActivity();

        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
        // Not cancelable, so only the image listener or the delete handlers close it.
        prgDialog.setCancelable(false);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_detalle_dientes, container, false);

            iv_foto = (ImageView) rootView.findViewById(R.id.imageViewDetalleDientes);
            btn_eliminar = (Button) rootView.findViewById(R.id.buttonBorrarFoto);

        }

        // Read on every onCreateView, so the token and "ficha" always come from the current
        // preferences.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        mainActivity.getSupportActionBar().setTitle("Detalle");


        Bundle bundle = this.getArguments();
        // Without arguments no image is loaded, but the params and button listener below are still
        // set up.
        if (bundle != null) {
            fotoString = bundle.getString("Foto");

            // When offline this returns early, which also skips setting the request params and the
            // delete button listener for this pass.
            if (!NetworkUtil.checkInternet(mainActivity)) {
                NetworkUtil.mostrarDialog(mainActivity);
                return rootView;
            }

            // Placeholder drawables cover loading, an empty URL and failure. RGB_565 stores 2
            // bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_logo)
                    .showImageForEmptyUri(R.drawable.ic_not_found)
                    .showImageOnFail(R.drawable.ic_on_fail)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            // Expected shape is {"listadoFotos":[{"tamanio":{"foto":url}}]}, and only element 0 is
            // shown. A missing key or empty array throws JSONException, caught below, so nothing
            // loads and no animation runs. optString returns "" when "foto" is absent, which the
            // options show as ic_not_found.
            try {
                fotoSeleccionada = new JSONObject(fotoString);
                JSONArray jsonArrayUrlFoto = fotoSeleccionada.getJSONArray("listadoFotos");
                JSONObject jsonObjectFoto = jsonArrayUrlFoto.getJSONObject(0);
                JSONObject jsonObjectTamaño = jsonObjectFoto.getJSONObject("tamanio");
                String urlFoto = jsonObjectTamaño.optString("foto");

                // The dialog opens when loading starts and closes on failure or completion;
                // progress updates are ignored.
                ImageLoader.getInstance().displayImage(urlFoto, iv_foto, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (prgDialog != null) {
                            prgDialog.show();
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View
                            view, FailReason failReason) {
                        prgDialog.dismiss();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        prgDialog.dismiss();
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });


                // Animate
                final ObjectAnimator oa = ObjectAnimator.ofFloat(iv_foto, "alpha", 0.2f, 1f);
                // Fades from 20% to full opacity over 1000 ms; it starts at once and does not wait
                // for the image to arrive.
                oa.setDuration(1000);
                oa.start();

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        params.put("app", "YOUR_APP_ID");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        // An empty token is sent when none is stored.
        params.put("token", preferences.getString("token", ""));

        btn_eliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invocarToken(params);
            }
        });


        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Asks the server for the value eliminarFoto needs in the delete URL. The reply is
     * {"peticion":{"exito","mensaje","codigo"},"object":...}. A success with a non-null object
     * continues to eliminarFoto, a success with null only toasts "mensaje", and a failure toasts
     * "mensaje" and closes the session when "codigo" is "ERR-001". This step shows no progress
     * dialog.
     */
    public void invocarToken(RequestParams params) {

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries, so one failed attempt goes straight to onFailure; setTimeout sets a
        // 5-second connect and response timeout.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5 * 1000);

        Log.d("aers", Default.URL_TOKEN_FOTOS);
        client.get(Default.URL_TOKEN_FOTOS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String responseString = null;
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(responseString);

                    JSONObject jsonMessage = obj.getJSONObject("peticion");

                    boolean success = jsonMessage.getBoolean("exito");

                    if (success) {
                        // JSONObject.NULL prints as "null", so this catches a JSON null as well as
                        // the literal string; a missing "object" key throws and ends in the
                        // generic toast.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            String ficha = obj.getString("object");
                            eliminarFoto(ficha);
                        } else {
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            Toast.makeText(mainActivity.getApplicationContext(), jsonMessage.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonMessage.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // The server message is toasted before the session is closed, so the user
                        // still sees why.
                        if (jsonMessage.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Every status code, including 0 for a connection error or timeout, shows the same
                // message.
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
     * Checks connectivity again, since time may have passed since the view was created. The URL
     * puts pin in the first path segment and the stored "ficha" in the second, with query
     * ambito=I; the body is fotoSeleccionada serialized as UTF-8 JSON.
     */
    public void eliminarFoto(String pin) {

        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        StringEntity entity = new StringEntity(fotoSeleccionada.toString(), "UTF-8");
        String url = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/deleteFotosPaciente/" + pin + "/" + preferences.getString("ficha", "") + "?ambito=I";

        // Changes the shared dialog's text; it stays "Borrando..." for any later use.
        prgDialog.setMessage("Borrando...");
        invocarWSBorrarFoto(entity, url);
    }

    /**
     * Posts the photo JSON with content type application/json while the dialog is showing. On
     * "exito" it asks MainActivity to open fragment 104 and toasts a confirmation. Otherwise it
     * closes the session for "ERR-001", then toasts "mensaje".
     */
    public void invocarWSBorrarFoto(final StringEntity fotoBorrar, String url) {

        Log.i("aers", fotoSeleccionada.toString());
        if (prgDialog != null) {
            prgDialog.show();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // No retries; the 5-second setTimeout below sets the connect and response limits.
        client.setMaxRetriesAndTimeout(0, 15000);
        client.setTimeout(5 * 1000);

        client.post(mainActivity.getApplicationContext(), url, fotoBorrar, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                // Dismissed first, so the dialog closes even when the reply cannot be parsed.
                prgDialog.dismiss();
                String responseString = null;
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(responseString);

                    JSONObject jsonMessage = obj.getJSONObject("peticion");

                    boolean success = jsonMessage.getBoolean("exito");

                    if (success) {

                        mainActivity.openFragment(104);
                        Toast.makeText(mainActivity, "La foto ha sido borrada.", Toast.LENGTH_SHORT).show();

                    } else {
                        if (jsonMessage.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                        Toast.makeText(mainActivity.getApplicationContext(), jsonMessage.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Dismissed on every failure path before the single shared message.
                prgDialog.dismiss();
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
