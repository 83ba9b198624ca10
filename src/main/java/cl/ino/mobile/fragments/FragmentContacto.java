/*
 * Shows a contact screen that loads the clinic's schedule and phone from the server, lets the user
 * dial a fixed number, and sends a request made of a chosen topic plus typed text. Each
 * onCreateView refills the topic list, starts the clinic-data GET through invocar with the stored
 * token, and wires the buttons. The spinner listener keeps itemSeleccionado current;
 * enviarConsulta reads it together with the stored ficha and the description, then
 * invocarWSConsulta posts the JSON. Both requests share the one ProgressDialog made in onCreate,
 * which the callbacks or onDestroyView dismiss. A reply whose peticion.exito is false shows its
 * mensaje instead of data.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so the topic spinner reports its selection straight to this
 * fragment.
 */
public class FragmentContacto extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Kept across onCreateView calls, so the layout is inflated and its views looked up only once,
     * while listeners and the adapter are set again on every call.
     */
    private View rootView;
    /**
     * Set in onCreate and used as the context for dialogs, toasts, preferences, the action bar and
     * session handling.
     */
    private MainActivity mainActivity;
    private TextView txtFono;
    private TextView txtHorario;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog prgDialog;
    private Button btnLlamar;
    /**
     * Backing list for the spinner adapter; position N of the spinner maps to nombres.get(N).
     */
    private List<String> nombres = new ArrayList<>();
    private Spinner spinnerTema;
    private EditText edtDescripcion;
    private Button btnEnviar;
    /**
     * Stays null until the spinner reports a selection; enviarConsulta passes it through
     * String.valueOf, so a null would go out as the text "null".
     */
    private String itemSeleccionado;
    private ArrayAdapter spinnerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; assigning it here makes it ready before onCreateView,
        // which relies on it.
        mainActivity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public void onDestroyView() {
        // Closing the dialog here keeps it from staying on screen when the view goes away while a
        // request is still pending.
        if (null != prgDialog && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Contáctenos");
        // The token and ficha read from these preferences fall back to an empty string when
        // missing.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        //nombres Arreglo para spinner
        nombres.clear();
        nombres.add("RECLAMO");
        nombres.add("SUGERENCIA");
        nombres.add("FELICITACIONES");
        nombres.add("CONSULTA");

        //si el layout es null, se infla y se obtienen las vistas
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_contactenos, container, false);

            txtFono = (TextView) rootView.findViewById(R.id.txt_fono);
            txtHorario = (TextView) rootView.findViewById(R.id.txt_horario);
            btnLlamar = (Button) rootView.findViewById(R.id.btn_llamar);
            spinnerTema=(Spinner)rootView.findViewById(R.id.spinnerTema);
            edtDescripcion = (EditText)rootView.findViewById(R.id.edtDescripcion);
            btnEnviar = (Button) rootView.findViewById(R.id.btn_enviar);
        }

        // A fresh fetch runs on every view creation, so returning to this screen reloads schedule
        // and phone.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token",preferences.getString("token",""));
        invocar(params);

        btnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", "+56200000000", null));
                startActivity(intent);
            }
        });
        // R.layout.item_spinner draws the closed spinner, while the system dropdown layout draws
        // the open list.
        spinnerAdapter = new ArrayAdapter(mainActivity.getApplicationContext(), R.layout.item_spinner, nombres);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTema.setAdapter(spinnerAdapter);
        // Android usually reports the initial selection once the spinner is laid out, so
        // itemSeleccionado tends to become "RECLAMO" without the user touching it.
        spinnerTema.setOnItemSelectedListener(this);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarConsulta();
            }
        });
        return rootView;
    }

    /**
     * Shows the dialog, then sends a GET to Default.URL_DATOS_CLINICA; the handler's callbacks run
     * after the response and fill txtHorario and txtFono.
     */
    public void invocar(RequestParams params){
        // Mostrar dialogo si existe
        if (null != prgDialog) {
            prgDialog.show();
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5000 ms timeout, so a slow server ends in onFailure after about five
        // seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_DATOS_CLINICA,params,new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http response code
            // '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Close Progress Dialog
                prgDialog.dismiss();
                String str = null;
                //Encoding
                try {
                    // The body is decoded as UTF-8 so accented text from the server shows
                    // correctly.
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(str);
                    JSONObject peticion = json.getJSONObject("peticion");
                    if (peticion.getBoolean("exito")) {
                        // A JSON null turns into the text "null" here, so a successful reply
                        // without data leaves the views unchanged.
                        if (!json.get("object").toString().equalsIgnoreCase("null")) {
                            JSONObject datos = json.getJSONObject("object");
                            // optString yields "" for a missing key; days "Lunes a Viernes" and
                            // hours "9:00-18:00" show as two lines.
                            txtHorario.setText(datos.optString("diasTrabajo") + "\n" + datos.optString("horario"));
                            txtFono.setText(datos.optString("fono"));
                        }
                    }
                    else
                    {
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        //Cierra la sesion si el servidor responde ERR-001
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                        {
                            mainActivity.cerrarSesion();
                        }

                    }
                } catch (JSONException e) {
                    // Reached when peticion, exito, mensaje or codigo is missing or of the wrong
                    // type, as well as when the body is not JSON.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // When the response returned by REST has Http response code
            // other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Close Progress Dialog
                if (null != prgDialog) {
                    prgDialog.dismiss();
                }

                // When Http response code is '404'
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if(statusCode == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the label for the chosen position; the setSelection call selects the position
        // that is already selected.
        itemSeleccionado = nombres.get(position);
        spinnerTema.setSelection(position);
    }

    /**
     * Builds the request body, e.g. topic CONSULTA, ficha "123" and text "Hola" give
     * {"tipoSolicitud":"CONSULTA","numeroFicha":"123","descripcion":"Hola"}, then posts it.
     */
    private void enviarConsulta()
    {
        StringEntity entityConsulta=null;
        JSONObject jsonObject = new JSONObject();
        try {
                jsonObject.put("tipoSolicitud",String.valueOf(itemSeleccionado));
            jsonObject.put("numeroFicha", preferences.getString("ficha", ""));
            jsonObject.put("descripcion", String.valueOf(edtDescripcion.getText()));
            // UTF-8 keeps accented characters in the description intact in the body.
            entityConsulta = new StringEntity(jsonObject.toString(), "UTF-8");
            // "token=" is appended directly, so Default.URL_REGISTRAR_SOLICITUD has to end where a
            // query parameter can begin.
            invocarWSConsulta(entityConsulta, Default.URL_REGISTRAR_SOLICITUD + "token=" + preferences.getString("token", "") + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //Envia la solicitud de contacto al servicio
    public void invocarWSConsulta(StringEntity json, String url){

        // Mostrar dialogo si existe
        if (null != prgDialog) {
            prgDialog.show();
        }
        AsyncHttpClient clientApartar = new AsyncHttpClient();
        clientApartar.setMaxRetriesAndTimeout(0, 5000);
        clientApartar.setTimeout(5000);
        clientApartar.post(mainActivity.getApplicationContext(),url, json, "application/json",new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http response code //'200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Close Progress Dialog
                prgDialog.dismiss();
                String str = null;
                //Encoding
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    //Definicion del Json al cual se le hizo el decode

                    JSONObject json = new JSONObject(str);
                    Log.d("aers", String.valueOf(str));
                    JSONObject peticion = json.getJSONObject("peticion");
                    // On success, a modal Alert confirms the send; its Ok button closes the alert
                    // and pops the back stack, which returns the user to the previous screen.
                    if (peticion.getBoolean("exito")) {
                        final Alert mAlert = new Alert(mainActivity,"exito");
                        mAlert.setTitle("Éxito");
                        mAlert.setIcon(mainActivity.getResources().getDrawable(R.drawable.ic_enviado));
                        mAlert.setMessage(mainActivity.getResources().getString(R.string.msg_consulta_enviada));
                        mAlert.setBtnOkText("Ok");
                        mAlert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlert.dismiss();
                                mainActivity.getSupportFragmentManager().popBackStack();
                            }
                        });
                        // Touching outside does not close the alert, so Ok is the only way out and
                        // the screen is always left by popping the back stack.
                        mAlert.setCanceledOnTouchOutside(false);
                        mAlert.show();
                    }
                    else
                    {
                        // Unlike invocar, this reply is not checked for ERR-001, so the session
                        // stays open whatever codigo comes back.
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    prgDialog.dismiss();
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // When the response returned by REST has Http response code
            // other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Close Progress Dialog
                prgDialog.dismiss();
                // When Http response code is '404'
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if(statusCode == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
