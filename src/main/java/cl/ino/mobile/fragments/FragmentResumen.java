/*
 * Shows the logged-in patient's summary screen. The screen is an always-expanded list of upcoming
 * appointments followed by up to five recent payments, plus dialogs driven by server answers and
 * push messages. cargarDatos starts a fixed chain: the appointments request and then the payments
 * request each report to wsCallback, whose counter requests payments on its first hit and redraws
 * the list on its second. Separate requests check for an appointment today, a box call and a news
 * item. The appointment-today flag gates a location mode, where beacon ranging fills a shared list
 * that a timer polls every three seconds to ask the server for the patient's place. Push messages
 * enter through sendParamsPush and list row buttons through onButtonClickListner, and several
 * server error codes end the session through the activity.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import cl.ino.mobile.AppPacientes;
import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.adapter.ResumenExpandableListAdapter;
import cl.ino.mobile.model.Citas;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.Pagos;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.model.Ubicacion;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.ModalRegistrarIngreso;
import cl.ino.mobile.utils.NetworkUtil;

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement;
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's button listener, as the push receiver registered with the application and as
 * a beacon consumer. The last role needs the context and service-binding methods at the bottom,
 * which forward to the hosting activity.
 */
public class FragmentResumen extends AbstractFragment implements ResumenExpandableListAdapter.customButtonListener, AppPacientes.sendAgenda,BeaconConsumer {

    /**
     * Host activity, cast in onCreate. Every view lookup, toast, dialog and logout below goes
     * through it, so the fragment must be hosted by MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * fabNuevaCita lives in this fragment's layout, while btn_get_box is looked up in the
     * activity's layout and only gets its click listener from here.
     */
    private FloatingActionButton fabNuevaCita,btn_get_box;
    /**
     * Kept across onCreateView calls so the layout is inflated and its views looked up only once
     * per fragment instance.
     */
    private View rootView;
    private ResumenExpandableListAdapter listAdapter;
    private ExpandableListView lv_resumen;
    private LinearLayout ll_barra_inferior;
    private FragmentNuevaCita nvaCita;
    /**
     * Rows per group. The keys are the same strings added to listDataHeader, which is how the
     * adapter pairs a header with its rows; both collections are replaced on every cargarDatos.
     */
    private HashMap<String, List<Object>> listChildData;
    private ArrayList<String> listDataHeader;
    /**
     * Last raw appointments array returned by the server; the visible rows are built separately
     * into resumenList.
     */
    private JSONArray arrayCitas;
    /**
     * Reassigned for each group being built, so the appointments group and the payments group each
     * keep their own list object inside listChildData.
     */
    private ArrayList<Object> resumenList;
    private TextView tv_emptystate,tv_ubicacion_resumen,msj;
    private RelativeLayout rl_emptystate;
    private ProgressBar pb_cargando;
    private ImageView iv_emptystate,iv_actualizarBox;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog.Builder alertBuilderLlamado;
    private AlertDialog.Builder alertBuilderGanador;
    private AlertDialog alertDialog;
    private AlertDialog alertDialogLlamado;
    private AlertDialog alertDialogGanador;
    private List<String> fichasAgregadasAlertDialog;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * ls_ficha and ls_token are re-read from preferences on every onCreateView and used by every
     * request. mensajeError holds the text shown when location mode is refused. fichaFromPush is
     * the record number named by the last push, cleared when a view is created or the booking
     * screen opens.
     */
    private String ls_ficha, ls_token, logueado, mensajeError, fichaFromPush;
    /**
     * citaSeleccionada is the appointment the cancel, confirm and check-in flows act on.
     * citaFromPush, when not null, replaces it in the cancel and confirm flows, and a row tap
     * clears it so the tapped row wins over a pending push.
     */
    private Citas citaSeleccionada, citaFromPush;
    /**
     * Button of the row whose action is in progress; the dialogs reset its image after either
     * answer, and it stays null until a row action with a button runs.
     */
    private ImageButton imgbtn;
    /**
     * flagCitaHoy becomes true only when the today check returns OK-002 and gates location mode.
     * mostrarUbic tells whether location mode is on and is read by the polling timer thread as
     * well as by the toggle.
     */
    private Boolean flagCitaHoy, flagCitaEncontradaReagendar,mostrarUbic;
    /**
     * Written on the polling thread from the location response and read by the UI runnable posted
     * right after it.
     */
    private Ubicacion respuesta;
    /**
     * timerUbicacion runs the three-second location poll and is cancelled when location mode is
     * turned off or when the fragment is destroyed or detached.
     */
    private Timer timer, timerUbicacion;
    /**
     * Counts finished steps of the load chain. cargarDatos resets it to 0, and wsCallback acts
     * only on the values 1 and 2, so any further call does nothing.
     */
    private int wsCalls = 0;
    /**
     * Parameter sets are fields refilled before each use. paramsBox is shared by the today, news
     * and box requests, so it carries whatever keys were put last.
     */
    private RequestParams paramsCitas = new RequestParams();
    private RequestParams paramsCitasPush = new RequestParams();
    private RequestParams paramsPagos = new RequestParams();
    private RequestParams paramsBox = new RequestParams();
    private RequestParams paramsAsistencia = new RequestParams();
    private AppPacientes appPacientes;
    private Button botonProgreso, btnCerrarLlamado;
    /**
     * Set to true when the appointments, payments, pushed-appointment or box request fails.
     * Nothing in this class sets it back to false, so after one failure wsCallback no longer shows
     * the bottom bar.
     */
    private Boolean lb_failure = false;
    /**
     * Request code sent with the fine location permission request made when location mode starts
     * on Android Q and later.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private BeaconManager beaconManagerAlt;
    /**
     * Beacons kept from the ranging pass that last changed the nearest beacon. The range notifier
     * writes it and the polling timer reads it, both inside a synchronized block on this list.
     */
    private List<Beacon> beaconsEscaneados = new ArrayList<Beacon>();
    /**
     * Scratch copy of one ranging result, used only by the range notifier to find that pass's
     * nearest beacon.
     */
    private List<Beacon> listaBeaconsAux= new ArrayList<>();
    sendParamsNuevaCita sendCita;
    /**
     * Whether the last push named a dependent rather than the logged-in patient. Together with
     * nombreTutelado it personalizes reminder texts, and both keep earlier values when a push
     * matches no known record.
     */
    private Boolean esTutelado= false;
    private String nombreTutelado = "";
    private String idAgendaPush = "";
    /**
     * Reused by every prize dialog; its two view references are replaced each time mostrarGanador
     * inflates a new layout.
     */
    private ViewHolderModal holderModal = new ViewHolderModal();
    /**
     * Raised when the screen resumes while the box-call dialog is showing and cleared on every
     * pause.
     */
    private Boolean vibrate=false;

    /**
     * Stores the callback that receives an appointment through paramsAgendar.
     */
    public void setNvaCita(sendParamsNuevaCita sendCita){
        this.sendCita = sendCita;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builders and empty dialogs are created up front, so cerrarModalLlamado, onResume and
        // the dialog buttons can call isShowing or dismiss before any real dialog has been shown.
        mainActivity = (MainActivity) getActivity();
        alertBuilder = new AlertDialog.Builder(mainActivity);
        alertDialog = alertBuilder.create();
        alertBuilderLlamado = new AlertDialog.Builder(mainActivity);
        alertDialogLlamado = alertBuilderLlamado.create();
        flagCitaHoy = false;
        alertBuilderGanador = new AlertDialog.Builder(mainActivity);
        mostrarUbic =false;
        alertDialogGanador = alertBuilderGanador.create();
        flagCitaEncontradaReagendar = false;
        mainActivity.limpiarBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the box-call dialog is still up when the screen returns, the vibrate flag is raised.
        if(alertDialogLlamado.isShowing()){
            vibrate = true;
        }
    }

