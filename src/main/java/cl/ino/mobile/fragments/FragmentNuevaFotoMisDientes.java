/*
 * Takes a photo through CameraActivity, shows it, and uploads it as a JSON body to the
 * api/uploadFile endpoint for the ficha stored in inoPreferences. onCreate starts the camera, and
 * onActivityResult keeps the returned Bitmap in foto and enables the confirm button. The confirm
 * listener set in onCreateView encodes foto into the request and hands it to invocarWSFoto. The
 * server's answer then decides the next step: pop the back stack, open screen 2002, or also call
 * cerrarSesion when the code is ERR-001.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.CameraActivity;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New photo of my teeth where the host has no HMS: the photo comes from CameraActivity, is
 * previewed and uploaded as base64 inside JSON, like FragmentNuevaFotoMisDientesHuawei does, but
 * without face detection, so the whole photo is sent. Cancel and every failure pop the back stack.
 */
public class FragmentNuevaFotoMisDientes extends Fragment {

    /**
     * onActivityResult matches this code, so results for any other request pass through unhandled.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 106;

    private MainActivity mainActivity;
    private View rootView;
    private ImageView imagenPreview;
    private Button botonConfirmar, botonCancelar;
    private SharedPreferences preferences;
    /**
     * Set in onCreateView from the arguments. After a successful upload it decides between popping
     * back and opening another screen.
     */
    private Boolean fromGaleria;
    /**
     * Null until a successful camera result arrives; the confirm listener reads it from here.
     */
    private Bitmap foto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the fragment can only be hosted by MainActivity; any other host throws
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        // A recreated fragment is still waiting for the camera's answer.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(mainActivity, CameraActivity.class), CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept, so on a return from the back stack the same buttons
        // get new listeners, which replace the earlier ones.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_nueva_foto, container, false);
            imagenPreview = (ImageView) rootView.findViewById(R.id.imagenPreview);
            botonConfirmar = (Button) rootView.findViewById(R.id.guardarFotoButton);
            botonCancelar = (Button) rootView.findViewById(R.id.botonCancelar);
        }

        // Reset on every call, so missing arguments or a false value lead to the non-gallery path
        // after upload.
        fromGaleria = false;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("fromGaleria")) {
            fromGaleria = true;
        }

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_nueva_foto);
        // The ficha and token are read from this store at tap time, not here, so values saved in
        // between are the ones sent.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        botonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        });

        botonConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot send the photo twice.
                botonConfirmar.setEnabled(false);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting; Base64.DEFAULT breaks the encoded text
                // into lines, and those line breaks travel inside the "contenido" string.
                foto.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                String encodeFinal = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
                try {
                    JSONObject json = new JSONObject();
                    json.put("contenido", encodeFinal);
                    json.put("nombre", "perfil");
                    json.put("ext", "jpg");
                    json.put("proposito", "dientes");
                    StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                    String ficha = preferences.getString("ficha", "");
                    // Both values fall back to "", so a missing ficha gives a path ending in
                    // "uploadFile/?app=..." and the request is still sent.
                    String servicio = Default.URL_SERVICIO_PROD + "api/uploadFile/" + ficha + "?app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                    invocarWSFoto(entity, servicio);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The camera's thumbnail, as CameraActivity hands it back.
                foto = (Bitmap) data.getExtras().get("data");
                imagenPreview.setImageBitmap(foto);
                botonConfirmar.setEnabled(true);
            } else {
                // A cancelled capture, or a result without an intent, returns to the previous
                // screen.
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void invocarWSFoto(StringEntity entity, String servicio) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries means a timeout ends in onFailure at once; setTimeout then applies the same
        // 20000 ms to connecting and reading.
        client.setMaxRetriesAndTimeout(0, 20000);
        client.setTimeout(20000);
        client.post(mainActivity.getApplicationContext(), servicio, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // UTF-8 must be supported on every Java platform, so the catch below is not
                    // expected to run.
                    String myResponse = null;
                    try {
                        myResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject json1 = new JSONObject(myResponse);
                    JSONObject peticion = json1.getJSONObject("peticion");
                    // A missing "peticion" or "exito" key throws JSONException, which leads to the
                    // pop in the catch below.
                    if (peticion.getBoolean("exito")) {
                        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                        // The gallery flow returns to the previous screen. Otherwise screen 2002
                        // opens with fromTeleortodoncia set.
                        if (fromGaleria) {
                            fragmentManager.popBackStack();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("fromTeleortodoncia", true);
                            mainActivity.openFragmentBundle(2002, bundle);
                        }
                    } else {
                        mainActivity.getSupportFragmentManager().popBackStack();
                        // Any other failure code only pops the screen; ERR-001 pops and then also
                        // calls cerrarSesion.
                        if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // Reached for a body that is not JSON or that lacks "peticion", "exito" or
                    // "codigo".
                    mainActivity.getSupportFragmentManager().popBackStack();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Covers network errors, the 20-second timeout and non-2xx statuses alike, with no
                // message to the user.
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        });
    }
}
