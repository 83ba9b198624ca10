/*
 * Shows an account balance for one unit picked from a spinner, with a tabbed pager and an
 * activity-owned payment-info button. onCreateView wires the views and calls cargarUnidades, which
 * fills the spinner from a web service and selects a unit. A selection, whether made by the user
 * or by setSelection, stores its code in unidadSeleccionada and calls cargarSaldo, whose reply is
 * shown in tv_saldo as Chilean pesos. cargarUrlBase fetches a base URL, and abrirSitioPagos
 * appends the user's rut, token and ficha to it and opens the result. Ficha and token come from
 * the "inoPreferences" SharedPreferences, and the chosen unit survives recreation through the
 * "unidad" key.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.PagerAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own spinner listener, so choosing a unit leads straight to a balance load
 * without a separate callback object.
 */
public class FragmentEstadoDeCuenta extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Set once in onCreate by casting the host, so the host must be a MainActivity. Every toast,
     * preference read and action-bar call goes through it.
     */
    private MainActivity mainActivity;

    private TabLayout tab_opcion;

    /**
     * Kept across onCreateView calls. When it is already set, the existing view and the child
     * references below are reused instead of being inflated again.
     */
    private View rootView;

    private TextView tv_saldo;
    private ImageView iv_tratamientos;
    private ImageView iv_boletas;
    private ImageView iv_pagar;

    private ViewPager viewFragment;

    private PagerAdapter pagerAdapter;

    /**
     * Belongs to the activity layout, not this fragment's view. It is shown in onCreateView and
     * hidden in onDetach.
     */
    private FloatingActionButton btn_info_pagar;

    private SharedPreferences preferences;
    /**
     * Both are read from preferences on each onCreateView and default to "". Ficha becomes a path
     * segment of the balance URL; token is sent as a request parameter.
     */
    private String ls_ficha;
    private String ls_token;

    private ArrayAdapter spinnerAdapter;
    private Spinner unidadesSpinner;
    /**
     * Parallel lists: index i of nombres is the label shown in the spinner, and index i of codigos
     * is the unit code sent to the balance service. Both are recreated on each cargarUnidades
     * call.
     */
    private List<String> nombres;
    private List<String> codigos;

    /**
     * Filled just before each request. paramsSaldo is shared by both the balance request and the
     * base-URL request.
     */
    private RequestParams paramsUnidades = new RequestParams();
    private RequestParams paramsSaldo = new RequestParams();

    /**
     * Code of the chosen unit. An empty value means none has been chosen, and then the first unit
     * returned by the service is taken. It is saved under "unidad" and forms the last path segment
     * of the balance URL.
     */
    private String unidadSeleccionada = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the unit code so that a recreated fragment can select the same unit again once the
        // unit list reloads.
        outState.putString("unidad", unidadSeleccionada);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Brings back the code stored by onSaveInstanceState. The spinner is matched against
            // it only after the unit list arrives.
            unidadSeleccionada = savedInstanceState.getString("unidad");
        }

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_presupuesto);

        // Only the first call inflates; later calls reuse rootView and the child references found
        // at that time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_estado_de_cuenta, container, false);

            tab_opcion = rootView.findViewById(R.id.tabpresupuesto);

            tv_saldo = rootView.findViewById(R.id.textViewSaldoActual);
            unidadesSpinner = rootView.findViewById(R.id.spinnerUnidad);

            viewFragment = rootView.findViewById(R.id.viewpager_presupuesto);

            // Searched for in the activity rather than rootView, because the button lives in the
            // activity layout.
            btn_info_pagar = mainActivity.findViewById(R.id.fab_info);
        }

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        ls_ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_estado_de_cuenta);

        btn_info_pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarInfoPagar();
            }
        });

        btn_info_pagar.show();

        // The adapter is rebuilt on every onCreateView with the tab count taken from the layout,
        // so the pager has one page per tab.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), tab_opcion.getTabCount(), "presupuesto", "no");

        viewFragment.setAdapter(pagerAdapter);

        // Old listeners are cleared first, so that reusing the same TabLayout does not add one
        // more listener on each onCreateView.
        tab_opcion.clearOnTabSelectedListeners();
        tab_opcion.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewFragment.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Starts the chain: unit list, then spinner selection, then balance.
        cargarUnidades();

        return rootView;
    }

    /**
     * Shows a dialog with the payment-info text. Its single button only dismisses it.
     */
    public void mostrarInfoPagar(){
        final Alert alert = new Alert(mainActivity, "exito");
        alert.setMessage(getResources().getString(R.string.infoPagarTratamientos));
        alert.setTitle("Pago de tratamientos");
        alert.setPositiveButton("Entendido");
        alert.setAlignment(2);
        alert.setBtnOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        alert.show();
        alert.setBtnOkColor(getResources().getColor(R.color.colorFondoSuccess));
    }

    /**
     * Checks connectivity first and stops with a dialog if there is none. It then replaces both
     * lists and binds a fresh adapter before the request, so the spinner stays empty until the
     * reply arrives and entries from an earlier call are dropped.
     */
    public void cargarUnidades(){
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        paramsUnidades.put("app", "INOORTODONCIA");
        paramsUnidades.put("os", "ANDROID");
        paramsUnidades.put("version", "3.9.4");
        paramsUnidades.put("token", ls_token);

        nombres = new ArrayList<>();
        codigos = new ArrayList<>();

        spinnerAdapter = new ArrayAdapter(mainActivity.getApplicationContext(), R.layout.item_spinner, nombres);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unidadesSpinner.setAdapter(spinnerAdapter);
        unidadesSpinner.setOnItemSelectedListener(this);

        invocarWSUnidades(paramsUnidades);
    }

    public void invocarWSUnidades(RequestParams paramsUnidades){
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a five-second timeout, so a slow server ends in onFailure instead of a
        // repeated request.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);

        client.get(Default.URL_UNIDADES, paramsUnidades, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    String respuesta = null;

                    try {
                        respuesta = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The reply is expected as {peticion:{exito,mensaje,codigo}, object:[...]}. A
                    // missing peticion or exito throws JSONException, which here is only printed.
                    JSONObject jsonRespuesta = new JSONObject(respuesta);

                    JSONObject jsonPeticion = jsonRespuesta.getJSONObject("peticion");
                    boolean exito = jsonPeticion.getBoolean("exito");

                    if (exito) {
                        if (!jsonRespuesta.isNull("object")) {
                            JSONArray jsonArray = jsonRespuesta.getJSONArray("object");

                            int lengthJsonArr = jsonArray.length();
                            // Each element adds one name and one code. optString gives "" for a
                            // missing field, so both lists stay the same length.
                            for(int i=0; i < lengthJsonArr; i++) {
                                JSONObject paciente = jsonArray.getJSONObject(i);

                                nombres.add(paciente.optString("nombreUnidad"));
                                codigos.add(paciente.optString("codigoUnidad"));
                            }
                            // The adapter is notified before the empty check, so the spinner
                            // matches the list even when it is empty.
                            spinnerAdapter.notifyDataSetChanged();
                            if(codigos.size() == 0){
                                Toast.makeText(mainActivity.getApplicationContext(), "Sin unidades", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // With a saved code, the spinner moves to the first index whose code
                            // matches, ignoring case. If nothing matches, setSelection is not
                            // called.
                            if(!unidadSeleccionada.equalsIgnoreCase("")){
                                String unidad;

                                // Restore the previously selected unit in the spinner
                                for(int i=0; i<codigos.size(); i++){
                                    unidad = unidadSeleccionada;
                                    if(unidad.equalsIgnoreCase(codigos.get(i))){
                                        unidadesSpinner.setSelection(i);
                                        break;
                                    }
                                }
                            } else {
                                // On a first load the first unit is the default. For example,
                                // codes ["A","B"] give unidadSeleccionada "A" and selection 0.
                                unidadSeleccionada = codigos.get(0);
                                unidadesSpinner.setSelection(0);

                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // Besides the message toast, code ERR-001 also ends the session through
                        // the activity.
                        if(jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every status code shows the same message. No retry is made, and the spinner
                // stays empty.
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called from onItemSelected each time a unit is picked. unidadSeleccionada must already hold
     * the code, because invocarWSSaldo reads that field directly rather than taking it as a
     * parameter.
     */
    public void cargarSaldo(){
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        paramsSaldo.put("app", "INOORTODONCIA");
        paramsSaldo.put("os", "ANDROID");
        paramsSaldo.put("version", "3.9.4");
        paramsSaldo.put("token", ls_token);

        invocarWSSaldo(paramsSaldo, ls_ficha);
    }

    public void invocarWSSaldo(RequestParams paramsSaldo, String ficha){

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);
        // The path is base + ficha + "/" + unit + "/". For example, ficha "123" and unit "05" give
        // URL_SALDO + "123/05/".
        client.get(Default.URL_SALDO + ficha + "/" + unidadSeleccionada + "/", paramsSaldo, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    String respuesta = null;

                    try {
                        respuesta = new String(responseBody, "UTF-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonRespuesta = new JSONObject(respuesta);
                    JSONObject jsonPeticion = jsonRespuesta.getJSONObject("peticion");
                    boolean exito = jsonPeticion.getBoolean("exito");

                    if (exito) {
                        if (!jsonRespuesta.isNull("object")) {
                            JSONObject paciente = jsonRespuesta.getJSONObject("object");

                            String saldoString = paciente.optString("saldo");
                            double dSaldo;

                            // A blank saldo is treated as 0 before parsing.
                            dSaldo = Double.parseDouble(saldoString.equalsIgnoreCase("") ? "0" : saldoString);

                            // Formats with the es-CL currency locale, so 15000.0 becomes something
                            // like "$15.000", with dots grouping thousands and no decimals.
                            NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
                            String saldoFormato = nf.format(dSaldo);

                            tv_saldo.setText(saldoFormato);
                        } else {
                            // A successful reply without an object shows a zero balance.
                            tv_saldo.setText("$0");
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                }
                catch (JSONException e) {
                    // Unlike the unit request, which only prints parse errors, this one also shows
                    // a toast.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Puts the same four values as cargarSaldo into paramsSaldo and asks the service for the
     * payment site's base URL.
     */
    public void cargarUrlBase(){
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        paramsSaldo.put("token", ls_token);
        paramsSaldo.put("app", "INOORTODONCIA");
        paramsSaldo.put("os", "ANDROID");
        paramsSaldo.put("version", "3.9.4");

        invocarWSUrlBase(paramsSaldo);
    }

    public void invocarWSUrlBase(RequestParams paramsSaldo){
        AsyncHttpClient client = new AsyncHttpClient();
        // This client keeps the library's default timeout and retry settings, unlike the other two
        // requests.
        client.get(Default.URL_BASE_PACIENTE, paramsSaldo, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    String respuesta = null;

                    try {
                        respuesta = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonRespuesta = new JSONObject(respuesta);
                    JSONObject jsonPeticion = jsonRespuesta.getJSONObject("peticion");
                    boolean exito = jsonPeticion.getBoolean("exito");

                    if (exito) {
                        // The object is read as a plain string; when it is absent, optString
                        // yields "" and the URL is built on an empty base.
                        String urlBase = jsonRespuesta.optString("object");

                        abrirSitioPagos(urlBase);
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                }
                catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds base + rut + "/" + token + "/" + ficha. For example, base B, rut R, token T and ficha
     * F give "BR/T/F".
     */
    public void abrirSitioPagos(String urlBase) {

        Paciente paciente = new Paciente();
        TutorPaciente tutorPaciente = new TutorPaciente();

        ObjectMapper mapper = new ObjectMapper();

        // The stored user JSON is read as a Paciente or a TutorPaciente depending on tipoUsuario.
        // Any other type, or a parse failure, leaves rutPaciente empty.
        String tipoUsuario = preferences.getString("tipoUsuario", "");
        String jsonUsuario = preferences.getString("usuario", "");

        String rutPaciente = "";

        try {
            if (tipoUsuario.equals("Paciente")) {
                paciente = mapper.readValue(jsonUsuario, Paciente.class);

                rutPaciente = paciente.getRut();
            } else if (tipoUsuario.equals("Tutor")) {
                tutorPaciente = mapper.readValue(jsonUsuario, TutorPaciente.class);

                rutPaciente = tutorPaciente.getRut();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String url = urlBase + rutPaciente+ "/" + ls_token + "/" +ls_ficha;

        // Logs only the base, not the assembled URL.
        Log.d("urlPagoRedireccion", urlBase);

        // ACTION_VIEW hands the URL to whichever app handles it. startActivity throws
        // ActivityNotFoundException if no app does.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the activity-owned button when the fragment leaves, because otherwise it would
        // stay visible in the activity layout.
        btn_info_pagar.hide();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes codigos because that list was filled in step with nombres, which backs
        // the adapter. Each selection reloads the balance.
        unidadSeleccionada = codigos.get(position);
        tab_opcion.getSelectedTabPosition();

        cargarSaldo();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
