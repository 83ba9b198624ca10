/*
 * Loads a patient's planning media and plays it in a FullscreenVideoLayout. onCreateView inflates
 * the layout once and reads an image token from the fragment arguments. It also reads the session
 * token and ficha from the "inoPreferences" store, then calls invocarPlanificacion. That method
 * builds a REST path from the image token and ficha and sends an asynchronous GET. On success, the
 * first photo's "foto" address is URI-encoded and set as the video source, and its "fotoChica" is
 * stored in a static array. Errors end in toasts, or in a session close for code ERR-001.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.utils.NetworkUtil;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVideoPlanificacion extends Fragment {

    /**
     * Characters that Uri.encode leaves as they are; every other character is percent-encoded.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%^";

    private View rootView;
    private FullscreenVideoLayout videoPlanificacion;

    private SharedPreferences preferences;
    private String ls_token;
    private String ficha;

    private Uri video;

    private MainActivity mainActivity;

    /**
     * Static, so these values outlive this instance and are reachable from other classes; each
     * successful reply replaces both with one-element arrays.
     */
    public static String[] urlsPlanificacion;
    public static String[] imgsPlanificacion;

    private String token_imagenes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity=(MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is never cleared in this class, so the view and its video layout are inflated
        // once and reused while this instance lives.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_video_planificacion, container, false);

            videoPlanificacion = (FullscreenVideoLayout)rootView.findViewById(R.id.video_planificacion);

        }

       Bundle extras = getArguments();

        // Without arguments, token_imagenes keeps its earlier value, which is null on a new
        // instance; string concatenation then writes "null" into the URL path.
        if (extras != null) {

            String tok_img = extras.getString("token_imagenes");
            token_imagenes = tok_img;
        }

        //CARGO LOS DATOS GUARDADOS EN EL SHARED PREFERENCES
        preferences = mainActivity.getSharedPreferences("inoPreferences", mainActivity.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version","3.9.4");
        // The session token goes in the query parameters, separate from the image token used in
        // the URL path.
        params.put("token", ls_token);

        // The third argument is the image token from the arguments. Inside invocarPlanificacion it
        // arrives as the ls_token parameter, which shadows the field of that name.
        invocarPlanificacion(params,preferences.getString("ficha",""),token_imagenes);
        mainActivity.getSupportActionBar().setTitle("Planificación");

        return rootView;
    }

    public void invocarPlanificacion(RequestParams params, String ficha, String ls_token) {

        // Offline, the method returns without a message and without changing any view.
        if(!NetworkUtil.checkInternet(mainActivity)) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // Up to two retries; setTimeout caps each connection and socket wait at 10000 ms.
        client.setMaxRetriesAndTimeout(2, 10000);
        client.setTimeout(10000);

        // The image token and ficha become path segments: with token "abc" and ficha "123", the
        // path ends in /abc/123/m3d/ with the query ambito=I, followed by the params.
        String url = "https://api.ortho.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/"+ls_token+"/"+ficha+"/m3d/?ambito=I";
        Log.d("aers4", "getFotosPaciente/" + ficha);

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String s = null;

                    try {
                        s = new String(response, "UTF-8");
                        Log.i("aers5", s);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // JSON Object
                    JSONObject obj = new JSONObject(s);
                    JSONObject peticion = obj.getJSONObject("peticion");
                    if (peticion.getBoolean("exito")) {
                        // An "object" that is JSON null, or the text "null" in any case, counts as
                        // no data, and the server message is shown instead.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray jsonArray = obj.getJSONArray("object");

                            urlsPlanificacion= new String[1];
                            imgsPlanificacion= new String[1];

                            // Only the first entry and its first photo are used; an empty array
                            // throws JSONException, which shows a short toast.
                            JSONObject jo = jsonArray.getJSONObject(0);
                            JSONArray j = jo.getJSONArray("listadoFotos");
                            JSONObject obj2= j.getJSONObject(0);
                            JSONObject tamanio = obj2.getJSONObject("tamanio");


                            // Uri.encode keeps the characters in ALLOWED_URI_CHARS, including '^',
                            // and encodes spaces as %20. The later replaceAll turns each '^' into
                            // %5E, so "a b^c.mp4" becomes "a%20b%5Ec.mp4".
                            String fotochica =android.net.Uri.encode(tamanio.optString("fotoChica"), ALLOWED_URI_CHARS).replaceAll(" ","%20").replaceAll("\\^", "%5E");
                            String foto = android.net.Uri.encode(tamanio.optString("foto"), ALLOWED_URI_CHARS).replaceAll(" ","%20").replaceAll("\\^", "%5E");


                            imgsPlanificacion[0]=fotochica;
                            // The full-size address becomes the video source; the small one is
                            // only stored in imgsPlanificacion.
                            urlsPlanificacion[0]=foto;
                            try {
                                video = Uri.parse(urlsPlanificacion[0]);
                                // The player is made visible only once a source address has been
                                // obtained.
                                videoPlanificacion.setVisibility(View.VISIBLE);
                                videoPlanificacion.setVideoURI(video);
                                videoPlanificacion.setActivity(mainActivity);

                            } catch (Exception e) {
                                Toast.makeText(mainActivity,
                                        "Error connecting", Toast.LENGTH_SHORT).show();
                            }

                        }else{
                            Toast.makeText(mainActivity,
                                    peticion.getString("mensaje"), Toast.LENGTH_SHORT).show();
                        }

                    }
                    else{
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // The code "ERR-001", compared ignoring case, makes MainActivity close the
                        // session after the message toast.
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity,
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Each failure shows a short toast and then a long one with the same text,
                // whatever the status code.
                Toast.makeText(mainActivity,   "Ocurrió un problema en el servidor.", Toast.LENGTH_SHORT).show();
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


}
