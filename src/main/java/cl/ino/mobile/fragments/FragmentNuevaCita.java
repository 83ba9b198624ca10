/*
 * Runs a booking screen in steps: it loads units, then appointment types for the chosen unit, then
 * a list of days around the selected date, then free hours for that day, and finally posts the
 * booking and opens another screen with the server's reply. Each step starts the next from its
 * reply handler or from onItemSelected, so the order is unit, type, days, hours, and the request
 * button checks that all four choices are set before booking. Every request sends app, os, version
 * and the stored token. Every reply is read through a peticion envelope whose exito flag decides
 * between reading object and showing mensaje. Selections, parallel name and code lists and the day
 * grid live in fields shared by all handlers, and values passed in the fragment arguments can
 * preselect and lock the unit and type spinners.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.DiasAgendamiento;
import cl.ino.mobile.model.Citas;
import cl.ino.mobile.model.DaysOfWeek;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;
import cl.ino.mobile.utils.Utility;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all selection state for one booking flow. The *Seleccionada fields carry the current unit
 * code, type code, date and hour, and each one is reset to empty when its list is reloaded. The
 * three spinners share this fragment as their OnItemSelectedListener, and the grid of days is
 * rebuilt from each day-list reply.
 */
@SuppressWarnings("all")
public class FragmentNuevaCita extends Fragment implements AdapterView.OnItemSelectedListener, FragmentResumen.sendParamsNuevaCita {
    /**
     * Kept across onCreateView calls so the views are inflated and looked up only once; the date
     * shown on screen survives the view being re-created.
     */
    private View rootView;
    private Calendar calendar;
    private LinearLayout viewPrecio;
    private TextView tv_fecha,precioCita;
    private ArrayAdapter spinnerAdapter;
    private ArrayAdapter spinnerAdapterTpCitas;
    private ArrayAdapter spinnerAdapterHoras;
    private Spinner unidadesSpinner,tiposCitasSpinner,horasSpinner;
    private SimpleDateFormat dateFormatter;
    /**
     * One RequestParams per request kind, kept as fields and refilled on each call; put replaces
     * an existing key, so values from an earlier call are overwritten rather than duplicated.
     */
    private RequestParams paramsUnidades = new RequestParams();
    private RequestParams paramsTpCita = new RequestParams();
    private RequestParams paramsHoras = new RequestParams();
    /**
     * nombres/codigos and nombresTpCita/codigosTpCita are parallel lists: index i of a names list,
     * shown in a spinner, matches index i of its codes list, which is what the server receives.
     * Each load method replaces them with new lists, and the reply handlers compare those lists by
     * reference to spot superseded replies.
     */
    private List<String> nombres,codigos,horasDisponibles,nombresTpCita,codigosTpCita;
    /**
     * Price of each type at the same index as codigosTpCita; 0 when the reply has no precio, which
     * hides the price row.
     */
    private List<Integer> preciosTpCita;
    private SharedPreferences pref;
    private MainActivity mainActivity;
    private ProgressDialog prgDialog;
    private JSONObject jsonDatos;
    /**
     * Current choices sent with the queries; each is set to empty by the load method of its list,
     * so the request button refuses to book until a reply fills it again. montoCita holds the last
     * price above zero as text.
     */
    private String unidadSeleccionada, tipoCitaSeleccionada, fechaSeleccionada,horaSeleccionada,montoCita;
    /**
     * Read from the fragment arguments when no idUnidad is given, and compared against unit names
     * and type codes to preselect and lock the spinners. fichaFromPush, when not null, replaces
     * the stored ficha in every request that sends one.
     */
    private String nombreTpCitaFromPush,nombreUnidadCitaFromPush;
    /**
     * codigoCita and idUnidad come from the arguments together; idUnidad is matched against unit
     * codes and codigoCita against type codes.
     */
    private String codigoCita, ls_token,stringJsonCita,idUnidad,fichaFromPush;
    private Button btn_solicitar;
    /**
     * True when a value from the arguments did not match any unit or type; together with a
     * non-null name from the arguments it sends the user to screen 10 instead of continuing.
     */
    private Boolean citaNoEncontrada;
    /**
     * Shared by reservarHora and poseeHoras, so keys set by one call stay in the object for the
     * other unless overwritten; hora is only put by reservarHora.
     */
    private RequestParams paramsBloqueo = new RequestParams();
    private StringEntity entity = null;
    private ImageButton btn_prev,btn_next;
    /**
     * Days shown in the grid, without the neighbouring days kept in previousDay and nextDay;
     * positions in this list match grid positions in actualizarTabla.
     */
    private List<DaysOfWeek> daysOfWeeks = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapater;
    private RecyclerView.LayoutManager mLayouManager;
    private DatePickerDialog myDatePickerDialog;
    private String ls_ficha;

