/*
 * Shows the patient's current aligner on a five-step indicator, lets the user edit and submit
 * their address and phone, and shows their account balance with a payment link. onCreateView binds
 * the views, reads the session from the "inoPreferences" SharedPreferences and builds shared query
 * params. It then starts three independent requests: personal data, aligner state and balance. A
 * successful personal-data response saves the fields to preferences and starts a chain: area
 * codes, then cities, then the comunas of the selected city. The edit button toggles
 * flagActualizando between locked fields and edit mode, and a second press validates, confirms and
 * posts the data.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Direccion;
import cl.ino.mobile.model.IdNameModel;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.warkiz.widget.IndicatorSeekBar;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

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
 * Acts as its own TextWatcher for the phone field and its own OnItemSelectedListener for the city,
 * comuna and area-code spinners. Each callback works out the source of the event itself.
 */
public class FragmentAlineadoresEnProceso extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * Caches the widgets looked up in onCreateView so the listeners and response handlers can
     * reach them without calling findViewById again.
     */
    static class ViewHolder {
        ImageView fase1,fase2,fase3,fase4,fase5;
        LinearLayout detalleEstadoCuenta;
        Spinner spinnerCiudad, spinnerComuna, spinnerCodigo;
        TextView estadoAlineador, numInvalidoMsj,nAlineador,estadoCuenta,textoSaldo;
        EditText direccionTO,telefono;
        ImageButton actualizar ;
        IndicatorSeekBar progresoAlineador;
        Button btnPagar;
        RelativeLayout layoutDeuda, layoutAlDia;
    }

    /**
     * One holder lives for the whole fragment instance. Its fields are overwritten each time the
     * layout is inflated again.
     */
    private ViewHolder holder = new ViewHolder();


    /**
     * Set to null in onDestroyView, so the next onCreateView inflates a fresh layout instead of
     * reusing one that belonged to the old view hierarchy.
     */
    private View rootView;
    /**
     * Assigned by a cast in onCreateView. Every response handler uses it for toasts, drawables and
     * session calls, so those handlers assume onCreateView has already run.
     */
    private MainActivity mainActivity;
    /**
     * When flagActualizando is false, the fields are locked and the edit icon is shown; when true,
     * the fields are editable and the next button press validates and submits. primeraLlamada
     * stays true until the first city selection, which keeps the saved comuna; later city changes
     * fall back to the first comuna.
     */
    private Boolean flagActualizando, primeraLlamada;
    /*DATA DE WEBSERVICE*/
    private RequestParams params, paramsSaldo;
    /**
     * Shared by the aligner-state request and dismissed in onDetach. invocarWSActualizarDatos uses
     * its own local dialog instead.
     */
    private ProgressDialog prgDialog;
    /**
     * Each adapter is built over one of the name lists below, by reference, so filling the list
     * and calling notifyDataSetChanged is enough to refresh its spinner.
     */
    private ArrayAdapter spinnerAdapterCiu,spinnerAdapterCom,spinnerAdapterCod;
    /**
     * ciudades and nombresCiudades are filled together in the same loop, so spinner position i
     * maps to name i and model i; onItemSelected relies on that by indexing ciudades with the
     * position.
     */
    private List<IdNameModel> ciudades = new ArrayList<>();
    private List<String> nombresCiudades = new ArrayList<>();
    /**
     * Same pairing as the city lists: a comuna's index in the spinner is its index in comunas.
     */
    private List<IdNameModel> comunas = new ArrayList<>();
    private List<String> nombresComunas = new ArrayList<>();
    /*Códigos de área*/
    private List<IdNameModel> codigos = new ArrayList<>();
    /**
     * Kept index-aligned with codigos, which onItemSelected indexes by spinner position.
     */
    private List<String> nombresCodigos= new ArrayList<>();
    /**
     * Each stays null until its list loads and a match or selection is made. The submit handler
     * shows "Espere un momento" and returns while any of the three is null.
     */
    private IdNameModel ciudadSeleccionada,comunaSeleccionada,codigoSeleccionado;
    /**
     * Starts as an empty Direccion and is replaced by the personal-data response. It is then used
     * to preselect the city and comuna and to detect whether the user changed anything.
     */
    private Direccion direccionActual = new Direccion();
    /**
     * Used only to parse the stored "usuario" JSON into paciente in onCreateView; other methods
     * create their own ObjectMapper.
     */
    private ObjectMapper objectMapper = new ObjectMapper();


    /*Datos de sesión*/
    private SharedPreferences preferences;
    /**
     * Shared editor for the personal-data response. That response calls commit, which writes
     * synchronously so the reads right after it see the new values.
     */
    private SharedPreferences.Editor editor;
    /*FIN DATA DE WEBSERVICE*/
    private String ls_token;
    /**
     * Read once when the view is created and used only for the aligner-state URL. The balance and
     * personal-data requests read "ficha" from preferences again at call time, and the
     * personal-data response rewrites that key.
     */
    private String ficha;
    /**
     * Parsed from the stored "usuario" JSON. If parsing fails it stays the empty Paciente built
     * just before, and the submit handler then works on that empty object.
     */
    private Paciente paciente;

    /**
     * The fragment framework re-creates fragments through this no-argument constructor, so it must
     * stay public and empty.
     */
    public FragmentAlineadoresEnProceso() {
        // Required empty public constructor
    }


    /**
     * Only delegates to the superclass; all loading happens in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * paramsSaldo is built once per instance here and filled later by cargarSaldo and
     * cargarUrlBase. setRetainInstance keeps this instance and its fields across configuration
     * changes, and the account detail panel starts collapsed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.paramsSaldo = new RequestParams();
        setRetainInstance(true);
        estadoCuenta = false;


    }
    /**
     * Tracks whether the account detail panel is expanded. It is separate from
     * holder.estadoCuenta, which is the TextView that toggles it.
     */
    boolean estadoCuenta;

    /**
     * Clearing rootView before super.onDestroyView forces a fresh inflate on the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        this.rootView = null;
        super.onDestroyView();
    }

    /**
     * Runs on every view creation. It binds the widgets when needed, registers all click
     * listeners, loads the session from preferences, sets up the spinner adapters with locked
     * fields, and starts the three initial requests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflo el view si este es nulo
        if(this.rootView == null) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            this.rootView = inflater.inflate(R.layout.fragment_alineadores_en_proceso, container, false);
            //Defino el holder con los ViewGroups que voy a ocupar
            this.holder.fase1 = this.rootView.findViewById(R.id.fase1);
            this.holder.fase2 = this.rootView.findViewById(R.id.fase2);
            this.holder.fase3 = this.rootView.findViewById(R.id.fase3);
            this.holder.fase4 = this.rootView.findViewById(R.id.fase4);
            this.holder.fase5 = this.rootView.findViewById(R.id.fase5);

            this.holder.spinnerCiudad = this.rootView.findViewById(R.id.ciudades);
            this.holder.spinnerComuna = this.rootView.findViewById(R.id.comunas);
            this.holder.direccionTO = this.rootView.findViewById(R.id.direccionTO);
            this.holder.spinnerCodigo = this.rootView.findViewById(R.id.codVerifTO);
            this.holder.telefono =  this.rootView.findViewById(R.id.telefonoTO);
            this.holder.numInvalidoMsj = this.rootView.findViewById(R.id.telefonoInvalidoTO);
            this.holder.actualizar = this.rootView.findViewById(R.id.buttonActualizarTO);
            this.holder.estadoAlineador = this.rootView.findViewById(R.id.estadoAlineador);
            this.holder.nAlineador = this.rootView.findViewById(R.id.nAlineador);
            this.holder.progresoAlineador = this.rootView.findViewById(R.id.indicatorAlineador);
            this.holder.btnPagar = this.rootView.findViewById(R.id.pagarTeleortodoncia);
            this.holder.textoSaldo = this.rootView.findViewById(R.id.textoDeuda);
            this.holder.layoutDeuda = this.rootView.findViewById(R.id.layoutPago);
            this.holder.layoutAlDia = this.rootView.findViewById(R.id.layoutAlDia);
            this.holder.estadoCuenta = this.rootView.findViewById(R.id.estadoCuenta);
            this.holder.detalleEstadoCuenta = this.rootView.findViewById(R.id.detalleEstadoCuenta);
        }
        // Resetting edit mode and the first-selection marker here matches the locked fields set
        // further down. Without it, a retained instance could come back in edit mode with disabled
        // fields.
        this.flagActualizando = false;
        primeraLlamada = true;



        // Toggles the account detail panel and swaps the arrow drawable. estadoCuenta records the
        // current state so the next click does the opposite.
        holder.estadoCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!estadoCuenta){

                    estadoCuenta = true;
                    holder.detalleEstadoCuenta.setVisibility(View.VISIBLE);
                    holder.estadoCuenta.setCompoundDrawablesWithIntrinsicBounds(null,null,null,mainActivity.getDrawable(R.drawable.ic_arrow_up));
                }else{
                    holder.detalleEstadoCuenta.setVisibility(View.GONE);
                    estadoCuenta = false;
                    holder.estadoCuenta.setCompoundDrawablesWithIntrinsicBounds(null,null,null,mainActivity.getDrawable(R.drawable.ic_arrow_down));
                }
            }
        });

        // With fields locked, a press only unlocks them. With fields unlocked, it checks in order:
        // a non-empty address, a valid phone, all three selections loaded, and at least one
        // change. Only then does it show the confirmation dialog that performs the post.
        holder.actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagActualizando) {
                    //Verifico habilitar spinner y botón para actualizar
                    if(holder.direccionTO.getText().toString().length()>0){
                        // The visibility of the invalid-number message is the validity flag;
                        // afterTextChanged and the area-code selection keep it in step with
                        // validarTelefono.
                        if(!holder.numInvalidoMsj.isShown()){
                            // The spinner selections arrive asynchronously after the personal
                            // data, codes, cities and comunas load, so a quick press can find them
                            // still null.
                            if(codigoSeleccionado == null || comunaSeleccionada == null || ciudadSeleccionada == null){
                                Toast.makeText(mainActivity, "Espere un momento", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Change detection compares the area code and phone with the stored
                            // preferences, and the comuna, city and street with direccionActual.
                            // All comparisons ignore case, so changing only "Av Uno" to "av uno"
                            // counts as no change. The ids are compared as strings against the
                            // Long values turned into text.
                            if(!codigoSeleccionado.getNombre().equalsIgnoreCase(preferences.getString("codigoArea","")) ||
                                    !holder.telefono.getText().toString().equalsIgnoreCase(preferences.getString("telefono","")) ||
                                    !comunaSeleccionada.getId().equalsIgnoreCase(String.valueOf(direccionActual.getIdComuna())) ||
                                    !ciudadSeleccionada.getId().equalsIgnoreCase(String.valueOf(direccionActual.getIdCiudad())) ||
                                    !holder.direccionTO.getText().toString().equalsIgnoreCase(direccionActual.getCalle())){

                                // The message lists the values about to be sent so the user can
                                // confirm them before anything is posted.
                                final Alert mAlert = new Alert(getContext(), "alerta");
                                mAlert.setTitle("Confirme sus datos");
                                mAlert.setMessage("-Ciudad        :  " + ciudadSeleccionada.getNombre() + "\n"
                                        + "-Comuna     :  " + comunaSeleccionada.getNombre() + "\n"
                                        + "-Dirección   :  " + holder.direccionTO.getText().toString() + "\n"
                                        + "-Teléfono     :  " + codigoSeleccionado.getNombre()+"-"+holder.telefono.getText().toString());
                                mAlert.setPositiveButton("Si");
                                mAlert.setCancelable(false);


                                // Locks the fields and leaves edit mode before building the
                                // request, so they stay locked even when the request fails or
                                // nothing is sent.
                                mAlert.setBtnOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAlert.dismiss();
                                        flagActualizando = false;
                                        holder.spinnerCiudad.setEnabled(false);
                                        holder.spinnerCodigo.setEnabled(false);
                                        holder.spinnerComuna.setEnabled(false);
                                        holder.telefono.setEnabled(false);
                                        holder.direccionTO.setEnabled(false);
                                        holder.actualizar.setImageResource(R.drawable.ic_edit_black_24);
                                        // The stored "usuario" JSON is the logged-in account.
                                        // tipoUsuario decides whether it is read as a Paciente or
                                        // a TutorPaciente.
                                        String usuario = null;
                                        usuario = preferences.getString("usuario", "");
                                        String tipoUsuario = preferences.getString("tipoUsuario", "");
                                        // The spinner ids are strings, and Long.valueOf requires
                                        // them to be numeric to build the new address.
                                        Direccion direccion = new Direccion();
                                        direccion.setIdCiudad(Long.valueOf(ciudadSeleccionada.getId()));
                                        direccion.setIdComuna(Long.valueOf(comunaSeleccionada.getId()));
                                        direccion.setCalle(holder.direccionTO.getText().toString());
                                        TutorPaciente tutor = new TutorPaciente();
                                        ObjectMapper mapper = new ObjectMapper();

                                        try {
                                            // A Paciente account has three cases. With tutelados
                                            // and itself selected, it sends its own record. With
                                            // tutelados and another patient selected, it sends
                                            // that tutelado read from the tutor form of the same
                                            // JSON. With a null or empty tutelados list, it sends
                                            // its own record.
                                            if(tipoUsuario.equals("Paciente")) {
                                                //Es un paciente, por lo tanto debe recolectar la información a actualizar del paciente
                                                //actualizado
                                                if (paciente.getTutelados() != null) {
                                                    if (paciente.getTutelados().size() > 0) {
                                                        // getPacienteSeleccionado holds a ficha, so matching
                                                        // the account's own ficha means the user is editing
                                                        // their own data.
                                                        if(paciente.getPacienteSeleccionado().equals(paciente.getFicha())){
                                                            paciente.setDireccion(direccion);
                                                            paciente.setTelefono(holder.telefono.getText().toString());
                                                            paciente.setCodigoArea(codigoSeleccionado.getNombre());
                                                            // The whole updated patient object is serialized
                                                            // with Jackson and sent as a UTF-8 JSON body.
                                                            StringEntity datos = new StringEntity(mapper.writeValueAsString(paciente), "UTF-8");
                                                            // The session values travel in the query string
                                                            // because the request body is taken up by the JSON.
                                                            String URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                                            invocarWSActualizarDatos(datos, URL);
                                                        }else{
                                                            // The same stored JSON is read again as a
                                                            // TutorPaciente to reach the tutelados list and the
                                                            // selected ficha.
                                                            tutor = mapper.readValue(usuario, TutorPaciente.class);
                                                            // If no tutelado's ficha matches the selected
                                                            // patient, the loop ends without sending anything,
                                                            // although the fields are already locked.
                                                            for(Paciente tutelado : tutor.getTutelados()){
                                                                // Only the tutelado whose ficha is the selected
                                                                // patient is sent.
                                                                if(tutor.getPacienteSeleccionado().equals(tutelado.getFicha())){
                                                                    tutelado.setDireccion(direccion);
                                                                    tutelado.setTelefono(holder.telefono.getText().toString());
                                                                    tutelado.setCodigoArea(codigoSeleccionado.getNombre());
                                                                    StringEntity datos = new StringEntity(mapper.writeValueAsString(tutelado), "UTF-8");
                                                                    String URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                                                    invocarWSActualizarDatos(datos, URL);
                                                                    // Returning right after the send ensures that only
                                                                    // one request is made.
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }else {
                                                        // An empty tutelados list means the account manages
                                                        // no one else, so its own record is updated.
                                                        paciente.setDireccion(direccion);
                                                        paciente.setTelefono(holder.telefono.getText().toString());
                                                        paciente.setCodigoArea(codigoSeleccionado.getNombre());
                                                        StringEntity datos = new StringEntity(mapper.writeValueAsString(paciente), "UTF-8");
                                                        String URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                                        invocarWSActualizarDatos(datos, URL);
                                                    }
                                                } else {
                                                    // A null tutelados list is treated like an empty
                                                    // one.
                                                    paciente.setDireccion(direccion);
                                                    paciente.setTelefono(holder.telefono.getText().toString());
                                                    paciente.setCodigoArea(codigoSeleccionado.getNombre());
                                                    StringEntity datos = new StringEntity(mapper.writeValueAsString(paciente), "UTF-8");
                                                    String URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                                    invocarWSActualizarDatos(datos, URL);
                                                }

                                            }else if(tipoUsuario.equals("Tutor")){
                                                //Es un tutor, por lo tanto debe cargar su información actualizada
                                                tutor = mapper.readValue(usuario, TutorPaciente.class);
                                                // As in the Paciente branch, only the first tutelado
                                                // whose ficha matches is posted, and the listener
                                                // returns at once.
                                                for(Paciente tutelado : tutor.getTutelados()){
                                                    if(tutor.getPacienteSeleccionado().equals(tutelado.getFicha())){
                                                        tutelado.setTelefono(holder.telefono.getText().toString());
                                                        tutelado.setDireccion(direccion);
                                                        tutelado.setCodigoArea(codigoSeleccionado.getNombre());
                                                        StringEntity datos = new StringEntity(mapper.writeValueAsString(tutelado), "UTF-8");
                                                        String URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                                        invocarWSActualizarDatos(datos, URL);
                                                        return;
                                                    }
                                                }
                                            }
                                        } catch (IOException e) {
                                            // Jackson read and write errors only reach the log.
                                            // The fields stay locked and the user gets no message.
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                // The No button has no listener, and flagActualizando stays true,
                                // so the fields remain editable after the user declines.
                                mAlert.setNegativeButton("No");
                                mAlert.setBtNoListener(null);
                                mAlert.show();
                                mAlert.setMessageAlignment(2);
                                mAlert.setHeightLines(90);
                                mAlert.setMessageBackgroundColor(mainActivity.getDrawable(R.drawable.bordes_redondos_delgados));
                                mAlert.setTextoConfirmacion("¿Es correcto?");

                            }else{

                                // Nothing differs from the stored values, so the fields are simply
                                // locked again without contacting the server.
                                final Alert mAlert = new Alert(getContext(), "alerta");
                                mAlert.setTitle("Sin cambios");
                                mAlert.setMessage("No ha realizado cambios");
                                mAlert.setPositiveButton("Ok");
                                mAlert.setBtnOkListener(null);
                                mAlert.show();
                                flagActualizando = false;
                                holder.spinnerCiudad.setEnabled(false);
                                holder.spinnerCodigo.setEnabled(false);
                                holder.spinnerComuna.setEnabled(false);
                                holder.telefono.setEnabled(false);
                                holder.direccionTO.setEnabled(false);
                                holder.actualizar.setImageResource(R.drawable.ic_edit_black_24);
                            }
                        }else{
                            // An invalid number keeps edit mode on so the user can correct it.
                            final Alert mAlert = new Alert(getContext(), "alerta");
                            mAlert.setTitle("Lo sentimos");
                            mAlert.setMessage("El telefono ingresado no es válido");
                            mAlert.setPositiveButton("Ok");
                            mAlert.setBtnOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAlert.dismiss();
                                }
                            });
                            mAlert.show();
                        }
                    }else{
                        // The address is the only field checked for emptiness here; the phone is
                        // covered by the validity message.
                        final Alert mAlert = new Alert(getContext(), "alerta");
                        mAlert.setTitle("Alerta");
                        mAlert.setMessage("Debe ingresar una dirección");
                        mAlert.setPositiveButton("Ok");
                        mAlert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlert.dismiss();
                            }
                        });
                        mAlert.show();
                    }
                }else{
                    // First press: unlock the fields and switch the icon to the confirm drawable.
                    // The next press runs the validation branch above.
                    flagActualizando = true;
                    holder.spinnerCiudad.setEnabled(true);
                    holder.spinnerCodigo.setEnabled(true);
                    holder.spinnerComuna.setEnabled(true);
                    holder.telefono.setEnabled(true);
                    holder.direccionTO.setEnabled(true);
                    holder.actualizar.setImageResource(R.drawable.ic_exito);
                }
            }
        });

        // Each phase icon shows a fixed description of its step. The icons have no link to the
        // progress value set by invocarEstadoAlineador.
        holder.fase1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Alert mAlert = new Alert(getContext(), "alerta");
                mAlert.setTitle("Solicitud");
                mAlert.setMessage("A la espera de solicitud de fabricación");
                mAlert.setPositiveButton("Ok");
                mAlert.setBtnOkListener(null);
                mAlert.show();
            }
        });

        holder.fase2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Alert mAlert = new Alert(getContext(), "alerta");
                mAlert.setTitle("Fabricación");
                mAlert.setMessage("Alineador en proceso de fabricación");
                mAlert.setPositiveButton("Ok");
                mAlert.setBtnOkListener(null);
                mAlert.show();
            }
        });

        holder.fase3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Alert mAlert = new Alert(getContext(), "alerta");
                mAlert.setTitle("Alineador listo para retiro");
                mAlert.setMessage("El alineador esta listo para ser despachado");
                mAlert.setPositiveButton("Ok");
                mAlert.setBtnOkListener(null);
                mAlert.show();
            }
        });

        holder.fase4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Alert mAlert = new Alert(getContext(), "alerta");
                mAlert.setTitle("Alineador en camino");
                mAlert.setMessage("El alineador esta en camino a su direccion.");
                mAlert.setPositiveButton("Ok");
                mAlert.setBtnOkListener(null);
                mAlert.show();
            }
        });
        holder.fase5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Alert mAlert = new Alert(getContext(), "alerta");
                mAlert.setTitle("Alineador entregado");
                mAlert.setMessage("El alineador ha sido entregado con éxito");
                mAlert.setPositiveButton("Ok");
                mAlert.setBtnOkListener(null);
                mAlert.show();
            }
        });
        // These fields must be set before the requests below start, because their response
        // handlers use mainActivity, preferences and the holder widgets.
        this.mainActivity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(this.mainActivity);
        // All session data (token, ficha, usuario, tipoUsuario and personal fields) comes from
        // this private preferences file.
        this.preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
        this.ls_token = this.preferences.getString("token", "");
        this.ficha = this.preferences.getString("ficha", "");
        this.paciente = new Paciente();
        // A missing or malformed "usuario" value leaves paciente as the empty object created above
        // and only logs the error.
        try {
            this.paciente = objectMapper.readValue(this.preferences.getString("usuario", ""), Paciente.class);
        }catch (final Exception e){
            Log.d("pacienteFromPref", e.toString());
        }
        // The adapter is bound to nombresCiudades itself, so invocarWSCiudades only has to fill
        // that list and notify.
        this.spinnerAdapterCiu = new ArrayAdapter<>(this.mainActivity, R.layout.item_spinner, this.nombresCiudades);
        this.spinnerAdapterCiu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.holder.spinnerCiudad.setAdapter(spinnerAdapterCiu);
        holder.spinnerCiudad.setOnItemSelectedListener(this);



        // The comuna adapter works the same way, and invocarWSComunas refreshes it.
        this.spinnerAdapterCom = new ArrayAdapter<>(this.mainActivity, R.layout.item_spinner, this.nombresComunas);
        this.spinnerAdapterCom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.holder.spinnerComuna.setAdapter(spinnerAdapterCom);
        holder.spinnerComuna.setOnItemSelectedListener(this);

        // The form starts locked, which matches flagActualizando being false.
        holder.spinnerCiudad.setEnabled(false);
        holder.spinnerCodigo.setEnabled(false);
        holder.spinnerComuna.setEnabled(false);
        holder.telefono.setEnabled(false);
        holder.direccionTO.setEnabled(false);
        holder.actualizar.setImageResource(R.drawable.ic_edit_black_24);
        // Shared by the personal-data, city, comuna and area-code requests. The aligner-state
        // request builds an identical set of its own.
        this.params = new RequestParams();
        params.put("app", "YOUR_APP_ID");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);


        // The three requests run independently, so their responses may arrive in any order. The
        // personal-data response is the one that starts the code-city-comuna chain.
        this.invocarWSMisDatos();
        this.invocarEstadoAlineador();
        this.cargarSaldo();

        return this.rootView;

    }

    /**
     * Clears the comunas along with the cities, because the comunas belong to whichever city gets
     * selected next. Called only after the area codes have loaded.
     */
    public void getCiudades(){
        nombresCiudades.clear();
        ciudades.clear();
        nombresComunas.clear();
        comunas.clear();
        invocarWSCiudades(params);

    }

    /**
     * Fetches the selected patient's personal data, saves each field to preferences, refreshes the
     * names and next appointment in the activity, fills the address and phone fields, and then
     * starts loading the area codes.
     */
    public void invocarWSMisDatos() {

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries; the 5000 ms in setMaxRetriesAndTimeout is the pause between retries, and
        // setTimeout sets the request timeout to five seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // The ficha is read from preferences here and completes the URL path. The trailing "?"
        // comes before the query built from params.
        client.get(Default.URL_GETMISDATOS+preferences.getString("ficha","")+"?", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("aers", String.valueOf(statusCode));

                String responseJSON = null;
                try {
                    responseJSON = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse = null;

                try {


                    jsonResponse = new JSONObject(responseJSON);
                    // Each response wraps a "peticion" status (exito, codigo, mensaje) around an
                    // optional "object" payload.
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    boolean exito = jsonPeticion.getBoolean("exito");
                    //obtenemos los objetos de la reponse JSON y los parseamos
                    if (exito) {

                        // A successful response with a null object only shows the server's
                        // message.
                        if (!jsonResponse.isNull("object")) {
                            ObjectMapper mapper = new ObjectMapper();
                            JSONObject object = jsonResponse.getJSONObject("object");


                            // direccionActual is replaced before the fields are filled, so the
                            // change check and the city and comuna preselection use the fresh
                            // address.
                            direccionActual = mapper.readValue(object.getJSONObject("direccion").toString(), Direccion.class);

                            // Any missing key makes getString throw JSONException, which jumps to
                            // the catch before the commit below and before the UI is updated.
                            editor.putString("nombres", object.getString("nombres"));
                            editor.putString("apellidoPaterno", object.getString("apellidoPaterno"));
                            editor.putString("apellidoMaterno", object.getString("apellidoMaterno"));
                            editor.putString("rut", object.getString("rut"));
                            editor.putString("ficha", object.getString("ficha"));
                            editor.putString("genero", object.getString("genero"));
                            editor.putString("fechaProximaCita", object.getString("fechaProximaCita"));
                            editor.putString("fechaIngreso", object.getString("fechaIngreso"));
                            editor.putString("numeroUltimaCita", object.getString("numeroUltimaCita"));
                            editor.putString("urlFoto", object.getString("urlFoto"));
                            editor.putString("edad", object.getString("edad"));
                            editor.putString("codigoArea", object.getString("codigoArea"));
                            editor.putString("telefono", object.getString("telefono"));
                            editor.putString("email", object.getString("email"));
                            editor.putString("direccion", mapper.writeValueAsString(direccionActual));
                            editor.commit();

                            // The header shows the logged-in account's name, while the menu shows
                            // the selected patient's name from the values just saved.
                            String tipoUsuario = preferences.getString("tipoUsuario", "");

                            Paciente paciente;
                            TutorPaciente tutor;
                            String usuario = preferences.getString("usuario", "");

                            if (tipoUsuario.equals("Paciente")) {
                                paciente = mapper.readValue(usuario, Paciente.class);
                                mainActivity.actualizarUsuarioLogueado(paciente.getNombres() + " " + paciente.getApellidoPaterno());
                            } else if (tipoUsuario.equals("Tutor")) {
                                tutor = mapper.readValue(usuario,TutorPaciente.class);
                                mainActivity.actualizarUsuarioLogueado(tutor.getNombres() + " " + tutor.getApellidoPaterno());
                            }
                            mainActivity.actualizarPacienteSeleccionadoMenu(preferences.getString("nombres", "") + " " + preferences.getString("apellidoPaterno", ""));
                            mainActivity.actualizarProximaCita(preferences.getString("fechaProximaCita", ""));
                            // The phone is filled before any text watcher is attached (that
                            // happens after the codes load), so this setText does not trigger
                            // validation.
                            holder.telefono.setText(preferences.getString("telefono", ""));
                            holder.direccionTO.setText(direccionActual.getCalle());
                            // Starts the chain: area codes, then cities, then comunas.
                            cargarCodigosArea();

                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }



                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001 ends the session through the activity.
                        if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }

                    }
                } catch (JSONException e) {
                    // A JSON error here means the response body is not in the expected envelope
                    // shape, or a saved field is missing.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Log.d("onFailure", String.valueOf(error));

                // 404, 500 and any other status, including 0 when no response arrived, all show
                // the same message.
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
     * Shows the shared progress dialog, fetches the aligner state for the ficha read at view
     * creation, and sets the five-step indicator, the aligner number and the state text. The
     * dialog is dismissed on every path.
     */
    public void invocarEstadoAlineador(){

        prgDialog.setMessage("Espere un momento");
        prgDialog.show();
        RequestParams request = new RequestParams();
        request.put("app", "YOUR_APP_ID");
        request.put("os", "ANDROID");
        request.put("version", "3.9.4");
        request.put("token", ls_token);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get(Default.URL_GET_ESTADO_ALINEADOR + this.ficha, request, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    String responseJSON = null;
                    try {
                        responseJSON = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    String codigo = jsonPeticion.getString("codigo");
                    String mensaje = jsonPeticion.getString("mensaje");
                    Boolean exito = jsonPeticion.getBoolean("exito");

                    if (exito) {

                        // Only the code OK-002 updates the indicator; other success codes leave it
                        // as it is.
                        if ("OK-002".equalsIgnoreCase(codigo)) {

                            if (!jsonResponse.isNull("object")) {
                                JSONObject object = jsonResponse.getJSONObject("object");


                                /*Setean las barras de progreso*/
                                holder.progresoAlineador.setMin(1f);
                                holder.progresoAlineador.setMax(5f);
                                holder.progresoAlineador.setTickCount(5);
                                holder.progresoAlineador.setProgress(object.getInt("estado")+1);
                                holder.nAlineador.setText("Alineador N°"+object.getString("nAlineador"));
                                holder.progresoAlineador.setUserSeekAble(false);

                                // Text is set only for estado 1, 2 and 3. Any other value keeps
                                // whatever text the layout already shows.
                                if(object.getString("estado").equalsIgnoreCase("1")){//Proceso de fabricación
                                    holder.estadoAlineador.setText("En fabricación");
                                } else if(object.getString("estado").equalsIgnoreCase("2")){//Alineador listo para ser despachado
                                    holder.estadoAlineador.setText("Alineador listo para retiro");
                                }else if(object.getString("estado").equalsIgnoreCase("3")){//Alineador en camino
                                    holder.estadoAlineador.setText("Alineador en camino");
                                }

                            }else{
                                // With no object, there is no aligner in process: the indicator
                                // sits at step 1 and the number shows "-".
                                holder.progresoAlineador.setMin(1f);
                                holder.progresoAlineador.setMax(5f);
                                holder.progresoAlineador.setTickCount(5);
                                holder.progresoAlineador.setProgress(1);
                                holder.nAlineador.setText("-");
                                holder.progresoAlineador.setUserSeekAble(false);
                            }

                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                        if (codigo.equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Sits outside the try, so the dialog closes after both normal handling and a JSON
                // error.
                prgDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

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
    /**
     * Posts the serialized patient as an application/json body to the given URL under its own
     * progress dialog. On success it confirms with a toast, and on ERR-001 it closes the session.
     */
    public void invocarWSActualizarDatos(StringEntity datos, String URL) {
        // This local dialog hides the prgDialog field, so a save can run alongside the
        // aligner-state dialog.
        final ProgressDialog prgDialog = new ProgressDialog(this.mainActivity);
        prgDialog.setMessage("Actualizando datos");
        prgDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(this.mainActivity.getApplicationContext(), URL, datos,  "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.dismiss();

                try {

                    String responseJSON = null;
                    try {
                        responseJSON = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    Boolean exito = jsonPeticion.getBoolean("exito");
                    if(exito){
                        // A successful response with any code other than OK-002 shows nothing.
                        if (jsonPeticion.get("codigo").toString().equalsIgnoreCase("OK-002")) {
                            Toast.makeText(mainActivity, "Datos actualizados", Toast.LENGTH_SHORT).show();
                        } }else{
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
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
    /*FUNCIONES PARA ACTUALIZAR DATOS*/
    public void invocarWSCiudades(RequestParams params) {

        // Fetches the city list, fills the paired name and model lists, and selects the saved
        // city. That selection makes onItemSelected load the comunas.
        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Only the names are cleared here; getCiudades clears both lists before calling this
        // method.
        nombresCiudades.clear();

        client.get(Default.URL_GET_CIUDADES, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("aers", String.valueOf(statusCode));

                String responseJSON = null;
                int pos = 0;

                try {
                    responseJSON = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse = null;
                try {

                    jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    boolean exito = jsonPeticion.getBoolean("exito");
                    //obtenemos los objetos de la reponse JSON y los parseamos
                    if (exito) {


                        if (!jsonResponse.isNull("object")) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("object");
                            int tamano = jsonArray.length();
                            JSONObject item;

                            // pos stays 0 unless a city's id matches the saved one. For example, a
                            // saved idCiudad of 13 matches the item whose id is "13".
                            for (int i=0; i<tamano; i++) {
                                item = jsonArray.getJSONObject(i);
                                nombresCiudades.add(item.optString("descripcion"));
                                ciudades.add(IdNameModel.build(item));
                                if(direccionActual.getIdCiudad().toString().equalsIgnoreCase(ciudades.get(i).getId())){
                                    pos = i;
                                }
                            }

                            spinnerAdapterCiu.notifyDataSetChanged();
                            // Selecting a position makes the spinner call onItemSelected, which
                            // records ciudadSeleccionada and requests its comunas.
                            holder.spinnerCiudad.setSelection(pos);


                            // With an empty list, the spinner stays empty and no comunas are
                            // requested.
                            if (ciudades.size() == 0) {
                                Toast.makeText(mainActivity, "Sin ciudades", Toast.LENGTH_LONG).show();

                            }

                        }else{
                            Toast.makeText(mainActivity, jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }

                    }


                } catch (JSONException e) {
                    Toast.makeText(mainActivity, "Ocurrió un error en el servidor. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Log.d("onFailure", String.valueOf(error));

                if (statusCode == 404) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Loads the comunas of one city. When callFromSelect is false (the first city selection), the
     * saved comuna is preselected; when true (the user changed city), the first comuna is chosen.
     */
    public void invocarWSComunas(RequestParams params, String idCiudad, final Boolean callFromSelect) {

        // removeAll with the list itself as the argument empties it, so an old city's comunas do
        // not mix with the new ones.
        nombresComunas.removeAll(nombresComunas);
        comunas.removeAll(comunas);

        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get(Default.URL_GET_COMUNAS + idCiudad, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("aers", String.valueOf(statusCode));

                String responseJSON = null;
                int pos = 0;

                try {
                    responseJSON = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse = null;
                try {

                    jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    boolean exito = jsonPeticion.getBoolean("exito");
                    //obtenemos los objetos de la reponse JSON y los parseamos
                    if (exito) {


                        if (!jsonResponse.isNull("object")) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("object");
                            int tamano = jsonArray.length();
                            JSONObject item;

                            for (int i=0; i<tamano; i++) {
                                item = jsonArray.getJSONObject(i);
                                nombresComunas.add(item.optString("descripcion"));
                                comunas.add(IdNameModel.build(item));
                                // The saved comuna is looked for only on the first load. For
                                // example, with callFromSelect true, pos stays 0 and the first
                                // comuna is selected.
                                if(!callFromSelect) {
                                    if (direccionActual.getIdComuna().toString().equalsIgnoreCase(comunas.get(i).getId())) {
                                        pos = i;
                                    }
                                }
                            }
                            // Set here as well as in onItemSelected, so the submit check sees a
                            // comuna right after the list loads even when the spinner position
                            // does not change.
                            comunaSeleccionada = comunas.isEmpty() ? null : comunas.get(pos);
                            if (!comunas.isEmpty()) holder.spinnerComuna.setSelection(pos);


                            // The adapter is notified only when comunas arrived; an empty result
                            // only shows a toast.
                            if (comunas.size() == 0) {
                                Toast.makeText(mainActivity, "Sin comunas", Toast.LENGTH_LONG).show();
                            } else {
                                spinnerAdapterCom.notifyDataSetChanged();
                            }


                        }else{
                            Toast.makeText(mainActivity, jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }

                    }


                } catch (JSONException e) {
                    Toast.makeText(mainActivity, "Ocurrió un error en el servidor. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Log.d("onFailure", String.valueOf(error));

                if (statusCode == 404) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

            }

        });



    }

    /**
     * Builds a new area-code adapter over the cleared lists, registers this fragment as its
     * listener, and requests the codes. Called only from the personal-data response.
     */
    public void cargarCodigosArea(){
        this.nombresCodigos.clear();
        this.codigos.clear();
        /** CARGAR LOS CODIGOS DE AREA EN EL SPINNER **/
        this.spinnerAdapterCod = new ArrayAdapter<>(mainActivity.getApplicationContext(), R.layout.item_spinner, this.nombresCodigos);
        spinnerAdapterCod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.holder.spinnerCodigo.setAdapter(spinnerAdapterCod);
        this.holder.spinnerCodigo.setOnItemSelectedListener(this);
        this.invocarWSCodigos(this.params);
    }

    /**
     * Fetches the area codes, selects the one matching the stored "codigoArea", attaches the phone
     * watcher, and then loads the cities.
     */
    public void invocarWSCodigos(RequestParams params) {

        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get(Default.URL_CODIGO_AREA, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("aers", String.valueOf(statusCode));

                String responseJSON = null;
                int pos = 0;

                try {
                    responseJSON = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse = null;
                try {

                    jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    boolean exito = jsonPeticion.getBoolean("exito");
                    //obtenemos los objetos de la reponse JSON y los parseamos
                    if (exito) {


                        if (!jsonResponse.isNull("object")) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("object");
                            int tamano = jsonArray.length();
                            JSONObject item;

                            for (int i=0; i<tamano; i++) {
                                item = jsonArray.getJSONObject(i);
                                nombresCodigos.add(item.optString("descripcion"));
                                codigos.add(IdNameModel.build(item));
                                // The match is on the description text. If several match, the last
                                // one wins; if none match, codigoSeleccionado keeps its earlier
                                // value and pos stays 0.
                                if(item.optString("descripcion").equalsIgnoreCase(preferences.getString("codigoArea",""))){
                                    codigoSeleccionado = codigos.get(i);
                                    pos = i;
                                }

                            }
                            spinnerAdapterCod.notifyDataSetChanged();
                            // Attached only once the codes have loaded, because afterTextChanged
                            // reads codigoSeleccionado. Each successful load adds another
                            // registration on the current phone field.
                            holder.telefono.addTextChangedListener(FragmentAlineadoresEnProceso.this);


                            if (codigos.size() == 0) {
                                Toast.makeText(mainActivity.getApplicationContext(),  "Sin código de area", Toast.LENGTH_LONG).show();
                            }else{
                                // The cities load only when at least one code arrived, so an empty
                                // code list stops the chain here.
                                holder.spinnerCodigo.setSelection(pos);
                                getCiudades();
                            }

                        }else{
                            Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // Unlike the other handlers, this one ends the session by matching the
                        // message text "Token invalido" rather than the code ERR-001.
                        if (jsonPeticion.getString("mensaje").equalsIgnoreCase("Token invalido")) {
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

                Log.d("onFailure", String.valueOf(error));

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
     * Only delegates; loading happens in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only delegates; mainActivity is assigned in onCreateView instead.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Closes the shared progress dialog so it does not stay on screen after the fragment leaves
     * its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        prgDialog.dismiss();
    }

    /**
     * Finds the source spinner by comparing the AdapterView with the views found by id in the
     * activity window. The position i then indexes the matching model list, which must still hold
     * the entries shown.
     */
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View view, final int i, final long l) {

        View rootView = mainActivity.getWindow().getDecorView().getRootView();
        if(adapterView == rootView.findViewById(R.id.ciudades)){
            this.ciudadSeleccionada = ciudades.get(i);
            // Setting the position that was just reported does not change the selection; the call
            // only repeats it.
            this.holder.spinnerCiudad.setSelection(i);
            // The first city event comes from the preselection in invocarWSCiudades, so its
            // comunas keep the saved one. Every later event comes from the user and resets to the
            // first comuna.
            if(primeraLlamada) {
                primeraLlamada=false;
                invocarWSComunas(params, ciudades.get(i).getId(), false);
            }else{
                invocarWSComunas(params, ciudades.get(i).getId(), true);
            }
        }else if(adapterView == rootView.findViewById(R.id.comunas)){
                this.comunaSeleccionada = comunas.get(i);
        }else if(adapterView == rootView.findViewById(R.id.codVerifTO)){
            // A new area code changes the expected phone length, so a non-empty number is
            // validated again. For example, a 7-digit number becomes invalid when a one-digit code
            // is chosen.
            this.codigoSeleccionado = codigos.get(i);
            if(holder.telefono.getText().toString().length()>0){
                if(validarTelefono(codigoSeleccionado.getNombre(),holder.telefono.getText().toString())){
                    holder.numInvalidoMsj.setVisibility(View.GONE);
                }else{
                    holder.numInvalidoMsj.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Without a connection, the shared network dialog is shown and no request is made. Otherwise
     * the session values are put into paramsSaldo, replacing earlier values under the same keys.
     */
    public void cargarSaldo(){


        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        paramsSaldo.put("app","YOUR_APP_ID");
        paramsSaldo.put("os","ANDROID");
        paramsSaldo.put("version","3.9.4");
        paramsSaldo.put("token",this.ls_token);

        // The ficha is read from preferences at call time.
        invocarWSSaldo(paramsSaldo,preferences.getString("ficha",""));
    }



    /**
     * Fetches the balance from a path ending in ficha + "/1/". It shows either the debt panel with
     * a pay button or the up-to-date panel.
     */
    public void invocarWSSaldo(RequestParams params ,String ficha) {

        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get(Default.URL_SALDO + ficha+"/1/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseJSON = null;
                try {
                    responseJSON = new String(responseBody,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse = null;
                try {

                    jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    boolean exito = jsonPeticion.getBoolean("exito");
                    //obtenemos los objetos de la reponse JSON y los parseamos
                    if (exito) {

                        if (!jsonResponse.isNull("object")) {
                            JSONObject object = jsonResponse.getJSONObject("object");


                                // optString returns "" when "saldo" is missing, and that is
                                // treated as "0", so a missing balance shows the up-to-date panel.
                                String saldoTexto = object.optString("saldo");
                                if(saldoTexto.equalsIgnoreCase("")){
                                    saldoTexto = "0";
                                }
                                double saldo = Double.parseDouble(saldoTexto);
                                // Only a positive balance counts as debt; zero or negative shows
                                // the up-to-date panel. For example, "15000" parses to 15000.0 and
                                // is formatted as Chilean pesos.
                                if(saldo>0){

                                    holder.layoutAlDia.setVisibility(View.GONE);
                                    holder.layoutDeuda.setVisibility(View.VISIBLE);
                                    NumberFormat formatoMoneda = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
                                    String saldoFormateado = formatoMoneda.format(saldo);

                                    holder.textoSaldo.setText("Mantienes una deuda de "+saldoFormateado+" es importante regularizar para continuar recibiendo tus alineadores");

                                    // The pay button gets a listener only when there is debt; in
                                    // the up-to-date case it has none.
                                    holder.btnPagar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            cargarUrlBase();

                                        }
                                    });

                                }else{
                                    holder.layoutDeuda.setVisibility(View.GONE);
                                    holder.layoutAlDia.setVisibility(View.VISIBLE);
                                }
                            }


                    }else{
                        // A successful response with a null object changes nothing on screen,
                        // while a failed one shows the message and may end the session.
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                        if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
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
     * Checks the connection, fills paramsSaldo with the session values again, and fetches the
     * payment site's base URL.
     */
    public void cargarUrlBase(){

        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        paramsSaldo.put("token",this.ls_token);
        paramsSaldo.put("app","YOUR_APP_ID");
        paramsSaldo.put("os","ANDROID");
        paramsSaldo.put("version","3.9.4");

        invocarWSUrlBase(paramsSaldo);

    }



    /**
     * No retry or timeout settings are applied, so this request uses the library defaults.
     */
    public void invocarWSUrlBase(RequestParams params) {

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(Default.URL_BASE_PACIENTE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseJSON = null;
                try {
                    responseJSON = new String(responseBody,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse = null;
                try {

                    jsonResponse = new JSONObject(responseJSON);
                    JSONObject jsonPeticion = jsonResponse.getJSONObject("peticion");

                    boolean exito = jsonPeticion.getBoolean("exito");
                    //obtenemos los objetos de la reponse JSON y los parseamos
                    if (exito) {

                        // optString gives "" when "object" is missing, and the payment URL is then
                        // built without a base.
                        abrirSitioPagos(jsonResponse.optString("object"));

                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(), jsonPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                        if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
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
     * Builds the payment URL as base + rut + "/" + token + "/" + ficha and opens it outside the
     * app. For example, base "B/", rut "R", token "T" and ficha "F" give "B/R/T/F".
     */
    public void abrirSitioPagos(  String urlBase ){

        Paciente paciente;
        TutorPaciente tutor;
        ObjectMapper mapper = new ObjectMapper();
        String tipoUsuario = preferences.getString("tipoUsuario","");
        String usuario = preferences.getString("usuario","");
        String rutUsuario ="";

        // The rut comes from the logged-in account, not the selected patient. It stays "" when
        // parsing fails or tipoUsuario is neither value.
        try {
            if(tipoUsuario.equals("Paciente")) {
                paciente = mapper.readValue(usuario, Paciente.class);
                rutUsuario = paciente.getRut();


            }else if(tipoUsuario.equals("Tutor")){
                tutor = mapper.readValue(usuario,TutorPaciente.class);
                rutUsuario = tutor.getRut();
            }

        }catch (IOException e) {
            e.printStackTrace();
        }

        String urlPago= urlBase+rutUsuario+"/"+ls_token+"/"+preferences.getString("ficha","");
        // La URL completa lleva el token de sesión, por eso solo se registra la base
        Log.d("urlPagoRedireccion",urlBase);

        // ACTION_VIEW with an http URI lets the system choose an app that can show the page,
        // usually a browser.
        Intent iBrowser = new Intent(Intent.ACTION_VIEW);
        iBrowser.setData(Uri.parse(urlPago));

        mainActivity.startActivity(iBrowser);
    }

    /**
     * Nothing happens, so the previous ciudadSeleccionada, comunaSeleccionada and
     * codigoSeleccionado are kept.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {

    }

    /*FUNCION AGREGADA PARA CONTROLAR EL TELEFONO*/

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

    }

    /**
     * Not used; validation runs in afterTextChanged once the edit is complete.
     */
    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

    }

    /**
     * Runs after every phone edit. It shows or hides the invalid-number message, which the submit
     * handler reads as the validity flag. It reads codigoSeleccionado, which must already be set.
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        if (editable.toString().equals(holder.telefono.getText().toString())) {
            if(validarTelefono(codigoSeleccionado.getNombre(),holder.telefono.getText().toString())){
                holder.numInvalidoMsj.setVisibility(View.GONE);
            }else{
                holder.numInvalidoMsj.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Checks only lengths: a two-digit code needs a 7-digit number and a one-digit code an 8-digit
     * number. For example, code "2" with "22345678" is true, code "32" with "1234567" is true, and
     * code "32" with "12345678" is false. Any other code length, or a null code, returns false.
     */
    public boolean validarTelefono(String codigo, String telefono){
        if(codigo!=null){
            if(codigo.length()==2){
                if(telefono.length()==7){
                    return true;
                }else{
                    return false;
                }
            }else if(codigo.length()==1){
                if(telefono.length()==8){
                    return true;
                }
            }
        }
        return false;

    }
}
