/*
 * Shows a screen where the user types a question, sends it, and sees the list of questions already
 * filed under the stored ficha, plus a button that dials the number named fonoTeleortodoncia.
 * onCreateView reads the token and ficha from shared preferences, then starts two GET requests:
 * invocarInfo fetches that number and invocar fills the list. registrarSolicitud builds a JSON
 * body and passes it to invocarWSRegistrarSolicitud, which POSTs it and, on code OK-002, calls
 * invocar again to reload the list. All three requests share one progress dialog and the holder's
 * views, and every server reply is read as a "peticion" status object plus an "object" payload.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.PagerAdapter;
import cl.ino.mobile.adapter.SolicitudAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Solicitud;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request callback below reads mainActivity and the holder's views when the server answers,
 * not when the request was sent.
 */
public class FragmentPreguntasTeleortodoncia extends Fragment {
    private SharedPreferences preferences;
    private String ls_token;
    private String ficha;
    private TabLayout tabLayout;
    private ViewPager viewFragment;
    private PagerAdapter pagerAdapter;
    private View rootView;
    private MainActivity mainActivity;
    private SolicitudAdapter solicitudAdapter;
    /**
     * Created once with the fragment and kept across view recreation; its fields are filled only
     * when onCreateView inflates a new layout.
     */
    private ViewHolder holder = new ViewHolder();
    /**
     * The list backing the adapter; invocar clears and refills this same instance rather than
     * assigning a new one.
     */
    private ArrayList<Solicitud> solicitudes = new ArrayList<>();
    /**
     * One dialog shared by invocarInfo, invocar and the registration flow, so whichever reply
     * arrives first dismisses it for all of them.
     */
    private ProgressDialog prgDialog;
    /**
     * Read only when the dial button is tapped, so it holds whatever the latest successful
     * invocarInfo reply stored.
     */
    private String fono;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be MainActivity; its cerrarSesion is called when the
        // server rejects the session.
        mainActivity = (MainActivity) getActivity();

        prgDialog = new ProgressDialog(mainActivity);