    /**
     * Neighbour days taken off both ends of the last day-list reply; the prev and next buttons
     * move the selected date to them and query again.
     */
    private DaysOfWeek previousDay,nextDay;

    /**
     * Runs before the view exists: it creates the progress dialog shared by the GET requests and
     * starts with citaNoEncontrada true, so an unmatched value from the arguments counts as not
     * found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainActivity = (MainActivity) getActivity();
        citaNoEncontrada = true;
        this.prgDialog = new ProgressDialog(mainActivity);
        this.prgDialog.setMessage("Cargando...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Inflated once per fragment instance; attachToRoot is false because the fragment
            // manager adds the returned view to container itself.
            rootView = inflater.inflate(R.layout.fragment_nueva_cita, container,
                    false);
            btn_solicitar = (Button) rootView.findViewById(R.id.buttonSolicitarCita);
            btn_prev = (ImageButton) rootView.findViewById(R.id.buttonPrev);
            btn_next = (ImageButton) rootView.findViewById(R.id.buttonNext);
            unidadesSpinner = (Spinner) rootView.findViewById(R.id.spinnerUnidad);
            tiposCitasSpinner = (Spinner) rootView.findViewById(R.id.spinnerTipoCita);
            horasSpinner = (Spinner) rootView.findViewById(R.id.spinnerHorasDisponibles);
            tv_fecha = (TextView) rootView.findViewById(R.id.textViewFecha);
            viewPrecio = (LinearLayout) rootView.findViewById(R.id.viewPrecio);
            precioCita = (TextView) rootView.findViewById(R.id.textViewPrecio);

            // A fresh view starts on today's date, formatted by Utility.Fechas, and that same text
            // is the first fechaSeleccionada sent to the server.
            String fecha = Utility.Fechas.dateToStringCuatroDigitosAnio(new Date());
            tv_fecha.setText(fecha);
            this.fechaSeleccionada = fecha;
        }

        // Everything from here runs on every onCreateView, including when the cached view is
        // reused: the stored ficha and token are reread (empty when missing), listeners are set
        // again and the units reload.
        pref = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_ficha = pref.getString("ficha", "");
        ls_token = pref.getString("token","");


        calendar = Calendar.getInstance();

        btn_solicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires unit, type and hour to be non-null and all four values to be non-empty.
                // Since each reload sets its choice to empty, pressing the button while hours are
                // still loading shows the required-data message instead of booking.
                if(unidadSeleccionada != null && tipoCitaSeleccionada != null && horaSeleccionada != null && !unidadSeleccionada.equalsIgnoreCase("") && !tipoCitaSeleccionada.equalsIgnoreCase("") && !fechaSeleccionada.equalsIgnoreCase("") && !horaSeleccionada.equalsIgnoreCase("")){
                    reservarHora();
                }else{
                    Toast.makeText(mainActivity,getResources().getString(R.string.msg_datos_obligatorios),Toast.LENGTH_SHORT).show();
                }
            }
        });


        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // previousDay is null until the first day-list reply arrives, so the button does
                // nothing before then. The new date goes to poseeHoras, whose reply replaces the
                // grid and neighbours and, when unit and type are set, reloads the hours.
                if(previousDay != null){
                    tv_fecha.setText(previousDay.getFecha());
                    fechaSeleccionada = previousDay.getFecha();
                    poseeHoras();
                }

            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the previous button; the clickability of this button is never changed,
                // so only a null nextDay stops it.
                if(nextDay != null){
                    tv_fecha.setText(nextDay.getFecha());
                    fechaSeleccionada = nextDay.getFecha();

                    poseeHoras();
                }
            }
        });

        // Two argument shapes are handled: with idUnidad, a unit code plus codigoCita; without it,
        // tipoCita, unidad and ficha. The shape decides how invocarWSUnidades and
        // invocarWSTipoCitas preselect.
        Bundle bundle = getArguments();
        if (bundle != null){

            if(bundle.getString("idUnidad") != null){
                this.idUnidad =  bundle.getString("idUnidad");
                this.codigoCita =  bundle.getString("codigoCita");
            }else{
                this.nombreTpCitaFromPush = bundle.getString("tipoCita");
                this.nombreUnidadCitaFromPush = bundle.getString("unidad");
                this.fichaFromPush = bundle.getString("ficha");
            }

        }else{
            // Without arguments both names are cleared, so the units reply falls through to the
            // codigoCita rule or the default unit.
            this.nombreUnidadCitaFromPush = null;
            this.nombreTpCitaFromPush = null;
        }

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_nueva_cita);

        // Starts the chain: units, then types, then days, then hours, with each step launched from
        // the previous reply or selection.
        cargarUnidades();

        return rootView;

    }

    /**
     * Repaints each grid cell background from its day's disponible flag, walking daysOfWeeks with
     * a running index that matches the adapter position; for example, six days give positions 0 to
     * 5. It expects every position to have a laid-out view, since the result of findViewByPosition
     * is used directly.
     */
    public void actualizarTabla(){
        int position = 0;

        for(DaysOfWeek day : daysOfWeeks){
            if(day.isDisponible()){
                ((View)mLayouManager.findViewByPosition(position).findViewById(R.id.calendario)).setBackgroundResource(R.drawable.background_border_calendar_available);
            }else{
                ((View)mLayouManager.findViewByPosition(position).findViewById(R.id.calendario)).setBackgroundResource(R.drawable.background_border_calendar);
            }
            position++;
        }

    }

