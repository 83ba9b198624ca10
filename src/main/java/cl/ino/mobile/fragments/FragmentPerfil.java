/*
 * Shows and edits the signed-in user's profile using the "inoPreferences" SharedPreferences store.
 * onCreateView fills the views from stored values, loads the profile photo or a default drawable
 * chosen by gender, and starts two GET requests: one fills the area-code spinner, and the other
 * refreshes the stored profile and the views. The update button reads the stored "usuario" JSON,
 * copies the edited email, phone and selected area into the matching patient or ward object, and
 * posts it. The photo icon opens the camera, and onActivityResult stores the picture locally and
 * uploads it as Base64 inside a JSON body. The response handlers and the spinner listener share
 * codigoArea, nombres and unidadSeleccionada, and every handler relies on the static mainActivity
 * that onCreate sets.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Direccion;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own spinner listener, so choosing an area-code row calls onItemSelected
 * below.
 */
public class FragmentPerfil extends AbstractFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Created once in onCreate. Only invocarWS shows it, and both of that method's callbacks
     * dismiss it; the other requests run without it.
     */
    private ProgressDialog prgDialog;
    /**
     * Static so that the static invocarWSFoto and its handler can reach the activity. Every
     * onCreate overwrites it, so it holds the activity of the fragment instance created most
     * recently.
     */
    private static MainActivity mainActivity;
    /**
     * Inflated only on the first onCreateView call of this instance. Later calls reuse it and take
     * the ViewHolder back from its tag.
     */
    private View rootView;

    private LoginButton btnFB;

    /**
     * Holds the session token, ficha, the serialized "usuario" JSON and the flat profile fields
     * that onCreateView and invocarWSMisDatos read.
     */
    private SharedPreferences preferences;
    /**
     * A single editor is shared by onActivityResult, compressBitmap and invocarWSMisDatos. Values
     * written through it are visible to preferences only after commit or apply.
     */
    private SharedPreferences.Editor editor;

    /**
     * These request parameters are kept as fields and filled again on every cargar call instead of
     * being built fresh each time.
     */
    private RequestParams paramsCodigosAreas = new RequestParams();
    private RequestParams paramsMisDatos = new RequestParams();

    /**
     * Spinner labels: the "descripcion" of each area code, sometimes preceded by the stored
     * codigoArea. When that extra first label is added, a position in nombres is one ahead of the
     * same entry in codigos.
     */
    private List<String> nombres;
    /**
     * Area codes in server order, kept parallel to the descriptions.
     */
    private List<String> codigos;
    private Spinner spinnerCodigoArea;

    /**
     * Stored area text. It is matched against spinner labels in both response handlers and is
     * replaced with the server's value when invocarWSMisDatos succeeds.
     */
    private String codigoArea;
    /**
     * The spinner label last chosen, or the matching description. It is sent as codigoArea when
     * the profile is updated, and it stays null until a selection or a match sets it.
     */
    private String unidadSeleccionada;
    private ArrayAdapter spinnerAdapter;

    /**
     * Identifies the camera result in onActivityResult.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    private Boolean vincular;
    private String nombreFB;
    private String emailFB;
    private String idFacebook;
    private String tokenFB;
    private RoundedImageView imageView;

    /**
     * Identifies this fragment's permission request in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Recreated on every onCreateView. onActivityResult forwards the login result to it.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires that the host is a MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) getActivity();


        // The dialog is built once against the activity, so invocarWS can show it repeatedly
        // without creating a new one.
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set on every view creation because the activity's action bar is shared with
        // other screens.
        mainActivity.getSupportActionBar().setTitle("Información Personal");

        // Preferences are re-read every time the view is created, so values committed while away
        // from this screen appear here.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        callbackManager = CallbackManager.Factory.create();
        idFacebook = null;

        // Runtime permission requests exist only from API 23 on; older versions grant the manifest
        // permissions at install.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkPermissions();
        }

        // Reusing the inflated view keeps the listeners and the spinner adapter attached to the
        // same widgets across view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_informacion_personal, container, false);

            holder.nombres = (TextView)rootView.findViewById(R.id.txtNombre);
            holder.rut = (TextView)rootView.findViewById(R.id.txtRut);
            holder.ficha = (TextView)rootView.findViewById(R.id.txtFicha);
            holder.email = (EditText)rootView.findViewById(R.id.edtEmail);
            holder.movil = (EditText)rootView.findViewById(R.id.edtMovil);
            holder.btnCerrarSesion = (Button)rootView.findViewById(R.id.buttonCerrar);
            holder.btnActualizarDatos = (Button)rootView.findViewById(R.id.buttonActualizar);
            holder.btnVincularFacebook = (Button)rootView.findViewById(R.id.btnVincular);
            btnFB = (LoginButton) rootView.findViewById(R.id.btn_fb);
            // Attaching the fragment makes the login button start its activity from this fragment,
            // so the result comes back to this fragment's onActivityResult.
            btnFB.setFragment(this);
            holder.btnDesvincularFacebook = (Button)rootView.findViewById(R.id.btnDesvincular);
            holder.ivCambioClave = (ImageView) rootView.findViewById(R.id.imageViewCambioClave);
            holder.ivCambioFoto = (ImageView) rootView.findViewById(R.id.imageViewCambioFoto);
            holder.ivAdminPatentes = (ImageView) rootView.findViewById(R.id.imageViewAdmPatentes);

            imageView = (RoundedImageView) rootView.findViewById(R.id.imageView_perfil);
            spinnerCodigoArea = (Spinner) rootView.findViewById(R.id.spinnerCodigoArea);
            // The listener is set here and set again in cargarCodigosArea on every call.
            spinnerCodigoArea.setOnItemSelectedListener(this);

            // The holder is stored in the tag so the else branch can get it back when rootView
            // already exists.
            rootView.setTag(holder);
        } else {
            // The tag holds the same object as the holder field, so this assignment keeps the
            // field pointing at it.
            holder = (ViewHolder)rootView.getTag();
        }

        // The name is shown on two lines: given names first, then both surnames. For example,
        // nombres "Ana", apellidoPaterno "Pérez" and apellidoMaterno "Soto" give "Ana\nPérez
        // Soto"; missing keys become empty strings.
        String nombre = preferences.getString("nombres", "") + "\n" + preferences.getString("apellidoPaterno", "") + " " + preferences.getString("apellidoMaterno", "");
        String rut= preferences.getString("rut", "");
        String ficha= preferences.getString("ficha", "");
        String email= preferences.getString("email", "");
        String movil= preferences.getString("telefono", "");
        // Must be loaded before cargarCodigosArea runs below, because the area-code response
        // handler compares labels against it.
        codigoArea = preferences.getString("codigoArea", "");

        holder.nombres.setText(nombre);
        holder.rut.setText(rut);
        holder.ficha.setText(ficha);
        holder.email.setText(email);
        holder.movil.setText(movil);

        // The logged-in user's header name comes from the "usuario" JSON, parsed as the class
        // given by tipoUsuario. Any other tipoUsuario value leaves the header unchanged.
        ObjectMapper mapper2 = new ObjectMapper();
        String tipoUsuario = preferences.getString("tipoUsuario", "");
        Paciente paciente = new Paciente();
        TutorPaciente paciente2 = new TutorPaciente();
        String datosUsuario = preferences.getString("usuario", "");
        try {
            if (tipoUsuario.equals("Paciente")) {
                paciente = mapper2.readValue(datosUsuario, Paciente.class);
                mainActivity.actualizarUsuarioLogueado(paciente.getNombres() + " " + paciente.getApellidoPaterno());
            } else if (tipoUsuario.equals("Tutor")){
                paciente2 = mapper2.readValue(datosUsuario, TutorPaciente.class);
                mainActivity.actualizarUsuarioLogueado(paciente2.getNombres() + " " + paciente2.getApellidoPaterno());
            }
        } catch (IOException e) {
            // A parse failure is only printed, so the header keeps whatever text it had before.
            e.printStackTrace();
        }


        // This header comes from the flat profile fields, which describe the patient currently
        // shown. That patient can differ from the logged-in user parsed above.
        mainActivity.actualizarPacienteSeleccionadoMenu(preferences.getString("nombres", "") + " " + preferences.getString("apellidoPaterno", ""));
        mainActivity.actualizarProximaCita(preferences.getString("fechaProximaCita", ""));

        // An empty or malformed URL fails URLUtil.isValidUrl, which leads to the gender-based
        // default image.
        String urlFoto = preferences.getString("urlFoto", "");
        if (URLUtil.isValidUrl(urlFoto)) {
            // Rewrites the host part of the stored URL before the download starts.
            urlFoto = urlFoto.replace("203.0.113.60", "media.example");
            // The download runs on a background thread; onPostExecute then sets the image and
            // stores a compressed copy of it.
            new DownloadImageTask((RoundedImageView) imageView).execute(urlFoto);
        } else {
            Bitmap bitmap;
            // Only "F", in any case, selects the female drawable; every other value, including
            // empty, selects the male one.
            if (preferences.getString("genero", "").equalsIgnoreCase("F")) {
                bitmap = getBitmapFromVectorDrawable(mainActivity, R.drawable.female);
            } else {
                bitmap = getBitmapFromVectorDrawable(mainActivity, R.drawable.male);
            }
            // Calls onPostExecute directly on the UI thread without executing the task. The local
            // drawable therefore goes through the same path as a downloaded image: it is shown and
            // stored as "imagenperfil".
            new DownloadImageTask((RoundedImageView) imageView).onPostExecute(bitmap);
        }

        holder.btnCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the session is left entirely to the activity.
                mainActivity.cerrarSesion();
            }
        });


        holder.ivCambioClave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the identifier 102 to the activity's openFragment.
                mainActivity.openFragment(102);
            }
        });

        holder.ivAdminPatentes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the identifier 225 to the activity's openFragment.
                mainActivity.openFragment(225);
            }
        });


        holder.btnActualizarDatos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User data is re-read at click time, so a profile refreshed by invocarWSMisDatos
                // after the view was created is used here.
                String usuario = preferences.getString("usuario", "");
                String tipoUsuario = preferences.getString("tipoUsuario", "");
                Paciente paciente = new Paciente();
                TutorPaciente paciente2 = new TutorPaciente();
                ObjectMapper mapper2 = new ObjectMapper();
                StringEntity params;
                String URL;
                try {
                    // Patient branch. When the patient has wards and the ficha on screen is not
                    // the patient's own, the matching ward is updated. In every other case the
                    // patient's own record is updated.
                    if (tipoUsuario.equals("Paciente")) {
                        paciente = mapper2.readValue(usuario, Paciente.class);
                        if (paciente.getTutelados() != null) {
                            if (paciente.getTutelados().size() > 0) {
                                // This compares the patient's own ficha with the ficha shown,
                                // which invocarWSMisDatos may have replaced with the selected
                                // ward's.
                                if (!paciente.getFicha().equals(holder.ficha.getText().toString())) {
                                    for (Paciente p : paciente.getTutelados()) {
                                        // A ward is sent only when both the selected-patient ficha
                                        // and the ward's ficha equal the ficha on screen. If no
                                        // ward matches, no request is made and no message is
                                        // shown.
                                        if (paciente.getPacienteSeleccionado().equals(holder.ficha.getText().toString()) && p.getFicha().equals(holder.ficha.getText().toString())) {
                                            p.setEmail(holder.email.getText().toString());
                                            p.setTelefono(holder.movil.getText().toString());
                                            p.setCodigoArea(unidadSeleccionada);
                                            // The request body is the whole ward object serialized
                                            // by Jackson, with only email, phone and area code
                                            // replaced from the form.
                                            params = new StringEntity(mapper2.writeValueAsString(p), "UTF-8");
                                            // The query string is appended directly to
                                            // URL_SETMISDATOS, so that constant must end where
                                            // parameters can follow.
                                            URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                            invocarWS(params, URL);
                                            // Stops after the first match, so at most one update
                                            // is posted per click.
                                            break;
                                        }
                                    }
                                } else {
                                    // The ficha on screen is the patient's own, so the patient's
                                    // own serialized object is posted.
                                    paciente.setEmail(holder.email.getText().toString());
                                    paciente.setTelefono(holder.movil.getText().toString());
                                    paciente.setCodigoArea(unidadSeleccionada);
                                    params = new StringEntity(mapper2.writeValueAsString(paciente), "UTF-8");
                                    URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                    invocarWS(params, URL);
                                }
                            } else {
                                // The patient has an empty ward list, so the patient's own record
                                // is updated.
                                paciente.setEmail(holder.email.getText().toString());
                                paciente.setTelefono(holder.movil.getText().toString());
                                paciente.setCodigoArea(unidadSeleccionada);
                                params = new StringEntity(mapper2.writeValueAsString(paciente), "UTF-8");
                                URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                invocarWS(params, URL);
                            }
                        } else {
                            // The patient has no ward list at all, so the patient's own record is
                            // updated.
                            paciente.setEmail(holder.email.getText().toString());
                            paciente.setTelefono(holder.movil.getText().toString());
                            paciente.setCodigoArea(unidadSeleccionada);
                            params = new StringEntity(mapper2.writeValueAsString(paciente), "UTF-8");
                            URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                            invocarWS(params, URL);
                        }

                    } else if (tipoUsuario.equals("Tutor")) {
                        // Tutor branch: only a ward whose ficha matches both the selected-patient
                        // ficha and the ficha on screen is updated. The tutor's own data is never
                        // posted from here.
                        paciente2 = mapper2.readValue(usuario, TutorPaciente.class);
                        for (Paciente p : paciente2.getTutelados()) {
                            if (paciente2.getPacienteSeleccionado().equals(holder.ficha.getText().toString()) && p.getFicha().equals(holder.ficha.getText().toString())) {
                                p.setEmail(holder.email.getText().toString());
                                p.setTelefono(holder.movil.getText().toString());
                                p.setCodigoArea(unidadSeleccionada);
                                params = new StringEntity(mapper2.writeValueAsString(p), "UTF-8");
                                URL = Default.URL_SETMISDATOS + "app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                invocarWS(params, URL);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Catches Jackson read and write errors as well as the StringEntity encoding
                    // error, since UnsupportedEncodingException is an IOException. In every such
                    // case nothing is sent.
                    e.printStackTrace();
                }
            }
        });

        holder.ivCambioFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Because no output location is given, the camera app returns a small Bitmap
                    // in the "data" extra, which onActivityResult reads.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The resolveActivity check skips the launch when no app handles the capture
                    // intent, which avoids ActivityNotFoundException.
                    if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
            }
        });

        /*Setear los parámetros de codigos de area*/
        cargarCodigosArea();
        // Both requests start without any ordering between them. Whichever answers last selects
        // the server's codigoArea in the spinner.
        cargarMisDatos();
        // The menu is refreshed after both requests have started, without waiting for either one
        // to answer.
        mainActivity.actualizarMenu();
        // Hands the view to AbstractFragment before returning it.
        super.setRootView(rootView);
        return rootView;
    }

    /**
     * Draws a drawable resource into a new ARGB_8888 bitmap at the drawable's intrinsic size. The
     * drawable must report a positive width and height, because Bitmap.createBitmap throws for
     * zero or negative sizes.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, drawableId);

        // mutate gives the wrapped drawable its own state, so setting bounds below does not change
        // other users of the same resource.
        drawable = (DrawableCompat.wrap(drawable)).mutate();

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable fills the bitmap exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public void cargarMisDatos() {
        // The ficha is read from preferences at call time and becomes part of the request path.
        String URL = Default.URL_GETMISDATOS + preferences.getString("ficha", "") + "?";

        paramsMisDatos.put("app", "YOUR_APP_ID");
        paramsMisDatos.put("os", "ANDROID");
        paramsMisDatos.put("version", "3.9.4");
        // An absent token is sent as an empty string; the server answer then goes through the
        // error branch of invocarWSMisDatos.
        paramsMisDatos.put("token", preferences.getString("token", ""));

        // The response rewrites preferences and the views asynchronously, after onCreateView has
        // already returned.
        invocarWSMisDatos(paramsMisDatos, URL);
    }

    public void cargarCodigosArea() {
        paramsCodigosAreas.put("app", "YOUR_APP_ID");
        paramsCodigosAreas.put("os", "ANDROID");
        paramsCodigosAreas.put("version", "3.9.4");
        paramsCodigosAreas.put("token", preferences.getString("token", ""));

        // New lists are created on every call, so a second load starts from empty lists instead of
        // adding duplicates.
        nombres = new ArrayList<>();
        codigos = new ArrayList<>();
        // ArrayAdapter keeps a reference to nombres itself rather than a copy, so labels added by
        // the response handler appear after notifyDataSetChanged.
        spinnerAdapter = new ArrayAdapter(mainActivity.getApplicationContext(), R.layout.item_spinner, nombres);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCodigoArea.setAdapter(spinnerAdapter);

        spinnerCodigoArea.setOnItemSelectedListener(this);

        // Runs asynchronously; nombres stays empty until the response arrives.
        invocarWSCodigos(paramsCodigosAreas);
    }



    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the label, not the code, of the chosen row. This label is sent as codigoArea by
        // the update button.
        unidadSeleccionada = nombres.get(position);
        // Re-selects the position the spinner just reported.
        spinnerCodigoArea.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /* Invoca al webservice con metodo Post con StringEntity, */
    public void invocarWS(StringEntity params, String url){
        /* Dialogo de proceso de carga */
        prgDialog.show();
        /* Instanciar cliente asincrono */
        AsyncHttpClient client = new AsyncHttpClient();
        // Sets zero retries, and setTimeout sets the connect and response timeouts to 5000 ms. A
        // slow server therefore fails once, in onFailure, instead of being retried.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);
        // The JSON body is posted with content type application/json. The handler is created on
        // the UI thread, so its callbacks run there and can update views and show toasts.
        client.post(mainActivity.getApplicationContext(), url, params, "application/json",new AsyncHttpResponseHandler() {
            /*
             * Respuesta satisfactoria del Ws
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                /*  Descartar mensajeria */
                prgDialog.dismiss();
                String contenidoRespuesta = null;
                JSONObject resp = null;

                    /* Capturar la respuesta en formato String */
                try {
                    // UTF-8 is always supported, so this catch does not run in practice.
                    contenidoRespuesta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    /* Instanciar jsonobject resp con la respuesta */
                    resp = new JSONObject(contenidoRespuesta);
                    // The expected reply looks like {"peticion":{"exito":true,"mensaje":"..."}},
                    // with "codigo" also present on failure. A missing key throws JSONException
                    // and leads to the generic toast.
                    JSONObject json = resp.getJSONObject("peticion");

                    /* Verifica si fue exitoso */
                    if (json.getBoolean("exito")) {
                        /* Mensaje de exito */

                        Toast.makeText(mainActivity, json.getString("mensaje"), Toast.LENGTH_SHORT).show();
                    } else {
                        /* Mensaje de error */
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // A server failure with code "ERR-001", in any case, also ends the session
                        // after its message is shown.
                        if(json.getString("codigo").equalsIgnoreCase("ERR-001")){
                            /* Cerrar sesion*/
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    /* Mensaje de error */
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            /*
             * Respuesta inesperada del servidor
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                /* Descartar mensajeria */
                prgDialog.dismiss();
                // Every status, including 404 and 500, shows the same message.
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

    /* Invoca al webservice con metodo Post con StringEntity, */
    public static void invocarWSFoto(StringEntity params, String url){
        /* Instanciar cliente asincrono */
        AsyncHttpClient client = new AsyncHttpClient();
        // Uses the same 0-retry, 5000 ms limits as invocarWS but shows no progress dialog, so the
        // upload gives no feedback until a toast appears.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);
        // Being static, this method and its handler use only the static mainActivity, which
        // onCreate must already have set.
        client.post(mainActivity.getApplicationContext(), url, params, "application/json",new AsyncHttpResponseHandler() {
            /*
             * Respuesta satisfactoria del Ws
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String contenidoRespuesta = null;
                JSONObject resp = null;

                    /* Capturar la respuesta en formato String */
                try {
                    contenidoRespuesta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    /* Instanciar jsonobject resp con la respuesta */
                    resp = new JSONObject(contenidoRespuesta);
                    // The reply has the same "peticion" shape as in invocarWS; here a parse error
                    // shows the server-problem text instead.
                    JSONObject json = resp.getJSONObject("peticion");

                    /* Verifica si fue exitoso */
                    if (json.getBoolean("exito")) {
                        /** Envio correcto*/
                        Toast.makeText(mainActivity, json.getString("mensaje"), Toast.LENGTH_SHORT).show();
                    } else {
                        /** Mostrar error **/
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // The same "ERR-001" rule as invocarWS ends the session.
                        if(json.getString("codigo").equalsIgnoreCase("ERR-001")){
                            /** Cerrar sesion */
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    /** Error local en el try **/
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            /*
             * Respuesta inesperada del servidor
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Every status shows the same message.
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
        // Logged for every result, whichever request it belongs to.
        Log.i("aers", "onActivityResult() for code <\" + requestCode + \">");
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, the extras are expected to hold the thumbnail Bitmap under
                // "data".
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 100. Base64.DEFAULT breaks the output into lines,
                // and the text is kept as is both locally and in the upload.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
                byte[] byteArray = byteArrayBitmapStream.toByteArray();
                String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);

                // Stored before the upload, so the drawer shows the new photo whatever the server
                // later answers.
                editor.putString("imagenperfil", encodedString);
                editor.commit();
                editor.apply();
                try {
                    // The upload body is {"contenido": Base64 text, "nombre": "perfil", "ext":
                    // "jpg", "proposito": "perfil"}.
                    JSONObject jsonExamenProvisorio = new JSONObject();
                    jsonExamenProvisorio.put("contenido", encodedString);
                    jsonExamenProvisorio.put("nombre", "perfil");
                    jsonExamenProvisorio.put("ext", "jpg");
                    jsonExamenProvisorio.put("proposito", "perfil");
                    StringEntity paramsExamenProvisorio = new StringEntity(jsonExamenProvisorio.toString(), "UTF-8");
                    String ficha = preferences.getString("ficha", "");
                    // The ficha goes into the path and the session query follows after "?".
                    String URL_FILE = Default.URL_ENVIO_FOTO + ficha + "?app=YOUR_APP_ID&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                    invocarWSFoto(paramsExamenProvisorio, URL_FILE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Decodes the JPEG bytes instead of reusing the thumbnail, so the view shows the
                // same compressed image that was stored and uploaded.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                imageView.setImageBitmap(decodedByte);
                imageView.refreshDrawableState();

                // The drawer reads the "imagenperfil" value committed above.
                mainActivity.actualizarFotoDrawer();

            }
        } else if (requestCode == 64206) {
            // Resultado del login de Facebook
            super.onActivityResult(requestCode, resultCode,data);
            // Results other than the camera's are passed to the CallbackManager created in
            // onCreateView only for this request code; any other code is ignored.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the bitmap as Base64 JPEG under "imagenperfil" and refreshes the drawer photo. A null
     * bitmap, which is what a failed download returns, throws inside the try; the catch logs it,
     * so nothing is stored and the drawer is not refreshed.
     */
    public void compressBitmap(Bitmap bitmap){
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out2);
            String encodedString = Base64.encodeToString(out2.toByteArray(), Base64.DEFAULT);
            editor.putString("imagenperfil", encodedString);
            editor.commit();
            mainActivity.actualizarFotoDrawer();
        }
        catch (NullPointerException e) {
            Log.d("aersnullpointer", e.toString());
        }

    }

    /**
     * Manejador de respuesta de permisos
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's own request code is handled here; other codes go to the superclass.
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Both permissions default to granted. A permission that was already granted, and
            // therefore left out of the request, still counts as granted.
            Map<String, Integer> perms = new HashMap<>();
            // Inicializamos los permisos
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // Para todos los permisos, leer el resultado
            for (int i = 0; i < permissions.length; i++) {
                // grantResults is parallel to permissions, so index i gives the result of
                // permissions[i].
                perms.put(permissions[i], grantResults[i]);
            }

            // Revisar cada permiso y otorgado o sin permiso.
            Boolean permisoCamara = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            // Integer == int unboxes, so this comparison is numeric.
            Boolean permisoMemoria = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Revisar resultado de cada permiso
            if (permisoCamara && permisoMemoria) {
                // Los permisos fueron otorgados
                Toast.makeText(mainActivity,"Permisos otorgados.", Toast.LENGTH_SHORT).show();
            } else {
                // Chooses one toast from the four granted/denied combinations. For example, camera
                // granted and storage denied asks for storage.
                if (permisoCamara && !permisoMemoria) {
                    // Permiso de memoria requerido
                    Toast.makeText(mainActivity,"Permiso de acceso a memoria externa requerido.", Toast.LENGTH_LONG).show();
                } else if (permisoMemoria && !permisoCamara) {
                    // Permiso camara requerido
                    Toast.makeText(mainActivity,"Permiso de acceso a cámara requerido.", Toast.LENGTH_LONG).show();
                } else {
                    // Ningún permiso fue otorgado
                    Toast.makeText(mainActivity,"Permisos requeridos para capturar fotos", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Unrelated request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Revisar permisos para el funcionamiento del sistema
     */
    private void checkPermissions() {
        // Lista de permisos que necesita la aplicación.
        List<String> permissionsNeeded = new ArrayList<>();

        // Revisar permisos de cámara, capturar fotografía.
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Camera permission is needed to capture the profile photo.
            permissionsNeeded.add(Manifest.permission.CAMERA);
            String message = "Permisos para Fotografía Demo:";
            message += "\nCámara para capturar Fotografías.";
        }

        // Revisar permisos de memoria externa, almacenar fotografía
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // External storage permission is checked and requested separately.
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Solicitar los permisos faltantes
        if (!permissionsNeeded.isEmpty()) {
            // Requests only the missing permissions. The answer arrives in
            // onRequestPermissionsResult with code 124; when nothing is missing, no dialog
            // appears.
            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
            );
        }
    }




    /**
     * Loads the area-code list into nombres and codigos, then picks a spinner row using the stored
     * codigoArea.
     */
    public void invocarWSCodigos(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);

        // A GET to the fixed area-code endpoint with the session parameters; the callbacks run on
        // the UI thread.
        client.get(Default.URL_CODIGO_AREA, params ,new AsyncHttpResponseHandler() {
            /*
             * Respuesta satisfactoria del Ws
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d("aers", String.valueOf(statusCode));
                /* Capturar la respuesta en formato String */
                String contenidoRespuesta = null;
                JSONObject resp = null;

                try {
                    contenidoRespuesta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    /* Instanciar jsonobject resp con la respuesta */
                    resp = new JSONObject(contenidoRespuesta);
                    JSONObject json = resp.getJSONObject("peticion");

                    /** Verifica si fue exitoso */
                    if (json.getBoolean("exito")) {
                        // A null or missing "object" shows the server's message and leaves the
                        // spinner empty.
                        if (!resp.isNull("object")) {

                            JSONArray dummy = resp.getJSONArray("object");
                            JSONObject dummyObject;
                            int index = 0;

                            int tamanio = dummy.length();

                            // A stored value that contains any non-digit character is shown as the
                            // first label, where the spinner selects it by default. For example,
                            // "Santiago" gives ["Santiago", desc0, desc1, …]. Empty or digit-only
                            // values such as "56" match the pattern and are not added.
                            if (!codigoArea.trim().matches("^[0-9]*$")){
                                nombres.add(codigoArea);
                            }

                            // Each entry adds its description and code in the same order.
                            // optString gives "" for a missing key, so a malformed entry still
                            // adds a row.
                            for (int i = 0; i < tamanio; i++) {
                                dummyObject = dummy.getJSONObject(i);
                                nombres.add(dummyObject.optString("descripcion"));
                                codigos.add(dummyObject.optString("codigo"));
                                // Case-insensitive match on the description. The last matching
                                // entry sets index, which is a position in the server array.
                                if (dummyObject.optString("descripcion").equalsIgnoreCase(codigoArea)) {
                                    unidadSeleccionada = codigoArea;
                                    index = i;
                                }

                            }

                            // The spinner reads nombres directly, so it must be told that the list
                            // has grown.
                            spinnerAdapter.notifyDataSetChanged();

                            // The selection is applied only for a digit-only codigoArea, where no
                            // extra label shifts positions. For example, codigoArea "2" with
                            // descriptions ["9","2"] gives index 1. With no match, index stays 0.
                            if (codigoArea.trim().matches("^[0-9]*$")) {
                                spinnerCodigoArea.setSelection(index);
                            }

                            // Checked after the loop, so an empty server array shows a notice
                            // instead of an empty spinner.
                            if (codigos.size() == 0) {
                                Toast.makeText(mainActivity.getApplicationContext(), "Sin código de area", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // exito was true but no list was sent, so the server's message is
                            // shown.
                            Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        /** Mostrar error **/
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // Here the session is closed when the message text equals "Token
                        // invalido", compared without case, rather than by checking a code.
                        if (json.getString("mensaje").equalsIgnoreCase("Token invalido")) {
                            /** Cerrar sesion */
                            mainActivity.cerrarSesion();
                        }

                    }
                } catch (JSONException e) {
                    /** Error local en el try **/
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            /*
             * Respuesta inesperada del servidor
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                Log.d("onFailure", String.valueOf(e));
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
     * Fetches the patient's profile for the given URL and, on success, replaces the stored profile
     * fields and every view and header that shows them.
     */
    public void invocarWSMisDatos(RequestParams params, String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);

        // The session parameters are added to the URL built by cargarMisDatos; the callbacks run
        // on the UI thread.
        client.get(url, params ,new AsyncHttpResponseHandler() {
            /*
             * Respuesta satisfactoria del Ws
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d("aers", String.valueOf(statusCode));
                /* Capturar la respuesta en formato String */
                String contenidoRespuesta = null;
                JSONObject resp = null;

                try {
                    contenidoRespuesta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    /* Instanciar jsonobject resp con la respuesta */
                    resp = new JSONObject(contenidoRespuesta);
                    JSONObject json = resp.getJSONObject("peticion");

                    /** Verifica si fue exitoso */
                    if (json.getBoolean("exito")) {
                        if (!resp.isNull("object")) {

                            // "object" must contain every key read below; a missing key throws
                            // JSONException, and the toast follows.
                            JSONObject dummy = resp.getJSONObject("object");
                            ObjectMapper mapper = new ObjectMapper();
                            // "direccion" is parsed into Direccion with Jackson and written back
                            // as JSON text for storage. Mapping errors reach the Jackson catches
                            // below.
                            Direccion direccionUsada = mapper.readValue(dummy.getJSONObject("direccion").toString(), Direccion.class);

                            editor.putString("nombres", dummy.getString("nombres"));
                            editor.putString("apellidoPaterno", dummy.getString("apellidoPaterno"));
                            editor.putString("apellidoMaterno", dummy.getString("apellidoMaterno"));
                            editor.putString("rut", dummy.getString("rut"));
                            editor.putString("ficha", dummy.getString("ficha"));
                            editor.putString("genero", dummy.getString("genero"));
                            editor.putString("fechaProximaCita", dummy.getString("fechaProximaCita"));
                            editor.putString("fechaIngreso", dummy.getString("fechaIngreso"));
                            editor.putString("numeroUltimaCita", dummy.getString("numeroUltimaCita"));
                            editor.putString("urlFoto", dummy.getString("urlFoto"));
                            editor.putString("edad", dummy.getString("edad"));
                            // The server's codigoArea replaces the stored one; it is read back
                            // into the field further down.
                            editor.putString("codigoArea", dummy.getString("codigoArea"));
                            editor.putString("telefono", dummy.getString("telefono"));
                            editor.putString("email", dummy.getString("email"));
                            editor.putString("direccion", mapper.writeValueAsString(direccionUsada));
                            // commit is synchronous, so the reads just below see the new values.
                            // It runs only after every put above has succeeded.
                            editor.commit();

                            String nombre = preferences.getString("nombres", "") + "\n" + preferences.getString("apellidoPaterno", "") + " " + preferences.getString("apellidoMaterno", "");
                            String rut= preferences.getString("rut", "");
                            String ficha= preferences.getString("ficha", "");
                            String email= preferences.getString("email", "");
                            String movil= preferences.getString("telefono", "");
                            // The spinner selects the new codigoArea when the area codes are
                            // already listed; an area-code response that arrives later uses it.
                            codigoArea = preferences.getString("codigoArea", "");
                            // The spinner changes only when the new value is already among the
                            // loaded labels. If the area-code response comes later, its handler
                            // compares against the updated field.
                            if (nombres.contains(codigoArea)) {
                                spinnerCodigoArea.setSelection(nombres.indexOf(codigoArea));
                            }

                            // Shows the refreshed values; edits typed into email or phone before
                            // the response are overwritten.
                            holder.nombres.setText(nombre);
                            holder.rut.setText(rut);
                            holder.ficha.setText(ficha);
                            holder.email.setText(email);
                            holder.movil.setText(movil);

                            ObjectMapper mapper2 = new ObjectMapper();
                            String tipoUsuario = preferences.getString("tipoUsuario", "");
                            Paciente paciente = new Paciente();
                            TutorPaciente paciente2 = new TutorPaciente();
                            String datosUsuario = preferences.getString("usuario", "");
                            // The header is rebuilt the same way as in onCreateView. Here,
                            // however, a parse error goes to the catches below and shows the
                            // generic toast.
                            if (tipoUsuario.equals("Paciente")) {
                                paciente = mapper2.readValue(datosUsuario, Paciente.class);
                                mainActivity.actualizarUsuarioLogueado(paciente.getNombres() + " " + paciente.getApellidoPaterno());
                            } else if (tipoUsuario.equals("Tutor")){
                                paciente2 = mapper2.readValue(datosUsuario, TutorPaciente.class);
                                mainActivity.actualizarUsuarioLogueado(paciente2.getNombres() + " " + paciente2.getApellidoPaterno());
                            }

                            // The menu shows the refreshed patient and the next appointment date.
                            mainActivity.actualizarPacienteSeleccionadoMenu(preferences.getString("nombres", "") + " " + preferences.getString("apellidoPaterno", ""));
                            mainActivity.actualizarProximaCita(preferences.getString("fechaProximaCita", ""));

                        }
                        else
                        {
                            // exito was true but no profile was sent, so the server's message is
                            // shown and nothing is stored.
                            Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        /** Mostrar error **/
                        Toast.makeText(mainActivity.getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // A server failure with code "ERR-001" ends the session after its message
                        // is shown.
                        if (json.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            /** Cerrar sesion */
                            mainActivity.cerrarSesion();
                        }

                    }
                } catch (JsonParseException e) {
                    // JsonParseException and JsonMappingException are subclasses of IOException,
                    // so they must be caught before it. Every branch shows the same toast.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    /** Error local en el try **/
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            /*
             * Respuesta inesperada del servidor
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // The exception is logged, and every status shows the same message.
                Log.d("onFailure", String.valueOf(e));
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
     * Downloads an image on a background thread, then shows it in the given view and stores it
     * through compressBitmap. Being an inner class, it can call the fragment's compressBitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The view that receives the image in onPostExecute.
         */
        RoundedImageView bmImage;

        public DownloadImageTask(RoundedImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any others passed to execute are ignored.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream on every path. Any failure, including an
            // undecodable image, leaves the result null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Runs on the UI thread when the task is executed, or directly when onCreateView calls
            // it with a local bitmap.
            Log.d("aers", "onPostExecuteonPostExecute foto onPostExecute");
            // A null result clears the image.
            bmImage.setImageBitmap(result);
            // Stores the same bitmap as "imagenperfil" and refreshes the drawer photo.
            compressBitmap(result);
        }
    }

    /**
     * Referencias a las vistas del perfil
     */
    static class ViewHolder {
        /**
         * Two-line full name.
         */
        TextView nombres;
        TextView rut;
        TextView ficha;
        /**
         * Editable email, read by the update button.
         */
        EditText email;
        /**
         * Editable mobile number, read by the update button.
         */
        EditText movil;
        /**
         * Ends the session through the activity.
         */
        Button btnCerrarSesion;
        /**
         * Posts the edited contact data.
         */
        Button btnActualizarDatos;
        Button btnDesvincularFacebook;
        Button btnVincularFacebook;
        /**
         * Opens the password-change screen by identifier.
         */
        ImageView ivCambioClave;
        /**
         * Starts the camera capture.
         */
        ImageView ivCambioFoto;
        /**
         * Opens the screen reached with identifier 225.
         */
        ImageView ivAdminPatentes;
    }
    /**
     * Created with the fragment instance and filled the first time the view is inflated.
     * Afterwards it is the same object that is stored in rootView's tag.
     */
    ViewHolder holder = new ViewHolder();
}
