/*
 * Changes the signed-in user's password from three text fields. A click on the button checks that
 * all fields are filled, that the current field matches the password kept under "password" in the
 * "inoPreferences" store, and that the new and repeated fields are equal. Only then does
 * enviarCambioClave build a JSON body and pass it to invocarCambio, which posts it and reads the
 * server's "peticion" reply. The new password is held in the claveNueva field between the click
 * and the reply, and is written back to preferences only when the server reports success.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Utility;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCambioClave extends Fragment {
    private MainActivity mainActivity;
    private View rootView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set on each valid click and read later by the success callback, so a second click before the
     * reply leaves only the last typed value to be stored.
     */
    private String claveNueva;

    /**
     * Built once in onCreate, so onCreate must run before invocarCambio; it is shown when a
     * request starts and dismissed in both callbacks.
     */
    private ProgressDialog prgDialog;


    public FragmentCambioClave() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainActivity.getSupportActionBar().setTitle("CAMBIO DE CLAVE");
        // Preferences are fetched again on every view creation, and the click handler reads the
        // stored password at click time, so it always compares against the latest saved value.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        ViewHolder holder = null;
        // The inflated view and its holder are kept across calls, so returning to this fragment
        // reuses the same fields and their typed text; the holder travels in the view's tag.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_cambioclave, container, false);

            holder = new ViewHolder();
            holder.actual = (EditText) rootView.findViewById(R.id.edtClaveActual);
            holder.nueva = (EditText) rootView.findViewById(R.id.edtNuevaClave);
            holder.repetir = (EditText) rootView.findViewById(R.id.edtRepetirClave);
            holder.cambiar = (Button) rootView.findViewById(R.id.buttonCambiarClave);
            rootView.setTag(holder);

        }else{
            holder = (ViewHolder) rootView.getTag();
        }

        final ViewHolder finalHolder = holder;

        holder.cambiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in this order and each failure shows its own toast: an empty field
                // first, then a wrong current password, then mismatched new passwords.
                if(Utility.isNotNull(finalHolder.actual.getText().toString()) == true &&
                        Utility.isNotNull(finalHolder.nueva.getText().toString()) == true &&
                        Utility.isNotNull(finalHolder.repetir.getText().toString()) == true){

                    // The typed current password is compared with the stored one ignoring letter
                    // case, e.g. "Abc1" matches a stored "abc1"; a missing stored value reads as
                    // the empty string.
                    if(finalHolder.actual.getText().toString().equalsIgnoreCase(preferences.getString("password", "")) == true){
                        // Unlike the check above this comparison is case-sensitive, so "Abc1" and
                        // "abc1" count as different.
                        if(finalHolder.nueva.getText().toString().equals(finalHolder.repetir.getText().toString()) == true){

                            RequestParams parametros = new RequestParams();
                            parametros.put("app", "INOORTODONCIA");
                            parametros.put("os", "ANDROID");
                            parametros.put("version", "3.9.4");
                            parametros.put("token", preferences.getString("token", ""));

                            claveNueva = finalHolder.nueva.getText().toString();

                            // The body carries the stored password as the current one rather than
                            // the typed text.
                            enviarCambioClave(preferences.getString("rut", ""), preferences.getString("password", ""), claveNueva);

                        }else{
                            Toast.makeText(mainActivity, "No coincide la nueva contraseña.", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(mainActivity, "Clave no coincide con la actual.", Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(mainActivity, "Debe completar todos los campos.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Wraps the user id and both passwords in a JSON object, encodes it as a UTF-8 entity and
     * hands it to invocarCambio with a URL whose query string carries the session token and app
     * identification. If a put fails, the exception is printed and no request is sent.
     */
    public void enviarCambioClave(String rut, String claveActual, String claveNueva){

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("rut", String.valueOf(rut));
            jsonParams.put("passwordActual", String.valueOf(claveActual));
            jsonParams.put("passwordNueva", String.valueOf(claveNueva));

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            String url = Default.URL_EDITAR_PW + "?token=" + preferences.getString("token", "") + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4";

            Log.d("cambioclave", String.valueOf(entity));
            // The session token is kept out of the log
            Log.d("cambioclave", Default.URL_EDITAR_PW);

            invocarCambio(entity, url);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void invocarCambio(StringEntity entity, String url){

        // A new client per request with no retries and a 5000 ms timeout, so a slow server ends in
        // onFailure after about five seconds.
        final AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);

        prgDialog.show();

        cliente.post(mainActivity.getApplicationContext(), url, entity, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        prgDialog.dismiss();
                        try {
                            String txtJson = null;
                            try {
                                txtJson = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }


                            // The reply is read as a JSON object holding a "peticion" object with
                            // "exito", "mensaje" and, on failure, "codigo".
                            JSONObject serverResp = new JSONObject(txtJson);
                            JSONObject peticion = serverResp.getJSONObject("peticion");

                            if (peticion.getBoolean("exito") == true) {

                                // commit writes synchronously, so the next check on this screen
                                // compares against the new password.
                                preferences.edit().putString("password", claveNueva).commit();

                                Toast.makeText(mainActivity, peticion.getString("mensaje"), Toast.LENGTH_SHORT).show();

                            } else {

                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                                // Invalid session token: log out
                                if(peticion.getString("codigo").equalsIgnoreCase("ERR-001") == true){
                                    mainActivity.cerrarSesion();
                                }

                            }
                        } catch (JSONException e) {
                            // A missing key or malformed body ends here, and the exception text is
                            // appended to the message shown.
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente" + e.toString(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        prgDialog.dismiss();
                        Log.d("onFailure", String.valueOf(error));
                        // Every status, including 404 and 500, shows the same message.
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
     * Caches the four views of the layout in the root view's tag so they are looked up only once.
     */
    static class ViewHolder{
        EditText actual;
        EditText nueva;
        EditText repetir;
        Button cambiar;
    }

}