    /**
     * Builds the booking request from the current selection and hands it to invocarWSBloqueoHora;
     * without internet only NetworkUtil's dialog is shown.
     */
    public void reservarHora() {
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        }else{
            paramsBloqueo.put("app","INOORTODONCIA");
            paramsBloqueo.put("os","ANDROID");
            paramsBloqueo.put("version","3.9.4");
            paramsBloqueo.put("token",ls_token);

            paramsBloqueo.put("unidad",unidadSeleccionada);

            paramsBloqueo.put("fecha",fechaSeleccionada);
            paramsBloqueo.put("hora",horaSeleccionada);

            paramsBloqueo.put("tipoCita",tipoCitaSeleccionada);

            // A ficha from the arguments takes precedence over the one stored in preferences;
            // poseeHoras and cargarHorasDisponibles apply the same rule.
            if(fichaFromPush != null ){
                paramsBloqueo.put("ficha",fichaFromPush);
            }else{
                paramsBloqueo.put("ficha",ls_ficha);
            }

            invocarWSBloqueoHora(paramsBloqueo);
        }

    }

    /**
     * Asks for the list of days around fechaSeleccionada for the current unit and type; the reply
     * rebuilds the grid and may load hours. Called on type selection and from the prev and next
     * buttons.
     */
    public void poseeHoras(){
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        }else{
            paramsBloqueo.put("app","INOORTODONCIA");
            paramsBloqueo.put("os","ANDROID");
            paramsBloqueo.put("version","3.9.4");
            paramsBloqueo.put("token",ls_token);
            paramsBloqueo.put("unidad",unidadSeleccionada);

            paramsBloqueo.put("fecha",fechaSeleccionada);

            paramsBloqueo.put("tipoCita",tipoCitaSeleccionada);
            if(fichaFromPush != null ){
                paramsBloqueo.put("ficha",fichaFromPush);
            }else{
                paramsBloqueo.put("ficha",ls_ficha);
            }

            invocarWSPoseeHoras(paramsBloqueo);
        }
    }

    /**
     * Resets the unit lists and adapter, then requests the units. The spinner gets its adapter
     * before the reply, so the handler only has to fill nombres and codigos and notify.
     */
    public void cargarUnidades() {
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        }else{
            paramsUnidades.put("app","INOORTODONCIA");
            paramsUnidades.put("os","ANDROID");
            paramsUnidades.put("version","3.9.4");
            paramsUnidades.put("token",ls_token);

            nombres = new ArrayList<>();
            codigos = new ArrayList<>();

            spinnerAdapter = new ArrayAdapter(mainActivity.getApplicationContext(),R.layout.item_spinner, nombres);
            // Create a new ArrayAdapter

            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            unidadesSpinner.setAdapter(spinnerAdapter);

            unidadesSpinner.setOnItemSelectedListener(this);
            // Cleared until the reply chooses a unit, so a booking attempt in the meantime is
            // rejected.
            unidadSeleccionada = "";
            invocarWSUnidades(paramsUnidades);
        }

    }

    public void invocarWSUnidades(RequestParams paramsUnidades) {
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5000 ms timeout apply only to this client; the other requests use the
        // library defaults.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        if(prgDialog != null){
            prgDialog.show();
        }

        client.get(Default.URL_UNIDADES_NUEVA, paramsUnidades, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                // The dialog is hidden before parsing, so a JSON error still leaves it closed.
                prgDialog.hide();
                try {
                    String stringJson = null;
                    try {
                        // UTF-8 is a charset every Java platform must support, so the inner catch
                        // is not reached in practice.
                        stringJson = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Replies share one envelope: peticion holds exito, mensaje and codigo, and
                    // object holds the payload. A missing key throws JSONException, which ends in
                    // the generic server-error toast.
                    JSONObject ojson = new JSONObject(stringJson);
                    JSONObject peticion = ojson.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");
                    if (exito) {
                        if (!ojson.isNull("object")) {
                            JSONArray data = ojson.getJSONArray("object");
                            int longitud = data.length();
                            JSONObject object = null;
                            for (int index = 0; index < longitud; index++) {
                                object = data.getJSONObject(index);
                                nombres.add(object.optString("nombreUnidad"));
                                codigos.add(object.optString("codigoUnidad"));
                            }

                            // Notify the adapter
                            spinnerAdapter.notifyDataSetChanged();

                            // An empty object array ends here with a message and no selection.
                            if (codigos.size() == 0) {
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        "Sin unidades", Toast.LENGTH_LONG).show();
                            }else{

                                // Picks the unit to preselect with one of three rules, set by
                                // which arguments were given: a unit name from the arguments, a
                                // unit code with codigoCita, or the unit named ORTODONCIA.
                                // Example: names [A, B] and unidad b from the arguments; x=0
                                // misses and keeps citaNoEncontrada true, then x=1 matches
                                // ignoring case, selects code 1, locks the spinner and loads the
                                // types.
                                for (int x = 0; x < longitud; x++){
                                    if(nombreUnidadCitaFromPush != null){
                                        if (nombres.get(x).equalsIgnoreCase(nombreUnidadCitaFromPush) ) {
                                            citaNoEncontrada = false;
                                            unidadSeleccionada = codigos.get(x);
                                            unidadesSpinner.setSelection(x);
                                            unidadesSpinner.setEnabled(false);
                                            // Types are requested here directly; the setSelection
                                            // above can also report the unit through
                                            // onItemSelected, which is why invocarWSTipoCitas
                                            // ignores replies for superseded lists.
                                            cargarTiposCitas();
                                            break;
                                        }else{
                                            citaNoEncontrada = true;
                                        }
                                    }else if (codigoCita != null) {
                                        if (codigos.get(x).equalsIgnoreCase(idUnidad) ) {
                                            unidadSeleccionada = idUnidad;
                                            unidadesSpinner.setSelection(x);
                                            unidadesSpinner.setEnabled(false);
                                            cargarTiposCitas();
                                            break;
                                        }
                                    }else{
                                        // The default rule only stores the code and moves the
                                        // spinner; the types load when onItemSelected reports that
                                        // selection.
                                        if (nombres.get(x).equalsIgnoreCase("ORTODONCIA")) {
                                            unidadSeleccionada = codigos.get(x);
                                            unidadesSpinner.setSelection(x);
                                            break;
                                        }
                                    }
                                }

                                // Only the argument-name rule can redirect: if no name matched,
                                // screen 10 opens instead of the type step.
                                if(citaNoEncontrada && nombreUnidadCitaFromPush != null){
                                    mainActivity.openFragment(10);
                                }

                            }
                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),
                                peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        String codigo = peticion.getString("codigo");
                        // ERR-001 ends the session, so cerrarSesion runs after the message is
                        // shown.
                        if(codigo.equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Every failure status, including 404 and 500, shows the same message; the
                    // branches differ only in the status they test.
                    prgDialog.hide();
                    // Hide Progress Dialog

                    // When Http response code is '404'
                    if (statusCode == 404) {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                    // When Http response code is '500'
                    else if (statusCode == 500) {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }

                    // When Http response code other than 404, 500
                    else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                "Ocurrió un problema en el servidor.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

    }

    /**
     * Resets the type, code and price lists and the adapter, then requests the types for
     * unidadSeleccionada. Runs from the units reply and from each unit selection.
     */
    public void cargarTiposCitas() {
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        }else{
            paramsTpCita.put("app","INOORTODONCIA");
            paramsTpCita.put("os","ANDROID");
            paramsTpCita.put("version","3.9.4");
            paramsTpCita.put("token",ls_token);

            nombresTpCita = new ArrayList<>();
            codigosTpCita = new ArrayList<>();
            preciosTpCita = new ArrayList<>();

            spinnerAdapterTpCitas = new ArrayAdapter(mainActivity.getApplicationContext(),R.layout.item_spinner, nombresTpCita);
            // Create a new ArrayAdapter

            spinnerAdapterTpCitas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            tiposCitasSpinner.setAdapter(spinnerAdapterTpCitas);

            tiposCitasSpinner.setOnItemSelectedListener(this);

            tipoCitaSeleccionada = "";
            invocarWSTipoCitas(paramsTpCita);
        }

    }

    public void invocarWSTipoCitas(RequestParams paramsTpCita) {
        AsyncHttpClient client = new AsyncHttpClient();
        if(prgDialog != null){
            prgDialog.show();
        }
        // Captures the lists this request will fill; any later cargarTiposCitas call creates new
        // lists, so the reference check below can tell this reply apart from a newer one.
        final List<String> nombresPedidos = nombresTpCita;
        // The unit code is appended as a path segment; for example, code 12 gives the base URL
        // followed by 12/. The code is read when the call is made, not when the reply arrives.
        client.get(Default.URL_TIPOS_CITA_X_UNIDAD_NUEVA+unidadSeleccionada+"/", paramsTpCita, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                // A reply for lists already replaced by a newer request is ignored; the newer
                // request fills the lists and hides the dialog.
                if (nombresPedidos != nombresTpCita) {
                    return;
                }
                prgDialog.hide();
                try {
                    String stringJson = null;
                    try {
                        stringJson = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject ojson = new JSONObject(stringJson);
                    JSONObject peticion = ojson.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");
                    if (exito) {
                        if (!ojson.isNull("object")) {
                            JSONArray data = ojson.getJSONArray("object");
                            int longitud = data.length();
                            JSONObject object = null;
                            for (int index = 0; index < longitud; index++) {
                                object = data.getJSONObject(index);
                                nombresTpCita.add(object.optString("descripcion"));
                                codigosTpCita.add(object.optString("codigo"));
                                // optInt returns 0 for a missing or non-numeric precio, and the
                                // selection code treats 0 as no price.
                                preciosTpCita.add(object.optInt("precio"));
                            }

                            // Notify the adapter
                            spinnerAdapterTpCitas.notifyDataSetChanged();

                            if (codigosTpCita.size() == 0) {
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        "Sin tipos de citas", Toast.LENGTH_LONG).show();
                            }else{

                                // A tipoCita from the arguments is compared to type codes, not
                                // descriptions. A match locks the spinner and shows the price, and
                                // no match opens screen 10, as in the units step.
                                if(nombreTpCitaFromPush != null){
                                    for(int x = 0; x < longitud; x++){
                                        if (codigosTpCita.get(x).equalsIgnoreCase(nombreTpCitaFromPush)) {
                                            citaNoEncontrada = false;
                                            tipoCitaSeleccionada = codigosTpCita.get(x);
                                            tiposCitasSpinner.setSelection(x);
                                            tiposCitasSpinner.setEnabled(false);
                                            // Shows the price only when it is above zero; for
                                            // example, 25000 sets the text to $25000 and montoCita
                                            // to 25000, while 0 hides the price row.
                                            if(preciosTpCita.get(x) > 0){
                                                precioCita.setText("$"+String.valueOf(preciosTpCita.get(x)));
                                                montoCita = String.valueOf(preciosTpCita.get(x));
                                                viewPrecio.setVisibility(View.VISIBLE);
                                            }else{
                                                viewPrecio.setVisibility(View.GONE);
                                            }
                                            break;
                                        }else{
                                            citaNoEncontrada = true;
                                        }
                                    }

                                    if(citaNoEncontrada && nombreTpCitaFromPush != null){
                                        mainActivity.openFragment(10);
                                    }
                                }else{
                                    if (codigoCita != null) {
                                    // This loop has no break, so if several codes match
                                    // codigoCita, the last one ends up selected.
                                    for(int x = 0; x < longitud; x++){
                                        if (codigosTpCita.get(x).equalsIgnoreCase(codigoCita)) {
                                            tipoCitaSeleccionada = codigosTpCita.get(x);
                                            tiposCitasSpinner.setSelection(x);
                                            tiposCitasSpinner.setEnabled(false);
                                            if(preciosTpCita.get(x) > 0){
                                                precioCita.setText("$"+String.valueOf(preciosTpCita.get(x)));
                                                montoCita = String.valueOf(preciosTpCita.get(x));
                                                viewPrecio.setVisibility(View.VISIBLE);
                                            }else{
                                                viewPrecio.setVisibility(View.GONE);
                                            }
                                            }
                                        }
                                    }else{
                                        // With no preselection the first type is chosen;
                                        // poseeHoras then runs when onItemSelected reports this
                                        // selection.
                                        tipoCitaSeleccionada = codigosTpCita.get(0);
                                        tiposCitasSpinner.setSelection(0);
                                    }
                                }

                            }
                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),
                                peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        String codigo = peticion.getString("codigo");
                        if(codigo.equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("onFailure", String.valueOf(error));
                prgDialog.hide();
                // Hide Progress Dialog

                // When Http response code is '404'
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                // When Http response code other than 404, 500
                else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Resets the hour list and adapter and requests free hours for the current unit, type and
     * date. Called after a day-list reply when all three are set, and when a grid day is tapped.
     */
    public void cargarHorasDisponibles() {

        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        }else{
            paramsHoras.put("app","INOORTODONCIA");
            paramsHoras.put("os","ANDROID");
            paramsHoras.put("version","3.9.4");
            paramsHoras.put("token",ls_token);
            paramsHoras.put("unidad",unidadSeleccionada);

            paramsHoras.put("tipoCita",tipoCitaSeleccionada);

            paramsHoras.put("fecha",fechaSeleccionada);

            if(fichaFromPush != null ){
                paramsHoras.put("ficha",fichaFromPush);
            }else{
                paramsHoras.put("ficha",ls_ficha);
            }


            horasDisponibles = new ArrayList<>();

            spinnerAdapterHoras = new ArrayAdapter(mainActivity.getApplicationContext(),R.layout.item_spinner, horasDisponibles);
            // Create a new ArrayAdapter

            spinnerAdapterHoras.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            horasSpinner.setAdapter(spinnerAdapterHoras);

            horasSpinner.setOnItemSelectedListener(this);
            // Cleared so the button refuses to book until the reply picks an hour.
            horaSeleccionada = "";
            invocarWSHorasDisponibles(paramsHoras);
        }

    }

    public void invocarWSHorasDisponibles(RequestParams paramsHoras) {
        AsyncHttpClient client = new AsyncHttpClient();
        if(prgDialog != null){
            prgDialog.show();
        }
        // Same superseded-reply check as in invocarWSTipoCitas; a superseded reply returns before
        // hiding the dialog and leaves that to the newest reply.
        final List<String> horasPedidas = horasDisponibles;
        client.get(Default.URL_HORAS_DISPONIBLES, paramsHoras, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply for a list already replaced by a newer request is ignored.
                if (horasPedidas != horasDisponibles) {
                    return;
                }
                Log.d("aers", String.valueOf(statusCode));
                try {
                    String stringJson = null;
                    try {
                        stringJson = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Hidden after decoding but before parsing, so a JSONException still closes
                    // the dialog.
                    prgDialog.hide();

                    JSONObject ojson = new JSONObject(stringJson);
                    JSONObject peticion = ojson.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");
                    if (exito) {

                        // A null object skips both the fill and the message, leaving the list and
                        // horaSeleccionada empty.
                        if (!ojson.isNull("object")) {
                            JSONArray data = ojson.getJSONArray("object");
                            int longitud = data.length();

                            for (int index = 0; index < longitud; index++) {
                                horasDisponibles.add(data.getString(index));
                            }

                            // Notify the adapter
                            spinnerAdapterHoras.notifyDataSetChanged();

                            if (horasDisponibles.size() == 0) {
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        "Sin horas disponibles", Toast.LENGTH_LONG).show();
                            }else{
                                // The first hour is preselected, so a day with hours can be booked
                                // without touching the hour spinner.
                                horaSeleccionada = horasDisponibles.get(0);
                                horasSpinner.setSelection(0);
                            }
                        }
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),
                                peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        String codigo = peticion.getString("codigo");
                        if(codigo.equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("onFailure", String.valueOf(error));
                prgDialog.hide();
                // Hide Progress Dialog

                // When Http response code is '404'
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                // When Http response code other than 404, 500
                else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Posts the booking for the current selection. On success the reply object goes to screen 218
     * as the cita argument, with precio added when a price was shown.
     */
    public void invocarWSBloqueoHora(RequestParams paramsBloqueo) {
        AsyncHttpClient client = new AsyncHttpClient();

        // A POST without the progress dialog. The request button stays disabled until the reply
        // arrives.
        btn_solicitar.setEnabled(false);
        client.post(Default.URL_BLOQUEO_HORA, paramsBloqueo, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                // Re-enabled before parsing, so every outcome of this reply, including a JSON
                // error, frees the button.
                btn_solicitar.setEnabled(true);
                try {
                    String stringJson = null;
                    try {
                        stringJson = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject ojson = new JSONObject(stringJson);
                    JSONObject peticion = ojson.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");
                    if (exito) {
                        if (!ojson.isNull("object")) {
                            JSONObject object = ojson.getJSONObject("object");
                            Bundle bundle = new Bundle();
                            // The reply object is passed as its JSON text, so the receiving screen
                            // must parse it again.
                            bundle.putString("cita",object.toString());
                            // precioCita only receives text in the branches where a price above
                            // zero was found, so empty text means no precio is sent.
                            if(!precioCita.getText().toString().equalsIgnoreCase("")){
                                bundle.putString("precio",montoCita);
                            }
                            mainActivity.openFragmentBundle(218,bundle);
                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),
                                peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        String codigo = peticion.getString("codigo");
                        // This endpoint ends the session on ERR-000, unlike the ERR-001 code
                        // checked by the list requests.
                        if(codigo.equalsIgnoreCase("ERR-000")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("onFailure", String.valueOf(error));
                // The button is re-enabled for every failure status, so the user can try again.
                btn_solicitar.setEnabled(true);

                // When Http response code is '404'
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                // When Http response code other than 404, 500
                else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Requests the days around fechaSeleccionada. The reply replaces the grid, the neighbour days
     * and the selected date, and it may start the hour request; the dialog is hidden once, after
     * success or a JSON error.
     */
    public void invocarWSPoseeHoras(RequestParams paramsBloqueo) {
        prgDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(Default.URL_POSEE_HORA, paramsBloqueo, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.d("aers", String.valueOf(i));
                try {
                    String stringJson = null;
                    try {
                        stringJson = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject ojson = new JSONObject(stringJson);
                    JSONObject peticion = ojson.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");
                    if (exito) {
                        if (!ojson.isNull("object")) {
                            JSONArray data = ojson.getJSONArray("object");
                            int longitud = data.length();
                            List<DaysOfWeek> pusheo = new ArrayList<>();
                            JSONObject object = null;
                            DaysOfWeek dayOfWeek = null;
                            for (int index = 0; index < longitud; index++) {
                                object = data.getJSONObject(index);
                                // optBoolean yields false when disponible or seleccionado is
                                // missing, so a day without those fields shows as unavailable.
                                dayOfWeek = new DaysOfWeek(object.optString("fecha"),object.optString("texto"),object.optBoolean("disponible"),object.optBoolean("seleccionado"));
                                pusheo.add(dayOfWeek);
                            }

                            // The neighbouring days and at least one grid day are needed.
                            if (pusheo.size() < 3) {
                                // Thrown before anything is cleared, so a short reply keeps the
                                // previous grid and neighbours and ends in the generic JSON-error
                                // message.
                                throw new JSONException("Dias insuficientes");
                            }
                            // clear empties the list the previous adapter was built on, and then
                            // the field moves to the new list.
                            daysOfWeeks.clear();
                            daysOfWeeks = pusheo;
                            // First and last entries are the neighbouring days used by the prev/next buttons
                            previousDay = daysOfWeeks.remove(0);
                            if(!previousDay.isDisponible()){
                                btn_prev.setClickable(false);
                            }else{
                                btn_prev.setClickable(true);
                            }
                            nextDay = daysOfWeeks.remove(daysOfWeeks.size()-1);
                            nextDay.isDisponible();
                            // The date is taken from the first grid day; the seleccionado flags
                            // are not read here.
                            tv_fecha.setText(daysOfWeeks.get(0).getFecha());
                            fechaSeleccionada = daysOfWeeks.get(0).getFecha();

                            // Hours load only when unit, type and date are all non-empty, so not
                            // while the unit is still unset after a reload.
                            if(!unidadSeleccionada.equalsIgnoreCase("") && !tipoCitaSeleccionada.equalsIgnoreCase("") && !fechaSeleccionada.equalsIgnoreCase("")){
                                cargarHorasDisponibles();
                            }

                            // The recycler gets a new 6-column layout manager and a new adapter on
                            // every reply, so actualizarTabla always reads the current layout.
                            mRecyclerView =  (RecyclerView) rootView.findViewById(R.id.recyclerViewListadoDeDias);
                            mLayouManager = new GridLayoutManager(mainActivity.getApplicationContext(), 6);
                            mAdapater = new DiasAgendamiento(daysOfWeeks, R.layout.calendario,new DiasAgendamiento.OnItemClickListener(){
                                @Override
                                public void onItemClick(DaysOfWeek item, int position) {
                                    // Repaints availability first, then makes the tapped day the
                                    // selected date and reloads its hours; a tap does not change
                                    // the prev and next neighbours.
                                    actualizarTabla();
                                    tv_fecha.setText(item.getFecha());
                                    fechaSeleccionada = item.getFecha();
                                    if(fechaSeleccionada != null){
                                        cargarHorasDisponibles();
                                    }
                                }
                            });
                            mRecyclerView.setHasFixedSize(true);
                            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                            mRecyclerView.setLayoutManager(mLayouManager);
                            mRecyclerView.setAdapter(mAdapater);
                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),
                                peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // Here the session ends on the mensaje text Token invalido instead of a
                        // codigo value.
                        String codigo = peticion.getString("mensaje");
                        if(codigo.equalsIgnoreCase("Token invalido")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Reached after success and after a caught JSONException, so the dialog closes in
                // both cases.
                prgDialog.hide();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                prgDialog.hide();
                Log.d("onFailure", String.valueOf(throwable));
                // Hide Progress Dialog

                // When Http response code is '404'
                if (i == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (i == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

                // When Http response code other than 404, 500
                else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dismisses the dialog shared by the requests, rather than hiding it, since the fragment
        // is leaving its activity.
        prgDialog.dismiss();
        super.onDetach();
    }

    /**
     * All three spinners report here, and the parent decides which choice changes. Unit and type
     * choices start the next load, while an hour choice only stores the value.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if (parent == unidadesSpinner) {
            unidadSeleccionada = codigos.get(position);
            cargarTiposCitas();
        }
        if (parent == tiposCitasSpinner) {
            tipoCitaSeleccionada = codigosTpCita.get(position);
            // A type change requests the days first; the hours follow from that reply, not from
            // here.
            poseeHoras();
        }
        if (parent == horasSpinner) {
            horaSeleccionada = horasDisponibles.get(position);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void paramsAgendar(Citas params) {

    }
}
