/*
 * Shows the user's location from nearby beacons and checks scanned QR codes against that location
 * with a server. In onCreate, a requirements wizard sets up and binds an iBeacon ranging manager,
 * and onBeaconServiceConnect installs a notifier that fills beaconsEscaneados. onCreateView builds
 * the camera and barcode pipeline once, then starts a timer that runs getUbicacionByBeacon every 3
 * s; that method sends the nearest beacon to the server, draws the returned zone and sets
 * flagUbicacion. A barcode seen while flagUbicacion is true and verificando is false stops the
 * camera and calls verificarPosicion, which posts the code with up to four beacons and either
 * opens another fragment or resets the state and restarts the camera. A token and a ficha read
 * from preferences go into every request, and a non-success status from the server logs the user
 * out.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.QR;
import cl.ino.mobile.model.Ubicacion;
import cl.ino.mobile.utils.NetworkUtil;

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement;
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own BeaconConsumer: the beacon service binds through the three overrides at
 * the end, which hand the work to the hosting activity.
 */
public class FragmentJuega extends Fragment implements BeaconConsumer {

    /**
     * The coin counter is part of the activity layout, not this fragment's view, so it is looked
     * up on the activity in each onCreateView.
     */
    private TextView cantidadInoCoins;

    public MainActivity mainActivity;

    public ProgressDialog prgDialog;

    /**
     * Stays null if the requirements wizard reports missing requirements or an error, which is why
     * onDestroy and onDetach check it before unbinding.
     */
    private BeaconManager beaconManagerAlt;

    /**
     * Kept between onCreateView calls so a recreated view reuses the inflated layout and initQR
     * runs only once per fragment instance.
     */
    private View rootView;

    private CameraSource cameraSource;

    private SurfaceView cameraView;

    private Timer timerUbicacion;

    /**
     * Request code passed to requestPermissions in initQR and matched in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    /**
     * Overwritten by every frame that contains a barcode; verificarPosicion reads it when it
     * builds its URL.
     */
    private String codigoQr = "";

    private RequestParams paramsVerificarQr = new RequestParams();

    /**
     * Both are read once in onCreate. The token goes into every request URL, and ficha is used
     * only by the coins request.
     */
    private String ficha, ls_token;
    private SharedPreferences preferences;

    /**
     * Only escaneando gets the null initializer, but both Boolean wrappers start null and stay
     * null until onCreate sets them to false. verificando is true while a QR check is in flight
     * and blocks new checks.
     */
    private Boolean verificando, escaneando = null;

    /**
     * True only after the server resolved a location. A QR detection counts only while it is true,
     * and starting a check resets it so a fresh lookup is needed first.
     */
    private Boolean flagUbicacion = null;

    /**
     * Written by the ranging callback and read by the timer thread and the main thread; the list
     * object itself serves as the lock in the notifier and in getUbicacionByBeacon.
     */
    private List<Beacon> beaconsEscaneados = new ArrayList<>();
    /**
     * Scratch list that is rebuilt on each ranging callback, only so getNearestBeacon can take a
     * List.
     */
    private List<Beacon> listaBeaconsAux = new ArrayList<>();

    /**
     * Set on the timer thread, then read by the UI runnable that the same response posts.
     */
    private Ubicacion respuesta;

    private ViewHolder holder = new ViewHolder();

    /**
     * Holds the label and the circle that every location result recolours.
     */
    static class ViewHolder {
        TextView ubicacion;
        RelativeLayout circuloUbicacion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a MainActivity; every later network and UI
        // call goes through this reference.
        mainActivity = (MainActivity) getActivity();
        // Sets all three wrappers to false so the later checks never unbox a null.
        verificando = escaneando = flagUbicacion = false;

