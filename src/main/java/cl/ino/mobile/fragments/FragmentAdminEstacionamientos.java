/*
 * Runs a parking info screen that shows today's availability from a backend GET and manages the
 * vehicle plates tied to the "ficha" value stored in the "inoPreferences" shared preferences.
 * onCreate must run before onCreateView, because it binds the hosting MainActivity and the one
 * progress dialog that every request shows. onCreateView inflates the layout once, wires the
 * refresh, add and delete buttons, and starts the availability and plate loads. Add and delete
 * POST a JSON body and reload the plates when the server answers status "success" with code "001".
 * cargarPatentes replaces the list behind the spinner, and onItemSelected keeps
 * patenteSeleccionada in step with it for the delete button.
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
import cl.ino.mobile.utils.NetworkUtil;
import cl.ino.mobile.utils.Utility;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAdminEstacionamientos extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Inflated only on the first onCreateView and kept afterwards, so a fragment whose view is
     * recreated reuses the same widgets and ViewHolder.
     */
    private View rootView;
    private MainActivity mainActivity;

    private TextView  disponibilidad;
    private SharedPreferences preferences;
    private ProgressDialog prgDialog;
    private TextView txtUltimaActualizacion;
    /**
     * Plate the delete button sends. It is reset to an empty string on each reload and set again
     * when the load response picks the first plate or when the user picks one.
     */
    private String patenteSeleccionada;
    private Spinner listadoPatentesSpinner;
    private ArrayAdapter spinnerAdapter;
    /**
     * Backing list of spinnerAdapter. cargarPatentes swaps in a new list on every load, and
     * invocarWSPatentes compares references against it to spot stale responses.
     */
    List<String> patentes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a MainActivity; the fragment relies on its action bar,
        // its shared preferences and cerrarSesion.
        mainActivity = (MainActivity) getActivity();
        // Created here so it already exists when onCreateView starts the first requests. The same
        // dialog is reused by every request, so a dismiss from any one call hides it even while
        // another call is still running.
        prgDialog = new ProgressDialog(mainActivity);
        // Set Progress Dialog Text
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Info Estacionamiento");
        // Every request that needs the "ficha" key reads it from these preferences.
        this.preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        FragmentAdminEstacionamientos.ViewHolder holder;
        // The widgets are looked up only when rootView is first inflated. On later calls the
        // holder comes back from the view tag, and the fields assigned here keep their earlier
        // values.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_admin_estacionamientos, container, false);
            holder = new FragmentAdminEstacionamientos.ViewHolder();
            holder.nuevaPatente = (EditText) rootView.findViewById(R.id.edtNuevaPatente);
            holder.actualizarDatosEstacionamiento = (Button) rootView.findViewById(R.id.buttonActulizarDatosEstacionamiento);
            holder.agregarPatente = (Button) rootView.findViewById(R.id.buttonAgregarPatente);
            holder.eliminarPatente = (Button) rootView.findViewById(R.id.buttonEliminarPatente);
            this.disponibilidad = (TextView) rootView.findViewById(R.id.textViewDisponibilidad);
            this.txtUltimaActualizacion = (TextView) rootView.findViewById(R.id.textViewUltimaActualizacion);
            this.listadoPatentesSpinner = (Spinner) rootView.findViewById(R.id.spinnerListadoPatentes);
            rootView.setTag(holder);

        } else {
            holder = (FragmentAdminEstacionamientos.ViewHolder) rootView.getTag();
        }

        // Listeners are set again on every onCreateView call, replacing the earlier ones on the
        // reused buttons.
        holder.actualizarDatosEstacionamiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both loads start together and run at the same time; neither one waits for the
                // other.
                cargarDisponibilidad();
                cargarPatentes();
            }
        });

        holder.agregarPatente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is checked in order: first Utility.isNotNull, then a minimum length. For
                // example, "ABC12" (5 characters) is stopped at the second check, while "ABCD12"
                // or any longer text goes on to the request.
                if (!Utility.isNotNull(holder.nuevaPatente.getText().toString())){
                    Toast.makeText(mainActivity, "Debe completar todos los campos.", Toast.LENGTH_SHORT).show();
                } else if (holder.nuevaPatente.getText().length()<6) {
                    Toast.makeText(mainActivity, "La patente debe poseer 6 caracteres.", Toast.LENGTH_SHORT).show();
                } else {
                    // put params
                    // Generate JSON object to post
                    JSONObject jsonParams = new JSONObject();
                    StringEntity entity = null;

                    JSONObject obj = new JSONObject();
                    JSONArray jsArray = new JSONArray();
                    try {
                        // Builds a body of the form
                        // {"vehiculos":[{"patente":"ABCD12","id":0}],"ficha":<stored ficha>}, so a
                        // single plate is sent inside a one-element array.
                        obj.put("patente", holder.nuevaPatente.getText().toString());
                        obj.put("id", 0);
                        jsArray.put(obj);

                        jsonParams.put("vehiculos", jsArray);

                        jsonParams.put("ficha", preferences.getString("ficha",""));
                        entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The call only queues the request and returns at once. The outcome arrives
                    // later in the response handler, which reloads the plate list on success.
                    invocarWSAgregarPatente(entity);

                    // The field is cleared as soon as the request is queued, without waiting for
                    // the response. The typed text has already been copied into the request
                    // entity.
                    holder.nuevaPatente.setText("");
                }
            }
        });

        holder.eliminarPatente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends {"patente":<selected plate>,"ficha":<stored ficha>}. The plate is whatever
                // onItemSelected or the last load response stored, and it is an empty string just
                // after a reload starts.
                JSONObject jsonParams = new JSONObject();
                StringEntity entity = null;
                try {
                    jsonParams.put("patente",patenteSeleccionada);
                    jsonParams.put("ficha", preferences.getString("ficha",""));
                    entity = new StringEntity(jsonParams.toString(), "UTF-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                invocarWSEliminarPatente(entity);

            }
        });

        cargarDisponibilidad();
        cargarPatentes();

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only events from the plate spinner are handled. position indexes into patentes because
        // the spinner's adapter wraps that same list.
        if(parent == listadoPatentesSpinner){
            patenteSeleccionada = patentes.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void invocarWSAgregarPatente(StringEntity json) {
        // Instantiate Http Request Param Object
        AsyncHttpClient client = new AsyncHttpClient();
        // With zero retries, a timed-out or failed request goes straight to onFailure. The 5000
        // passed here is the pause between retries in milliseconds, and setTimeout applies a 5000
        // ms connection and response timeout.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        prgDialog.show();

        // POSTs the entity with a JSON content type using the application context, so the request
        // does not hold a reference to the activity.
        client.post(mainActivity.getApplicationContext(), "https://parking.example/estacionamiento/backend//api.php/setVehiculos/YOUR_API_KEY",json , "application/json",new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.dismiss();
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // JSON Object
                    JSONObject objeto = new JSONObject(response);
                    // The server reports success only when status is "success" and code is "001"
                    // together. Any other combination is handled as a server-side rejection.
                    if("success".equals(objeto.getString("status")) && "001".equals(objeto.getString("code"))) { // If SUCCESS
                        cargarPatentes();

                        Toast.makeText(mainActivity, "Su nueva patente ha sido agregada exitosamente", Toast.LENGTH_LONG).show();


                    } else {
                        // Shows the server's own message text. Then, if the "codigo" value equals
                        // ERR-001 (ignoring case), the session is ended through MainActivity.
                        Toast.makeText(mainActivity.getApplicationContext(), objeto.getString("message"), Toast.LENGTH_LONG).show();

                        if(objeto.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // This catch handles both a body that is not JSON and any key read with
                    // getString that is absent, since getString throws JSONException when a key is
                    // missing.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente" + e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            // When error occured
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.dismiss();

                // Log error message
                Log.d("onFailure", String.valueOf(error));

                // 404, 500 and every other failure status all end in the same toast. The error
                // itself is only logged.
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Follows the same request and response flow as invocarWSAgregarPatente. Only the endpoint and
     * the success message differ, and a success here also reloads the plates.
     */
    public void invocarWSEliminarPatente(StringEntity json) {
        // Instantiate Http Request Param Object
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        prgDialog.show();

        client.post(mainActivity.getApplicationContext(), "https://parking.example/estacionamiento/backend//api.php/eliminarPatente/YOUR_API_KEY",json , "application/json",new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.dismiss();
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // JSON Object
                    JSONObject objeto = new JSONObject(response);
                    if("success".equals(objeto.getString("status")) && "001".equals(objeto.getString("code"))) { // If SUCCESS
                        cargarPatentes();

                        Toast.makeText(mainActivity, "La patente ha sido eliminada exitosamente", Toast.LENGTH_LONG).show();


                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), objeto.getString("message"), Toast.LENGTH_LONG).show();

                        if(objeto.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente" + e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            // When error occured
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.dismiss();

                // Log error message
                Log.d("onFailure", String.valueOf(error));

                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Delegates straight to the GET. Unlike cargarPatentes, it does not check connectivity first.
     */
    public void cargarDisponibilidad()
    {

        invocarWSGetDisponibilidadEstacionamiento();

    }

    public void invocarWSGetDisponibilidadEstacionamiento(){
        // Instantiate Http Request Param Object
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Show Progress Dialog
        if (prgDialog != null) {
            prgDialog.show();
        }
        client.get("https://parking.example/estacionamiento/backend//api.php/getDisponibilidadHoy/YOUR_API_KEY", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject objeto = new JSONObject(response);
                    if("success".equals(objeto.getString("status")) && "001".equals(objeto.getString("code"))) { // If SUCCESS
                        // A null or absent "data" value is not an error on its own; the server's
                        // message is shown instead.
                        if(!objeto.isNull("data")) {

                            // getString turns any JSON value into text, so a numeric availability
                            // count is shown exactly as the server sent it.
                            disponibilidad.setText(objeto.getString("data"));

                            // The es-CL locale applies to formatting; with this all-numeric
                            // pattern the output takes the form dd/MM/yyyy HH:mm:ss.
                            Locale spanish = new Locale("es", "CL");
                            // "HH" is the 24-hour clock, so 14:05:09 and 02:05:09 are shown
                            // apart.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", spanish);

                            // The timestamp is the device clock at the moment the response is
                            // handled, not a time supplied by the server.
                            txtUltimaActualizacion.setText("Última actualizacion: "+ format.format(Calendar.getInstance().getTime()));

                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(), objeto.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                            Toast.makeText(mainActivity.getApplicationContext(), objeto.getString("message"), Toast.LENGTH_LONG).show();

                            if(objeto.getString("codigo").equalsIgnoreCase("ERR-001")){
                                mainActivity.cerrarSesion();
                            }

                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            // When error occured
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the failure path dismisses the dialog in this request. On success, the
                // dialog is left for the plate load to dismiss.
                prgDialog.dismiss();
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void cargarPatentes()
    {
        // With no connection, a dialog is shown and the current list, adapter and selection are
        // left exactly as they were.
        if (!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            // A new list and adapter are created on each load, so plates from the last load are
            // dropped. A response from an earlier load is ignored once a newer load has started.
            patentes = new ArrayList<>();
            // Uses the application context with the item_spinner layout for the closed spinner
            // view. The line after it sets the framework's standard layout for dropdown rows.
            spinnerAdapter = new ArrayAdapter<String>(mainActivity.getApplicationContext(), R.layout.item_spinner, patentes);

            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listadoPatentesSpinner.setAdapter(spinnerAdapter);
            // The fragment itself is the listener, so onItemSelected fires for choices made by the
            // user and for the setSelection call made after a load.
            listadoPatentesSpinner.setOnItemSelectedListener(this);

            patenteSeleccionada = "";

            // Must run after patentes is replaced, because invocarWSPatentes captures the current
            // list to detect stale responses.
            invocarWSPatentes();

        }
    }

    public void invocarWSPatentes(){
        // Instantiate Http Request Param Object
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Show Progress Dialog
        if (prgDialog != null) {
            prgDialog.show();
        }
        // Captures the list that belongs to this request. By the time the handler runs, a later
        // cargarPatentes may have put a different list object in patentes.
        final List<String> lista = patentes;
        // The stored ficha is appended to the path, so the server returns only that ficha's
        // vehicles.
        client.get("https://parking.example/estacionamiento/backend//api.php/getVehiculosByFicha/YOUR_API_KEY/" + preferences.getString("ficha",""), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                // The references are compared, not the contents, so a newer load makes this
                // response do nothing even when both lists hold the same plates.
                if (lista != patentes) {
                    return;
                }
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // JSON Object
                    JSONObject objeto = new JSONObject(response);
                    if("success".equals(objeto.getString("status")) && "001".equals(objeto.getString("code"))) { // If SUCCESS
                        if(!objeto.isNull("data")) {
                            JSONArray jsonArray = objeto.getJSONArray("data");
                            int length = jsonArray.length();
                            // optString gives an empty string for an entry that has no "patente"
                            // key, so every array entry adds exactly one spinner row.
                            for(int i=0; i<length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                patentes.add(jsonObject.optString("patente"));
                            }
                            // Needed because the plates were added straight to the backing list;
                            // without this call the spinner would not redraw its rows.
                            spinnerAdapter.notifyDataSetChanged();

                            // An empty "data" array leaves no selection and shows "Sin vehiculos".
                            // Otherwise, the first plate becomes both the selected plate and the
                            // spinner's shown item.
                            if(patentes.size()==0){
                                Toast.makeText(mainActivity.getApplicationContext(), "Sin vehiculos", Toast.LENGTH_LONG).show();
                            }else{
                                patenteSeleccionada = patentes.get(0);
                                listadoPatentesSpinner.setSelection(0);
                            }
                        } else{
                                Toast.makeText(mainActivity.getApplicationContext(), objeto.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                            Toast.makeText(mainActivity.getApplicationContext(), objeto.getString("message"), Toast.LENGTH_LONG).show();

                            //VERIFICAR SI ESTA LOGRANDO SESION O NO
                            if(objeto.getString("codigo").equalsIgnoreCase("ERR-001")){
                                mainActivity.cerrarSesion();
                            }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Runs after every path through the try block, including the JSON error path. It
                // does not run on the early return for a stale response.
                prgDialog.dismiss();
            }

            // When error occured
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.dismiss();
                if(statusCode == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }



    /**
     * Holds the four views looked up on first inflation. It is stored as rootView's tag so a
     * reused view can skip the findViewById calls.
     */
    static class ViewHolder {
        EditText nuevaPatente;
        Button actualizarDatosEstacionamiento;
        Button agregarPatente;
        Button eliminarPatente;

    }
}
