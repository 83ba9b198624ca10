/*
 * Drives one photo message: onCreate starts CameraActivity, onActivityResult stores the returned
 * thumbnail in foto and shows it, and the send button posts it to the chat through
 * invocarEnviarMensajeFoto. A camera result that is not OK or has no data, the cancel button and a
 * successful send each pop this fragment off the back stack. A send the server refuses leaves the
 * fragment open and shows the server's message. The token and ficha for the request come from the
 * inoPreferences shared preferences.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.CameraActivity;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo for the chat given by the "idChat" argument: it comes from CameraActivity, is previewed
 * and sent as base64 inside JSON to enviarMensajeImg. A sent photo, a cancel or a cancelled camera
 * go back to the chat, which then loads the new message.
 */
public class FragmentNuevaFotoChat extends Fragment {

    /**
     * Request code for CameraActivity; onActivityResult ignores results with any other code.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2007;

    private MainActivity mainActivity;
    /**
     * Kept across onCreateView calls, so when the fragment's view is rebuilt, the same views are
     * returned with the preview already set.
     */
    private View rootView;
    private ImageView imagenPreview;
    private Button botonEnviar, botonCancelar;
    private ProgressDialog prgDialog;
    private SharedPreferences preferences;
    private int idChat;
    /**
     * Set by a successful camera result, which also enables the send button;
     * invocarEnviarMensajeFoto compresses it.
     */
    private Bitmap foto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; the fragment uses its action bar, fragment manager and
        // preferences.
        mainActivity = (MainActivity) getActivity();
        if (getArguments() != null) {
            // Without arguments, idChat stays 0 and goes into the URL as such.
            idChat = getArguments().getInt("idChat");
        }
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Enviando foto...");
        // A recreated fragment is still waiting for the camera's answer.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(mainActivity, CameraActivity.class), CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up only when rootView is first inflated; the listeners below are set
        // again on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_nueva_foto, container, false);
            imagenPreview = (ImageView) rootView.findViewById(R.id.imagenPreview);
            botonEnviar = (Button) rootView.findViewById(R.id.guardarFotoButton);
            botonCancelar = (Button) rootView.findViewById(R.id.botonCancelar);
        }
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        mainActivity.getSupportActionBar().setTitle(R.string.titulo_nueva_foto);

        botonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        });
        botonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invocarEnviarMensajeFoto();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A missing intent counts as a failure, like RESULT_CANCELED, so the fragment closes
            // instead of showing an empty preview.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The camera's thumbnail, as CameraActivity hands it back.
                foto = (Bitmap) data.getExtras().get("data");
                imagenPreview.setImageBitmap(foto);
                botonEnviar.setEnabled(true);
            } else {
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void invocarEnviarMensajeFoto() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            prgDialog.show();
            // Missing preferences give empty strings, which still go into the URL.
            String ls_token = preferences.getString("token", "");
            String ficha = preferences.getString("ficha", "");

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // The camera thumbnail is compressed as JPEG at quality 100. Base64.DEFAULT wraps the
            // encoded text into lines of 76 characters, which JSONObject escapes as \n inside the
            // string.
            foto.compress(Bitmap.CompressFormat.JPEG, 100, bao);
            StringEntity entity;
            try {
                JSONObject json = new JSONObject();
                json.put("contenido", Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT));
                json.put("nombre", "chat");
                json.put("ext", "jpg");
                entity = new StringEntity(json.toString(), "UTF-8");
            } catch (JSONException e) {
                // The dialog was already shown, so it is dismissed before giving up.
                prgDialog.dismiss();
                e.printStackTrace();
                return;
            }

            // Same path and query as the text messages of FragmentDetalleChat.
            String url = Default.URL_ENVIAR_MENSAJE_FOTO + idChat + "/PAC/" + ficha + "?token=" + ls_token + "&app=INOORTODONCIA&os=ANDROID&version=" + "3.9.4";

            AsyncHttpClient client = new AsyncHttpClient();
            // With no retries, a failed post is sent only once; the 20000 ms timeout gives the
            // server 20 seconds.
            client.setMaxRetriesAndTimeout(0, 20000);
            client.setTimeout(20000);
            client.post(mainActivity, url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    prgDialog.dismiss();
                    String s = null;
                    try {
                        s = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(s);
                        JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");
                        // The server's verdict is peticion.exito. When it is false, the top-level
                        // message is shown and the fragment stays open, so the user can send
                        // again.
                        if (jsonPeticion.getBoolean("exito")) {
                            // Back to the chat, whose reload shows the photo.
                            mainActivity.getSupportFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(mainActivity, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Both callbacks dismiss the dialog before any feedback, so it does not stay
                    // on screen after the request ends.
                    prgDialog.dismiss();
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
