/*
 * Shows an indoor map screen that pairs a compass-driven direction arrow with beacon-based zone
 * lookup. On view creation it reads the saved token and ficha and starts the accelerometer and
 * magnetometer compass. It also has the requirements wizard check its requirements before binding
 * the AltBeacon manager, and asks a server endpoint whether map access is allowed. Only an OK-002
 * answer starts a Timer that every 3 seconds picks the nearest beacon from the list kept by the
 * range notifier. It then asks the server which zone that beacon belongs to and updates the floor
 * images, arrow and bottom bar on the UI thread. The beacon list is shared between the ranging
 * callback and the timer thread under its own lock, and the lifecycle methods pause, resume and
 * tear down the timer, sensors and beacon binding.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Ubicacion;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement;
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener for the compass and BeaconConsumer so the AltBeacon manager can
 * bind its service through this fragment; the consumer's Context and binding methods are forwarded
 * to the host activity.
 */
public class FragmentMapa extends Fragment implements SensorEventListener, BeaconConsumer {

    private BeaconManager beaconManagerAlt;
    /**
     * Scratch copy of the latest ranging result, cleared and refilled on each callback so the
     * nearest beacon of the new scan can be found without touching the shared list.
     */
    private List<Beacon> listaBeaconsAux = new ArrayList<Beacon>();
    /**
     * Beacons read by the polling timer; the ranging callback and getUbicacionByBeacon both lock
     * on this list object itself, so any new access must hold the same monitor.
     */
    private List<Beacon> beaconsEscaneados = new ArrayList<Beacon>();
    private MainActivity mainActivity;
    private View rootView;
    private ImageView compass, piso;
    private TextView grados;
    private ImageView direccion, direccionAbajo, direccionArriba;
    private ImageView imagenReferencia;
    private SensorManager sensorManager;
    private Sensor acelerometerSensor;
    private Sensor magnometerSensor;
    private Sensor gyroscopeSensor;
    private Animation animation;
    private AnimationSet animationSet;
    /**
     * Latest raw readings; the copied flags below stay false until each sensor has delivered once,
     * so no orientation is computed from the zero-filled arrays.
     */
    private float[] lastAcelerometer = new float[3];
    private float[] lastMagnometer = new float[3];
    /**
     * Output buffers reused by getRotationMatrix and getOrientation; orientation[0] is the azimuth
     * in radians.
     */
    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];
    boolean isLastAcelerometerArrayCopied = false;
    boolean isLastMagnometerArrayCopied = false;
    /**
     * Time of the last compass redraw, used to throttle redraws to one per 250 ms.
     */
    long lastUpdatedTime = 0;
    /**
     * Negated azimuth in degrees from the last redraw; it is only written in this class.
     */
    float currentDegree = 0f;
    /**
     * Angle the images were last rotated to, used as the start angle of the next RotateAnimation
     * so each turn begins where the previous one stopped.
     */
    float currentDegreeClinica = 0f;
    /**
     * Polling timer; non-null only while beacon lookups are scheduled.
     */
    private Timer timerUbicacion;
    /**
     * Set by onPause when it cancels a running timer, so onResume restarts polling only if it had
     * been active before.
     */
    private boolean reanudarUbicacion = false;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    private LinearLayout ll_ubicacion;
    private TextView tv_ubicacion;
    private SharedPreferences preferences;
    private String ls_token;
    private String ficha;
    /**
     * Id of the zone whose images are shown, so images and arrows are reset only when the zone
     * changes.
     */
    private String zonaActualCode;
    /**
     * Last zone parsed on the timer thread; the UI runnables read this field when they run, not a
     * copy taken at parse time.
     */
    private Ubicacion respuesta;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        // Fine location is requested only on API 29 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
            }, PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is cached across view recreations so the view lookups run once;
        // everything after this block runs on every call.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_mapa,
                    container, false);

            compass = (ImageView) rootView.findViewById(R.id.compass);
            grados = (TextView) rootView.findViewById(R.id.grados);
            direccion = (ImageView) rootView.findViewById(R.id.direccion);
            direccionAbajo = (ImageView) rootView.findViewById(R.id.direccionAbajo);
            direccionArriba = (ImageView) rootView.findViewById(R.id.direccionArriba);
            imagenReferencia = (ImageView) rootView.findViewById(R.id.imagen_referencia);
            piso = (ImageView) rootView.findViewById(R.id.piso);
            tv_ubicacion = (TextView) rootView.findViewById(R.id.tv_ubicacion_mapa);
            ll_ubicacion = (LinearLayout) rootView.findViewById(R.id.ll_barra_inferior_mapa);
        }

        // Token and ficha default to empty strings when absent.
        preferences = mainActivity.getSharedPreferences("inoPreferences",Context.MODE_PRIVATE);

        ls_token = preferences.getString("token","");
        ficha = preferences.getString("ficha","");

        mainActivity.getSupportActionBar().setTitle("Mapa");

        sensorManager = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks the sensor; onSensorChanged checks
        // the accelerometer and magnetometer for that.
        acelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // The reference image pulses between full and 10% opacity over 2 s, reversing forever.
        animation = new AlphaAnimation(1f,0.1f);
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        imagenReferencia.startAnimation(animation);

        // Beacon setup is deferred until the wizard reports its requirements met; missing
        // requirements or errors are only logged, so ranging does not start in those cases.
        RequirementsWizardFactory.createEstimoteRequirementsWizard().fulfillRequirements(mainActivity,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        beaconManagerAlt = BeaconManager.getInstanceForApplication(mainActivity);
                        // iBeacon layout
                        beaconManagerAlt.getBeaconParsers().add(new BeaconParser().
                                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                        // 1.5 s scans with no pause between them; updateScanPeriods applies the
                        // new periods to a service that is already running.
                        beaconManagerAlt.setForegroundScanPeriod(1500);
                        beaconManagerAlt.setForegroundBetweenScanPeriod(0);
                        // bind goes through the bindService and getApplicationContext overrides
                        // below, and onBeaconServiceConnect fires once the service is connected.
                        beaconManagerAlt.bind(FragmentMapa.this);
                        try {
                            beaconManagerAlt.updateScanPeriods();
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                },
                new Function1<List<? extends Requirement>,Unit>() {
                    @Override
                    public Unit invoke(List<? extends Requirement> requirements) {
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
                }
        );

        // Polling starts only from getCitaHoy's success handler, not here.
        getCitaHoy();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered on each resume and removed in onPause; updates come at the
        // fastest rate but onSensorChanged redraws at most every 250 ms.
        sensorManager.registerListener(this,acelerometerSensor,SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this,magnometerSensor,SensorManager.SENSOR_DELAY_FASTEST);

        // Restart polling only if onPause stopped it; the flag is cleared first so it triggers
        // once.
        if(reanudarUbicacion){
            reanudarUbicacion = false;
            getUbicacionClinica();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this,acelerometerSensor);
        sensorManager.unregisterListener(this,magnometerSensor);

        // Cancelling here stops the beacon polling. If it was running, onResume restarts it
        // through getUbicacionClinica.
        if(timerUbicacion != null){
            timerUbicacion.cancel();
            timerUbicacion = null;
            reanudarUbicacion = true;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // beaconManagerAlt stays null unless the wizard's success callback ran.
        if(beaconManagerAlt != null){
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
            beaconManagerAlt.disableForegroundServiceScanning();
        }

        if(timerUbicacion != null){
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // If either sensor is missing, the compass is hidden and every arrow shows the static icon
        // instead.
        if(acelerometerSensor == null || magnometerSensor == null){
            compass.setVisibility(View.GONE);
            direccion.setImageResource(R.drawable.ic_ubicacion_simple);
            direccionArriba.setImageResource(R.drawable.ic_ubicacion_simple);
            direccionAbajo.setImageResource(R.drawable.ic_ubicacion_simple);
            return;
        }

        compass.setVisibility(View.VISIBLE);

        // Each event refreshes only the buffer of the sensor that fired.
        if(sensorEvent.sensor == acelerometerSensor){
            System.arraycopy(sensorEvent.values,0,lastAcelerometer,0,sensorEvent.values.length);
            isLastAcelerometerArrayCopied = true;
        }
        else if(sensorEvent.sensor == magnometerSensor){
            System.arraycopy(sensorEvent.values,0,lastMagnometer,0,sensorEvent.values.length);
            isLastMagnometerArrayCopied = true;
        }

        // Both sensors must have reported at least once, and at most one redraw runs per 250 ms.
        if(isLastAcelerometerArrayCopied && isLastMagnometerArrayCopied && System.currentTimeMillis() - lastUpdatedTime > 250){
            SensorManager.getRotationMatrix(rotationMatrix,null,lastAcelerometer,lastMagnometer);
            SensorManager.getOrientation(rotationMatrix,orientation);

            animationSet = new AnimationSet(false);
            // Worked example: an azimuth of 30° gives degree = -30 - 25 = -55. The images then
            // rotate from the previous angle to 55°, currentDegreeClinica becomes 55 and the label
            // shows 30°.
            float degree = (float) - Math.toDegrees(orientation[0]) - 25f;
            float saveDegree = (float) Math.toDegrees(orientation[0]);
            RotateAnimation rotateAnimation = new RotateAnimation(currentDegreeClinica,-degree,
                    Animation.RELATIVE_TO_SELF,0.5f,
                    Animation.RELATIVE_TO_SELF,0.5f);
            // The duration matches the 250 ms throttle; fillAfter keeps the final angle after the
            // animation ends.
            rotateAnimation.setDuration(250);
            rotateAnimation.setFillAfter(true);
            compass.startAnimation(rotateAnimation);

            // The same animation goes to the first visible arrow in this order;
            // getUbicacionByBeacon decides which arrow is visible.
            if(direccion.getVisibility() == View.VISIBLE){
                direccion.startAnimation(rotateAnimation);
            }
            else if(direccionAbajo.getVisibility() == View.VISIBLE){
                direccionAbajo.startAnimation(rotateAnimation);
            }
            else if(direccionArriba.getVisibility() == View.VISIBLE){
                direccionArriba.startAnimation(rotateAnimation);
            }

            currentDegree = -saveDegree;
            currentDegreeClinica = -degree;
            grados.setText( (int)saveDegree +"°");
            lastUpdatedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Returns null for a null list or one with fewer than two beacons, so a single detected beacon
     * is never chosen. Ties go to the later beacon because of <=: distances 2.0, 1.5, 1.5 pick the
     * third.
     */
    public Beacon getNearestBeacon(List<Beacon> beacons) {
        if (null != beacons && beacons.size() > 1) {
            Beacon nearestBeacon = beacons.get(0);
            for (Beacon beacon : beacons) {
                if (beacon.getDistance() <= nearestBeacon.getDistance()) {
                    nearestBeacon = beacon;
                }
            }
            return nearestBeacon;
        }

        return null;
    }

    public void getUbicacionClinica(){

        // Any previous timer is cancelled so only one polling task is scheduled at a time.
        if(timerUbicacion != null){
            timerUbicacion.cancel();
        }
        timerUbicacion = new Timer();
        // The first lookup runs immediately, then every 3 s on the Timer's background thread.
        // Fixed-rate scheduling runs late executions back to back, which can happen when a request
        // waits up to its 10 s timeout.
        timerUbicacion.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getUbicacionByBeacon();
            }
        },0, 3000);
    }

    public void getUbicacionByBeacon(){
        // Runs on the timer thread, so the network check and every view update below are posted to
        // the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!NetworkUtil.checkInternet(mainActivity)){
                    NetworkUtil.mostrarDialog(mainActivity);
                }
            }
        });

        Beacon beacon;
        // Lock shared with the ranging callback, which may replace this list at the same time.
        synchronized (beaconsEscaneados) {
            beacon = getNearestBeacon(beaconsEscaneados);
        }
        // No request is made until the list holds at least two beacons.
        if(beacon != null){
            // The third identifier goes in the first path segment and the second identifier in the
            // next one.
            String major = String.valueOf(beacon.getId3());
            String minor = String.valueOf(beacon.getId2());

            String ls_url = "https://pacientes.ino.cl/DentGameInoCoins-web/api/clinica/getUbicacionByBeacon/"+major+"/"+minor+"?token="+ls_token+"&os=ANDROID";

            // The synchronous client blocks the timer thread for the whole request, so polls from
            // this timer don't overlap; no retries and a 10 s timeout.
            SyncHttpClient client = new SyncHttpClient();
            client.setMaxRetriesAndTimeout(0,10000);

            client.get(ls_url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // If status is missing, both values stay null and the non-success branch below
                    // runs; if only code is missing, the success branch falls to its else case.
                    String status = null;
                    String code = null;

                    try {
                        status = response.getString("status");
                        code = response.getString("code");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if("success".equalsIgnoreCase(status)){

                        getContext().getResources().getDrawable(R.drawable.ic_ubicacion_red);

                        if("OK-001".equalsIgnoreCase(code)) {

                            try {
                                // A JSON null data field leaves the screen as it was.
                                if(!response.get("data").toString().equalsIgnoreCase("null")){

                                    JSONObject jo = response.getJSONObject("data");
                                    respuesta = Ubicacion.build(jo);

                                    // Images and arrows are reset only when the zone id changes;
                                    // the text and bar below are refreshed on every successful
                                    // poll.
                                    boolean getNewImageUrls = !respuesta.getId().equalsIgnoreCase(zonaActualCode);

                                    if(getNewImageUrls){
                                        zonaActualCode = respuesta.getId();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Picasso.with(mainActivity).load(respuesta.getUrlMapaDetalle()).into(piso);
                                                Picasso.with(mainActivity).load(respuesta.getUrlMapaGeneral()).into(imagenReferencia);

                                                // Clears any rotation left on the arrows by
                                                // onSensorChanged before switching which arrow is
                                                // visible.
                                                direccion.clearAnimation();
                                                direccionArriba.clearAnimation();
                                                direccionAbajo.clearAnimation();

                                                // Zone H21 shows the down arrow and every other zone
                                                // the plain arrow; the up arrow is never made
                                                // visible here.
                                                if(respuesta.getId().equalsIgnoreCase("H21")){
                                                    direccion.setVisibility(View.INVISIBLE);
                                                    direccionAbajo.setVisibility(View.VISIBLE);
                                                    direccionArriba.setVisibility(View.INVISIBLE);
                                                }
                                                else{
                                                    direccion.setVisibility(View.VISIBLE);
                                                    direccionAbajo.setVisibility(View.INVISIBLE);
                                                    direccionArriba.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        });
                                    }

                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_ubicacion.setText("Estás ubicado en: " + respuesta.getNombre());

                                            // An unrecognised color name leaves the bar color
                                            // unchanged.
                                            if(respuesta.getColor().equalsIgnoreCase("verde")) ll_ubicacion.setBackgroundColor(Color.parseColor("#7ED321"));
                                            else if(respuesta.getColor().equalsIgnoreCase("naranja")) ll_ubicacion.setBackgroundColor(Color.parseColor("#F5A623"));
                                            else if(respuesta.getColor().equalsIgnoreCase("azul")) ll_ubicacion.setBackgroundColor(Color.parseColor("#4A90E2"));
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{

                            // A success with any other code shows a waiting message on a fixed
                            // color.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_ubicacion.setText("Estamos detectando su ubicación");
                                    ll_ubicacion.setBackgroundColor(Color.parseColor("#3F51B5"));
                                }
                            });
                        }

                    }else{
                        // Any non-success status shows the server message when present, then calls
                        // cerrarSesion even if reading the message failed.
                        try {
                            final String mensaje = response.getString("message");
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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

                @Override
                public void onStart() {
                }
            });
        }
    }

    /**
     * Both helpers read the system display metrics rather than the activity's window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Called by the beacon manager once its service is bound; earlier notifiers are removed first
     * so a repeated connection doesn't register duplicates.
     */
    @Override
    public void onBeaconServiceConnect() {
        beaconManagerAlt.removeAllRangeNotifiers();
        beaconManagerAlt.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Scans with fewer than two beacons are ignored and leave the stored list
                // unchanged.
                if (beacons.size() > 1) {
                    listaBeaconsAux.clear();
                    for (Beacon b : beacons) {
                        listaBeaconsAux.add(b);
                    }

                    Beacon beaconActual = getNearestBeacon(listaBeaconsAux);

                    synchronized (beaconsEscaneados) {
                    // The stored list is rebuilt only when the nearest beacon changes or the list
                    // had no nearest yet. Example: stored nearest A, new scan nearest B, so the
                    // list is cleared and refilled from this scan. If the scan's nearest is still
                    // A, the stored list keeps its older distances.
                    if(getNearestBeacon(beaconsEscaneados) != null){

                        if(!beaconActual.equals(getNearestBeacon(beaconsEscaneados))){
                            beaconsEscaneados.clear();

                            for (Beacon b : beacons) {
                                // contains skips beacons already present by equals.
                                if(!beaconsEscaneados.contains(b))
                                    addBeaconsEscaneados(b);
                            }
                        }
                    }
                    else{
                        for (Beacon b : beacons) {
                            if(!beaconsEscaneados.contains(b))
                                addBeaconsEscaneados(b);
                        }
                    }
                    }
                }
            }
        });

        try {
            // Ranges only beacons whose first identifier matches this fixed UUID; the other two
            // identifiers are unrestricted.
            beaconManagerAlt.startRangingBeaconsInRegion(new Region("backgroundRegion", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void addBeaconsEscaneados(Beacon b){
        beaconsEscaneados.add(b);
    }

    /**
     * A Fragment is not a Context, so these BeaconConsumer methods hand context access and service
     * binding to the host activity.
     */
    @Override
    public Context getApplicationContext() {
        return this.mainActivity.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        this.mainActivity.unbindService(serviceConnection);
    }

    /**
     * Releases the beacon binding and the timer; onDetach repeats the same cleanup.
     */
    @Override
    public void onDestroy() {
        if(beaconManagerAlt != null){
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
        }

        if(timerUbicacion != null){
            timerUbicacion.cancel();
            timerUbicacion = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
       return this.mainActivity.bindService(intent, serviceConnection, i);
    }

    /**
     * Sends the token as a query parameter together with fixed app, os and version values.
     */
    public void getCitaHoy(){

        String token = preferences.getString("token","");
        String usuario = preferences.getString("ficha","");

        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", token);

        // The ficha value is passed as the second argument, which invocarWSGetCitaHoy appends to
        // the URL.
        invocarWSGetCitaHoy(params, usuario);

    }
    /**
     * AsyncHttpClient posts its callbacks to the calling thread's looper, here the UI thread,
     * which the alerts and navigation in the handler depend on.
     */
    public void invocarWSGetCitaHoy(final RequestParams params, final String token){
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5 s timeout.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_GET_CITA_HOY + token, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String json = null;
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // The expected body is an object whose peticion field holds exito, codigo and,
                    // for errors, mensaje. A missing field or an unparsable body ends in the toast
                    // in the catch block.
                    JSONObject respuesta = new JSONObject(json);
                    respuesta = respuesta.getJSONObject("peticion");
                    String codigo = respuesta.getString("codigo");

                    if (respuesta.getBoolean("exito"))
                    {
                        // Only OK-002 starts map polling; OK-001 and any other successful code
                        // show an alert and switch to fragment 10.
                        if("OK-002".equalsIgnoreCase(codigo)){
                            getUbicacionClinica();
                        }
                        else if("OK-001".equalsIgnoreCase(codigo)) {
                            Alert alert = new Alert(getContext(),"alerta");
                            alert.setTitle("Lo sentimos");
                            alert.setMessage("Para acceder al mapa debe tener una cita para hoy y estar ubicado en la clínica");
                            alert.setPositiveButton("Ok");
                            alert.setBtnOkListener(null);
                            alert.show();

                            mainActivity.openFragment(10);
                        }
                        else{
                            Alert alert = new Alert(getContext(),"alerta");
                            alert.setTitle("Lo sentimos");
                            alert.setMessage(respuesta.getString("mensaje"));
                            alert.setPositiveButton("Ok");
                            alert.setBtnOkListener(null);
                            alert.show();

                            mainActivity.openFragment(10);
                        }
                    }
                    else{
                        // ERR-000 calls cerrarSesion instead of alerting.
                        if(codigo.equalsIgnoreCase("ERR-000")){
                            mainActivity.cerrarSesion();
                        }
                        else{
                            Alert alert = new Alert(getContext(),"alerta");
                            alert.setTitle("Lo sentimos");
                            alert.setMessage(respuesta.getString("mensaje"));
                            alert.setPositiveButton("Ok");
                            alert.setBtnOkListener(null);
                            alert.show();

                            mainActivity.openFragment(10);
                        }
                    }
                } catch (JSONException e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every status code, including 404 and 500, shows the same message.
                if (statusCode == 404) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG);
                    toast.show();
                } else if (statusCode == 500) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }
}
