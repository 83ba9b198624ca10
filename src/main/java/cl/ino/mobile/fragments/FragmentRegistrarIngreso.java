/*
 * Registers a patient's arrival by posting the JSON payload passed in the "objeto" argument to a
 * server. The place is identified by the first beacon seen while ranging, or, when none was seen
 * and the user agrees, by the device's last known location. onCreate checks runtime permissions
 * and, when they are all granted, starts the beacon manager. onCreateView then schedules
 * validaDatos after five seconds so the ranging callback can fill beaconsEscaneados first.
 * Permission answers come back through onRequestPermissionsResult, which either starts scanning or
 * falls back to the GPS question. Both paths end in invocarWSIngreso, whose reply decides the
 * alert, icon, message and next screen.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement;
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para registrar el ingreso de un paciente a la clínica utilizando la proximidad
 * del paciente con un beacon, o por gps.
 */
public class FragmentRegistrarIngreso extends Fragment implements  BeaconConsumer {

    /**
     * objetoJson is the request body taken from the fragment arguments. ls_ficha and ls_token are
     * reread from the "inoPreferences" store on every onCreateView, and the token is added to
     * every request URL.
     */
    private String objetoJson, ls_ficha, ls_token;
    private MainActivity mainActivity;
    private View rootView;
    private SharedPreferences preferences;
    private ProgressBar pb_cargando;
    /**
     * Created only when the requirements wizard succeeds, so it stays null when permissions or
     * device requirements are missing; onDetach checks for that before unbinding.
     */
    private BeaconManager beaconManagerAlt;
    /**
     * Request codes let onRequestPermissionsResult tell the initial bulk request (1) from the
     * single fine-location request made on the GPS path (2).
     */
    private static final int PERMISSION_REQUEST_DEFAULT = 1;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 2;
    private ImageView iv_icono;
    private TextView tv_mensaje;
    /**
     * Starts true in onCreate and turns false when any checked permission is missing. The
     * five-second validation posted in onCreateView runs only while it is true.
     */
    private boolean tienePermisos;

    /**
     * From Android 12 (API 31), scanning also needs the Bluetooth scan and connect runtime
     * permissions, so onCreate checks all four entries by index.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Used from API 29 up to API 30. Only index 0 (fine location) is checked, but both entries are
     * requested together.
     */
    private static final String[] BLE_PERMISSIONS = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Listado de beacons detectados durante el escaneo
    private List<Beacon> beaconsEscaneados = new ArrayList<>();

    /**
     * Fused location client. The GPS paths obtain it again right before each validaUbicacion call.
     */
    private FusedLocationProviderClient ubicacion;

    public FragmentRegistrarIngreso() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws; all navigation, contexts and
        // service binding go through it.
        mainActivity=(MainActivity) getActivity();
        tienePermisos=true;

