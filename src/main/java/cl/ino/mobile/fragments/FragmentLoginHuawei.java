/*
 * Runs the login screen. A rut and password login and a Facebook login both end in invocarWS,
 * which posts to the login service, saves the returned user and token in the inoPreferences
 * SharedPreferences and asks MainActivity to open the next fragment. Password recovery is a chain
 * of asynchronous calls: an email lookup, then a phone lookup, then either a reset email, or an
 * SMS code, code check, new password and automatic login. Each step continues from the previous
 * step's callback, so later steps read fields such as ls_rut, correo, fono and the shared
 * alertDialogVerif that earlier steps set. A hidden tap gesture opens a code prompt that leads to
 * a picker for the base service URL.
 */
package cl.ino.mobile.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.RegistrarUsuarioActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.Utility;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own TextWatcher and spinner listener instead of using separate listener
 * objects. So afterTextChanged must work out which of its three fields changed, and onItemSelected
 * assumes the environment picker has been built.
 */
public class FragmentLoginHuawei extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * Cast from getActivity() in onCreate, so this fragment must be hosted by MainActivity, or the
     * cast throws ClassCastException. Every dialog, toast and preference lookup below goes through
     * it.
     */
    private MainActivity mainActivity;
    public static final int SIGN_IN_CODE = 777;

    // Lista de ambientes
    private ArrayList<String> ambientes;
    /**
     * Matches ambientes index by index: position i is the label in one list and the base URL in
     * the other, so one spinner position selects both. Both lists stay null until
     * levantarModalConAmbientes fills them.
     */
    private ArrayList<String> urlAmbientes;

    private EditText txtUsuario;
    private EditText txtPassword;
    private Button btnIngresar;
    private LoginButton btnIngresarFB;
    private TextView tv_modal_ambientes;

    /**
     * Holds email, nombresPersona and id from the last Facebook profile request. Only the Facebook
     * callback fills it, and the ERR-076 branch of invocarWS reads it again to build its message
     * and prefill the registration form.
     */
    private JSONObject dataFromFB;
    private TextView txtNuevoUsuario;
    private TextView txtOlvidoClave;
    /**
     * Recovery lookup results, where null means not found. correo is set by invocarForgotPswEmail
     * and fono by invocarForgotPswSms. The option modal shows only the channels that are non-null.
     */
    private String correo;
    private String fono;
    private View rootView;
    /**
     * Rut used in the recovery and SMS URLs and request bodies. It is copied from the rut field on
     * button taps and replaced with the server's rut after a successful login, so later recovery
     * steps depend on it not changing between calls.
     */
    private String ls_rut;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * One progress dialog shared by login and recovery. Any callback may dismiss it, whichever
     * request it belongs to.
     */
    private ProgressDialog prgDialog;
    /**
     * One builder and one dialog reference are shared by the environment code prompt, the
     * environment picker, the SMS code modal and the change password modal. Each show() replaces
     * alertDialogVerif, so a dismiss() always closes the modal that was shown last, and setView on
     * the shared builder drops the previous view.
     */
    private AlertDialog.Builder alertBuilderVerif;
    private AlertDialog alertDialogVerif;
    /**
     * Used for the recovery option modal. The email option and invocarSolicitarSms dismiss it.
     */
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private int contadorIntentos;
    /**
     * Each holder is refilled every time its modal is inflated, so it always points at the newest
     * modal's views. The change password holder's fields stay null until verificarCodigo succeeds.
     */
    private ViewHolderModal holderModal = new ViewHolderModal();
    private ViewHolderModalVerif holderModalVerif = new ViewHolderModalVerif();
    private ViewHolderModalCambioContrasena holderModalCambioContraseña =
            new ViewHolderModalCambioContrasena();
    /**
     * Created in onCreateView and fed by onActivityResult. Without that forwarding the LoginButton
     * callback below never runs.
     */
    private CallbackManager callbackManager;
    private TextView terminosYCondicionesApp;
    private TextView rutInvalidoMsjLogin;
    private Utility util;
    /**
     * Counts taps on the hidden touch view since the code prompt last opened. It is not kept in
     * the saved instance state, so it starts again at zero when the fragment is recreated.
     */
    private int touchCount;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Everything built here depends on the activity, and onCreateView relies on it: prgDialog,
        // both builders and the placeholder dialogs.
        mainActivity = (MainActivity) getActivity();
        dataFromFB = new JSONObject();
        util = new Utility();

        prgDialog= new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
        // Clears any earlier Facebook session, so AccessToken.getCurrentAccessToken() later
        // reflects only a login made from this screen.
        LoginManager.getInstance().logOut();

        alertBuilder = new AlertDialog.Builder(mainActivity);
        // Both dialog fields start as real, unshown dialogs, so a dismiss() call made before any
        // modal was shown acts on an object and not on null.
        alertDialog = alertBuilder.create();
        alertBuilderVerif = new AlertDialog.Builder(mainActivity);
        alertDialogVerif = alertBuilderVerif.create();

        contadorIntentos = 1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views are found in the inflated layout and bound here. preferences needs
        // mainActivity, which onCreate has already set.
        rootView = inflater.inflate(R.layout.fragment_login_huawei, container, false);
        // The editor is kept for the fragment's whole life. invocarWS and imagenPerfil add keys to
        // it and commit.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        btnIngresarFB = (LoginButton) rootView.findViewById(R.id.buttonLoginFB);
        // The callback manager must exist before registerCallback. setFragment makes the SDK start
        // its login from this fragment, so the result arrives in this fragment's onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        btnIngresarFB.setFragment(this);
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        btnIngresarFB.setPermissions(permissionNeeds);

        btnIngresarFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // A successful Facebook login only yields a token. The profile is fetched with a
                // Graph "me" request, and the login to the app service happens in that request's
                // callback.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity", response.toString());
                                // A null object means the Graph request failed; the response
                                // logged above holds the details. The flow stops with a toast and
                                // does not call the login service.
                                if (object == null) {
                                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    RequestParams params = new RequestParams();
                                    // Sent to the same login service as a rut login. username is
                                    // the email, and password is built as facebook-<id>-<token>,
                                    // so id 123 with token abc gives facebook-123-abc. If the
                                    // profile has no email field, getString throws and the catch
                                    // below shows a toast.
                                    params.put("username", object.getString("email"));

                                    params.put("password", "facebook-" + object.getString("id")
                                            + "-" + AccessToken.getCurrentAccessToken().getToken());
                                    params.put("app", "INOORTODONCIA");
                                    params.put("os", "ANDROID");
                                    params.put("version", "3.9.4");

                                    String email = object.getString("email");
                                    String nombres = object.getString("name");
                                    String id = object.getString("id");
                                    AccessToken.getCurrentAccessToken().getToken();

                                    // Kept so that an ERR-076 answer from the login service can
                                    // name the email and prefill registration.
                                    dataFromFB.put("email", email);
                                    dataFromFB.put("nombresPersona", nombres);
                                    dataFromFB.put("id", id);

                                    invocarWS(params);

                                } catch (JSONException e) {
                                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }

                            }
                        });
                // fields picks which profile attributes the Graph response holds. This callback
                // reads only id, name and email.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                // A cancel or an error is only logged, and the user stays on the form.
                Log.v("LoginActivity", "cancel");

            }

            @Override
            public void onError(FacebookException e) {
                Log.v("LoginActivity", String.valueOf(e.getCause()));
            }
        });

        btnIngresar = (Button)rootView.findViewById(R.id.buttonIngresar);
        txtNuevoUsuario = (TextView)rootView.findViewById(R.id.nuevoUsuario);
        txtOlvidoClave = (TextView)rootView.findViewById(R.id.txtOlvidoClave);
        txtUsuario = (EditText)rootView.findViewById(R.id.edt_rut);
        txtPassword = (EditText)rootView.findViewById(R.id.edt_password);
        rutInvalidoMsjLogin = (TextView)rootView.findViewById(R.id.rutInvalidoMsjLogin);
        terminosYCondicionesApp = (TextView)rootView.findViewById(R.id.terminos_y_condiciones_app_2);
        terminosYCondicionesApp.setMovementMethod(LinkMovementMethod.getInstance());

        // The fragment formats the rut as it is typed; see afterTextChanged.
        txtUsuario.addTextChangedListener(this);

        txtNuevoUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent formularioRegistrar = new Intent(mainActivity, RegistrarUsuarioActivity.class);
                // loginSocial false means there is no Facebook data to prefill. The ERR-076 path
                // passes true together with the Facebook extras.
                formularioRegistrar.putExtra("loginSocial", false);
                startActivity(formularioRegistrar);
            }
        });


        txtOlvidoClave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
                ls_rut = txtUsuario.getText().toString();
                // Recovery needs a rut, because every lookup URL ends with it. The progress dialog
                // shown here stays up until invocarForgotPswEmail or invocarForgotPswSms dismisses
                // it.
                if(Utility.isNotNull(ls_rut)) {
                    prgDialog.setTitle("Verificando rut");
                    prgDialog.setMessage("Espere un momento...");
                    prgDialog.show();
                    modalRecuperarClave();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), R.string.mensaje_rut_olvido_pass, Toast.LENGTH_SHORT).show();
                }
            }
        });


        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //icono teclado
                InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);


                RequestParams params = new RequestParams();
                ls_rut = txtUsuario.getText().toString();
                String password = txtPassword.getText().toString();
                //Cuando ambos campos tienen contenido...
                if(Utility.isNotNull(ls_rut) && Utility.isNotNull(password))
                {
                    // The rut is sent exactly as the field shows it, which is the formatted text
                    // afterTextChanged wrote back. The rut's validity is not checked before
                    // sending; only the inline warning reflects it.
                    params.put("username", ls_rut);
                    params.put("password", password);
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");

                    Log.d("params", "username=" + ls_rut);

                    invocarWS(params);

                }
                //Cuando los campos esten vacios...
                else
                {
                    Toast.makeText(mainActivity.getApplicationContext(), R.string.mensaje_campos_login_vacios, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Acceso modal desplegable de ambientes
        View view = rootView.findViewById(R.id.touchView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every ninth tap opens the prompt and resets the count, so taps 9, 18, 27 and so
                // on each open it.
                touchCount++;

                if(touchCount == 9){
                    LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
                    View view = layoutInflater.inflate(R.layout.modal_contrasenia, null);
                    EditText bContrasena = view.findViewById(R.id.ingresarContrasenia);
                    Button bVerificar = view.findViewById(R.id.boton_ingresar_contrasenia);

                    // Uses the shared builder, so this prompt becomes alertDialogVerif. The verify
                    // button dismisses it through that field, and the environment picker then
                    // takes its place.
                    alertBuilderVerif.setView(view);
                    alertDialogVerif = alertBuilderVerif.show();
                    alertDialogVerif.setCanceledOnTouchOutside(false);
                    alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    bVerificar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A wrong code leaves the prompt open and shows no message. Only a
                            // match dismisses it and opens the environment picker.
                            if (bContrasena.getText().toString().equals("5299")) {
                                alertDialogVerif.dismiss();
                                levantarModalConAmbientes();
                            }
                        }
                    });

                    touchCount = 0;

                    // Tras un segundo el modal se puede cerrar tocando fuera
                    final Handler handler = new Handler();
                    // The runnable reads the field when it fires. It therefore changes whichever
                    // dialog alertDialogVerif refers to one second later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialogVerif.setCanceledOnTouchOutside(true);
                        }
                    }, 1000);

                }
            }
        });

        return rootView;
}

    public void modalRecuperarClave(){
        // Entry point of recovery. It clears correo and fono so results from an earlier rut can't
        // appear in the option modal, then starts the email lookup, which in turn starts the SMS
        // lookup. The same params object goes to both lookups as query parameters.
        fono = null;
        correo = null;
        RequestParams params = new RequestParams();
        params.put("app","INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        invocarForgotPswEmail(params, ls_rut);
    }

    /**
     * Last step of SMS recovery: posts the rut, new password and token as JSON. On exito it logs
     * in with the new password through invocarWS, so ls_rut must still hold the rut the code was
     * sent to.
     */
    private void cambiarContraseña(StringEntity stringEntity, String url){

        AsyncHttpClient client = new AsyncHttpClient();
        // No retries, and connect and response timeouts of 5 seconds, so an unreachable server
        // reports failure after about five seconds. Every request in this class uses the same
        // settings.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(mainActivity.getApplicationContext(), url , stringEntity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String str = null;

                try{
                    // UTF-8 is a standard charset, so this decode doesn't throw in practice. If it
                    // did, str would stay null and the JSON parse below would fail into the
                    // JSONException catch.
                    str = new String(responseBody, "UTF-8");
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try  {
                    JSONObject mainJson =new JSONObject(str);
                    JSONObject info = mainJson.getJSONObject("peticion");
                    // Every service response wraps its status in peticion. exito false comes with
                    // a mensaje for the user, which is shown as it is.
                    if(info.getBoolean("exito")){
                        RequestParams params = new RequestParams();
                        params.put("username", ls_rut);
                        params.put("password", holderModalCambioContraseña.contraseña.getText().toString());
                        // The new password is copied into the login field because invocarWS saves
                        // txtPassword's text to preferences after a successful login.
                        txtPassword.setText(holderModalCambioContraseña.contraseña.getText().toString());
                        params.put("app", "INOORTODONCIA");
                        params.put("os", "ANDROID");
                        params.put("version", "3.9.4");

                        Log.d("params", "username=" + ls_rut);

                        // Closes the change password modal before the login's progress dialog
                        // appears over the screen.
                        alertDialogVerif.dismiss();
                        prgDialog.setTitle("Contraseña cambiada");
                        prgDialog.setMessage("Iniciando sesión...");
                        prgDialog.show();
                        invocarWS(params);

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),info.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every status, 404, 500 or any other, shows the same toast. The modal stays open,
                // so the user can press the button again.
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts rut and smsCode as JSON. On exito the response's object field is a token that permits
     * the password change. It is captured as final by the change button's listener and sent by
     * cambiarContraseña.
     */
    private void verificarCodigo(StringEntity stringEntity, String url){

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(mainActivity.getApplicationContext(), url , stringEntity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String str = null;
                try{
                    str = new String(responseBody, "UTF-8");
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try  {
                    JSONObject main = new JSONObject(str);
                    JSONObject mainJson = main.getJSONObject("peticion");
                    if(mainJson.getBoolean("exito")){
                        // Closes the SMS code modal before the change password modal replaces
                        // alertDialogVerif.
                        alertDialogVerif.dismiss();
                        final String token = main.getString("object");

                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        View view = layoutInflater.inflate(R.layout.modal_cambio_contrasena, null);
                        holderModalCambioContraseña.contraseña = (EditText)view.findViewById(R.id.nuevaContraseña);
                        holderModalCambioContraseña.contraseñaVerif = (EditText)view.findViewById(R.id.nuevaContraseña2);
                        holderModalCambioContraseña.contraseñaInvalida = (TextView)view.findViewById(R.id.contraseñaInvalida);
                        holderModalCambioContraseña.contraseñaNoCoincide = (TextView)view.findViewById(R.id.contraseñaNoCoincide);
                        holderModalCambioContraseña.cambiarContraseña = (Button)view.findViewById(R.id.boton_cambiar_contraseña);

                        // Both new-password fields share the fragment's TextWatcher.
                        // afterTextChanged disables the confirmation field while the first field
                        // has fewer than 6 characters, and enables the change button only while
                        // both fields match.
                        holderModalCambioContraseña.contraseña.addTextChangedListener(FragmentLoginHuawei.this);
                        holderModalCambioContraseña.contraseñaVerif.addTextChangedListener(FragmentLoginHuawei.this);

                        alertBuilderVerif.setView(view);
                        alertDialogVerif = alertBuilderVerif.show();
                        alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        holderModalCambioContraseña.cambiarContraseña.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("rut", String.valueOf(ls_rut));
                                    params.put("password", holderModalCambioContraseña
                                            .contraseña.getText().toString());
                                    params.put("token", token);
                                    // This endpoint takes a JSON body, so app, os and version go
                                    // in the query string instead of RequestParams.
                                    String URLcambioPass = Default.URL_CHANGE_PASSWORD +"?app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                                    StringEntity stringEntityCambioPass = new StringEntity(params.toString(), "UTF-8");
                                    cambiarContraseña(stringEntityCambioPass, URLcambioPass);                        }

                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),mainJson.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Código de solicitud del login de Facebook
        if (requestCode == 64206) {
            // Only results with the Facebook request code reach the callback manager and super.
            // Results with any other request code are ignored.
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Invocar al WS
    public void invocarWS(RequestParams params){

        // Shared login call for the rut, Facebook and after-recovery logins. params must carry
        // username, password, app, os and version. The progress dialog shown here is dismissed at
        // the start of either callback.
        if(prgDialog != null){
            prgDialog.show();
        }

        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        // Posts the params form-encoded to the login service. The handler runs later, after the
        // logOut at the end of this method has already run.
        cliente.post(Default.URL_LOGIN, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                prgDialog.dismiss();
                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject mainJson = new JSONObject(str);
                    JSONObject peticion = mainJson.getJSONObject("peticion");
                    String mensaje = peticion.getString("mensaje");
                    String codigo = peticion.getString("codigo");
                    // With the spaces removed, a code such as "ERR- 076" still matches "ERR-076"
                    // below.
                    codigo = codigo.replace(" ", ""); //remueve espacios en el string
                    Log.d("aers", peticion.toString());

                    if(peticion.getBoolean("exito")){

                        // On exito, object holds the session token and the user under usuario.
                        // tipoUsuario chooses which model Jackson maps the user to.
                        JSONObject objeto = mainJson.getJSONObject("object");

                        String token = objeto.getString("token");
                        ObjectMapper mapper = new ObjectMapper();
                        JSONObject personaJson = objeto.getJSONObject("usuario");
                        Bundle extras = new Bundle();
                        Boolean menuNecesario = false;
                        Log.d("aers", personaJson.toString());
                        // A patient can pick their own record and the record of each person they
                        // tutor. Each tutelado's ficha is added first and the patient's own ficha
                        // last, so two tutelados give three selectable fichas. The selection menu
                        // is only needed when at least one tutelado exists.
                        if(personaJson.getString("tipoUsuario").equals("Paciente")){
                            Paciente usuario = mapper.readValue(personaJson.toString(), Paciente.class);
                            if(usuario.getTutelados() != null && usuario.getTutelados().size() > 0) {
                                menuNecesario = true;
                            for (Paciente paciente : usuario.getTutelados()) {
                                usuario.getFichasPacientesSeleccionables().add(paciente.getFicha());
                            }
                        } else {
                            menuNecesario = false;
                        }

                            usuario.getFichasPacientesSeleccionables().add(usuario.getFicha());
                            extras.putSerializable("usuario", usuario);
                            extras.putString("tipoUsuario", "Paciente");
                            editor.putString("tipoUsuario", "Paciente");
                            ls_rut = usuario.getRut();
                            editor.putString("usuario", mapper.writeValueAsString(usuario));
                            editor.putString("ficha", usuario.getFicha());
                            mainActivity.actualizarUsuarioLogueado(usuario.getNombres() + " " + usuario.getApellidoPaterno());

                        } else if(personaJson.getString("tipoUsuario").equals("Tutor")){
                            // A tutor's selectable fichas are the tutelados' fichas only, and no
                            // ficha key is written. getTutelados() is read without a null check
                            // here, so the mapped tutor must carry a list.
                            TutorPaciente usuario = mapper.readValue(personaJson.toString(), TutorPaciente.class);
                            if(usuario.getTutelados().size() > 0) {
                                menuNecesario = true;
                                for (Paciente paciente : usuario.getTutelados()) {
                                    usuario.getFichasPacientesSeleccionables().add(paciente.getFicha());
                                }
                            }
                            ls_rut = usuario.getRut();
                            extras.putSerializable("usuario", usuario);
                            extras.putString("tipoUsuario", "Tutor");
                            editor.putString("tipoUsuario", "Tutor");
                            editor.putString("usuario", mapper.writeValueAsString(usuario));
                            mainActivity.actualizarUsuarioLogueado(usuario.getNombres() + " " + usuario.getApellidoPaterno());


                        }

                        // Written for every successful login. commit() writes synchronously, so
                        // the read of logueado a few lines below already sees TRUE.
                        editor.putString("logueado", "TRUE");
                        editor.putString("toolbarMenu", "TRUE");
                        editor.putString("token", token);
                        editor.putString("password", txtPassword.getText().toString());
                        editor.commit();
                        mainActivity.actualizarFotoDrawer();



                        // Tags the push subscription with the rut as both key and value, and turns
                        // push back on.
                        OneSignal.sendTag(ls_rut, ls_rut);
                        OneSignal.disablePush(false);
                        // openFragmentBundle receives 101 when menuNecesario is true and 10
                        // otherwise. In both cases the extras hold the user and tipoUsuario.
                        if(menuNecesario){
                            mainActivity.openFragmentBundle(101, extras);
                        } else {

                            String logueado = preferences.getString("logueado", "");
                            // logueado was committed as TRUE just above. So the activity switches
                            // to the menu_lateral layout and rebinds drawer and navigationView
                            // before the fragment opens.
                            if("TRUE".equalsIgnoreCase(logueado)) {
                                mainActivity.setContentView(R.layout.menu_lateral);
                                mainActivity.drawer = (DrawerLayout) mainActivity.findViewById(R.id.menuLateral);
                                mainActivity.navigationView = (NavigationView) mainActivity.findViewById(R.id.nav_view);
                                mainActivity.navigationView.setNavigationItemSelectedListener(mainActivity);
                            }
                            mainActivity.openFragmentBundle(10, extras);

                        }

                    }
                    else {
                        // The ERR-076 alert reads the email from dataFromFB, which only the
                        // Facebook flow fills. Its registration button passes the Facebook fields
                        // with loginSocial set to true.
                        if(codigo.equals("ERR-076")){
                            final Alert mAlert = new Alert(getContext(), "error");
                            mAlert.setTitle("Información");
                            mAlert.setMessage( getString(R.string.cuentaNoExisteSocial) +
                                    " <b>" + dataFromFB.getString("email") +"</b> (correo registrado en Facebook)."+ " Te invitamos a vincular tu cuenta iniciando sesión, en el apartado de información personal o puedes registrar un nuevo usuario.");
                            mAlert.setBtnOkText("Registrarme");
                            mAlert.setBtNoText("Cancelar");

                            mAlert.setBtnOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAlert.dismiss();
                                    Intent formularioRegistrar = new Intent(mainActivity, RegistrarUsuarioActivity.class);

                                    formularioRegistrar.putExtra("loginSocial", true);
                                    try {
                                        formularioRegistrar.putExtra("email", dataFromFB.getString("email"));
                                        formularioRegistrar.putExtra("nombresPersona", dataFromFB.getString("nombresPersona"));
                                        formularioRegistrar.putExtra("apellidos", dataFromFB.getString("apellidos"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startActivity(formularioRegistrar);

                                }
                            });
                            mAlert.setBtNoListener(null);
                            mAlert.show();
                            mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                            mAlert.setBtnNoColor(Color.RED);
                        }

                        else {
                            // Any other failure shows the server's mensaje together with a
                            // forgot-password link. The link runs the same recovery entry as
                            // txtOlvidoClave.
                            final Alert mAlert = new Alert(getContext(), "error", "¿Olvidó su contraseña?");
                            mAlert.setTitle("Información");
                            mAlert.setMessage(mensaje);
                            mAlert.setBtnOkText("Entendido");

                            mAlert.setBtnOkListener(null);

                            mAlert.setLinkListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    mAlert.dismiss();
                                    ls_rut = txtUsuario.getText().toString();
                                    if(Utility.isNotNull(ls_rut)) {
                                        prgDialog.setTitle("Verificando rut");
                                        prgDialog.setMessage("Espere un momento...");
                                        prgDialog.show();
                                        modalRecuperarClave();
                                    } else {
                                        Toast.makeText(mainActivity.getApplicationContext(), R.string.mensaje_rut_olvido_pass, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            mAlert.show();
                        }
                    }

                } catch (JSONException e) {
                    // Errors from org.json, Jackson parsing or mapping, or I/O all end in the same
                    // retry toast. The progress dialog was already dismissed at the start of
                    // onSuccess.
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
                // Every failure status leads to the same toast after the dialog closes. The error
                // is only logged.
                prgDialog.dismiss();
                Log.d("onFailure", String.valueOf(error));
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs as soon as the request is queued, not after the answer arrives. The Facebook token
        // was already copied into params, so dropping the session here doesn't affect this
        // request.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismiss the progress dialog when the fragment is destroyed
        if (prgDialog != null && prgDialog.isShowing()) {
            // cancel() is used only while the dialog is showing, so its window doesn't outlive the
            // fragment.
            prgDialog.cancel();
        }
    }

    /**
     * Draws any drawable, vector or bitmap, at its intrinsic size into an ARGB_8888 bitmap. The
     * drawable must report a positive intrinsic width and height, because Bitmap.createBitmap
     * rejects zero or negative sizes.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {

        // Handle For Both Vector Image or normal image
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context,drawableId);
        // mutate() gives this instance its own state, so changes made to it don't reach other
        // drawables loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();

        // Bounds are set to the canvas size, which equals the intrinsic size, so the image fills
        // the bitmap exactly.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Acts only when urlFoto is non-empty but not a valid URL. In that case it stores a default
     * icon as the profile image: female when genero is F, male otherwise. An empty urlFoto or a
     * valid URL leaves preferences untouched.
     */
    public void imagenPerfil(){
        String urlFoto = preferences.getString("urlFoto", "");
        if(!urlFoto.equalsIgnoreCase("")){
            if(!URLUtil.isValidUrl(urlFoto)){

                Bitmap icon;
                if(preferences.getString("genero", "").equalsIgnoreCase("F")){
                    icon = getBitmapFromVectorDrawable(mainActivity, R.drawable.female);
                }else{
                    icon = getBitmapFromVectorDrawable(mainActivity, R.drawable.male);
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so transparent areas of the vector icon are not kept
                // in the stored image.
                icon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteFormat = stream.toByteArray();
                // Flag 0 is the default Base64 mode. The string is stored under imagenperfil
                // before actualizarFotoDrawer is called.
                String imgString =  Base64.encodeToString(byteFormat, 0);
                editor.putString("imagenperfil",imgString);
                editor.commit();
                editor.apply();
                mainActivity.actualizarFotoDrawer();

            }
        }
    }

    /**
     * First recovery lookup: a GET with the rut as the last path segment. Any parsed or unparsed
     * success hands on to invocarForgotPswSms, so correo is settled before the SMS handler reads
     * it. An HTTP failure ends the chain and closes the progress dialog.
     */
    public void invocarForgotPswEmail(RequestParams params, String rut){

        String url = Default.URL_FORGOT_PSW_EMAIL +rut + "?";
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                Log.d("aers",String.valueOf(statusCode));

                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject mainJson = new JSONObject(str);
                    JSONObject info = mainJson.getJSONObject("peticion");
                    if(info.getBoolean("exito")){

                        String codigoEmail = info.getString("codigo");
                        // Only code OK-002 carries the address in object. Any other success code
                        // leaves correo null.
                        if(codigoEmail.equalsIgnoreCase("OK-002")){
                             correo = mainJson.getString("object"); //obtengo el correo

                        }
                    } else {
                        correo = null;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when the body failed to parse, and correo then stays null. The same
                // params and the current ls_rut are passed on.
                invocarForgotPswSms(params, ls_rut);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                }
                prgDialog.dismiss();
            }
        });
    }

    /**
     * Second lookup: sets fono the same way the email lookup set correo. Then, if correo or fono
     * is known, it builds the option modal and closes the progress dialog.
     */
    public void invocarForgotPswSms(RequestParams params, String rut){

        String url = Default.URL_FORGOT_PSW_SMS +rut + "?";
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                Log.d("aers",String.valueOf(statusCode));

                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject mainJson = new JSONObject(str);
                    JSONObject info = mainJson.getJSONObject("peticion");
                    if(info.getBoolean("exito")){

                        String codigo = info.getString("codigo");
                        if(codigo.equalsIgnoreCase("OK-002")){
                            // Whether the not-found alert is needed is decided below, from correo
                            // and fono together.
                            fono = mainJson.getString("object"); //obtengo el celular


                        } else {
                            // With neither a phone nor an email there is nothing to offer, so the
                            // not-found alert appears. With an email but no phone, no alert is
                            // shown, and the modal below opens with only the email option.
                            prgDialog.dismiss();
                            if(correo == null){
                                Alert mAlert = new Alert(getContext(), "alerta");
                                mAlert.setTitle("Lo sentimos");
                                mAlert.setMessage("No hemos encontrado tu correo ni tu celular para reestablecer tu clave, por favor comuníquese con nuestro Callcenter al número 220000000 o al correo soporte@clinica.example");
                                mAlert.setPositiveButton("Ok");
                                mAlert.setBtnOkListener(null);
                                mAlert.show();
                            }
                        }

                    }  else {
                        prgDialog.dismiss();
                        if(correo == null){
                            Alert mAlert = new Alert(getContext(), "alerta");
                            mAlert.setTitle("Lo sentimos");
                            mAlert.setMessage("No hemos encontrado tu correo ni tu celular para reestablecer tu clave, por favor comuniquese con nuestro Callcenter al número 220000000 o al correo soporte@clinica.example");
                            mAlert.setPositiveButton("Ok");
                            mAlert.setBtnOkListener(null);
                            mAlert.show();
                        }
                    }

                } catch (JSONException e) {
                    // After a parse error, the code still goes on to the modal step with whatever
                    // correo and fono already hold.
                    prgDialog.hide();
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Each path above has closed the progress dialog by now, or the modal branch
                // closes it. If correo and fono are both null, no modal opens.
                contadorIntentos = 1;
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                // Each option is visible only when its value was found.
                if(correo != null || fono != null){
                    View view = layoutInflater.inflate(R.layout.opcion_recuperar_clave, null);
                    holderModal.correo = (TextView)view.findViewById(R.id.correo);
                    if(correo != null){
                        holderModal.correo.setText("Usa esta opción si deseas recibir un email al correo: " + correo + " con un enlace para cambiar tu contraseña.");

                        holderModal.correo.setVisibility(View.VISIBLE);
                    } else {
                        holderModal.correo.setVisibility(View.GONE);
                    }

                    holderModal.sms = (TextView)view.findViewById(R.id.sms);

                    if(fono != null){
                        holderModal.sms.setVisibility(View.VISIBLE);
                        holderModal.sms.setText("Usa esta opción si deseas recibir un SMS al celular: "+fono+" con tu código de ingreso.");
                        // The SMS option leaves the option modal open. invocarSolicitarSms
                        // dismisses it once the server answers with exito, ERR-094 or ERR-093.
                        holderModal.sms.setOnClickListener (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RequestParams params = new RequestParams();
                                params.put("app","INOORTODONCIA");
                                params.put("os", "ANDROID");
                                params.put("version", "3.9.4");
                                invocarSolicitarSms(params);
                            }
                        });

                    } else {
                        holderModal.sms.setVisibility(View.GONE);
                    }

                    // The email option closes the modal at once and asks for the reset email for
                    // ls_rut.
                    holderModal.correo.setOnClickListener (new View.OnClickListener(){
                        @Override
                        public void onClick(View v){

                            alertDialog.dismiss();
                            RequestParams params = new RequestParams();
                            params.put("app","INOORTODONCIA");
                            params.put("os", "ANDROID");
                            params.put("version", "3.9.4");
                            Log.d("aers", Default.URL_FORGOT_PW +ls_rut + params.toString());
                            invocarForgotPW(params, ls_rut);

                        }
                    });


                    alertBuilder.setView(view);
                    alertDialog = alertBuilder.show();
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    prgDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.dismiss();
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks the server to send an SMS code for ls_rut, then opens the code modal and starts the
     * resend countdown. The resend button reuses params and calls this method again, which
     * inflates a fresh modal and refills the holder.
     */
    public void invocarSolicitarSms(RequestParams params){

        String url = Default.URL_ENVIAR_CODIGO + ls_rut + "?";
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                Log.d("aers",String.valueOf(statusCode));

                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject mainJson = new JSONObject(str);
                    JSONObject info = mainJson.getJSONObject("peticion");
                    if(info.getBoolean("exito")){
                        // The option modal closes before the code modal takes over
                        // alertDialogVerif.
                        alertDialog.dismiss();
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        View view = layoutInflater.inflate(R.layout.codigo_recuperar_clave, null);
                        holderModalVerif.aceptar = (Button)view.findViewById(R.id.boton_enviar_codigo);
                        holderModalVerif.volverAEnviar = (Button)view.findViewById(R.id.boton_volver_enviar);
                        holderModalVerif.codigo = (TextView)view.findViewById(R.id.codigo_verificacion);
                        holderModalVerif.mensaje = (TextView)view.findViewById(R.id.mensaje);
                        // The phone shown is the one found by invocarForgotPswSms.
                        String mensaje =  "Para continuar, por favor ingrese el código de 6 dígitos que hemos enviado a su celular: "+fono;
                        holderModalVerif.mensaje.setText(mensaje);

                        // Requested before the modal shows. Its callback disables volverAEnviar
                        // through the holder, which already points at this modal's button.
                        invocarGetCountdown(params);

                        alertBuilderVerif.setView(view);
                        alertDialogVerif = alertBuilderVerif.show();
                        alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        holderModalVerif.aceptar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("rut", String.valueOf(ls_rut));
                                    // rut and smsCode go as a JSON body to the verify endpoint,
                                    // and verificarCodigo continues the flow from its answer.
                                    params.put("smsCode", String.valueOf(holderModalVerif.codigo.getText().toString()));
                                    String URLverifCodigo = Default.URL_CHECKSMSCODE +"?app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                                    StringEntity stringEntityVerifCodigo = new StringEntity(params.toString(), "UTF-8");
                                    verificarCodigo(stringEntityVerifCodigo, URLverifCodigo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        holderModalVerif.volverAEnviar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                invocarSolicitarSms(params);
                            }
                        });

                    } else {
                        // ERR-094 closes the options and shows the server's message. ERR-093 opens
                        // the same code modal as success but doesn't set mensaje, so the layout's
                        // own text stays. Any other code only shows a toast and leaves the options
                        // open.
                        String codigoError = info.getString("codigo");
                        if(codigoError.equalsIgnoreCase("ERR-094")){
                            alertDialog.dismiss();
                            Alert mAlert = new Alert(getContext(), "alerta");
                            mAlert.setTitle("Lo sentimos");
                            mAlert.setMessage(info.getString("mensaje"));
                            mAlert.setPositiveButton("Ok");
                            mAlert.setBtnOkListener(null);
                            mAlert.show();

                        } else if(codigoError.equalsIgnoreCase("ERR-093")){
                            alertDialog.dismiss();

                            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                            View view = layoutInflater.inflate(R.layout.codigo_recuperar_clave, null);
                            holderModalVerif.aceptar = (Button)view.findViewById(R.id.boton_enviar_codigo);
                            holderModalVerif.volverAEnviar = (Button)view.findViewById(R.id.boton_volver_enviar);
                            holderModalVerif.codigo = (TextView)view.findViewById(R.id.codigo_verificacion);
                            holderModalVerif.mensaje = (TextView)view.findViewById(R.id.mensaje);

                            invocarGetCountdown(params);

                            alertBuilderVerif.setView(view);
                            alertDialogVerif = alertBuilderVerif.show();
                            alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            holderModalVerif.aceptar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject params = new JSONObject();
                                    try {
                                        params.put("rut", String.valueOf(ls_rut));
                                        params.put("smsCode", String.valueOf(holderModalVerif.codigo.getText().toString()));
                                        String URLverifCodigo = Default.URL_CHECKSMSCODE +"?app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                                        StringEntity stringEntityVerifCodigo = new StringEntity(params.toString(), "UTF-8");
                                        verificarCodigo(stringEntityVerifCodigo, URLverifCodigo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            holderModalVerif.volverAEnviar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    invocarSolicitarSms(params);
                                }
                            });

                        } else{
                            Toast.makeText(mainActivity.getApplicationContext(), info.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException e) {
                    // A malformed body is only logged; the option modal stays as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                prgDialog.dismiss();
            }
        });
    }

    /**
     * Fetches how many seconds must pass before another code can be requested, and counts them
     * down on volverAEnviar. On exito false, or on a bad body, the button keeps its current state.
     */
    public void invocarGetCountdown(RequestParams params){

        String url = Default.URL_GET_COUNTDOWN + ls_rut + "?";
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                Log.d("aers",String.valueOf(statusCode));

                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject mainJson = new JSONObject(str);
                    JSONObject info = mainJson.getJSONObject("peticion");
                    if(info.getBoolean("exito")){

                        // The button stays disabled until the timer's onFinish.
                        holderModalVerif.volverAEnviar.setEnabled(false);
                        int tiempo = mainJson.getInt("object");
                        // object is in seconds, so 90 makes a 90000 ms timer that ticks once a
                        // second. onTick formats the remaining time through a Date: 75000 ms shows
                        // 01:15 in a time zone with a whole-hour offset. Each call starts its own
                        // timer, and earlier timers keep writing to whatever button the holder
                        // points at when they tick.
                        new CountDownTimer(tiempo*1000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                //Convert milliseconds into minutes and seconds
                                holderModalVerif.volverAEnviar.setText("Volver a enviar(" + new SimpleDateFormat("mm:ss").format(new Date(millisUntilFinished)) + "S)");
                            }

                            @Override
                            public void onFinish() {
                                // After the countdown the button is enabled and recoloured. The
                                // next countdown call disables it again.
                                holderModalVerif.volverAEnviar.setText("Volver a enviar");
                                holderModalVerif.volverAEnviar.setEnabled(true);
                                holderModalVerif.volverAEnviar.setBackgroundColor(Color.parseColor("#00a2ed"));
                            }
                        }.start();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks for the reset email for the rut. On exito the confirmation names the address found
     * earlier in correo.
     */
    public void invocarForgotPW(RequestParams params, String rut){

        String url = Default.URL_FORGOT_PW +rut + "?";
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                Log.d("aers",String.valueOf(statusCode));

                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject mainJson = new JSONObject(str);
                    JSONObject info = mainJson.getJSONObject("peticion");
                    if(info.getBoolean("exito")){

                        Alert mAlert = new Alert(getContext(), "exito");
                        mAlert.setTitle("Correo solicitado");
                        // correo comes from the earlier email lookup and is not read from this
                        // response.
                        mAlert.setMessage("Hemos enviado un correo al email :"+correo+ " con un enlace para cambiar tu contraseña");
                        mAlert.setPositiveButton("Ok");
                        mAlert.setBtnOkListener(null);
                        mAlert.show();

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), info.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if( statusCode == 404 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if( statusCode == 500 ) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * One watcher serves the rut field and both new-password fields. Which one changed is worked
     * out by comparing contents in the order rut, password, confirmation, so the first field whose
     * text matches decides the branch.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if(editable.toString().equals(txtUsuario.getText().toString())){
            // Removed while the text is replaced; otherwise setText would call afterTextChanged
            // again and recurse.
            txtUsuario.removeTextChangedListener(this);

            String cleanString = util.FormatearRUT(editable.toString());

            txtUsuario.setText(cleanString);
            // The cursor goes to the end because the formatted text can differ in length from what
            // was typed.
            txtUsuario.setSelection(cleanString.length());

            // Only shows or hides the inline warning. Nothing else is blocked.
            if(Utility.validateRut(cleanString)){
                rutInvalidoMsjLogin.setVisibility(View.GONE);
            } else {
                rutInvalidoMsjLogin.setVisibility(View.VISIBLE);
            }

            txtUsuario.addTextChangedListener(this);

        } else if(editable.toString().equals(holderModalCambioContraseña.contraseña.getText().toString())){
            // Fewer than 6 characters shows the warning and locks the confirmation field. For
            // example, abc12 (5 characters) locks it and abc123 (6) unlocks it. The change button
            // depends only on whether the two fields match.
            String contraseña = holderModalCambioContraseña.contraseña.getText().toString();
            String contraseñaVerif =
                    holderModalCambioContraseña.contraseñaVerif.getText().toString();

            if(contraseña.length() < 6){
                holderModalCambioContraseña.contraseñaInvalida.setVisibility(View.VISIBLE);
                holderModalCambioContraseña.contraseñaVerif.setEnabled(false);
            } else {
                holderModalCambioContraseña.contraseñaInvalida.setVisibility(View.GONE);
                holderModalCambioContraseña.contraseñaVerif.setEnabled(true);
            }

            // The match is also checked when the first field changes, so editing either field
            // keeps the button state current.
            if(contraseña.equals(contraseñaVerif)){
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.GONE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(true);
            } else {
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.VISIBLE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(false);
            }
        } else if(editable.toString().equals(holderModalCambioContraseña.contraseñaVerif.getText().toString())){
            // Edits to the confirmation re-run only the match check; the length rule applies to
            // the first field.
            if(holderModalCambioContraseña
                    .contraseña.getText().toString()
                    .equals(holderModalCambioContraseña
                            .contraseñaVerif.getText().toString())){
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.GONE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(true);
            } else {
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.VISIBLE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(false);
            }
        }

    }

    /**
     * Views of the recovery option modal, refilled each time invocarForgotPswSms inflates it.
     */
    public class ViewHolderModal {
        TextView correo;
        TextView sms;
    }

    /**
     * Views of the SMS code modal. invocarGetCountdown's timers write to volverAEnviar through
     * this holder.
     */
    public class ViewHolderModalVerif {
        Button aceptar;
        Button volverAEnviar;
        TextView codigo;
        TextView mensaje;
    }

    /**
     * Views of the change password modal. They stay null until verificarCodigo inflates it, and
     * afterTextChanged reads them.
     */
    public class ViewHolderModalCambioContrasena {
        EditText contraseña;
        EditText contraseñaVerif;
        TextView contraseñaInvalida;
        TextView contraseñaNoCoincide;
        Button cambiarContraseña;
    }

    /**
     * For each signing certificate of the app, logs the base64 of its SHA-1 digest; "SHA" names
     * SHA-1 in the standard Java security providers. Any failure is only logged.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Each certificate gets its own digest instance, so hashes don't mix across
                // certificates.
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i("Constraints", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Constraints", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("Constraints", "printHashKey()", e);
        }
    }

    // Modal de ambientes
    public void levantarModalConAmbientes(){

        // Builds the environment picker inside the shared alertDialogVerif. tv_modal_ambientes is
        // stored in a field because onItemSelected writes to it.
        LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.modal_menu_desplegable, null);
        tv_modal_ambientes = view.findViewById(R.id.mensaje_menu);
        Spinner spinnerAmbientes = view.findViewById(R.id.spinnerAmbientes);
        Button bAceptar = view.findViewById(R.id.boton_ambientes);

        // Labels and base URLs are built fresh on each opening, as two lists of five entries that
        // match index by index.
        ambientes = new ArrayList<>();
        ambientes.add("PROD 1");
        ambientes.add("PROD 2");
        ambientes.add("BETA 1");
        ambientes.add("BETA 2");
        ambientes.add("LOCAL");

        urlAmbientes = new ArrayList<>();
        urlAmbientes.add("https://pacientes.clinica.example/DentMovil-Rest-web/");
        urlAmbientes.add("https://pacientes.clinica.example/DentMovil-Rest-web2/");
        urlAmbientes.add("https://pruebas.clinica.example/DentMovil-Rest-web/");
        urlAmbientes.add("https://pruebas.clinica.example/DentMovil-Rest-web2/");
        urlAmbientes.add("http://192.168.20.73:8080/DentMovil-Rest-web/");

        ArrayAdapter<String> adapterCombo = new ArrayAdapter<String>
                (mainActivity.getApplicationContext(), R.layout.item_spinner, ambientes);

        adapterCombo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAmbientes.setAdapter(adapterCombo);
        // With the fragment registered, onItemSelected shows the URL of the chosen entry,
        // including the entry selected at the start.
        spinnerAmbientes.setOnItemSelectedListener(this);

        // Preselects the entry whose URL equals Default.URL_SERVICIO_PROD. If none matches, the
        // spinner stays at position 0.
        for(int i=0; i < urlAmbientes.size(); i++){
            if(urlAmbientes.get(i).equals(Default.URL_SERVICIO_PROD)){
                spinnerAmbientes.setSelection(i);
                break;
            }
        }

        bAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The URL is looked up by spinner position, so the label and URL lists must keep
                // the same length and order. The confirmation alert then shows the label and URL
                // that were applied.
                Default.setUrlServicioProd(urlAmbientes.get(spinnerAmbientes.getSelectedItemPosition()));
                alertDialogVerif.dismiss();

                Alert mAlert = new Alert(getContext(), "exito");
                mAlert.setPositiveButton("Ok");
                mAlert.setBtnOkListener(null);
                mAlert.setMessage(spinnerAmbientes.getSelectedItem().toString() + "\n" + urlAmbientes.get(spinnerAmbientes.getSelectedItemPosition()));
                mAlert.setTitle("Exito");
                mAlert.show();

            }
        });

        alertBuilderVerif.setView(view);
        alertDialogVerif = alertBuilderVerif.show();
        alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Relies on urlAmbientes and tv_modal_ambientes being set by levantarModalConAmbientes,
        // the only place this listener is registered.
        String url = "Url: \n"+urlAmbientes.get(position);
        tv_modal_ambientes.setText(url);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }
}
