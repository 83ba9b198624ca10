/*
 * Runs a game screen that reads a QR code with the camera and checks it against the user's
 * position, which comes from ranging Bluetooth beacons. onCreate checks the beacon requirements,
 * binds the AltBeacon manager and loads the session token and record number from shared
 * preferences. Once bound, onBeaconServiceConnect keeps beaconsEscaneados filled from range
 * callbacks. A timer asks the server every three seconds for the location of the nearest beacon
 * and sets flagUbicacion. Pressing the button takes a picture and HMS Scan Kit decodes it; with a
 * known location and more than one beacon, verificarPosicion posts the code and the nearest
 * beacons, and on success opens the result screen.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.QR;
import cl.ino.mobile.model.Ubicacion;
import cl.ino.mobile.utils.NetworkUtil;

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement;
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Implements BeaconConsumer so that BeaconManager.bind can use this fragment as its consumer, and
 * SurfaceHolder.Callback so that the camera is opened and released with the preview surface.
 */
public class FragmentJuegaHuawei extends Fragment implements BeaconConsumer, SurfaceHolder.Callback {
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private static int REQUEST_CODE_SCAN = 1;
    public MainActivity mainActivity;
    public ProgressDialog prgDialog;
    private RemoteView remoteView;
    private TextView cantidadInoCoins;
    private String codigoQr = "";
    /**
     * verificando stops a second QR check from starting while one is in flight. flagUbicacion
     * starts true, is set true by a successful location poll and false by a failed one or by
     * starting a check, so each check needs a fresh location result first.
     */
    private Boolean escaneando, verificando, flagUbicacion;
    private Timer timerUbicacion;
    private RequestParams paramsVerificarQr = new RequestParams();
    private View rootView;
    private String ficha, ls_token;
    /**
     * beaconsEscaneados is read and written by the ranging callback, the timer thread and the main
     * thread, so it is a synchronized list and compound reads lock on it. listaBeaconsAux is used
     * only inside the ranging callback.
     */
    private List<Beacon> beaconsEscaneados = Collections.synchronizedList(new ArrayList<Beacon>()), listaBeaconsAux = new ArrayList<>();
    private BeaconManager beaconManagerAlt;
    private SharedPreferences preferences;
    private SurfaceView surfaceView;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Camera.PictureCallback jpegCallback;
    private Ubicacion respuesta;
    /**
     * Created once with the fragment. Because rootView is also kept, the same view references stay
     * valid when onCreateView runs again.
     */
    private ViewHolder holder = new ViewHolder();

    /**
     * Holds the location circle, its text and the scan button that the location poll updates from
     * the UI thread.
     */
    static class ViewHolder {
        RelativeLayout circuloUbicacion;
        Button botonEscanear;
        TextView ubicacion;
    }

    int SCAN_FRAME_SIZE=200;