        // Below API 29 no runtime request is made here, so tienePermisos stays true and scanning
        // starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getContext(), ANDROID_12_BLE_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), ANDROID_12_BLE_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), ANDROID_12_BLE_PERMISSIONS[2]) != PackageManager.PERMISSION_GRANTED||
                    ActivityCompat.checkSelfPermission(getContext(), ANDROID_12_BLE_PERMISSIONS[3]) != PackageManager.PERMISSION_GRANTED) {
                tienePermisos=false;
                // The fragment's own requestPermissions is used so the answer reaches this
                // fragment's onRequestPermissionsResult with the code given here.
                requestPermissions(ANDROID_12_BLE_PERMISSIONS, PERMISSION_REQUEST_DEFAULT);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(getContext(), BLE_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                    tienePermisos=false;
                    requestPermissions(BLE_PERMISSIONS, PERMISSION_REQUEST_DEFAULT);
                }
            }
        }

        ubicacion= LocationServices.getFusedLocationProviderClient(mainActivity);

        // When a request was sent, beacon setup waits for onRequestPermissionsResult instead of
        // running here.
        if(tienePermisos){
            inicializaBeaconManager();

            ubicacion= LocationServices.getFusedLocationProviderClient(mainActivity);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater localLayoutInflater,
                             ViewGroup paramViewGroup,
                             Bundle paramBundle) {

        mainActivity.getSupportActionBar().setTitle(getString(R.string.titulo_registrar_ingreso));

        // Preferences are read on every view creation, so a token saved after the fragment was
        // created is still picked up.
        preferences= mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_ficha=preferences.getString("ficha","");
        ls_token=preferences.getString("token","");

        // The inflated view is cached in rootView, so the views are looked up only once and reused
        // if the view is created again.
        if (rootView == null) {
            rootView = localLayoutInflater.inflate(R.layout.fragment_registrar_ingreso, paramViewGroup, false);
            iv_icono=(ImageView)rootView.findViewById(R.id.imageViewIngreso);
            pb_cargando=(ProgressBar)rootView.findViewById(R.id.progressBarIngreso);
            tv_mensaje=(TextView)rootView.findViewById(R.id.textViewMensajeIngreso);
        }


        // getArguments() is null when the fragment was created without a bundle, so callers must
        // always supply one carrying an "objeto" string.
        objetoJson=getArguments().getString("objeto");

        // The five-second delay lets the scanner, set to back-to-back 1.5-second periods, complete
        // several cycles before the list is read.
        Handler handlerTiempo = new Handler();
        handlerTiempo.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When onCreate had to ask for permissions, this does nothing. Validation is then
                // scheduled from onRequestPermissionsResult instead. Nor once the user has left.
                if(tienePermisos && getView() != null){
                    validaDatos();
                }
            }
        },5000);

        return rootView;
    }

    /**
     * Método que verifica los beacons escaneados antes de continuar con el registro de ingreso.
     */
    public void validaDatos(){
        if(beaconsEscaneados.size()<0){
            mainActivity.getSupportFragmentManager().popBackStack();
            iv_icono.setImageResource(R.drawable.ic_es_notificaciones);
            tv_mensaje.setText("No se pudo validar el ingreso");
        }else {
            // registrarIngreso decides for itself between the beacon path and the GPS question,
            // based on whether any beacon was collected.
            registrarIngreso();
        }
    }

    public void registrarIngreso(){
        // Without connectivity only the network dialog is shown; nothing is sent and the progress
        // bar keeps spinning.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        } else {

            StringEntity entity = new StringEntity(objetoJson, "UTF-8");
            String url="";

            if(beaconsEscaneados.size()>0){
                // The URL is Default.URL_REGISTRAR_INGRESO, then the first beacon's third
                // identifier, a slash, its second identifier, and the token, app, os and version
                // parameters. For example, id3 7, id2 100 and token "abc" give base +
                // "7/100?token=abc&app=…". Index 0 is simply the earliest beacon reported.
                url= Default.URL_REGISTRAR_INGRESO.concat(beaconsEscaneados.get(0).getId3().toString()).concat("/").concat(beaconsEscaneados.get(0).getId2().toString()).concat("?token="+ls_token).concat("&app=INOORTODONCIA&os=ANDROID&version=3.9.4");
                invocarWSIngreso(entity,url);

            }else{
                // No beacon was collected, so the user is asked whether to register by location
                // instead.
                preguntarRegistrarPorGPS();
            }
        }

    }

    /**
     * Offers the location fallback. "Ok" checks fine location and either requests it with code 2,
     * continuing in onRequestPermissionsResult, or reads the location at once. "No" opens fragment
     * 10.
     */
    public void preguntarRegistrarPorGPS(){
        Alert mAlert = new Alert(getContext(), "info");
        mAlert.setTitle(getString(R.string.titulo_registrar_ingreso));
        mAlert.setMessage(getString(R.string.msg_confirmar_gps));
        mAlert.setBtnOkText("Ok");
        mAlert.setBtnOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mAlert.dismiss();

                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    return;
                }

                    // The client is obtained again before reading the location, as on the other
                    // GPS path.
                    ubicacion = LocationServices.getFusedLocationProviderClient(mainActivity);
                    validaUbicacion();
                }

        });
        mAlert.setBtNoText("No");
        mAlert.setBtNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlert.dismiss();
                mainActivity.openFragment(10);
            }
        });

        mAlert.show();
        mAlert.setBtnOkColor(getResources().getColor(R.color.colorFondoSuccess));
        mAlert.setBtnNoColor(Color.RED);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 comes only from the GPS dialog, which asks for one permission, so only
        // grantResults[0] is inspected.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                ubicacion= LocationServices.getFusedLocationProviderClient(mainActivity);
                validaUbicacion();

            } else {
                // On denial the alert's button opens fragment 10; no location is read and nothing
                // is sent.
                Alert.mostrarAlertaSimple(getContext(),"Lo sentimos",getString(R.string.registrar_ingreso_permisos_denegados),"error",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.openFragment(10);
                    }
                });
            }
        }else{
            if(requestCode==PERMISSION_REQUEST_DEFAULT){
                // This local shadows the field, so the field keeps its false value from onCreate.
                // The five-second validation from onCreateView therefore keeps skipping, and the
                // three-second one posted below runs instead.
                boolean tienePermisos=true;
                // A single denied permission, for example Bluetooth connect on Android 12, is
                // enough to skip scanning and go to the GPS question.
                for(int permiso:grantResults){
                    if(permiso!=PackageManager.PERMISSION_GRANTED){
                        tienePermisos=false;
                    }
                }

                if(tienePermisos){
                    inicializaBeaconManager();

                    // Scanning gets three seconds to fill the list. The getView check skips
                    // validation if the user has left meanwhile.
                    Handler handlerTiempo = new Handler();
                    handlerTiempo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                validaDatos();
                            }
                        }
                    },3000);
                }else{
                    preguntarRegistrarPorGPS();
                }
            }
        }

    }

    private void validaUbicacion(){

        // Checked again because two paths lead here; without the permission the method returns
        // silently and the screen stays as it is.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getLastLocation returns the last cached fix, which may be null when the device has none,
        // hence the null branch.
        ubicacion.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // No last known location: nothing to send.
                if (location == null) {
                    pb_cargando.setVisibility(View.INVISIBLE);
                    iv_icono.setImageResource(R.drawable.ic_es_notificaciones);
                    tv_mensaje.setText("No se pudo validar el ingreso");
                    return;
                }

                try {
                    // The original payload gains lat and lng fields. For example, {"idAgenda":"5"}
                    // becomes {"idAgenda":"5","lat":-33.4,"lng":-70.6} before it is posted.
                    JSONObject json = new JSONObject(objetoJson);
                    json.put("lat", location.getLatitude());
                    json.put("lng", location.getLongitude());

                    String objeto=json.toString();

                    StringEntity entity = new StringEntity(objeto, "UTF-8");

                    // The token parameter is concatenated directly onto
                    // Default.URL_REGISTRAR_INGRESO_GPS; no separator is added here.
                    String url=Default.URL_REGISTRAR_INGRESO_GPS.concat("token="+ls_token).concat("&app=INOORTODONCIA&os=ANDROID&version=3.9.4");

                    invocarWSIngreso(entity,url);

                } catch (JSONException e) {
                    // A payload that is not valid JSON is only logged; nothing is sent and the
                    // screen is not updated.
                    e.printStackTrace();
                }

            }
        });
    }

    private void inicializaBeaconManager(){
        // The requirements wizard checks device prerequisites for beacon scanning and calls back
        // with success, missing requirements or an error. Only the success callback creates and
        // binds the beacon manager.
        RequirementsWizardFactory
                .createEstimoteRequirementsWizard()
                .fulfillRequirements(mainActivity,

                        new Function0<Unit>() {

                            // onRequirementsFulfilled
                            @Override
                            public Unit invoke() {
                            beaconManagerAlt = BeaconManager.getInstanceForApplication(mainActivity);

                            // Formato iBeacon
                                beaconManagerAlt.getBeaconParsers().add(new BeaconParser().
                                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

                                // Scans of 1.5 seconds with no pause in between; updateScanPeriods
                                // applies the new periods to the already bound service.
                                beaconManagerAlt.setForegroundScanPeriod(1500);
                                beaconManagerAlt.setForegroundBetweenScanPeriod(0);
                                // bind connects through this fragment's BeaconConsumer methods
                                // below and later calls onBeaconServiceConnect, where ranging
                                // starts.
                                beaconManagerAlt.bind(FragmentRegistrarIngreso.this);


                                try {
                                    beaconManagerAlt.updateScanPeriods();

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }
                        },

                        // onRequirementsMissing
                        new Function1<List<? extends Requirement>, Unit>() {
                            @Override
                            public Unit invoke(List<? extends Requirement> requirements) {
                                // Missing requirements are only logged. No manager is created, so
                                // the list stays empty and validation leads to the GPS question.
                                Log.e("app", "requirements missing: " + requirements);
                                return null;
                            }
                        },

                        // onError
                        new Function1<Throwable, Unit>() {
                            @Override
                            public Unit invoke(Throwable throwable) {
                                Log.e("app", "requirements error: " + throwable);
                                return null;
                            }

                        }
                );
    }

    public void invocarWSIngreso(StringEntity entity,String url){
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a five-second timeout, so one slow or failed attempt goes straight to
        // onFailure.
        client.setMaxRetriesAndTimeout(0, 5000);

        client.setTimeout(5000);

        client.post(mainActivity.getApplicationContext(), url, entity, "application/json",new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                // The reply may arrive after the fragment was detached; without a context no alert
                // can be built, so it is dropped.
                if (getContext() == null) {
                    return;
                }
                Log.d("aers", String.valueOf(status));

                pb_cargando.setVisibility(View.INVISIBLE);

                String jsonResponse = null;

                try {
                    jsonResponse = new String(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    // The expected reply looks like
                    // {"peticion":{"exito":…,"mensaje":…},"object":…}. A missing key or unparsable
                    // body throws JSONException and reaches the catch below.
                    JSONObject params = new JSONObject(jsonResponse);

                    JSONObject peticion = params.getJSONObject("peticion");

                    if(peticion.getBoolean("exito")){
                        // On success the "object" text from the reply is shown in bold inside the
                        // HTML alert message.
                        String ls_mensaje=params.getString("object");
                        final Alert mAlert = new Alert(getContext(), "exito");
                        mAlert.setTitle("Información");
                        mAlert.setMessage("<b>Ingreso exitoso!</b>"+"<br><br><b>"+ls_mensaje+"</b>");
                        mAlert.setPositiveButton("Ok");
                        mAlert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlert.dismiss();

                                // After the alert closes, fragment 10 opens at once, and one
                                // second later fragment 228 opens with the idAgenda taken from the
                                // original payload. A payload without idAgenda makes this delayed
                                // task throw.
                                Handler handlerTiempo = new Handler();
                                handlerTiempo.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bundle args = new Bundle();
                                            JSONObject jsonSolicitud = new JSONObject(objetoJson);
                                            String idAgenda=jsonSolicitud.getString("idAgenda");
                                            args.putString("idAgenda",idAgenda);
                                            mainActivity.openFragmentBundle(228, args);
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }

                                    }
                                },1000);

                                mainActivity.openFragment(10);
                            }
                        });
                        mAlert.show();
                        iv_icono.setImageResource(R.drawable.ic_ingresoexitoso);
                        tv_mensaje.setText("Ingreso Exitoso");
                    }else{
                        // On a refused registration, the server's "mensaje" is shown, and the
                        // button leads to fragment 10.
                        final Alert mAlert = new Alert(getContext(), "error");
                        mAlert.setTitle("Lo sentimos");
                        mAlert.setMessage(peticion.getString("mensaje"));
                        mAlert.setPositiveButton("Ok");
                        mAlert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlert.dismiss();
                                mainActivity.openFragment(10);
                            }
                        });
                        mAlert.show();
                        iv_icono.setImageResource(R.drawable.ic_es_notificaciones);
                        tv_mensaje.setText("No se pudo validar el ingreso");
                    }


                } catch (JSONException e) {
                    // A malformed reply leaves the progress bar hidden and shows only the failure
                    // icon and message, with no alert.
                    iv_icono.setImageResource(R.drawable.ic_es_notificaciones);
                    tv_mensaje.setText("No se pudo validar el ingreso");
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                // Every failure status, whether 404, 500 or any other, produces the same
                // server-problem toast after the failure icon and message are set.
                iv_icono.setImageResource(R.drawable.ic_es_notificaciones);
                tv_mensaje.setText("No se pudo validar el ingreso");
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

    @Override
    public void onBeaconServiceConnect() {
        // Earlier notifiers are removed first, so a reconnect does not register duplicate
        // callbacks that would each append to the list.
        beaconManagerAlt.removeAllRangeNotifiers();
        beaconManagerAlt.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

                // Each ranging cycle appends every beacon in range, so one beacon appears many
                // times. Only the list size and index 0 are ever read.
                for(Beacon beacon : collection){
                    beaconsEscaneados.add(beacon);
                }
            }
        });

        try {
            // Ranging is limited to beacons whose first identifier equals this UUID; the null
            // second and third identifiers match any value.
            beaconManagerAlt.startRangingBeaconsInRegion(new Region("backgroundRegion", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), null, null));

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Context getApplicationContext() {
        // A Fragment is not a Context, so these BeaconConsumer methods hand the application
        // context and service binding to the host activity.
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


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinding on detach stops range callbacks into this fragment. The null check covers the
        // cases where the manager was never created.
        if (beaconManagerAlt != null) {
            beaconManagerAlt.unbind(this);
        }
    }

}