        // Only the success callback sets up ranging. The two failure callbacks only log, so with
        // missing Bluetooth or location requirements no beacons are ever stored, and the timer
        // keeps showing the detecting message.
        RequirementsWizardFactory.createEstimoteRequirementsWizard().fulfillRequirements(mainActivity,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        beaconManagerAlt = BeaconManager.getInstanceForApplication(mainActivity);
                        // Formato de trama iBeacon
                        beaconManagerAlt.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                        // A 1500 ms scan with no pause between scans gives back-to-back cycles and
                        // a ranging callback about every 1.5 s.
                        beaconManagerAlt.setForegroundScanPeriod(1500);
                        beaconManagerAlt.setForegroundBetweenScanPeriod(0);
                        // Binding is asynchronous; onBeaconServiceConnect runs once the service
                        // connects through bindService below.
                        beaconManagerAlt.bind(FragmentJuega.this);
                        try {
                            // Applies the scan periods just set to a service that may already be
                            // running.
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

        //Instancia a las SharedPreferences
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        // The coin lookup runs once per fragment instance, not on each view recreation.
        invocarInoCoins();
    }

    /**
     * Does no locking itself; the only shown caller already holds the beaconsEscaneados lock.
     */
    public void addBeaconsEscaneados(Beacon beacon) {
        beaconsEscaneados.add(beacon);
    }

    @Override
    public void onDestroy() {
        // Both onDestroy and onDetach release the same resources. The timer is set to null so
        // whichever of the two runs second does not cancel it again.
        super.onDestroy();
        if (beaconManagerAlt != null) {
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
        }
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (beaconManagerAlt != null) {
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
        }
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, the initial grey state and the camera setup happen only on the first call;
        // later calls only refresh the activity toolbar and the timer.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_juega, container, false);
            cameraView = (SurfaceView) rootView.findViewById(R.id.camera_view);
            holder.circuloUbicacion = (RelativeLayout) rootView.findViewById(R.id.circuloUbicacion);

            holder.ubicacion = (TextView) rootView.findViewById(R.id.ubicacionPaciente);
            holder.ubicacion.setText("Estamos detectando su ubicación");
            holder.ubicacion.setTextColor(Color.parseColor("#000000"));
            holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular));
            // Must run after cameraView is assigned, because initQR attaches its surface callback
            // to it.
            initQR();
        }
        cantidadInoCoins = (TextView) mainActivity.findViewById(R.id.cantidad_coins);
        cantidadInoCoins.setVisibility(View.VISIBLE);
        mainActivity.getSupportActionBar().setTitle(R.string.titulo_juega);