    @Override
    public void onPause() {
        // The timer is cancelled before pausing, and setting it to null marks that no timer is
        // active.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
        vibrate = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // beaconManagerAlt is only set once scanning requirements are met, hence the null check.
        // Unbinding and removing notifiers stops ranging callbacks into a destroyed fragment.
        if(beaconManagerAlt != null){
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
        }
        // Stops the location poll so no request or view update runs after destroy.
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same teardown as onDestroy, plus disabling foreground service scanning. Both methods can
        // run, and the null check on timerUbicacion turns the second cancel into a no-op.
        if(beaconManagerAlt != null){
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
            beaconManagerAlt.disableForegroundServiceScanning();
        }
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A newly created view starts with no push target, so a record number from an earlier push
        // is not reused.
        fichaFromPush = null;
        preferences = this.mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // The drawer and toolbar setup below runs only when the user is logged in and toolbarMenu
        // is TRUE. It writes FALSE afterwards, so later views of this screen skip it until
        // something else sets the flag again.
        logueado = preferences.getString("logueado", "");
        String toolbarMenu = preferences.getString("toolbarMenu", "");
        if ("TRUE".equalsIgnoreCase(logueado) && "TRUE".equalsIgnoreCase(toolbarMenu)) {
            Toolbar toolbar = (Toolbar) this.mainActivity.findViewById(R.id.toolbar);
            this.mainActivity.navigationView = (NavigationView) this.mainActivity.findViewById(R.id.nav_view);
            this.mainActivity.navigationView.setNavigationItemSelectedListener(this.mainActivity);
            // Unchecks the first eleven drawer items and checks the one at index 2 so the drawer
            // highlights this screen; the menu must hold at least eleven items.
            for (int i = 0; i < 11; i++) {
                this.mainActivity.navigationView.getMenu().getItem(i).setChecked(false);
            }
            this.mainActivity.navigationView.getMenu().getItem(2).setChecked(true);
            this.mainActivity.setSupportActionBar(toolbar);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this.mainActivity, this.mainActivity.drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            this.mainActivity.drawer.addDrawerListener(toggle);
            toggle.syncState();
            // Image options stored on the activity: placeholders for loading, empty and failed
            // images, memory and disk caching, EXIF orientation, and a circular crop with a white
            // border of width 5.
            this.mainActivity.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_logo).showImageForEmptyUri(R.drawable.ic_not_found).showImageOnFail(R.drawable.ic_on_fail).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new CircleBitmapDisplayer(Color.WHITE, 5)).build();
            editor.putString("toolbarMenu", "FALSE");
            editor.commit();
        }
        this.mainActivity.getSupportActionBar().setTitle(this.mainActivity.getResources().getString(R.string.titulo_resumen));
        // Read on every onCreateView, so a newly selected patient or a new token is used by the
        // requests started below.
        this.ls_ficha = this.preferences.getString("ficha", "");
        this.ls_token = this.preferences.getString("token", "");

        // Views are looked up only on the first inflation; later calls reuse rootView, but the
        // listeners below are attached again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_resumen, container, false);
            iv_actualizarBox = (ImageView) rootView.findViewById(R.id.imageViewActualizarBox);
            tv_ubicacion_resumen = (TextView) rootView.findViewById(R.id.textViewUbicacionResumen);
            lv_resumen = (ExpandableListView) rootView.findViewById(R.id.listViewResumen);
            ll_barra_inferior = (LinearLayout) rootView.findViewById(R.id.LayoutBarraInferior);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
            fabNuevaCita = (FloatingActionButton) rootView.findViewById(R.id.fab);
            // This button belongs to the activity's layout, so it is found through mainActivity
            // rather than rootView.
            btn_get_box = (FloatingActionButton) mainActivity.findViewById(R.id.fab_alerta);
            btn_get_box.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        btn_get_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Asks the server for a box call each time the activity's button is pressed.
               getBox();
            }
        });



        fabNuevaCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new-appointment button hands navigation to the activity.
                mainActivity.openFragment(R.id.nav_nueva_cita);
            }
        });
        // The empty-state layout replaces the list while it has no rows, and doubles as the
        // loading and error display.
        lv_resumen.setEmptyView(rl_emptystate);
        // Collapsing a group re-expands it at once, so groups always stay open.
        lv_resumen.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                lv_resumen.expandGroup(groupPosition);
            }
        });
        // Toggles location mode. It is allowed only when the today check found an appointment;
        // until that request answers, flagCitaHoy is false and mensajeError may still be null.
        tv_ubicacion_resumen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flagCitaHoy){
                    // mostrarUbic false means location mode is off, so this tap turns it on; the
                    // else branch turns it off.
                    if(!mostrarUbic){
                        tv_ubicacion_resumen.setText("Estamos detectando tu ubicación...");
                        mostrarUbic = true;
                        // On Android Q and later fine location permission is requested, but the
                        // result is not awaited and the requirements wizard runs straight after.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                        }
                        // The wizard calls the first function when every scanning requirement is
                        // met, the second with the list of missing ones, and the third on error;
                        // only the first sets up scanning.
                        RequirementsWizardFactory.createEstimoteRequirementsWizard().fulfillRequirements(mainActivity,
                                new Function0() {
                                    @Override
                                    public Object invoke() {
                                        //requisitos cumplidos, se inicia la búsqueda de beacons
                                        beaconManagerAlt = BeaconManager.getInstanceForApplication(mainActivity);
                                        // Adds a parser for this beacon layout. A 1500 ms scan
                                        // period with no pause between scans keeps ranging
                                        // continuous in the foreground.
                                        beaconManagerAlt.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                                        beaconManagerAlt.setForegroundScanPeriod(1500);
                                        beaconManagerAlt.setForegroundBetweenScanPeriod(0);
                                        // Binding leads to onBeaconServiceConnect, where the range
                                        // notifier is added and ranging starts.
                                        beaconManagerAlt.bind(FragmentResumen.this);
                                        try {
                                            // Pushes the new scan periods to the service in case
                                            // it is already running.
                                            beaconManagerAlt.updateScanPeriods();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }



                                        return null;
                                    }
                                },
                                new Function1<List<? extends Requirement>, Unit>() {
                                    @Override
                                    public Unit invoke(List<? extends Requirement> requirements) {
                                        //no se puede buscar beacons; se registran los requerimientos que faltan
                                        Log.e("app", "requirements missing: " + requirements);
                                        return null;
                                    }
                                },
                                new Function1<Throwable, Unit>() {
                                    @Override
                                    public Unit invoke(Throwable throwable) {
                                        Log.e("app", "requirements error: " + throwable);
                                        return null;
                                    }
                                });

                        // Polling starts at once, even before the wizard has finished; until at
                        // least two beacons are stored, each tick only checks connectivity.
                        getUbicacionClinica();
                    }else{
                        // Turning off stops ranging and removes the notifier, but the stored
                        // beacon list is kept. timerUbicacion was created when the mode was turned
                        // on, so cancel has a timer to stop.
                        if(beaconManagerAlt != null) {
                            beaconManagerAlt.removeAllRangeNotifiers();
                            beaconManagerAlt.unbind(FragmentResumen.this);
                        }
                        timerUbicacion.cancel();
                        Drawable myDrawable = getContext().getResources().getDrawable(R.drawable.ic_ubicacion);
                        iv_actualizarBox.setImageDrawable(myDrawable);
                        mostrarUbic = false;
                        // The red bar and the original icon mark location mode as off.
                        ll_barra_inferior.setBackgroundColor(Color.parseColor("#ff0000"));
                        tv_ubicacion_resumen.setText("Toca aqui para mostrar tu ubicación");
                    }
                }else{
                    Alert mAlert = new Alert(getContext(), "alerta");
                    mAlert.setTitle("Lo sentimos");
                    // mensajeError comes from the today check, either the fixed refusal text or
                    // the server message.
                    mAlert.setMessage(mensajeError);
                    mAlert.setPositiveButton("Ok");
                    mAlert.setBtnOkListener(null);
                    mAlert.show();

                }

            }
        });
        // Shows the loading state before the requests start; the bottom bar stays hidden until
        // wsCallback has built the list.
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        ll_barra_inferior.setVisibility(View.INVISIBLE);
        tv_emptystate.setText("Cargando información...");
        // The today check, the list load chain and the news check start here and may answer in any
        // order; only the list load is chained internally.
        getCitaHoy();

        cargarDatos();

        getNoticias();
        getArguments();
        // Hands the view to the base fragment before returning it.
        super.setRootView(rootView);
        return rootView;
    }

    /**
     * Returns the beacon with the smallest distance, or null when the list is null or holds fewer
     * than two beacons. Ties go to the later element because of <=: for distances 2.0, 1.5, 1.5
     * the scan moves from index 0 to index 1 and then to index 2.
     */
    public Beacon getNearestBeacon(List<Beacon> beacons) {
        Beacon nearestBeacon = null;
        if(beacons != null) {
            if (beacons.size() > 1) {
                nearestBeacon = beacons.get(0);
                for (Beacon beacon : beacons) {
                    if (beacon.getDistance() <= nearestBeacon.getDistance()) {
                        nearestBeacon = beacon;
                    }
                }
                return nearestBeacon;
            } else {
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Each call creates a new timer that runs getUbicacionByBeacon at once and then every 3000 ms
     * on the timer's own thread. A run that overruns makes the timer fire later runs back to back
     * to keep the fixed rate.
     */
    public void getUbicacionClinica() {
        timerUbicacion = new Timer();
        timerUbicacion.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                getUbicacionByBeacon();
            }
        }, 0, 3000);
    }

    /**
     * Runs on the timer thread, so views are only touched through runOnUiThread. While offline the
     * connectivity dialog is posted on every tick, once every 3 s.
     */
    public void getUbicacionByBeacon() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtil.checkInternet(mainActivity)) {
                    NetworkUtil.mostrarDialog(mainActivity);
                }
            }
        });
        Beacon myBeacon = null;
        // The nearest beacon is taken under the same lock the range notifier uses. Nothing is
        // requested unless at least two beacons are stored and location mode is still on.
        synchronized (beaconsEscaneados) {
            if(beaconsEscaneados.size()>1 && mostrarUbic ){
                myBeacon = getNearestBeacon(beaconsEscaneados);
            }
        }
        if(myBeacon != null){
            // The path carries the beacon's third identifier before its second, followed by the
            // session token and the os value.
            String url = "https://pacientes.clinica.example/coins-web/api/clinica/getUbicacionByBeacon/"+myBeacon.getId3()+"/"+myBeacon.getId2()+"?token=" + this.ls_token + "&os=ANDROID";
            // A blocking client is used because this already runs off the main thread. The request
            // holds the timer thread, with no retries, until it answers or times out.
            SyncHttpClient client = new SyncHttpClient();
            client.setMaxRetriesAndTimeout(0, 10000);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    String status = null;
                    String code = null;
                    try {
                        status = response.getString("status");
                        code = response.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any status other than success ends the session below, and a response whose
                    // status could not be read counts as one.
                    if ("success".equalsIgnoreCase(status)) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The red icon marks that the server accepted the beacon, even
                                // when no place comes back.
                                Drawable myDrawable = getContext().getResources().getDrawable(R.drawable.ic_ubicacion_red);
                                iv_actualizarBox.setImageDrawable(myDrawable);
                            }
                        });

                        // Only OK-001 with a non-null data object updates the label; other codes
                        // leave the last place shown.
                        if ("OK-001".equalsIgnoreCase(code)) {
                            try {
                                // data may arrive as JSON null, which prints as the text null, so
                                // that case is skipped before parsing.
                                if (!response.get("data").toString().equalsIgnoreCase("null")) {
                                    JSONObject jsonObject = response.getJSONObject("data");
                                    respuesta = Ubicacion.build(jsonObject);
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_ubicacion_resumen.setText("Estás ubicado en: " + respuesta.getNombre());
                                            // Maps the server's color name to the bar color;
                                            // verde, naranja and azul each get their own color,
                                            // and any other value leaves the bar as it was.
                                            if(respuesta.getColor().equalsIgnoreCase("verde")){
                                                ll_barra_inferior.setBackgroundColor(Color.parseColor("#7ED321"));
                                            }else{
                                                if(respuesta.getColor().equalsIgnoreCase("naranja")){
                                                    ll_barra_inferior.setBackgroundColor(Color.parseColor("#F5A623"));
                                                }else {
                                                    if(respuesta.getColor().equalsIgnoreCase("azul")){
                                                        ll_barra_inferior.setBackgroundColor(Color.parseColor("#4A90E2"));
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                    } else {
                        // The toast reads message from the response; if that field is missing the
                        // exception is logged and the session is still closed.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mainActivity.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mainActivity.cerrarSesion();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                }
            });
        }
    }

    /**
     * Shows the check-in reminder for a pushed appointment. citaFromPush must be set, and the
     * template's description and time placeholders are replaced with its values.
     */
    private void levantarRecordatorioIngreso(){
        ModalRegistrarIngreso mAlert = new ModalRegistrarIngreso(getContext(), "exito");
        String recurso = getString(R.string.verificacionIngresoFromPush);
        // Placeholders are plain text replacements; a template without them is shown unchanged.
        recurso = recurso.replace("{descripcionCita}",citaFromPush.getDescripcion());
        recurso = recurso.replace("{horaCita}",citaFromPush.getHoraCita());
        mAlert.setTitle("Registrar ingreso");
        mAlert.setMessage(recurso);
        mAlert.setIcon(this.getResources().getDrawable(R.drawable.ingreso));
        mAlert.setBtnOkText("Entendido");
        mAlert.setBtnOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlert.dismiss();
            }
        });
        mAlert.show();
        mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
    }

    /**
     * Asks whether the patient has an appointment today; the answer sets flagCitaHoy and
     * mensajeError. Offline it sends nothing and shows either the no-connection empty state, when
     * the list has no rows, or the connectivity dialog.
     */
    public void getCitaHoy() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (lv_resumen.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        // The same four keys are put into the shared paramsBox by getCitaHoy, getNoticias and
        // getBox, so the current token is sent whichever runs.
        paramsBox.put("app", "INOORTODONCIA");
        paramsBox.put("os", "ANDROID");
        paramsBox.put("version", "3.9.4");
        paramsBox.put("token", ls_token);
        invocarWSGetCitaHoy(paramsBox, ls_ficha);
    }


    /**
     * Same offline handling as getCitaHoy, then asks the server for a news item to show in a
     * dialog.
     */
    public void getNoticias() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (lv_resumen.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        paramsBox.put("app", "INOORTODONCIA");
        paramsBox.put("os", "ANDROID");
        paramsBox.put("version", "3.9.4");
        paramsBox.put("token", ls_token);
        invocarWSNoticias(paramsBox, ls_ficha);
    }


    /**
     * Dismisses the box-call dialog only when it is showing; called before the logouts below so
     * the dialog does not outlive the session.
     */
    public void cerrarModalLlamado() {
        if (alertDialogLlamado.isShowing()) {
            alertDialogLlamado.dismiss();
        }
    }

    /**
     * Run from the activity's alert button: asks the server whether the patient has been called to
     * a box or till, and shows the call dialog when there is a call.
     */
    public void getBox() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (lv_resumen.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        paramsBox.put("app", "INOORTODONCIA");
        paramsBox.put("os", "ANDROID");
        paramsBox.put("version", "3.9.4");
        paramsBox.put("token", ls_token);
        invocarWSBox(paramsBox, ls_ficha);
    }



    /**
     * Starts a full reload of the list. Offline it returns before touching anything. Otherwise it
     * builds new header and row collections and a new adapter, so rows from the previous load
     * disappear. It then registers this fragment for push messages and sends the appointments
     * request with wsCalls reset to 0, which leads through wsCallback to the payments request and
     * the final redraw.
     */
    public void cargarDatos() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            if (lv_resumen.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }
        listDataHeader = new ArrayList<>();
        listChildData = new HashMap<>();
        appPacientes = (AppPacientes) mainActivity.getApplication();
        // Registered on every load, so the application delivers push messages to this instance.
        appPacientes.setInterface(this);
        nvaCita = new FragmentNuevaCita();
        // The adapter wraps the two new collections; the request callbacks fill them later and
        // wsCallback tells the adapter to redraw.
        listAdapter = new ResumenExpandableListAdapter(rootView.getContext(), listDataHeader, listChildData);
        lv_resumen.setAdapter(listAdapter);
        lv_resumen.setGroupIndicator(null);
        // The adapter reports row button taps to onButtonClickListner.
        listAdapter.setCustomButtonListner(FragmentResumen.this);
        paramsCitas.put("app", "INOORTODONCIA");
        paramsCitas.put("os", "ANDROID");
        paramsCitas.put("version", "3.9.4");
        paramsCitas.put("token", ls_token);
        paramsCitas.put("unidad", "");
        paramsCitas.put("estado", "RSV");
        paramsPagos.put("app", "INOORTODONCIA");
        paramsPagos.put("os", "ANDROID");
        paramsPagos.put("version", "3.9.4");
        paramsPagos.put("token", ls_token);
        // Must be reset before the first request, or wsCallback would skip the payments step or
        // the redraw.
        wsCalls = 0;
        invocarWSCitas(paramsCitas, ls_ficha);

    }

    /**
     * Expands every group. The row count is read once before expanding, and right after a new
     * adapter, with all groups collapsed, it equals the number of groups.
     */
    public void expandir_lista() {
        int count = lv_resumen.getCount();
        for (int i = 0; i < count; i++) {
            lv_resumen.expandGroup(i);
        }
    }

    //CONEXION

    public void invocarWSCitas(RequestParams paramsCitas, String ficha) {
        // First step of the load chain. Every path that does not end the session calls wsCallback,
        // so payments are still requested when appointments come back empty, fail to parse or fail
        // outright. Only the ERR-001 path logs out and stops the chain.
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries, and a 5000 ms timeout.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // The record number is appended to the path and the parameters go in the query string.
        client.get(Default.URL_CITAS + ficha, paramsCitas, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));

                try {
                    // Extract Response JSON string
                    String response = null;
                    try {
                        // UTF-8 is always supported by Java, so this decode does not reach the
                        // catch.
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    // The response envelope holds a peticion object with exito, codigo and
                    // mensaje, and the payload under object.
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");
                    boolean ls_exito = resPeticion.getBoolean("exito");

                    if (ls_exito) {
                        if (!jsonResponse.isNull("object")) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("object");
                            arrayCitas = jsonArray;
                            int tam = jsonArray.length();
                            // The header string is also the map key below; changing one without
                            // the other breaks the pairing in the adapter.
                            listDataHeader.add("Próximas Citas");
                            resumenList = new ArrayList<>();

                            for (int i = 0; i < tam; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // Each array entry becomes one Citas row. Missing fields become
                                // empty strings through optString, and the two fixed values are
                                // the same for every row.
                                Object object = new Citas(jsonObject.optString("codigoAgenda"), jsonObject.optString("codigoPaciente"), jsonObject.optString("descripcion"), jsonObject.optString("doctor"), jsonObject.optString("estado"), jsonObject.optString("fechaCita"), jsonObject.optString("horaCita"), jsonObject.optString("unidad"), "0", "FFFFFF",jsonObject.optString("tipoCita"), jsonObject.optString("confirmada"));


                                resumenList.add(object);
                            }
                            listChildData.put("Próximas Citas", resumenList);
                            wsCallback();

                        } else {
                            // With no appointments the server message replaces the empty-state
                            // text, and no group is added.
                            tv_emptystate.setText(resPeticion.getString("mensaje"));
                            wsCallback();
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001 ends the session and skips wsCallback, so the payments request
                        // is never sent for this load.
                        if (resPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        } else {
                            wsCallback();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    wsCallback();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // The error goes into the empty state, which is visible only while the list has no
                // rows, and lb_failure keeps the bottom bar hidden.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_notificaciones);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                lb_failure = true;
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // Continues the chain so payments are still requested.
                wsCallback();
            }
        });
    }

    /**
     * Fetches the single appointment named by a push: the id travels in the parameters and the
     * record number in the path. INGRESO shows the check-in reminder, and other actions show their
     * reminder and then reload the list. Unlike the list load it never calls wsCallback.
     */
    public void invocarWSCitaFromPush(RequestParams paramsCitas, String ficha, String accion) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        // This request allows 10000 ms instead of the 5000 ms used elsewhere.
        client.setTimeout(10000);
        client.get(Default.URL_CITAS_BY_ID + ficha, paramsCitas, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));

                try {
                    // Extract Response JSON string
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");
                    boolean ls_exito = resPeticion.getBoolean("exito");

                    if (ls_exito) {
                        if (!jsonResponse.isNull("object")) {
                            JSONObject jsonObject = jsonResponse.getJSONObject("object");
                            // Stored in citaFromPush so the confirm and cancel flows started from
                            // the reminder act on this appointment instead of a tapped row.
                            citaFromPush = Citas.buildCitaFromPush(jsonObject);
                            if ("INGRESO".equalsIgnoreCase(accion)) {
                                levantarRecordatorioIngreso();
                            } else {
                                recordatorioPush(esTutelado, nombreTutelado, citaFromPush, accion);
                                // The reload runs after the reminder is shown, so the list
                                // reflects the pushed appointment's current state.
                                cargarDatos();
                            }
                        } else {
                            tv_emptystate.setText(resPeticion.getString("mensaje"));
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001 closes the box-call dialog before logging out; other errors only
                        // show the toast.
                        if (resPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            cerrarModalLlamado();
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

                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_notificaciones);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                lb_failure = true;
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Second step of the load chain; the request path ends with the record number and a fixed /0/
     * segment.
     */
    public void invocarWSPagos(RequestParams paramsPagos, String ficha) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_PAGOS + ficha + "/0/", paramsPagos, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Default empty text, replaced by the server message when there are no payments.
                String mensajeVacio = "No hay información para mostrar";
                try {
                    // Extract Response JSON string
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");
                    boolean ls_exito = resPeticion.getBoolean("exito");

                    if (ls_exito) {
                        if (!jsonResponse.isNull("object")) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("object");
                            int tam = jsonArray.length();
                            listDataHeader.add("Últimos Pagos");
                            resumenList = new ArrayList<>();
                            for (int i = 0; i < tam; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Keeps only the first five entries: with eight payments, indices
                                // 0 to 4 become rows and the loop breaks at index 5.
                                if (i < 5) {
                                    Object object = new Pagos(jsonObject.optString("codigoAutorizacion"), jsonObject.optString("codigoUnidad"), jsonObject.optString("color"), jsonObject.optString("estado"), jsonObject.optString("fechaEmision"), jsonObject.optString("formaPago"), jsonObject.optDouble("monto"), jsonObject.optString("numeroBoleta"), jsonObject.optString("numeroOrden"), jsonObject.optString("unidad"), jsonObject.optString("pdfBase64"));
                                    resumenList.add(object);
                                } else {
                                    break;
                                }
                            }
                            listChildData.put("Últimos Pagos", resumenList);
                            // wsCallback runs before the empty check below, so the list is redrawn
                            // first and the empty state is filled in only when no group was added.
                            wsCallback();
                        } else {
                            mensajeVacio = resPeticion.getString("mensaje");
                            wsCallback();
                        }
                        // Zero groups means neither appointments nor payments came back, so the
                        // spinner is hidden and the message shown.
                        if (listAdapter.getGroupCount() == 0) {
                            tv_emptystate.setVisibility(View.VISIBLE);
                            iv_emptystate.setVisibility(View.VISIBLE);
                            pb_cargando.setVisibility(View.INVISIBLE);
                            tv_emptystate.setText(mensajeVacio);
                        }
                        // A fast-pay URL passed in the arguments opens the web view once this load
                        // succeeds. Clearing the arguments afterwards keeps later reloads from
                        // opening it again.
                        Bundle bundle = getArguments();
                        if (bundle != null && bundle.getString("urlPagoRapido") != null) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("flagPagoWeb", true);
                            intent.putExtra("urlPagoWeb", bundle.getString("urlPagoRapido"));
                            startActivity(intent);
                            setArguments(null);
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // Here the session ends on the message text Token invalido rather than on
                        // a code; any other error continues the chain.
                        if (resPeticion.getString("mensaje").equalsIgnoreCase("Token invalido")) {
                            cerrarModalLlamado();
                            mainActivity.cerrarSesion();
                        }else {
                        wsCallback();
                    }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    wsCallback();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_notificaciones);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
                lb_failure = true;
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // Continues the chain so wsCallback can still redraw whatever the appointments
                // step added.
                wsCallback();
            }
        });
    }


    /**
     * Shows the box-call dialog, vibrates and reloads the list. A new view is inflated on each
     * call and set on the shared builder, and the resulting dialog replaces alertDialogLlamado, so
     * cerrarModalLlamado acts on the latest one.
     */
    public void mostrarAlertLlamado(String msjLlamado) {
        final LayoutInflater inflaterLlamado = mainActivity.getLayoutInflater();
        final View dialogViewLlamado = inflaterLlamado.inflate(R.layout.llamado_box, null);
        msj = (TextView) dialogViewLlamado.findViewById(R.id.msjLlamadoBox);

        btnCerrarLlamado = (Button) dialogViewLlamado.findViewById(R.id.btn_cerrar_Llamado);
        alertBuilderLlamado.setView(dialogViewLlamado);

        // show creates and displays the dialog; the transparent window background leaves only the
        // inflated layout visible.
        alertDialogLlamado = alertBuilderLlamado.show();
        alertDialogLlamado.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside does not close it, but the back button still does.
        alertDialogLlamado.setCanceledOnTouchOutside(false);
        alertDialogLlamado.setCancelable(true);
        msj.setText(msjLlamado);
        vibrar();
        btnCerrarLlamado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogLlamado.dismiss();
            }
        });
        // The list is reloaded after the dialog is up.
        cargarDatos();

    }

    /**
     * Vibrates for 3000 ms: a one-shot effect with amplitude 5 of 255 on Android O and later, and
     * the older duration call below that. A cancel is posted 10000 ms later on the calling
     * thread's Looper, so this must run on a thread with one, such as the main thread.
     */
    public void vibrar() {
        final Vibrator v = (Vibrator) mainActivity.getSystemService(mainActivity.getApplicationContext().VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(3000, 5));
        }
        else {
            //deprecated in API 26
            v.vibrate(3000);
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.cancel();
            }
        }, 10000);
    }

    /**
     * Asks whether the patient has been called. Only the first entry of the returned array is
     * used, and its mensaje feeds the call dialog. An empty array makes getJSONObject throw, which
     * shows the generic error toast.
     */
    public void invocarWSBox(RequestParams paramsBox, String ficha) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_BOX + ficha, paramsBox, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // Extract Response JSON string
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");

                    boolean ls_exito = resPeticion.getBoolean("exito");
                    if (ls_exito) {
                        if (!jsonResponse.isNull("object")) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("object");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String msjLlamado = jsonObject.optString("mensaje");
                            mostrarAlertLlamado(msjLlamado);

                        } else {
                            // A null object means there is no call, which is reported with a toast
                            // instead of the dialog.
                            Toast.makeText(mainActivity, "No hay llamada a box/caja", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001 closes any open call dialog and logs out.
                        if (resPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            cerrarModalLlamado();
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

                // On failure the bottom bar is shown only if the list has rows. This request is
                // outside the load chain, but it still sets lb_failure.
                pb_cargando.setVisibility(View.INVISIBLE);
                if (lv_resumen.getCount() == 0) {
                    ll_barra_inferior.setVisibility(View.INVISIBLE);
                } else {
                    ll_barra_inferior.setVisibility(View.VISIBLE);
                }
                Log.d("onFailure", String.valueOf(error));
                lb_failure = true;
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sets the appointment-today state used by the location toggle. exito with OK-002 allows
     * location mode; exito with any other code refuses it with a fixed message. Without exito,
     * ERR-000 logs out and any other code refuses with the server message. On a failed request the
     * flag keeps its previous value.
     */
    public void invocarWSGetCitaHoy(RequestParams paramsBox, String ficha) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_GET_CITA_HOY + ficha, paramsBox, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // Extract Response JSON string

                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");
                    // Read before exito, so a response without codigo goes to the JSON error toast
                    // and leaves the flag unchanged.
                    String codeError = resPeticion.getString("codigo");
                    boolean ls_exito = resPeticion.getBoolean("exito");

                    if (ls_exito) {
                        if("OK-002".equalsIgnoreCase(codeError)) {
                            flagCitaHoy = true;
                        }else{
                            mensajeError = "Lo sentimos, para iniciar el monitoreo de su ubicación debe tener una cita el dia de hoy";
                            flagCitaHoy = false;
                        }
                    } else {
                        // This request logs out on ERR-000, while the other requests here use
                        // ERR-001 or the Token invalido message.
                        if("ERR-000".equalsIgnoreCase(resPeticion.getString("codigo"))){
                            cerrarModalLlamado();
                            mainActivity.cerrarSesion();
                        }else{
                            flagCitaHoy = false;
                            mensajeError = resPeticion.getString("mensaje");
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

                pb_cargando.setVisibility(View.INVISIBLE);
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Asks for a news item. When one comes back it is shown in a dialog fragment built from its
     * archivo and url fields, then confirmed to the server through invocarWSConfimarNoticias. With
     * no news the screen stays as it is.
     */
    public void invocarWSNoticias(RequestParams paramsBoxNoticias, String ficha) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_NOTICIAS + ficha, paramsBoxNoticias, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // Extract Response JSON string
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The decode cannot fail for UTF-8, so response is set here.
                    Log.d("aersnoticia", response.toString());
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");
                    boolean ls_exito = resPeticion.getBoolean("exito");
                    if (ls_exito) {
                        if (!jsonResponse.isNull("object")) {
                            Log.d("aersnoticia", jsonResponse.toString());
                            JSONObject jsonObject = jsonResponse.getJSONObject("object");
                            // The dialog is shown through the activity's fragment manager under
                            // the tag INO.
                            DialogBoxFragment dialogBoxFragment = DialogBoxFragment.newInstance(jsonObject.getString("archivo"), jsonObject.getString("url"));
                            dialogBoxFragment.show(mainActivity.getSupportFragmentManager(), "INO");

                            paramsBox.put("app", "INOORTODONCIA");
                            paramsBox.put("os", "ANDROID");
                            paramsBox.put("version", "3.9.4");
                            paramsBox.put("token", ls_token);
                            // The confirmation gets the news object itself, from which it takes id
                            // and ficha.
                            invocarWSConfimarNoticias(paramsBoxNoticias, jsonObject);

                        }
                    } else {
                        // Ends the session only on the Token invalido message; other errors are
                        // silent.
                        if (resPeticion.getString("mensaje").equalsIgnoreCase("Token invalido")) {
                            cerrarModalLlamado();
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

                pb_cargando.setVisibility(View.INVISIBLE);
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Posts a JSON body with the news item's id and ficha; optString turns missing fields into
     * empty strings. App, os, version and token are appended to the base URL as query text, so
     * that base must end where a query can begin. Only a refusal or failure is shown to the user.
     */
    public void invocarWSConfimarNoticias(RequestParams paramsNoticiasConfirmar, JSONObject jsonObject) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);


        JSONObject jsob = new JSONObject();
        try {
            jsob.put("id", jsonObject.optString("id"));
            jsob.put("ficha", jsonObject.optString("ficha"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is encoded as UTF-8 and sent with the application/json content type given in
        // the post call.
        StringEntity strEntidad = new StringEntity(jsob.toString(), "UTF-8");

        Log.d("aers", strEntidad.toString());
        String STRING_URL = Default.URL_CONFIRMACION + "app=INOORTODONCIA&os=ANDROID&version=3.9.4&token="
                + preferences.getString("token", "");
        // se registra la URL base, sin el token de sesión
        Log.d("aers", Default.URL_CONFIRMACION);
        client.post(mainActivity.getApplicationContext(), STRING_URL, strEntidad, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // Extract Response JSON string
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");
                    Log.d("aersnoticia", resPeticion.toString());
                    boolean ls_exito = resPeticion.getBoolean("exito");
                    // A successful confirmation is silent; only a refusal shows its message.
                    if (!ls_exito) {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                pb_cargando.setVisibility(View.INVISIBLE);
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //RECORDATORIOS

    public void anularCita() {
        // Asks for confirmation, then cancels citaSeleccionada on the server. A pending push
        // appointment takes over the selection, so the same flow serves a row tap and the push
        // reminder. Offline only the connectivity dialog is shown.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            if (citaFromPush != null) {
                citaSeleccionada = citaFromPush;
            }
            final Alert mAlert = new Alert(getContext(), "error");
            mAlert.setTitle("Anular cita");
            String recurso = getString(R.string.verificacionAnular);
            // The message mixes <br> and <b> tags with the appointment's description, date and
            // time, and the irreversible-action warning.
            mAlert.setMessage(recurso + " " + citaSeleccionada.getDescripcion() + ", programada para el día " + citaSeleccionada.getFechaCita() + " a las " + citaSeleccionada.getHoraCita() + " HRS?  <br><br> <b>" + getString(R.string.accionIrreversible) + "</b>");
            mAlert.setBtnOkText("Si");
            mAlert.setBtNoText("No");
            mAlert.setBtnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlert.dismiss();
                    // The whole appointment object is sent as the JSON body, and the token and app
                    // fields go in the query string.
                    StringEntity strEntidad = obtenerCitaEntity(citaSeleccionada);
                    String STRING_URL = Default.URL_ANULAR_CITA + "token=" + preferences.getString("token", "") + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                    invocarWSAnular(strEntidad, STRING_URL);
                    // Either answer restores the row button's cancel image; imgbtn is null if no
                    // row action has run yet.
                    if (imgbtn != null) {
                        imgbtn.setImageResource(R.drawable.cancelarcita);
                    }
                }
            });

            mAlert.setBtNoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlert.dismiss();
                    if (imgbtn != null) {
                        imgbtn.setImageResource(R.drawable.cancelarcita);
                    }
                }
            });

            mAlert.show();
            mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
            mAlert.setBtnNoColor(Color.RED);
        }
    }

    /**
     * Posts a cancellation. On success it reloads the list, shows a toast, passes the text No
     * posee hora reservada to the activity's actualizarProximaCita and stores it under
     * fechaProximaCita. The rescheduling flow also ends up here.
     */
    public void invocarWSAnular(StringEntity cita, String STRING_URL) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(mainActivity.getApplicationContext(), STRING_URL, cita, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");

                    boolean ls_exito = resPeticion.getBoolean("exito");
                    if (ls_exito) {
                        // Reloading rebuilds the list from the server, so the cancelled
                        // appointment's new state shows without local edits.
                        cargarDatos();

                        Toast.makeText(mainActivity, "La cita ha sido anulada.", Toast.LENGTH_SHORT).show();

                        mainActivity.actualizarProximaCita("No posee hora reservada");
                        editor.putString("fechaProximaCita", "No posee hora reservada");
                        editor.commit();

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                pb_cargando.setVisibility(View.INVISIBLE);
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Serializes the appointment through its own getJsonObject and wraps the text as a UTF-8
     * entity for a post body.
     */
    public StringEntity obtenerCitaEntity(Citas cita) {
        JSONObject jsObject = cita.getJsonObject();
        StringEntity strObject = new StringEntity(jsObject.toString(), "UTF-8");
        return strObject;
    }


    /**
     * Confirms check-in for the tapped appointment. On yes it opens the check-in screen with a
     * JSON string holding idAgenda, tipoCita and the current record number; no request is sent
     * from here and connectivity is not checked.
     */
    public void registrarIngreso() {
        // Captured in a final local, so the dialog acts on the appointment selected when it opened
        // even if a later tap changes citaSeleccionada.
        final Citas citaF = citaSeleccionada;
        final Alert mAlert = new Alert(getContext(), "");
        mAlert.setTitle("Registrar ingreso");
        mAlert.setIcon(getResources().getDrawable(R.drawable.ingreso));
        String recurso = getString(R.string.verificacionIngreso);
        mAlert.setMessage(recurso + " " + citaF.getDescripcion() + ", programada para el dia: " + citaF.getFechaCita() + " a las: " + citaF.getHoraCita() + "?  <br><br> <b>" + getString(R.string.accionIrreversible) + "</b>");
        mAlert.setBtnOkText("Si");
        mAlert.setBtNoText("No");
        mAlert.setBtnOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlert.dismiss();
                try {
                    JSONObject parametro = new JSONObject();
                    parametro.put("idAgenda", citaF.getCodigoAgenda());
                    parametro.put("tipoCita", citaF.getTipoCita());
                    parametro.put("ficha", ls_ficha);

                    Bundle datos = new Bundle();
                    datos.putString("objeto", parametro.toString());
                    // The check-in screen receives the parameters as the string under the objeto
                    // key.
                    mainActivity.openFragmentBundle(R.id.nav_ingreso, datos);
                    if (imgbtn != null) {
                        imgbtn.setImageResource(R.drawable.ingreso);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mAlert.setBtNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlert.dismiss();
                if (imgbtn != null) {
                    imgbtn.setImageResource(R.drawable.ingreso);
                }
            }
        });

        mAlert.show();
        mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
        mAlert.setBtnNoColor(Color.RED);
    }



    /**
     * Confirms attendance for citaSeleccionada, letting a pending push appointment take its place
     * as anularCita does. On yes it fills paramsAsistencia and posts the confirmation.
     */
    public void confirmarAsistencia() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            if (citaFromPush != null) {
                citaSeleccionada = citaFromPush;
            }
            final Alert mAlert = new Alert(getContext(), "exito");
            mAlert.setTitle("Confirmación");
            String recurso = getString(R.string.verificacionAsistencia);
            mAlert.setMessage(recurso + " " + citaSeleccionada.getDescripcion() + ", programada para el dia: " + citaSeleccionada.getFechaCita() + " a las: " + citaSeleccionada.getHoraCita() + "? <br><br><b>" + getString(R.string.accionIrreversible) + "</b>");
            mAlert.setBtnOkText("Si");
            mAlert.setBtNoText("No");

            mAlert.setBtnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlert.dismiss();
                    paramsAsistencia.put("app", "INOORTODONCIA");
                    paramsAsistencia.put("os", "ANDROID");
                    paramsAsistencia.put("version", "3.9.4");
                    paramsAsistencia.put("token", ls_token);
                    // paramsAsistencia is a field, so the same object is refilled and reused on
                    // each confirmation.
                    invocarWSConfirmarAsistencia(paramsAsistencia);

                    if (imgbtn != null) {
                        imgbtn.setImageResource(R.drawable.confirmarcita);
                    }
                }
            });

            mAlert.setBtNoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlert.dismiss();
                    if (imgbtn != null) {
                        imgbtn.setImageResource(R.drawable.confirmarcita);
                    }
                }
            });
            mAlert.show();
            mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
            mAlert.setBtnNoColor(Color.RED);
        }
    }

    /**
     * The appointment id is read from citaSeleccionada when this runs, and the parameters are
     * posted as form data to that URL. Success reloads the list; ERR-001 closes the call dialog
     * and logs out.
     */
    public void invocarWSConfirmarAsistencia(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        String STRING_URL = Default.URL_CONFIRMAR_ASISTENCIA + citaSeleccionada.getCodigoAgenda() + "?";
        client.post(STRING_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject resPeticion = jsonResponse.getJSONObject("peticion");

                    boolean ls_exito = resPeticion.getBoolean("exito");
                    if (ls_exito) {
                        cargarDatos();
                        Toast.makeText(mainActivity.getApplicationContext(),
                                "La asistencia ha sido confirmada.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                resPeticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if (resPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            cerrarModalLlamado();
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
                pb_cargando.setVisibility(View.INVISIBLE);
                Log.d("onFailure", String.valueOf(error));
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Advances the load chain. The first call, after the appointments step, requests payments. The
     * second, after payments, redraws the adapter, expands every group and shows the bottom bar
     * when nothing has failed and the list has rows.
     */
    public void wsCallback() {
        wsCalls++;
        switch (wsCalls) {
            case 1:
                invocarWSPagos(paramsPagos, ls_ficha);
                break;
            case 2:
                listAdapter.notifyDataSetChanged();
                expandir_lista();
                // The non-short-circuit & evaluates both sides; the result matches &&.
                if (!lb_failure & lv_resumen.getCount() > 0) {
                    ll_barra_inferior.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Row button handler from the adapter. The child is looked up with posicion2 as the group and
     * position as the child index, then cast to Citas, so these actions belong to appointment
     * rows. citaFromPush is cleared so the dialogs act on the tapped row; PROCESO opens the
     * progress screen for that appointment without keeping the button.
     */
    @Override
    public void onButtonClickListner(final String accion, View v, int position, int posicion2) {
        citaSeleccionada = (Citas) listAdapter.getChild(posicion2, position);
        citaFromPush = null;
        if (accion.equalsIgnoreCase("ANULAR")) {
            imgbtn = (ImageButton) v;
            anularCita();

        } else if(accion.equalsIgnoreCase("CONFIRMAR")){
            imgbtn = (ImageButton) v;
            confirmarAsistencia();

        } else if(accion.equalsIgnoreCase("INGRESAR")){
            imgbtn = (ImageButton) v;
            registrarIngreso();

        } else if(accion.equalsIgnoreCase("PROCESO")) {
            Bundle args = new Bundle();
            args.putString("idAgenda", citaSeleccionada.getCodigoAgenda());
            mainActivity.openFragmentBundle(R.id.nav_proceso_citas, args);
        }
    }


    //PUSH
    @Override
    public void sendParamsPush(String idAgendaFromPush,String fichaPush,String accion,String mensaje) {
        // Entry point for push messages sent through the application. It first works out whether
        // the push's record number is the logged-in patient's or a dependent's in the stored user
        // JSON, switching the selected patient for CANJE and LOGRO. It then routes by action:
        // appointment actions fetch the appointment, and the others open a screen or show a
        // dialog.
        idAgendaPush = idAgendaFromPush;
        fichaFromPush = fichaPush;
        String usuario = preferences.getString("usuario", "");
        String tipoUsuario = preferences.getString("tipoUsuario", "");
        ObjectMapper mapper = new ObjectMapper();
        Paciente paciente = new Paciente();
        TutorPaciente tutor = new TutorPaciente();
        try {
            // The stored user is read as a Paciente when tipoUsuario is Paciente and as a
            // TutorPaciente otherwise; a parse error is logged and the lookup ends there.
            if (tipoUsuario.equals("Paciente")) {
                paciente = mapper.readValue(usuario, Paciente.class);
                // A push for the patient's own record clears esTutelado and keeps the earlier
                // nombreTutelado.
                if (paciente.getFicha().equals(fichaFromPush)) {
                    esTutelado = false;
                } else if (paciente.getTutelados() != null) {
                    for (Paciente tutelado : paciente.getTutelados()) {
                        if (tutelado.getFicha().equals(fichaFromPush)) {
                            // For these actions the dependent becomes the selected patient: the
                            // activity labels are updated, and the user JSON and ficha are
                            // rewritten in preferences so later screens use that record.
                            if("CANJE".equalsIgnoreCase(accion) || "LOGRO".equalsIgnoreCase(accion)){
                                mainActivity.actualizarPacienteSeleccionadoMenu(tutelado.getNombres() + " " + tutelado.getApellidoPaterno());
                                mainActivity.actualizarProximaCita(tutelado.getFechaProximaCita());
                                paciente.setPacienteSeleccionado(tutelado.getFicha());
                                editor.putString("usuario", mapper.writeValueAsString(paciente));
                                editor.putString("ficha", fichaFromPush);
                                mainActivity.actualizarDatosPacienteSeleccionado(tutelado);
                                editor.commit();
                            }
                            esTutelado = true;
                            // Full name with both surnames for reminder texts; the menu label
                            // above uses only the first name and paternal surname.
                            nombreTutelado =  tutelado.getNombres() + " " + tutelado.getApellidoPaterno() + " " + tutelado.getApellidoMaterno();
                            break;
                        }
                    }
                }
            } else {
                tutor = mapper.readValue(usuario, TutorPaciente.class);
                if (tutor.getTutelados() != null) {
                    // For a tutor only the dependents list is searched.
                    for (Paciente tutelado : tutor.getTutelados()) {
                        if (tutelado.getFicha().equals(fichaFromPush)) {
                                esTutelado = true;
                            if("CANJE".equalsIgnoreCase(accion) || "LOGRO".equalsIgnoreCase(accion)){
                                editor.putString("ficha", fichaFromPush);
                                mainActivity.actualizarPacienteSeleccionadoMenu(tutelado.getNombres() + " " + tutelado.getApellidoPaterno());
                                mainActivity.actualizarProximaCita(tutelado.getFechaProximaCita());
                                tutor.setPacienteSeleccionado(tutelado.getFicha());
                                editor.putString("usuario", mapper.writeValueAsString(tutor));
                                mainActivity.actualizarDatosPacienteSeleccionado(tutelado);
                                editor.commit();
                            }
                            nombreTutelado = tutelado.getNombres() + " " + tutelado.getApellidoPaterno() + " " + tutelado.getApellidoMaterno();
                            break;
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        // These four actions need the appointment's details, so it is fetched first and the
        // reminder is built from the response.
        if("CONFIRMAR".equalsIgnoreCase(accion) || "REAGENDAR".equalsIgnoreCase(accion) || "AGENDAR".equalsIgnoreCase(accion) || "INGRESO".equalsIgnoreCase(accion) ) {
            paramsCitasPush.put("app", "INOORTODONCIA");
            paramsCitasPush.put("os", "ANDROID");
            paramsCitasPush.put("version", "3.9.4");
            paramsCitasPush.put("token", ls_token);
            paramsCitasPush.put("idAgenda", idAgendaFromPush);

            // The loading state is shown while the appointment is fetched; the empty-state image
            // is hidden so the spinner and text stand alone.
            pb_cargando.setVisibility(View.VISIBLE);
            tv_emptystate.setText("Cargando...");
            if (iv_emptystate.getVisibility() == View.VISIBLE) {
                iv_emptystate.setVisibility(View.INVISIBLE);
            }
            invocarWSCitaFromPush(paramsCitasPush, fichaFromPush, accion);
        }else{
            // CANJE is compared with equals, so it opens the rewards screen only when written in
            // upper case, while the other actions ignore case.
            if("CANJE".equals(accion)){
                Bundle args = new Bundle();
                args.putString("push", "si");
                mainActivity.openFragmentBundle(R.id.nav_canjes, args);
            } else if("SDIARIO".equalsIgnoreCase(accion)){
                // For a dependent the prize message is prefixed with the dependent's full name.
                if(esTutelado){
                    mostrarGanador(nombreTutelado+" "+mensaje);
                }else{
                    mostrarGanador(mensaje);

                }
            }else if("LLAMADO".equalsIgnoreCase(accion)){
                // A pushed call opens the same dialog as the box button.
                mostrarAlertLlamado(mensaje);
            }else if("ALERTA".equalsIgnoreCase(accion)){

            }else if("CHAT".equalsIgnoreCase(accion)){
                mainActivity.openFragment(R.id.nav_cliente);
            }

        }
    }

    /**
     * Builds the reminder for a pushed appointment. CONFIRMAR opens a custom dialog with close,
     * confirm, reschedule and cancel buttons; REAGENDAR and AGENDAR use an Alert with one action.
     * Each text comes from a string resource whose {nombreTutelado} placeholder gets the
     * dependent's name, or a single space for the patient.
     */
    void recordatorioPush(boolean esTutelado, String nombreTutelado, Citas citaFromPush, String accion) {
        if ("CONFIRMAR".equalsIgnoreCase(accion)) {
            final LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.confirmar_modal, null);
            alertBuilder.setView(dialogView);
            // The shared builder gets a new view each time, and the new dialog replaces
            // alertDialog, so the button handlers dismiss the one on screen.
            alertDialog = alertBuilder.show();
            alertDialog.setCanceledOnTouchOutside(false);
            Button btnCerrar = dialogView.findViewById(R.id.closeButton);
            Button btnConfirmar = dialogView.findViewById(R.id.confirmarButton);
            Button btnAnular = dialogView.findViewById(R.id.anularButton);
            Button btnReagendar = dialogView.findViewById(R.id.reagendarButton);
            TextView mensaje = dialogView.findViewById(R.id.msjConfirmarModal);
            String stringRecurso = getString(R.string.confirmarCitaPush);
            if (esTutelado) {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " " + nombreTutelado + " ");
            } else {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " ");
            }
            // This template gets the description, date and time appended, while the other two
            // templates have their own placeholders replaced.
            stringRecurso = stringRecurso + " " + citaFromPush.getDescripcion() + ", programada para el dia " + citaFromPush.getFechaCita() + " a las " + citaFromPush.getHoraCita() + " HRS. ";
            mensaje.setText(stringRecurso);
            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirmarAsistencia and anularCita pick up citaFromPush, set by
                    // invocarWSCitaFromPush, so they act on the pushed appointment.
                    confirmarAsistencia();
                    alertDialog.dismiss();
                }
            });
            btnReagendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true asks for a second confirmation before the current appointment is
                    // cancelled and the booking screen opens.
                    reagendarCita(citaFromPush, true);
                    alertDialog.dismiss();
                }
            });
            btnAnular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anularCita();
                    alertDialog.dismiss();
                }
            });
        } else if ("REAGENDAR".equalsIgnoreCase(accion)) {
            final Alert mAlert = new Alert(getContext(), "info");
            mAlert.setTitle("Recordatorio");
            mAlert.setIcon(getResources().getDrawable(R.drawable.ic_campana));
            String stringRecurso = getString(R.string.reagendarCitaPush);
            if (esTutelado) {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " " + nombreTutelado + " ");
            } else {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " ");
            }
            stringRecurso = stringRecurso.replace("{descripcionCita}", citaFromPush.getDescripcion());
            stringRecurso = stringRecurso.replace("{fechaCita}", citaFromPush.getFechaCita());
            stringRecurso = stringRecurso.replace("{horaCita}", citaFromPush.getHoraCita());
            mAlert.setMessage(stringRecurso);
            mAlert.setBtnOkText("Reagendar");
            mAlert.setBtNoText("Atras");
            mAlert.setBtnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlert.dismiss();
                    // false skips the extra confirmation and the cancellation and goes straight to
                    // the booking screen.
                    reagendarCita(citaFromPush, false);
                }
            });
            mAlert.setBtNoListener(null);
            mAlert.setCanceledOnTouchOutside(false);
            mAlert.show();
            mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
            mAlert.setBtnNoColor(Color.RED);

        } else if ("AGENDAR".equalsIgnoreCase(accion)) {
            final Alert mAlert = new Alert(getContext(), "");
            mAlert.setTitle("Recordatorio");
            mAlert.setIcon(getResources().getDrawable(R.drawable.ic_campana));
            String stringRecurso = getString(R.string.agendarCitaPush);
            if (esTutelado) {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " " + nombreTutelado + " ");
            } else {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " ");
            }
            stringRecurso = stringRecurso.replace("{descripcionCita}", citaFromPush.getDescripcion());
            stringRecurso = stringRecurso.replace("{fechaCita}", citaFromPush.getFechaCita());
            stringRecurso = stringRecurso.replace("{horaCita}", citaFromPush.getHoraCita());

            mAlert.setMessage(stringRecurso);

            mAlert.setBtnOkText("Agendar");
            mAlert.setBtNoText("Atrás");
            mAlert.setBtnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlert.dismiss();
                    // Opens the booking screen with the pushed appointment's unit and type.
                    openAgendarNuevaCita(citaFromPush);
                }
            });

            mAlert.setBtNoListener(null);
            mAlert.setCanceledOnTouchOutside(false);
            mAlert.show();
            mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
            mAlert.setBtnNoColor(Color.RED);

        }
    }

    /**
     * With alert true it asks for confirmation, then posts the cancellation of citaF and opens the
     * booking screen straight away, without waiting for the cancellation's answer; No clears
     * citaFromPush. With alert false it only opens the booking screen.
     */
    void reagendarCita(final Citas citaF, boolean alert) {
        if (alert) {
            String stringRecurso = getString(R.string.verificacionReagendarFromPush);
            stringRecurso = stringRecurso.replace("{descripcionCita}", citaF.getDescripcion());

            if (esTutelado) {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " " + nombreTutelado + " ");
            } else {
                stringRecurso = stringRecurso.replace("{nombreTutelado}", " ");
            }

            final Alert mAlert = new Alert(getContext(), "alerta");
            mAlert.setTitle("Confirmación");
            mAlert.setMessage(stringRecurso);
            mAlert.setBtnOkText("Reagendar");
            mAlert.setBtNoText("Atrás");
            mAlert.setBtnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlert.dismiss();
                    StringEntity strEntidad = obtenerCitaEntity(citaF);
                    String STRING_URL = Default.URL_ANULAR_CITA + "token=" + preferences.getString("token", "") + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                    invocarWSAnular(strEntidad, STRING_URL);
                    openAgendarNuevaCita(citaF);
                }
            });

            mAlert.setBtNoListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlert.dismiss();
                    citaFromPush = null;
                }
            });
            mAlert.setCanceledOnTouchOutside(false);
            mAlert.show();
            mAlert.setBtnOkColor(this.getResources().getColor(R.color.colorBtnOk));
            mAlert.setBtnNoColor(Color.RED);
        } else {
            openAgendarNuevaCita(citaF);
        }
    }

    /**
     * Opens the rescheduling screen with the appointment's unit and type and the record number
     * from the push. fichaFromPush goes into the bundle before it is cleared, so the order of
     * these lines matters; clearing the push state lets later actions fall back to tapped rows.
     */
    private void openAgendarNuevaCita(Citas citaF) {
        Bundle args = new Bundle();
        args.putString("unidad", citaF.getUnidad());
        args.putString("tipoCita", citaF.getTipoCita());
        args.putString("ficha", fichaFromPush);
        // Pops the top back-stack entry before the next screen opens.
        mainActivity.getSupportFragmentManager().popBackStack();
        citaFromPush = null;
        fichaFromPush = null;
        mainActivity.openFragmentBundle(R.id.nav_reagendar, args);
    }


    /**
     * Shows the prize dialog with a sound. A new layout is inflated and its views stored in
     * holderModal. The player releases itself when the sound ends, and the new dialog replaces
     * alertDialogGanador so the OK button dismisses the one on screen.
     */
    public void mostrarGanador(String ganadorMsj) {
        final LayoutInflater inflaterGanador = mainActivity.getLayoutInflater();
        final View dialogViewGanador = inflaterGanador.inflate(R.layout.sorteo_diario, null);

        holderModal.mensaje = (TextView) dialogViewGanador.findViewById(R.id.mensaje_sorteo);
        holderModal.botonAceptar = (Button) dialogViewGanador.findViewById(R.id.botonok);

        holderModal.mensaje.setText(ganadorMsj);
        holderModal.botonAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogGanador.dismiss();
            }
        });
        alertBuilderGanador.setView(dialogViewGanador);

        MediaPlayer ring = MediaPlayer.create(getContext(),R.raw.chachin);
        ring.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        ring.start();

        alertDialogGanador = alertBuilderGanador.show();
        alertDialogGanador.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogGanador.setCanceledOnTouchOutside(false);
    }

    /**
     * Holds the message text and OK button of the prize dialog being built.
     */
    public class ViewHolderModal {
        TextView mensaje;
        Button botonAceptar;

    }


    /**
     * Called once the beacon service is bound. Earlier notifiers are removed so repeated binds do
     * not stack them, then a notifier is added and ranging starts for a region with a fixed first
     * identifier and any second and third.
     */
    @Override
    public void onBeaconServiceConnect() {
        beaconManagerAlt.removeAllRangeNotifiers();
        beaconManagerAlt.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Results with fewer than two beacons are ignored and leave the stored list as it
                // is.
                if (beacons.size() > 1) {
                    listaBeaconsAux.clear();
                    for (Beacon beacon : beacons) {
                        listaBeaconsAux.add(beacon);
                    }
                    // This pass's nearest beacon is found on the copy outside the lock; the stored
                    // list is only compared and changed inside it.
                    Beacon nearestBeacon = getNearestBeacon(listaBeaconsAux);
                    //si el beacon más cercano cambió respecto a los escaneados, se reemplaza la lista
                    synchronized (beaconsEscaneados) {
                    // The stored list is replaced only when its nearest beacon differs from this
                    // pass's nearest, so while the nearest stays the same the stored entries and
                    // their distances come from the earlier pass. When the stored list has no
                    // nearest yet, meaning fewer than two entries, this pass's beacons are added
                    // to it.
                    if(getNearestBeacon(beaconsEscaneados) != null){
                        if(!nearestBeacon.equals(getNearestBeacon(beaconsEscaneados))){
                            beaconsEscaneados.clear();
                            for (Beacon beacon : beacons) {
                                if (!beaconsEscaneados.contains(beacon)) {
                                    addBeaconsEscaneados(beacon);
                                }
                            }
                        }
                    }else{
                        for (Beacon beacon : beacons) {
                            if (!beaconsEscaneados.contains(beacon)) {
                                addBeaconsEscaneados(beacon);
                            }
                        }
                    }
                    }

                }
            }
        });
        try {
            // Ranging matches only this fixed first identifier; the null second and third
            // identifiers match any value.
            beaconManagerAlt.startRangingBeaconsInRegion(new Region("backgroundRegion", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without locking; the range notifier calls it while holding the lock on
     * beaconsEscaneados.
     */
    public void addBeaconsEscaneados(Beacon beacon) {
        beaconsEscaneados.add(beacon);
    }

    /**
     * The BeaconConsumer methods forward to the activity, so the beacon service binds through
     * MainActivity's context.
     */
    @Override
    public Context getApplicationContext() {
        return mainActivity.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {

        mainActivity.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return mainActivity.bindService(intent, serviceConnection, i);
    }

    /**
     * Callback that hands an appointment to the booking flow; it is set through setNvaCita.
     */
    public interface sendParamsNuevaCita {
        void paramsAgendar(Citas cita);
    }
}