        // Stays empty until invocarInfo gets a non-null "object" in its reply.
        this.fono = "";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and its views looked up only when rootView is null; onDestroyView
        // resets it so a new view is built after the old one is torn down.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mis_preguntas, container, false);

            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_preguntas);
            viewFragment = (ViewPager) rootView.findViewById(R.id.pager_fragment_preguntas);


            holder.btnEnviarSolicitud = (Button) rootView.findViewById(R.id.btn_enviar_mensaje);
            holder.descripcionPregunta = (TextView) rootView.findViewById(R.id.descripcionPregunta);
            holder.solicitudes = (ListView) rootView.findViewById(R.id.listaSolicitudes);
            holder.btnFono = (TextView) rootView.findViewById(R.id.btnFono);
        }

        // A new adapter is built on every call, but it wraps the same solicitudes list, so entries
        // loaded earlier appear at once.
        solicitudAdapter = new SolicitudAdapter(mainActivity, solicitudes);

        // Both values fall back to an empty string when missing, and that empty ficha is then used
        // in the list URL and the request body.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        holder.solicitudes.setAdapter(solicitudAdapter);

        holder.btnEnviarSolicitud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registrarSolicitud();
            }
        });

        // Sent as query parameters by invocarInfo; the same four values are appended by hand to
        // the URLs in invocar and registrarSolicitud.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", preferences.getString("token", ""));

        // Both requests start on every view creation and run at the same time; invocar's
        // "Cargando..." message goes onto the dialog invocarInfo has just shown.
        invocarInfo(params);
        invocar();


        return rootView;
    }

    /**
     * MÉTODO QUE INVOCA EL WEB SERVICE.
     *
     */
    public void invocarInfo(RequestParams params) {
        // Unlike the other request methods, this one does no connectivity check before calling the
        // server.
        if(prgDialog != null) {
            prgDialog.show();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries, and setTimeout caps the connection and the response wait at 5000 ms, so a
        // slow server quickly ends in onFailure.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);
        client.get(Default.URL_DATOS_CLINICA, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // PRIMERO PREGUNTO SI EL SERVIDOR RESPONDIO ERROR O OK
                prgDialog.dismiss();
                try {
                    String str = null;
                    try {
                        // Decodes the raw body as UTF-8 before JSON parsing.
                        str = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // REVISO EL VALOR DE LA PETICION
                    JSONObject obj = new JSONObject(str);
                    // A missing "peticion" key throws JSONException and ends in the generic error
                    // toast below.
                    JSONObject pet = obj.getJSONObject("peticion");


                    if (pet.getBoolean("exito")) {
                        // A JSON null in "object" prints as "null", so a null payload skips setup
                        // and leaves the dial button with no listener.
                        if(!obj.get("object").toString().equalsIgnoreCase("null")) {
                            JSONObject objDiente = obj.getJSONObject("object");
                            // getString throws if the key is absent, which also lands in the catch
                            // below.
                            fono = objDiente.getString("fonoTeleortodoncia");

                            holder.btnFono.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // does not place the call itself.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", fono, null));
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), pet.getString("mensaje"), Toast.LENGTH_LONG).show();

                        // Here only code ERR-001 ends the session, after the server's message has
                        // been shown.
                        if (pet.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hide Progress Dialog
                if(prgDialog != null) {
                    prgDialog.dismiss();
                }
                // All three branches show the same message, so the status code does not change
                // what the user sees.
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else if(statusCode == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // Status Code no es 404 ni 500.
                else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs on each tap of the send button; an empty question text is still sent to the server.
     */
    private void registrarSolicitud() {
        prgDialog.setMessage("Registrando pregunta...");
        prgDialog.show();//Muestro la barra de progreso.

        JSONObject jsonobject = new JSONObject();

        try {
            // The current text of the question field is read at tap time and sent as
            // "descripcion", with the stored ficha as "numeroFicha".
            jsonobject.put("descripcion", holder.descripcionPregunta.getText());
            jsonobject.put("numeroFicha", ficha);

            StringEntity entity = new StringEntity(jsonobject.toString(), "UTF-8");

            // LLamada al WS
            String url = Default.URL_REGISTRAR_SOLICITUD_TO;
            // "token=" is appended right after the base constant with no separator added, whereas
            // invocar adds "?" itself after its base.
            url += "token=" + preferences.getString("token", "");
            url += "&app=INOORTODONCIA";
            url += "&os=ANDROID";
            url += "&version=3.9.4";

            invocarWSRegistrarSolicitud(entity, url);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When there is no connection, it shows the network dialog and leaves the list as it was.
     */
    public void invocar() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            prgDialog.setMessage("Cargando...");
            prgDialog.show();//Muestro la barra de progreso.

            // LLAMADA AL WS
            String url = Default.URL_GET_SOLICITUDES_TO + ficha;
            url += "?token=" + preferences.getString("token", "");
            url += "&app=INOORTODONCIA";
            url += "&os=ANDROID";
            url += "&version=3.9.4";

            AsyncHttpClient client = new AsyncHttpClient();
            // Zero retries; no overall timeout is set here, so the client's own defaults apply.
            client.setMaxRetriesAndTimeout(0, 10000);
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Hide Progress Dialog
                    prgDialog.dismiss();
                    // Para ver si el JSON del servidor es valido

                    try {

                        String str = null;
                        try {
                            str = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        JSONObject obj = new JSONObject(str);
                        JSONObject pet = obj.getJSONObject("peticion");


                        // Compared as text, so both a JSON boolean true and the string "TRUE" in
                        // any case count as success; org.json's getString renders a boolean as
                        // "true".
                        if ("TRUE".equalsIgnoreCase(pet.getString("exito"))) {

                            if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                                JSONArray jObject = obj.getJSONArray("object");

                                // Emptying the list in place keeps the reference the adapter was
                                // built with, so notifyDataSetChanged redraws the new entries.
                                solicitudes.removeAll(solicitudes);

                                for (int i = 0; i < jObject.length(); i++) {
                                    try {
                                        // A malformed element is logged and skipped, so the
                                        // remaining elements still load.
                                        Solicitud solicitud = Solicitud.build(jObject.getJSONObject(i));
                                        solicitudes.add(solicitud);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                solicitudAdapter.notifyDataSetChanged();

                                // Removes the row separators after each load.
                                holder.solicitudes.setDivider(null);
                                holder.solicitudes.setDividerHeight(0);
                            }
                        } else {
                            // In this handler only code ERR-000 ends the session, and the message
                            // comes from the top-level "message" key rather than from "peticion".
                            if ("ERR-000".equalsIgnoreCase(pet.getString("codigo"))) {
                                mainActivity.cerrarSesion();
                            }

                            Toast.makeText(mainActivity.getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cuando la invocación retorna un error (status code)
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Hide Progress Dialog
                    prgDialog.dismiss();
                    if (statusCode == 404) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                    else if (statusCode == 500) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                    // Status Code no es 404 ni 500.
                    else {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Sends the body as application/json; the caller has already shown the progress dialog, and
     * every branch below dismisses it.
     */
    public void invocarWSRegistrarSolicitud(StringEntity entity, String url){
        // LLAMADA AL WS
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(mainActivity.getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {

            // Cuando la invocación del ws es exitosa
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // PRIMERO PREGUNTO SI EL SERVIDOR RESPONDIO ERROR O OK
                try {
                    String str = null;
                    try {
                        str = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // REVISO EL VALOR DE LA PETICION
                    JSONObject obj = new JSONObject(str);
                    JSONObject pet = obj.getJSONObject("peticion");


                    if (pet.getBoolean("exito")) {

                        // Only code OK-002 clears the question, shows the alert and reloads the
                        // list; other success codes only hide the progress dialog.
                        if (pet.getString("codigo").equalsIgnoreCase("OK-002")) {
                            // Clearing the field after acceptance means a second tap does not send
                            // the same text again.
                            holder.descripcionPregunta.setText("");

                            Alert alertError = new Alert(getContext(), "exito");
                            alertError.setTitle("Información");
                            alertError.setMessage("Su pregunta ha sido ingresada");
                            alertError.setPositiveButton("Ok");
                            alertError.setBtnOkListener(null);
                            // The progress dialog is dismissed before the confirmation alert
                            // opens, and invocar then shows it again while the list reloads.
                            prgDialog.dismiss();
                            alertError.show();

                            // Reloading fetches the list again, so the new question appears once
                            // the server includes it.
                            invocar();
                        } else {
                            prgDialog.dismiss();
                        }
                    } else {
                        // A rejected submission keeps the typed text so the user can try again
                        // after reading the server's message.
                        prgDialog.dismiss();
                        Toast.makeText(mainActivity.getApplicationContext(), pet.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    prgDialog.dismiss();
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hide Progress Dialog
                prgDialog.dismiss();
                // Logs the throwable together with the status code.
                Log.d("aers", error + String.valueOf(statusCode));
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // Status Code no es 404 ni 500.
                else {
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
    public void onDestroyView() {
        // Dropping the cached view makes the next onCreateView inflate a fresh layout and look up
        // the holder's views again.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Keeps the four views found in the inflated layout so callbacks can reach them without
     * searching the layout again.
     */
    static class ViewHolder {
        TextView descripcionPregunta;
        Button btnEnviarSolicitud;
        ListView solicitudes;
        TextView btnFono;
    }
}