    public FragmentJuegaHuawei() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rest of the fragment casts nothing further, so it needs its host to be MainActivity;
        // any other host fails here with a ClassCastException.
        mainActivity = (MainActivity) getActivity();
        escaneando = verificando  = false;
        flagUbicacion= true;
        // Beacon setup waits until the Estimote wizard reports that the Bluetooth and location
        // requirements are met. If it reports missing requirements or an error, this only logs,
        // beaconManagerAlt stays null, and no beacons are ever collected.
        RequirementsWizardFactory.createEstimoteRequirementsWizard().fulfillRequirements(
                mainActivity,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        beaconManagerAlt = BeaconManager.getInstanceForApplication(mainActivity);
                        // The layout matches bytes 2-3 against 0215 and reads three identifiers: a
                        // 16-byte id1 at 4-19, then 2-byte id2 and id3 at 20-21 and 22-23.
                        // Measured power sits at byte 24. Later code reads id2 and id3 from
                        // beacons that match it.
                        beaconManagerAlt.getBeaconParsers().add(new BeaconParser().
                                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                        // Scans for 5000 ms and then waits 1000 ms. Range callbacks therefore
                        // arrive about every six seconds, which is slower than the three-second
                        // location timer.
                        beaconManagerAlt.setForegroundScanPeriod(5000);
                        beaconManagerAlt.setForegroundBetweenScanPeriod(1000);
                        // bind connects asynchronously. Ranging only starts in
                        // onBeaconServiceConnect, which the service calls back once connected.
                        beaconManagerAlt.bind(FragmentJuegaHuawei.this);

                        try {
                            // Applies the scan periods set above to a manager that may already be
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
                    public Unit invoke(List<? extends Requirement> list) {
                        Log.e("app", "requirements missing: " + list);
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
        /* Iniciar preferencias */
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        /* Obtener datos de sesion */
        ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        // Runs in onCreate before any view exists. Its callbacks show only Toasts and may end the
        // session.
        invocarInoCoins();
    }

    /**
     * Add-only hook used by the ranging callback. It does not check for duplicates, so callers
     * test contains first.
     */
    public void addBeaconsEscaneados(Beacon beacon) {
        beaconsEscaneados.add(beacon);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the requirements wizard never created the manager.
        // Unbinding and removing notifiers stops range callbacks from touching this fragment after
        // it is gone.
        if (beaconManagerAlt != null) {
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
        }
        // Cancelling stops the three-second location poll. Without it the timer thread would keep
        // calling into a destroyed fragment and its activity.
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same teardown as onDestroy, so polling and ranging stop as soon as the fragment leaves
        // its activity, whichever of the two callbacks comes first.
        if (beaconManagerAlt != null) {
            beaconManagerAlt.unbind(this);
            beaconManagerAlt.removeAllRangeNotifiers();
        }

        if (timerUbicacion != null) {
            timerUbicacion.cancel();
            timerUbicacion = null;
        }
    }
    /**
     * Called from surfaceCreated, so surfaceHolder is already valid for setPreviewDisplay.
     */
    private void start_camera(){
        try{
            // Camera.open throws a RuntimeException when the camera is busy or cannot be opened.
            // The early return then leaves camera null, and takeQR and reiniciarPreview do
            // nothing.
            camera = Camera.open();
            Log.e("error","init camera: camara iniciada");
        }catch(RuntimeException e){
            Log.e("error","init camera: "+e);
            return;
        }
        Camera.Parameters parameters;parameters = camera.getParameters();
        parameters.setPreviewFrameRate(20); //frame rate
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // Rotates the preview 90 degrees so it shows upright on a portrait screen. This affects
        // the preview only, not the captured JPEG.
        camera.setDisplayOrientation(90);
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("error iniciar camara: " , e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so views are found and styled only
        // once. The listener, the picture callback and the timer below are set up again on each
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_juega_huawei, container, false);

            surfaceView = (SurfaceView) rootView.findViewById(R.id.camera_view);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);

            holder.botonEscanear = (Button) rootView.findViewById(R.id.btn_escanear);
            holder.circuloUbicacion = (RelativeLayout) rootView.findViewById(R.id.circuloUbicacion);
            holder.ubicacion = (TextView) rootView.findViewById(R.id.ubicacionPaciente);
            holder.ubicacion.setText("Estamos detectando su ubicación");
            holder.ubicacion.setTextColor(Color.parseColor("#000000"));
            holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular));
        }
        holder.botonEscanear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeQR();
            }
        });

        // Runs after takePicture, which also stops the preview. Every path here either restarts
        // the preview or hands over to verificarPosicion, which restarts it when a check fails.
        jpegCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Decodes the still image for any barcode type with photo mode off. A null or
                // empty result means nothing was found, and the preview is restarted for another
                // try.
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(getApplicationContext(), bitmap, new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
                        .setPhotoMode(false)
                        .create());

                if (hmsScans != null && hmsScans.length > 0) {
                    // Only the first decoded code is used and stored for verificarPosicion.
                    codigoQr = hmsScans[0].getOriginalValue().toString();
                    paramsVerificarQr.put("os", "ANDROID");
                    paramsVerificarQr.put("token", ls_token);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // The guard and the camera calls run on the main thread, where the HTTP
                    // callbacks also reset verificando and flagUbicacion.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A check starts only when none is pending, at least two beacons are
                            // held and the last location poll succeeded. Clearing flagUbicacion
                            // means a second capture must wait for the next successful poll.
                            if (!verificando && beaconsEscaneados.size() > 1 && flagUbicacion) {
                                camera.stopPreview();
                                flagUbicacion = false;
                                verificarPosicion();
                                verificando = true;
                            } else {
                                reiniciarPreview();
                            }

                        }
                    });
                } else {
                    reiniciarPreview();
                }
            }
        };

        // The coin counter lives in the activity's layout, not in rootView, so it is looked up on
        // the activity.
        cantidadInoCoins = (TextView) mainActivity.findViewById(R.id.cantidad_coins);
        cantidadInoCoins.setVisibility(View.VISIBLE);
        initQR();
        mainActivity.getSupportActionBar().setTitle(R.string.titulo_juega);

        // Cancels a timer left from an earlier onCreateView so that only one poll runs.
        if (timerUbicacion != null) {
            timerUbicacion.cancel();
        }
        timerUbicacion = new Timer();
        // Runs first at once and then every 3000 ms on the timer's own thread.
        // getUbicacionByBeacon makes a blocking HTTP call there, so the next run waits until the
        // current one ends.
        timerUbicacion.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getUbicacionByBeacon();
            }
        }, 0, 3000);

        return rootView;
    }
    public void takeQR() {
        if (camera != null) {
            // The picture is delivered to jpegCallback. Only the JPEG callback is given; no
            // shutter or raw callback.
            camera.takePicture(null, null, jpegCallback);
        }
    }

    /**
     * Needed after takePicture and after a failed check, because the preview stays stopped until
     * startPreview is called again.
     */
    private void reiniciarPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns null for null input and also for a list of one; it needs at least two beacons. Ties
     * go to the later beacon because of <=. For example, distances [2.0, 1.5, 1.5] return the
     * third.
     */
    public Beacon getNearestBeacon(List<Beacon> beacons) {
        if (beacons != null && beacons.size() > 1) {
            Beacon nearest = beacons.get(0);
            for (Beacon beacon : beacons) {
                if (beacon.getDistance() <= nearest.getDistance()) {
                    nearest = beacon;
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * Builds up to four id3#id2 strings, nearest first, working on a copy so that the shared list
     * is left as it is. With three or fewer beacons every one is listed; with five, the four
     * nearest are listed. The do loop reads copy.get(0) at once, so the list must hold at least
     * one beacon; its only caller checks for more than one.
     */
    public List<String> getMinorMajorBeacons() {
        List<Beacon> copy = new ArrayList<>(beaconsEscaneados);
        List<String> parsed = new ArrayList<>();
        Beacon nearest;
        do {
            nearest = getNearestBeacon(copy);
            // getNearestBeacon returns null for a single remaining beacon
            if (nearest == null) {
                nearest = copy.get(0);
            }
            copy.remove(nearest);
            // Example: a beacon with id2 5 and id3 12 becomes "12#5".
            parsed.add(nearest.getId3() + "#" + nearest.getId2());

        } while (   (beaconsEscaneados.size() <= 3 ? copy.size() != 0
                : parsed.size() < 4 && copy.size() > 0));
        return parsed;
    }

    public void getUbicacionByBeacon() {
        // The connectivity dialog is shown on the UI thread. The poll below still runs even when
        // offline and then fails through onFailure.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtil.checkInternet(mainActivity)) {
                    NetworkUtil.mostrarDialog(mainActivity);
                }
            }
        });
        // Needs at least two beacons, because getNearestBeacon returns null for fewer. With fewer,
        // only the waiting text is shown.
        if (beaconsEscaneados.size() > 1) {
            Beacon nearest;
            // Locks the shared list while it is being scanned, so the ranging callback cannot
            // clear or refill it partway through.
            synchronized (beaconsEscaneados) {
                nearest = getNearestBeacon(beaconsEscaneados);
            }
            // The nearest beacon's id3 and then id2 go into the path; the token and platform go
            // into the query.
            String url = "https://pacientes.example/DentGameInoCoins-web/api/clinica/getUbicacionByBeacon/" + nearest.getId3() + "/" + nearest.getId2() +"?token="+ls_token+"&os=ANDROID";
            // The synchronous client runs the request and its callbacks on the calling timer
            // thread. That is why each UI change below is wrapped in runOnUiThread.
            SyncHttpClient client = new SyncHttpClient();
            // No retries and a 10-second timeout, so a slow server delays the next poll by at most
            // about that long.
            client.setMaxRetriesAndTimeout(0, 10000);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String status = null, code = null;

                    try {
                        status = response.getString("status");
                        code = response.getString("code");
                        Log.e("paso por aquiiiii1",status+code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Three outcomes: success with code OK-001 shows the location, success with
                    // another code resets to the waiting state and hides the scan button, and any
                    // other status shows the server message and ends the session.
                    if ("success".equalsIgnoreCase(status)) {
                        if ("OK-001".equalsIgnoreCase(code)) {
                            try {
                                // A JSON null in data prints as "null", so a missing location
                                // leaves the screen and flagUbicacion unchanged.
                                if (!response.get("data").toString().equalsIgnoreCase("null")) {
                                    JSONObject data = response.getJSONObject("data");
                                    respuesta = Ubicacion.build(data);
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.ubicacion.setText("Estas ubicado en: " + respuesta.getNombre());
                                            holder.botonEscanear.setVisibility(View.VISIBLE);
                                            // The color name from the server picks the circle
                                            // drawable. Any name other than verde, naranja or azul
                                            // keeps the current background.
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

                                    // Set on the timer thread once the location has been parsed.
                                    // This is what lets the next QR capture start a check.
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
                                    holder.botonEscanear.setVisibility(View.INVISIBLE);
                                }
                            });
                            flagUbicacion = false;
                        }
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mainActivity.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Hides the location text before cerrarSesion, because the session
                                // token was rejected.
                                holder.ubicacion.setVisibility(View.GONE);

                                mainActivity.cerrarSesion();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A network or HTTP failure blocks QR checks until a later poll succeeds.
                    flagUbicacion = false;
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.circuloUbicacion.setBackground(ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.background_circular));
                            holder.ubicacion.setText("Estamos detectando su ubicación...");
                        }
                    });
                }

                @Override
                public void onStart() {
                }
            });
        }
        else {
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
     * Needs the session values set earlier in onCreate. Unlike the other requests, it returns
     * early when there is no connection.
     */
    public void invocarInoCoins() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        // The session token and record number are both placed in the path.
        String url = "https://coins.example/inocoins/backend/api.php/getPaciente/" + ls_token + "/" + ficha;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = null;
                try {
                    // Turns the raw body into text as UTF-8 before parsing. A parse failure is
                    // only logged.
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject response = null;
                try {
                    response = new JSONObject(json);
                    String status = response.getString("status");
                    // On success the data object is only read. Any other status shows the server
                    // message and ends the session.
                    if ("success".equalsIgnoreCase(status)) {
                        if (!response.get("data").toString().equalsIgnoreCase("null")) {
                            response.getJSONObject("data");
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure, whatever its status code, shows the same server-problem message.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and results without data.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_SCAN) {
            // Reads the HmsScan stored under the SCAN_RESULT extra and shows its text as a short
            // Toast when it is not empty.
            Parcelable obj = data.getParcelableExtra("SCAN_RESULT");
            if (obj instanceof HmsScan) {
                if (!TextUtils.isEmpty(((HmsScan) obj).getOriginalValue())) {
                    Toast.makeText(mainActivity, ((HmsScan) obj).getOriginalValue(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    public static final String SCAN_RESULT = "scanResult";



    /**
     * Called only from the picture callback, on the main thread, after flagUbicacion has been
     * cleared. Every failure path resets verificando and restarts the preview so that the user can
     * scan again.
     */
    public void verificarPosicion() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the connectivity dialog but does not stop here; the request is still built
                // and any error comes back through onFailure.
                if (!NetworkUtil.checkInternet(mainActivity)) {
                    NetworkUtil.mostrarDialog(mainActivity);
                }
            }
        });
        // The decoded code goes into the path and the token into the query.
        String url = "https://pacientes.example/DentGameInoCoins-web/api/qr/getQR/" + codigoQr+"?os=ANDROID&token="+ls_token;
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5-second timeout, shorter than the location poll's.
        client.setMaxRetriesAndTimeout(0, 5000);
        // The request is sent only when more than one beacon is held, matching the check in the
        // picture callback.
        if (beaconsEscaneados.size() > 1) {
            // The body is a JSON array of the nearest beacons' strings, for example ["12#5","7#5"]
            // for two beacons.
            JSONArray json = new JSONArray(getMinorMajorBeacons());
            StringEntity params = null;
            try {
                params = new StringEntity(json.toString(), "UTF-8");
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
            }

            client.post(mainActivity, url, params , "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = null;
                    try {
                        json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject response;
                    try {
                        response = new JSONObject(json);
                        String status = response.getString("status");
                        String code = response.getString("code");
                        // Only the code is checked here, not the status. OK-001 with data opens
                        // the result screen; OK-001 with null data, or any other code, lets the
                        // user scan again.
                        if ("OK-001".equalsIgnoreCase(code)) {
                            if (!response.get("data").toString().equalsIgnoreCase("null")) {
                                JSONObject data = response.getJSONObject("data");
                                try {
                                    Bundle bundle = new Bundle();
                                    // The parsed QR travels to the next screen as a Parcelable
                                    // under the key datosQr.
                                    bundle.putParcelable("datosQr", QR.build(data));

                                    mainActivity.getSupportFragmentManager();
                                    mainActivity.openFragmentBundle(1005,bundle);

                                    // Stops ranging and unbinds once the result screen is opened,
                                    // since this screen's beacons are no longer needed.
                                    beaconManagerAlt.removeAllRangeNotifiers();
                                    beaconManagerAlt.unbind(FragmentJuegaHuawei.this);

                                } catch (NullPointerException npe) {

                                }
                            } else {
                                verificando = false;
                                reiniciarPreview();
                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            verificando = false;
                            reiniciarPreview();
                        }
                    } catch (JSONException e) {
                        verificando = false;
                        reiniciarPreview();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (statusCode == 404) {
                        verificando = false;
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    } else if (statusCode == 500) {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        verificando = false;
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        verificando = false;
                    }
                    // Restarts the preview whatever the status, so the camera is live again after
                    // any failure.
                    reiniciarPreview();
                }
            });
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Clears notifiers left from an earlier connection, so only one callback updates the list.
        beaconManagerAlt.removeAllRangeNotifiers();

        beaconManagerAlt.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // Batches of one beacon or none are ignored, so the stored list keeps the last
                // batch that had at least two.
                if (beacons.size() > 1) {
                    listaBeaconsAux.clear();
                    for (Beacon beacon : beacons) {
                        listaBeaconsAux.add(beacon);
                    }
                    // The batch is copied into a List because getNearestBeacon takes a List and
                    // the callback gives a Collection.
                    Beacon firstNearestAux = getNearestBeacon(listaBeaconsAux);

                    // Locks the shared list for the whole compare-and-replace, so the timer thread
                    // never sees it half cleared.
                    synchronized (beaconsEscaneados) {
                        Beacon firstNearest = getNearestBeacon(beaconsEscaneados);
                        if (firstNearest != null) {
                            // The stored list is replaced with the new batch only when the nearest
                            // beacon has changed. If it is the same, the stored list is kept as it
                            // is.
                            if (!firstNearestAux.equals(getNearestBeacon(beaconsEscaneados))) {
                                beaconsEscaneados.clear();
                                for (Beacon beacon : beacons) {
                                    if (!beaconsEscaneados.contains(beacon)) {
                                        addBeaconsEscaneados(beacon);
                                    }
                                }
                            }
                        } else {
                            // Fewer than two stored beacons means there is no nearest yet, so new
                            // beacons are added without replacing anything.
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
            // Ranges only beacons whose id1 matches this fixed value; id2 and id3 are left open,
            // and the region name labels it.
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
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        // Opening the camera here ties it to the surface's lifetime: it is opened when the surface
        // appears and released in surfaceDestroyed.
        start_camera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releasing the camera when the surface goes away frees it for other apps and lets the
        // next surfaceCreated open it again. Setting it to null makes takeQR and reiniciarPreview
        // do nothing in the meantime.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
    public  void initQR(){
    }



}