        // onCreateView can run again when the view is recreated, so any earlier timer is cancelled
        // first; otherwise two timers would poll the server.
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
        }
        timerUbicacion = new Timer();
        // Location lookups run every 3000 ms, starting immediately, until the timer is replaced
        // here or onDestroy or onDetach cancels it.
        timerUbicacion.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getUbicacionByBeacon();
            }
        }, 0, 3000);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera starts only when the request is granted. On denial the preview stays empty
        // until the surface is created again and surfaceCreated asks once more.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraView.getHolder());
            } catch (IOException ie) {
                Log.e("CAMERA SOURCE", ie.getMessage());
            }
        }
    }

    /**
     * Linear scan by estimated distance. Because the test is <=, a tie goes to the later beacon:
     * for distances [2.0, 1.0, 1.0] the third one wins. A null or empty list gives null.
     */
    public Beacon getNearestBeacon(List<Beacon> beaconList) {
        Beacon candidato;
        if (beaconList != null && beaconList.size() > 0) {
            candidato = beaconList.get(0);
            for (Beacon beacon : beaconList) {
                if (beacon.getDistance() <= candidato.getDistance()) {
                    candidato = beacon;
                }
            }
        } else
            return null;
        return candidato;
    }

    // Lista "minor#major" de hasta cuatro beacons, ordenados del más cercano al más lejano
    public List<String> getMinorMajorBeacons() {
        // Works on a copy so that removing picked beacons leaves the shared list untouched. It
        // needs at least one beacon, since a null nearest beacon would be dereferenced, and
        // callers check size() > 1 first.
        List<Beacon> beaconsTemporal = new ArrayList<>(beaconsEscaneados);
        List<String> beaconsMinorMajor = new ArrayList<>();
        Beacon nearestBeacon;
        // Each pass moves the nearest remaining beacon into the result as id3#id2. The loop stops
        // at four entries or when the copy is empty, so 6 stored beacons give 4 entries and 2 give
        // 2.
        do {
            nearestBeacon = getNearestBeacon(beaconsTemporal);
            beaconsTemporal.remove(nearestBeacon);
            beaconsMinorMajor.add(nearestBeacon.getId3() + "#" + nearestBeacon.getId2());
        } while (
                (beaconsEscaneados.size() <= 3 || beaconsTemporal.size() != 0) &&
                beaconsMinorMajor.size() < 4 &&
                beaconsTemporal.size() > 0
        );
        return beaconsMinorMajor;
    }

    /**
     * Runs on the Timer thread. The SyncHttpClient blocks that thread and calls its handler there,
     * so every view change is posted with runOnUiThread. With a fixed-rate schedule, a slow reply
     * (up to 10 s) delays later runs, which then fire back to back.
     */
    public void getUbicacionByBeacon() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // The offline check only shows a dialog; the request below is still attempted.
            if (!NetworkUtil.checkInternet(mainActivity)) {
                    NetworkUtil.mostrarDialog(mainActivity);
                }
            }
        });
        final List<Beacon> copiaBeacons;
        // Takes a snapshot under the lock because the ranging callback may clear and refill the
        // list at the same time.
        synchronized (beaconsEscaneados) {
            copiaBeacons = new ArrayList<>(beaconsEscaneados);
        }
        // At least two beacons are needed, the same minimum the ranging notifier stores and the QR
        // check requires.
        if (copiaBeacons.size() > 1) {
            final Beacon nearestBeacon = getNearestBeacon(copiaBeacons);
            // Under the iBeacon layout set in onCreate, id2 is the major and id3 the minor, so the
            // path carries minor then major.
            String url = "https://app-api.example/DentGameInoCoins-web/api/clinica/getUbicacionByBeacon/" + nearestBeacon.getId3() + "/" + nearestBeacon.getId2()+"?token="+ls_token+"&os=ANDROID";
            SyncHttpClient client = new SyncHttpClient();
            // Zero retries and a 10 s timeout, so a failed lookup ends in onFailure and the next
            // timer tick tries again.
            client.setMaxRetriesAndTimeout(0, 10000);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject b) {
                    // If either key is missing, the value stays null. A null status fails the
                    // "success" comparison, so such a reply takes the message-and-logout branch.
                    String status = null;
                    String code = null;

                    try {
                        status = b.getString("status");
                        code = b.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // There are three outcomes: success with OK-001 shows the zone, success with
                    // another code resets to the detecting state and clears the flag, and any
                    // other status shows the server message and logs out.
                    if ("success".equalsIgnoreCase(status)) {
                        if ("OK-001".equalsIgnoreCase(code)) {
                            try {
                                // org.json stores a JSON null as JSONObject.NULL, whose string
                                // form is "null", so this skips both a null and a literal "null"
                                // string; flagUbicacion then keeps its old value.
                                if (!b.get("data").toString().equalsIgnoreCase("null")) {
                                    JSONObject data = b.getJSONObject("data");
                                    respuesta = Ubicacion.build(data);
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        holder.ubicacion.setText("Estas ubicado en: "+respuesta.getNombre());
                                            // Only verde, naranja and azul change the circle and
                                            // set white text. Any other colour updates the name
                                            // but leaves the previous background and text colour.
                                            if (respuesta.getColor().equalsIgnoreCase("verde")) {
                                                holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular_verde));
                                                holder.ubicacion.setTextColor(Color.parseColor("#000000"));
                                                holder.ubicacion.setTextColor(Color.parseColor("#FFFFFF"));
                                            } else if (respuesta.getColor().equalsIgnoreCase("naranja")) {
                                                holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular_naranjo));
                                                holder.ubicacion.setTextColor(Color.parseColor("#FFFFFF"));
                                            } else if (respuesta.getColor().equalsIgnoreCase("azul")) {
                                                holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular_azul));
                                                holder.ubicacion.setTextColor(Color.parseColor("#FFFFFF"));
                                            }
                                        }
                                    });
                                    // Set after the UI update is posted. The detection handler in
                                    // initQR reads this flag before it accepts a code.
                                    flagUbicacion = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.ubicacion.setText("Estamos detectando su ubicación");
                                    holder.ubicacion.setTextColor(Color.parseColor("#000000"));
                                    holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular));
                                }
                            });
                            flagUbicacion = false;
                        }
                    } else {
                        try {
                            final String mensaje = b.getString("message");
                            // La respuesta llega en el hilo del Timer; el Toast debe mostrarse en el hilo de UI
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Posted after the toast runnable, so on the main thread the message is
                        // queued before the label is hidden and the session is closed.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.ubicacion.setVisibility(View.GONE);
                                mainActivity.cerrarSesion();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Reached on non-2xx replies and timeouts; clearing the flag rejects scans
                    // until a later lookup succeeds.
                    flagUbicacion = false;
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular));
                            holder.ubicacion.setText("Estamos detectando su ubicación...");
                        }
                    });
                }
            });
        }else{
            // With fewer than two beacons, no request is made and only the label changes;
            // flagUbicacion keeps whatever value it had.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular));
                    holder.ubicacion.setText("Estamos detectando su ubicación...");
                }
            });
        }
    }

    /**
     * Called from onCreate on the main thread, so the async client delivers its callbacks on the
     * main thread and the Toasts need no runOnUiThread. When offline it shows the dialog and sends
     * nothing.
     */
    public void invocarInoCoins() {
        if (!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        //Enviamos una llamada HTTP GET al servidor remoto para obtener InoCoins
        String url = "https://coins-api.example/inocoins/backend/api.php/getPaciente/" + ls_token + "/" + ficha;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = null;
                try {
                    // UTF-8 is a charset every Java platform must support, so in practice the
                    // catch never runs.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject b = new JSONObject(stringResponse);
                    String status = b.getString("status");
                    // A non-success status shows the server's message and logs out, the same rule
                    // getUbicacionByBeacon uses.
                    if ("success".equalsIgnoreCase(status)) {

                        if (!b.get("data").toString().equalsIgnoreCase("null")) {
                            b.getJSONObject("data");
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), b.getString("message"), Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Every status code, including 404 and 500, shows the same message.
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
     * Reads barcodes of every format from a camera preview (1600x1024 requested, autofocus on).
     * The surface callback ties the camera to the surface lifetime, and the processor passes each
     * detection to the main thread, where the verification gate is checked.
     */
    public void initQR() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        cameraSource = new CameraSource.Builder(getContext(), detector).setRequestedPreviewSize(1600, 1024).setAutoFocusEnabled(true).build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Without camera permission it requests it (API 23+) and returns;
                // onRequestPermissionsResult starts the camera once the user grants it.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                    return;
                }
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ie) {
                    Log.e("CAMERA SOURCE", ie.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping here keeps the camera from outliving the preview surface.
                cameraSource.stop();
            }
        });

        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Runs on the detector's worker thread, not the main thread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0) {
                    // Only the first barcode in the frame is used.
                    codigoQr = barcodes.valueAt(0).displayValue.toString();
                    paramsVerificarQr.put("os", "ANDROID");
                    paramsVerificarQr.put("token", ls_token);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // The check and the set of verificando both run on the main thread, as
                            // do the async callbacks that clear it, so two detections cannot start
                            // two checks.
                            if (!verificando) {
                                // Without two beacons or a resolved location the frame is ignored,
                                // the camera keeps running, and a later frame retries.
                                if (beaconsEscaneados.size() > 1 && flagUbicacion) {
                                    // Stopping the camera halts detections while the request is
                                    // pending. Every outcome except a successful match starts it
                                    // again.
                                    cameraSource.stop();
                                    // Clearing the flag forces a fresh location lookup before
                                    // another scan can be accepted.
                                    flagUbicacion = false;
                                    verificarPosicion();
                                    verificando = true;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the scanned code in the URL and the nearby beacons as a JSON array body, for example
     * ["12#3","7#3"] for two beacons, with a 5 s timeout and no retries. Its callbacks run on the
     * main thread because it is called from a main-looper post.
     */
    public void verificarPosicion() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtil.checkInternet(mainActivity)) {
                    NetworkUtil.mostrarDialog(mainActivity);
                }
            }
        });
        String url = "https://app-api.example/DentGameInoCoins-web/api/qr/getQR/" + codigoQr+"?os=ANDROID&token="+ls_token;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        // Repeats the caller's two-beacon check, because getMinorMajorBeacons needs a non-empty
        // list.
        if (beaconsEscaneados.size() > 1) {
            final JSONArray listaBeacons = new JSONArray(getMinorMajorBeacons());
            StringEntity body = new StringEntity(listaBeacons.toString(), "UTF-8");
            client.post(mainActivity, url, body, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = null;
                    String status = null;
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject b = new JSONObject(stringResponse);
                        status = b.getString("status");
                        String code = b.getString("code");
                        // Only code decides the outcome; status is read but not tested. OK-001
                        // with data opens the QR fragment, and anything else resets verificando
                        // and restarts the camera.
                        if ("OK-001".equalsIgnoreCase(code)) {
                            if (!b.get("data").toString().equalsIgnoreCase("null")) {
                                JSONObject data = b.getJSONObject("data");
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("datosQr", QR.build(data));
                                    mainActivity.getSupportFragmentManager();
                                    // Passes the parsed QR as a parcelable to the screen with id
                                    // 1005; the camera stays stopped, since this fragment is being
                                    // left.
                                    mainActivity.openFragmentBundle(1005, bundle);
                                    // Ranging is stopped once the app moves to the result screen,
                                    // so the notifier stops updating this fragment's list.
                                    beaconManagerAlt.removeAllRangeNotifiers();
                                    beaconManagerAlt.unbind(FragmentJuega.this);
                                } catch (NullPointerException e) {
                                }
                            } else {
                                verificando = false;
                                try {
                                    cameraSource.start(cameraView.getHolder());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), b.getString("message"), Toast.LENGTH_LONG).show();
                            verificando = false;
                            try {
                                cameraSource.start(cameraView.getHolder());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that cannot be parsed is handled like a rejected code, so
                        // scanning can resume.
                        verificando = false;
                        try {
                            cameraSource.start(cameraView.getHolder());
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Every failure, whatever the status, shows the same message, clears
                    // verificando and restarts the camera.
                    if (statusCode == 404) {
                        verificando = false;
                        try {
                            cameraSource.start(cameraView.getHolder());
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else if (statusCode == 500) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        verificando = false;
                        try {
                            cameraSource.start(cameraView.getHolder());
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        verificando = false;
                        try {
                            cameraSource.start(cameraView.getHolder());
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManagerAlt.removeAllRangeNotifiers();
        beaconManagerAlt.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Scans with zero or one beacon are ignored and the stored list keeps its last
                // contents. The list is replaced only when the nearest beacon changes: if A stays
                // nearest, the old entries and distances remain; if B becomes nearest, the list is
                // rebuilt from the current scan.
                if (beacons.size() > 1) {
                    listaBeaconsAux.clear();
                    for (Beacon beaconAux : beacons) {
                        listaBeaconsAux.add(beaconAux);
                    }
                    Beacon nearestBeacon = getNearestBeacon(listaBeaconsAux);
                    synchronized (beaconsEscaneados) {
                    if (getNearestBeacon(beaconsEscaneados) != null) {
                        // Si cambió el beacon más cercano se reemplaza la lista escaneada
                        if (!nearestBeacon.equals(getNearestBeacon(beaconsEscaneados))) {
                            beaconsEscaneados.clear();
                            for (Beacon beacon : beacons) {
                                // The contains check uses Beacon equality, so a beacon reported
                                // twice in one scan is stored once.
                                if (!beaconsEscaneados.contains(beacon)) {
                                    addBeaconsEscaneados(beacon);
                                }
                            }
                        }
                    } else {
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
            // Ranges only beacons whose first identifier matches this fixed UUID; the null major
            // and minor match any value.
            beaconManagerAlt.startRangingBeaconsInRegion(new Region("backgroundRegion", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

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
}
