/*
 * Drives the login screen: a rut-and-password login plus Google and Facebook sign-in, each of
 * which ends in one POST to the login service through invocarWS. A successful login writes the
 * user JSON, token and flags to the "inoPreferences" SharedPreferences and opens the next
 * fragment. A social account with no match leads to a registration prompt. Password recovery is a
 * chain of asynchronous calls: an email lookup, then a phone lookup, then a choice dialog, an SMS
 * code, code verification, a password change and a fresh login. The callbacks share state through
 * the fields ls_rut, correo, fono, the dialog fields and the view holders. A hidden nine-tap
 * gesture opens a dialog that switches the service base URL.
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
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
 * The fragment is its own TextWatcher, for the rut field and both change-password fields, and its
 * own spinner listener, for the environment dialog. afterTextChanged and onItemSelected therefore
 * serve several views and must tell them apart themselves.
 */
public class FragmentLogin extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {
    /**
     * Request code passed to startActivityForResult in signIn. onActivityResult matches on it to
     * send the result to the Google handler.
     */
    public static final int SIGN_IN_CODE = 777;
    private EditText txtUsuario;
    private EditText txtPassword;
    private Button btnIngresar;
    private TextView txtNuevoUsuario;
    private TextView txtOlvidoClave;
    /**
     * Rut shared by every flow. The click handlers set it from the rut field, the recovery calls
     * build URLs and JSON bodies from it, and a successful login replaces it with the rut the
     * server returned before tagging OneSignal.
     */
    private String ls_rut;
    private MainActivity mainActivity;
    /**
     * The builders are reused. Each call to setView followed by show() creates a new dialog and
     * stores it in alertDialog or alertDialogVerif, so dismiss() only reaches the dialog that was
     * assigned last.
     */
    private AlertDialog.Builder alertBuilder;
    private AlertDialog.Builder alertBuilderVerif;
    private Utility util;
    private ProgressDialog prgDialog;
    private TextView rutInvalidoMsjLogin;
    private LoginButton btnIngresarFB;
    private SignInButton btnIngresarGoogle;
    private CallbackManager callbackManager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private GoogleSignInClient mGoogleSignInClient;
    private TextView terminosYCondicionesApp;
    private AlertDialog alertDialog;
    private AlertDialog alertDialogVerif;
    private View rootView;
    /**
     * The holders keep the views of the current recovery modal, so later callbacks and the text
     * watcher can reach them. They are filled again each time that modal is inflated.
     */
    private ViewHolderModal holderModal = new ViewHolderModal();
    private ViewHolderModalVerif holderModalVerif = new ViewHolderModalVerif();
    private ViewHolderModalCambioContraseuf1a holderModalCambioContraseña = new ViewHolderModalCambioContraseuf1a();
    /**
     * The email (correo) and phone (fono) the server returns for the rut during recovery.
     * modalRecuperarClave resets both to null, and invocarForgotPswSms reads them to decide which
     * options to show.
     */
    private String correo;
    private String fono;
    /**
     * Profile data kept from the last Google or Facebook sign-in. invocarWS reads it when the
     * server reports that no account matches, so it can fill the registration prompt and the
     * RegistrarUsuarioActivity extras.
     */
    private JSONObject dataFromGoogle;
    private JSONObject dataFromFB;
    private int contadorIntentos;
    /**
     * Taps on the hidden touch view. It resets to zero when the ninth tap opens the password
     * modal.
     */
    private int touchCount;

    //variables necesarias para el dlg ambientes
    private TextView tv_modal_ambientes;
    /**
     * Parallel lists: the label at index i in ambientes belongs to the base URL at index i in
     * urlAmbientes. levantarModalConAmbientes rebuilds both each time the dialog opens.
     */
    private ArrayList<String> ambientes;
    private ArrayList<String> urlAmbientes;


    /**
     * Builds the objects that exist for the whole fragment: the progress dialog, the Google client
     * and two empty dialogs. The rest of the class dismisses and reassigns these dialogs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        dataFromGoogle = new JSONObject();
        dataFromFB = new JSONObject();
        util = new Utility();
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mainActivity, gso);
        // Signs out of Google and logs out of Facebook, so the next social sign-in asks for an
        // account and does not reuse a cached session.
        mGoogleSignInClient.signOut();
        LoginManager.getInstance().logOut();

        // Inicializamos la variable que contendrá el modal.
        alertBuilder = new AlertDialog.Builder(mainActivity);
        // Creating a dialog now means alertDialog is never null, even before the first show(). The
        // recovery callbacks call dismiss() on it before a real modal may have been shown.
        alertDialog = alertBuilder.create();

        // Inicializamos la variable que contendrá el modal.
        alertBuilderVerif = new AlertDialog.Builder(mainActivity);
        // Same reason as above for alertDialogVerif, which cambiarContraseña, verificarCodigo and
        // the environment dialog dismiss.
        alertDialogVerif = alertBuilderVerif.create();

        contadorIntentos = 1;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Inflates the layout, registers the Facebook callback and wires every button. Network work
     * starts only from the click handlers and the social callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Find el layout root de fragment_login.xml layout
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The editor is kept in a field because invocarWS and imagenPerfil write the session
        // through it later.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        btnIngresarGoogle = (SignInButton) rootView.findViewById(R.id.googleSignIn);


        //FB
        btnIngresarFB = (LoginButton) rootView.findViewById(R.id.buttonLoginFB);
        // Callback registration
        callbackManager = CallbackManager.Factory.create();


        // Set the initial permissions to request from the user while logging in
        btnIngresarFB.setFragment(this);
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        btnIngresarFB.setPermissions(permissionNeeds);

        // Register a callback for responses
        btnIngresarFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // After Facebook login, a Graph "me" request for the fields named below fetches the
            // profile. The login to the app's own service starts only when that request completes.
            @Override
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // Log the response
                                Log.v("LoginActivity", response.toString());
                                // A null profile object means the Graph request failed, so no
                                // login request is sent.
                                if (object == null) {
                                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    RequestParams params = new RequestParams();
                                    params.put("username", object.getString("email"));
                                    // The server gets a composite password of "facebook-", the
                                    // Facebook id, "-" and the current access token. For id "123"
                                    // and token "abc" the value is "facebook-123-abc". The
                                    // username is the email from the profile.
                                    params.put("password", "facebook-" + object.getString("id") + "-" + AccessToken.getCurrentAccessToken().getToken());
                                    params.put("app", "INOORTODONCIA");
                                    params.put("os", "ANDROID");
                                    params.put("version", "3.9.4");

                                    String emailFacebook = object.getString("email");
                                    String nombre = object.getString("name");
                                    String id = object.getString("id");
                                    String token = AccessToken.getCurrentAccessToken().getToken();

                                    // Only email, name and id are stored. The ERR-076 prompt in
                                    // invocarWS reads this object to greet the user and prefill
                                    // registration.
                                    dataFromFB.put("email", emailFacebook);
                                    dataFromFB.put("nombresPersona", nombre);
                                    dataFromFB.put("id", id);
                                    invocarWS(params);
                                } catch (JSONException e) {
                                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.v("LoginActivity", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.v("LoginActivity", String.valueOf(exception.getCause()));
            }
        });

        // Obtenemos los componentes del layout para poder utilizarlos más adelante en el código
        btnIngresar = (Button) rootView.findViewById(R.id.buttonIngresar);
        txtNuevoUsuario = (TextView) rootView.findViewById(R.id.nuevoUsuario);
        txtOlvidoClave = (TextView) rootView.findViewById(R.id.txtOlvidoClave);
        txtUsuario = (EditText) rootView.findViewById(R.id.edt_rut);
        txtPassword = (EditText) rootView.findViewById(R.id.edt_password);
        rutInvalidoMsjLogin = (TextView) rootView.findViewById(R.id.rutInvalidoMsjLogin);
        terminosYCondicionesApp = (TextView) rootView.findViewById(R.id.terminos_y_condiciones_app_2);
        // LinkMovementMethod makes the links in the terms text clickable.
        terminosYCondicionesApp.setMovementMethod(LinkMovementMethod.getInstance());

        // Each edit to the rut field goes to afterTextChanged, which reformats it and shows or
        // hides the invalid-rut message.
        txtUsuario.addTextChangedListener(this);

        txtNuevoUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mainActivity, RegistrarUsuarioActivity.class);
                // Plain registration: the extra tells RegistrarUsuarioActivity that this is not a
                // Google sign-in.
                i.putExtra("signInGoogle", false);
                startActivity(i);
            }
        });

        txtOlvidoClave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mainActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                ls_rut = txtUsuario.getText().toString();

                // Recovery needs a rut because every recovery URL ends with it. The progress
                // dialog opened here is closed later by the recovery callbacks, not by this
                // handler.
                if (Utility.isNotNull(ls_rut)) {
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
                InputMethodManager imm = (InputMethodManager) mainActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                RequestParams params = new RequestParams();
                ls_rut = txtUsuario.getText().toString();
                String password = txtPassword.getText().toString();

                // Both fields must be non-empty according to Utility.isNotNull. Otherwise only a
                // toast appears and no request is sent.
                if (Utility.isNotNull(ls_rut) && Utility.isNotNull(password)) {
                    params.put("username", ls_rut);
                    params.put("password", password);
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");
                    // Invocamos el método de envío del servicio REST al servidor.
                    invocarWS(params);
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), R.string.mensaje_campos_login_vacios, Toast.LENGTH_SHORT).show();
                }
            }
        });


        btnIngresarGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id check keeps this listener from acting for any view other than the Google
                // button.
                if (v.getId() == R.id.googleSignIn) {
                    signIn();
                }
            }
        });


        // Hidden gesture: the ninth tap on the touch view opens a password modal. The matching
        // entry opens the environment picker.
        View touchView = rootView.findViewById(R.id.touchView);
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchCount++;
                if (touchCount == 9) {

                    // Levanta un modal que pide la contraseña para elegir el ambiente.
                    LayoutInflater li = mainActivity.getLayoutInflater();
                    View modalView = li.inflate(R.layout.modal_contrasenia, null);
                    final EditText input = (EditText) modalView.findViewById(R.id.ingresarContrasenia);
                    Button ingresarContrasenia = (Button) modalView.findViewById(R.id.boton_ingresar_contrasenia);
                    alertBuilderVerif.setView(modalView);
                    alertDialogVerif = alertBuilderVerif.show();
                    // For the first 1000 ms after it opens, touches outside the modal do not close
                    // it, so leftover taps from the gesture cannot dismiss it right away. The
                    // Handler below turns outside-cancel back on.
                    alertDialogVerif.setCanceledOnTouchOutside(false);
                    alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ingresarContrasenia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String contrasenia = input.getText().toString();
                            // Only an exact match with the fixed value dismisses the modal and
                            // opens the environment picker. Any other entry leaves the modal open
                            // and shows no message.
                            if (contrasenia.equals("5299")) {
                                alertDialogVerif.dismiss();
                                levantarModalConAmbientes();
                            }
                        }
                    });

                    // The counter resets, so another nine taps are needed to open the modal again.
                    touchCount = 0;

                    //--- HANDLER QUE HACE DELAY ENTRE EL TOUCH
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            alertDialogVerif.setCanceledOnTouchOutside(true);

                        }
                    }, 1000);
                }
            }
        });

        return rootView;
    }

    /**
     * Starts the recovery chain for ls_rut. correo and fono are cleared first so that results from
     * an earlier lookup cannot show up in this one. The email lookup then calls the phone lookup
     * when it returns.
     */
    public void modalRecuperarClave() {
        fono = null;
        correo = null;
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        invocarForgotPswEmail(params, ls_rut);
    }


    /**
     * Posts the JSON body built in verificarCodigo (rut, new password, token) to the
     * change-password URL. On success it logs in straight away with the new password.
     */
    private void cambiarContraseña(StringEntity entity, String url) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        AsyncHttpClient client = new AsyncHttpClient();

        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.post(mainActivity.getApplicationContext(),
                url,
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // JSON de respuesta.
                            JSONObject resObj = new JSONObject(ls_respuesta);
                            // Every service used here answers with a "peticion" object holding
                            // "exito", "mensaje" and "codigo". A missing key raises JSONException,
                            // which shows the generic retry toast.
                            JSONObject peticion = resObj.getJSONObject("peticion");

                            // Verificamos que el resultado de la peticion sea exitoso.
                            if (peticion.getBoolean("exito")) {
                                RequestParams params = new RequestParams();
                                params.put("username", ls_rut);
                                params.put("password", holderModalCambioContraseña.contraseña.getText().toString());
                                // The new password is also copied into the password field, because
                                // invocarWS saves that field's text to preferences under
                                // "password" after a successful login.
                                txtPassword.setText(holderModalCambioContraseña.contraseña.getText().toString());
                                params.put("app", "INOORTODONCIA");
                                params.put("os", "ANDROID");
                                params.put("version", "3.9.4");
                                // Se cierra el modal si es que hay exito al cambiarcontraseña
                                alertDialogVerif.dismiss();
                                prgDialog.setTitle("Contraseña cambiada");
                                prgDialog.setMessage("Iniciando sesión...");
                                prgDialog.show();
                                // Invocamos el método de envío del servicio REST al servidor.
                                invocarWS(params);
                            } else {
                                // When "exito" is false, the toast shows the server's own message.
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {

                        // Tratamos los diferentes tipos de error que retorna el servidor.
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
     * Posts the rut and the SMS code typed by the user. On success the server returns a token in
     * "object", and a change-password modal opens whose button sends that token to
     * cambiarContraseña.
     */
    private void verificarCodigo(StringEntity entity, String url) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        AsyncHttpClient client = new AsyncHttpClient();

        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.post(mainActivity.getApplicationContext(),
                url,
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // JSON de respuesta.
                            JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");

                            // Verificamos que el resultado de la peticion sea exitoso.
                            if (peticion.getBoolean("exito")) {
                                // El código se verificó correctamente, se muestra modal para cambiar la contraseña.
                                alertDialogVerif.dismiss();
                                // The token is final so the button listener below can capture it.
                                // The change request is tied to this verification.
                                final String token = resObj.getString("object");
                                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                                View v = layoutInflater.inflate(R.layout.modal_cambio_contrasena, null);
                                holderModalCambioContraseña.contraseña = (EditText) v.findViewById(R.id.nuevaContraseña);
                                holderModalCambioContraseña.contraseñaVerif = (EditText) v.findViewById(R.id.nuevaContraseña2);
                                holderModalCambioContraseña.contraseñaInvalida = (TextView) v.findViewById(R.id.contraseñaInvalida);
                                holderModalCambioContraseña.contraseñaNoCoincide = (TextView) v.findViewById(R.id.contraseñaNoCoincide);
                                holderModalCambioContraseña.cambiarContraseña = (Button) v.findViewById(R.id.boton_cambiar_contraseña);

                                // Both new-password fields report to afterTextChanged, which shows
                                // the length and mismatch messages and enables the change button
                                // only when the two entries match.
                                holderModalCambioContraseña.contraseña.addTextChangedListener(FragmentLogin.this);
                                holderModalCambioContraseña.contraseñaVerif.addTextChangedListener(FragmentLogin.this);

                                alertBuilderVerif.setView(v);
                                alertDialogVerif = alertBuilderVerif.show();
                                alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                holderModalCambioContraseña.cambiarContraseña.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        JSONObject params = new JSONObject();
                                        // Si se solicitó el cambio de clave, entonces se envía un POST con los datos ingresado en el modal
                                        try {
                                            params.put("rut", String.valueOf(ls_rut));
                                            params.put("password", holderModalCambioContraseña.contraseña.getText().toString());
                                            params.put("token", token);
                                            // The app, os and version values go in the query
                                            // string here, because the body is raw JSON and not
                                            // form parameters.
                                            String url = Default.URL_CHANGE_PASSWORD+"?app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                                            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                                            cambiarContraseña(entity, url);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {

                        // Tratamos los diferentes tipos de error que retorna el servidor.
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
     * Starts the Google account picker. The result comes back through onActivityResult with
     * SIGN_IN_CODE.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, SIGN_IN_CODE);
    }

    /**
     * Sends each activity result to the right SDK. Google results go to handleSignInResult. The
     * other accepted code goes to Facebook's callbackManager, which fires the callback from
     * onCreateView. Results with any other request code are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == SIGN_IN_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * getResult throws ApiException when the user cancels or sign-in fails, and only the status
     * code is logged. On success it saves the profile for a possible registration prompt and logs
     * in with the Google ID token.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String display_name;

            if (account != null) {
                display_name = account.getDisplayName();
                String given_name = account.getGivenName();
                String family_name = account.getFamilyName();
                String email = account.getEmail();
                String google_id = account.getId();
                String id_token = account.getIdToken();

                try {
                    // Given name, family name and email fill the ERR-074 prompt and the
                    // RegistrarUsuarioActivity extras in invocarWS.
                    dataFromGoogle.put("nombresPersona", given_name);
                    dataFromGoogle.put("apellidos", family_name);
                    dataFromGoogle.put("email", email);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                InputMethodManager imm = (InputMethodManager) mainActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                RequestParams params = new RequestParams();

                ls_rut = txtUsuario.getText().toString();

                if (Utility.isNotNull(ls_rut)) {
                    params.put("username", ls_rut);
                    params.put("password", "google-" + id_token);
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");
                    invocarWS(params);
                } else {
                    params.put("username", email);
                    params.put("password", "google-" + id_token);
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");
                    invocarWS(params);
                }
            }
        } catch (ApiException e) {
            Log.w("Constraints", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Central login request, shared by the button, Google, Facebook and cambiarContraseña. It
     * posts form params to Default.URL_LOGIN. On success it maps the returned user, saves the
     * session to preferences and opens the next fragment. On failure it shows the social-account
     * prompts or the server message.
     */
    public void invocarWS(RequestParams params) {
        if (prgDialog != null) {
            prgDialog.show();
        }
        // Instanciamos la clase que invocará el servicio REST del servidor.
        AsyncHttpClient client = new AsyncHttpClient();

        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.post(Default.URL_LOGIN, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The progress dialog is dismissed first, so every path below, including
                        // the exception handlers, leaves it closed.
                        prgDialog.dismiss();

                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");
                            String mensaje = peticion.getString("mensaje");
                            // Spaces are removed from the code before the comparisons below, so
                            // "ERR -074" still matches "ERR-074".
                            String codigo = peticion.getString("codigo").replace(" ", "");
                            Log.d("aers", peticion.toString());
                            if (peticion.getBoolean("exito")) {
                                JSONObject object = resObj.getJSONObject("object");
                                String token = object.getString("token");
                                ObjectMapper objectMapper = new ObjectMapper();
                                JSONObject datoUsuario = object.getJSONObject("usuario");
                                Bundle bundle = new Bundle();
                                int isTutor = 0;
                                Log.d("aers", datoUsuario.toString());
                                // The server field tipoUsuario chooses the Jackson target type. If
                                // it is neither "Paciente" nor "Tutor", no user is saved or shown,
                                // but the login flags below are still written.
                                if (datoUsuario.getString("tipoUsuario").equals("Paciente")) {
                                    Paciente pacienteFP = objectMapper.readValue(
                                            datoUsuario.toString(), Paciente.class);

                                    // Aqui se guarda el Paciente y sus tutelados
                                    if (pacienteFP.getTutelados() != null && pacienteFP.getTutelados().size() > 0) {
                                        for (Paciente p : pacienteFP.getTutelados()) {
                                            isTutor = 1;
                                            pacienteFP.getFichasPacientesSeleccionables().add(p.getFicha());
                                        }
                                    }
                                    pacienteFP.getFichasPacientesSeleccionables().add(pacienteFP.getFicha());

                                    bundle.putSerializable("usuario", (Paciente) pacienteFP);
                                    bundle.putString("tipoUsuario", "Paciente");
                                    editor.putString("tipoUsuario", "Paciente");
                                    ls_rut = pacienteFP.getRut();
                                    editor.putString("usuario", objectMapper
                                            .writeValueAsString(pacienteFP));
                                    // Only the Paciente branch saves a "ficha" preference. The
                                    // Tutor branch adds only its tutelados' fichas and no ficha of
                                    // its own.
                                    editor.putString("ficha", pacienteFP.getFicha());
                                    mainActivity.actualizarUsuarioLogueado(pacienteFP.getNombres()+" "+pacienteFP.getApellidoPaterno());

                                } else if (datoUsuario.getString("tipoUsuario").equals("Tutor")) {
                                    TutorPaciente tutorFP = objectMapper.readValue(
                                            datoUsuario.toString(), TutorPaciente.class);
                                    if (tutorFP.getTutelados().size() > 0) {
                                        for (Paciente p : tutorFP.getTutelados()) {
                                            isTutor = 1;
                                            tutorFP.getFichasPacientesSeleccionables().add(p.getFicha());
                                        }
                                    }

                                    ls_rut = tutorFP.getRut();
                                    bundle.putSerializable("usuario", (TutorPaciente) tutorFP);
                                    bundle.putString("tipoUsuario", "Tutor");
                                    editor.putString("tipoUsuario", "Tutor");
                                    editor.putString("usuario", objectMapper
                                            .writeValueAsString(tutorFP));
                                    mainActivity.actualizarUsuarioLogueado(tutorFP.getNombres()+" "+tutorFP.getApellidoPaterno());
                                }
                                // commit() writes synchronously, so "logueado" is already "TRUE"
                                // when the branch below reads it back from preferences.
                                editor.putString("logueado", "TRUE");
                                editor.putString("toolbarMenu", "TRUE");
                                editor.putString("token", token);
                                editor.putString("password", txtPassword.getText().toString());
                                editor.commit();
                                mainActivity.actualizarFotoDrawer();
                                // The OneSignal tag uses the rut from the server as both key and
                                // value, and push is turned back on for this device.
                                OneSignal.sendTag(ls_rut, ls_rut);
                                OneSignal.disablePush(false);

                                // A user with any tutelado goes to fragment 101 with the bundle.
                                // Everyone else first gets the drawer layout built on the activity
                                // and then fragment 10.
                                if (isTutor == 1) {
                                    mainActivity.openFragmentBundle(101, bundle);
                                } else {
                                    if ("TRUE".equalsIgnoreCase(preferences.getString("logueado", ""))) {
                                        // The activity swaps its content view to the side-menu
                                        // layout and sets up the drawer and the navigation
                                        // listener before opening the fragment.
                                        mainActivity.setContentView(R.layout.menu_lateral);
                                        // Find our drawer view
                                        mainActivity.drawer = (DrawerLayout) mainActivity.findViewById(R.id.menuLateral);
                                        mainActivity.navigationView = (NavigationView) mainActivity.findViewById(R.id.nav_view);
                                        mainActivity.navigationView.setNavigationItemSelectedListener(mainActivity);

                                    }
                                    mainActivity.openFragmentBundle(10, bundle);
                                }

                            } else {
                                // ERR-074 is handled with the Google data: the prompt names the
                                // Google email, and "Registrarme" opens registration with the
                                // stored names and email.
                                if (codigo.equals("ERR-074")) {
                                    final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "error");
                                    mAlert.setTitle("Información");
                                    String mensajeError = getString(R.string.cuentaNoExisteSocial) +
                                            "<b>" + dataFromGoogle.getString("email") + "</b>. " + getString(R.string.invitacionRegistrar);
                                    mAlert.setMessage(mensajeError);
                                    mAlert.setBtnOkText("Registrarme");
                                    mAlert.setBtNoText("Cancelar");
                                    mAlert.setBtnOkListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mAlert.dismiss();
                                            Intent i = new Intent(mainActivity, RegistrarUsuarioActivity.class);
                                            i.putExtra("loginSocial", true);
                                            try {
                                                i.putExtra("nombresPersona", dataFromGoogle.getString("nombresPersona"));
                                                i.putExtra("apellidos", dataFromGoogle.getString("apellidos"));
                                                i.putExtra("email", dataFromGoogle.getString("email"));
                                                startActivity(i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    mAlert.setBtNoListener(null);
                                    mAlert.show();
                                    mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                                    mAlert.setBtnNoColor(Color.RED);
                                } else if (codigo.equals("ERR-076")) {
                                    final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "error");
                                    mAlert.setTitle("Información");
                                    String mensajeError = getString(R.string.cuentaNoExisteSocial) +
                                            " <b>" + dataFromFB.getString("email") + "</b> (correo registrado en Facebook)." +
                                            " Te invitamos a vincular tu cuenta iniciando sesión, en el apartado de información personal" +
                                            " o puedes registrar un nuevo usuario.";
                                    mAlert.setMessage(mensajeError);
                                    mAlert.setBtnOkText("Registrarme");
                                    mAlert.setBtNoText("Cancelar");
                                    mAlert.setBtnOkListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mAlert.dismiss();
                                            Intent i = new Intent(mainActivity, RegistrarUsuarioActivity.class);
                                            i.putExtra("loginSocial", true);
                                            try {
                                                i.putExtra("email", dataFromFB.getString("email"));
                                                i.putExtra("nombresPersona", dataFromFB.getString("nombresPersona"));
                                                // dataFromFB never stores "apellidos", so this
                                                // getString throws. The catch only logs it, and
                                                // startActivity still runs after the try, with
                                                // whatever extras were set before the exception.
                                                i.putExtra("apellidos", dataFromFB.getString("apellidos"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            startActivity(i);
                                        }
                                    });
                                    mAlert.setBtNoListener(null);
                                    mAlert.show();
                                    mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                                    mAlert.setBtnNoColor(Color.RED);
                                } else {

                                    String olvidoContrasena = "¿Olvidó su contraseña?";
                                    final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "error", olvidoContrasena);
                                    mAlert.setTitle("Información");
                                    mAlert.setMessage(mensaje);
                                    mAlert.setBtnOkText("Entendido");
                                    mAlert.setBtnOkListener(null);
                                    mAlert.setLinkListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mAlert.dismiss();

                                            ls_rut = txtUsuario.getText().toString();

                                            if (Utility.isNotNull(ls_rut)) {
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
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Oculatamos el indicador de carga.
                        prgDialog.hide();
                        Log.d("onFailure", String.valueOf(error));
                        // Tratamos los diferentes tipos de error que retorna el servidor.
                        if (statusCode == 404) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        } else if (statusCode == 500) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        LoginManager.getInstance().logOut();
    }


    /**
     * Closes a progress dialog that is still showing, so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (prgDialog != null && prgDialog.isShowing())
            prgDialog.cancel();
    }

    /**
     * Draws a drawable, including a vector drawable, into an ARGB_8888 bitmap at its intrinsic
     * size. The wrapped drawable is mutated so that setBounds does not change the shared cached
     * instance. drawableId must refer to a drawable with an intrinsic width and height.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, drawableId);
        drawable = (DrawableCompat.wrap(drawable)).mutate();

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Only acts when "urlFoto" is non-empty and not a valid URL. It then saves a gender
     * placeholder ("F" selects female, anything else male) as a Base64 JPEG under "imagenperfil"
     * and refreshes the drawer photo.
     */
    public void imagenPerfil() {
        Bitmap bmp = null;

        String urlFoto = preferences.getString("urlFoto", "");
        if (!urlFoto.equalsIgnoreCase("")) {

            if (!URLUtil.isValidUrl(urlFoto)) {


                if (preferences.getString("genero", "").equalsIgnoreCase("F")) {
                    bmp = FragmentLogin.getBitmapFromVectorDrawable(mainActivity, R.drawable.female);
                } else {
                    bmp = FragmentLogin.getBitmapFromVectorDrawable(mainActivity, R.drawable.male);
                }

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                // JPEG quality 100, so the placeholder image is not degraded before Base64
                // encoding.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                byte[] bitmapdata = blob.toByteArray();
                String bmpBase64 = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

                editor.putString("imagenperfil", bmpBase64);
                editor.commit();
                editor.apply();
                mainActivity.actualizarFotoDrawer();

            }
        }
    }

    /**
     * First step of recovery: a GET to the email lookup URL with the rut appended. An "OK-002"
     * success stores the returned address in correo. Every success response, including one that
     * fails to parse, leads on to the phone lookup. An HTTP failure ends the chain and hides the
     * progress dialog.
     */
    public void invocarForgotPswEmail(final RequestParams params, String rut) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        final AsyncHttpClient client = new AsyncHttpClient();
        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.get(Default.URL_FORGOT_PSW_EMAIL + rut + "?", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("aers", String.valueOf(statusCode));
                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");
                            if (peticion.getBoolean("exito")) {
                                // A successful response with any other code leaves correo null,
                                // and the phone lookup then treats email recovery as unavailable.
                                if (peticion.getString("codigo").equalsIgnoreCase("OK-002")) {
                                    correo = resObj.getString("object");
                                }
                            } else {
                                correo = null;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This call sits outside the try, so the phone lookup runs even after a
                        // JSONException.
                        invocarForgotPswSms(params, ls_rut);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Tratamos los diferentes tipos de error que retorna el servidor.
                        if (statusCode == 404) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        } else if (statusCode == 500) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        }
                        // Ocultamos el indicador de carga.
                        prgDialog.hide();
                    }
                });

    }

    /**
     * Second step: a GET to the SMS lookup URL. An "OK-002" success stores the phone number in
     * fono. If the lookup finds no phone and correo is also null, an apology alert is shown. If at
     * least one contact exists, a modal offers email and/or SMS recovery.
     */
    public void invocarForgotPswSms(final RequestParams params, String rut) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        final AsyncHttpClient client = new AsyncHttpClient();
        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.get(Default.URL_FORGOT_PSW_SMS + rut + "?", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("aers", String.valueOf(statusCode));
                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");
                            // A success without "OK-002" means no phone for this rut. The progress
                            // dialog closes here, and the alert appears only when the email lookup
                            // also found nothing.
                            if (peticion.getBoolean("exito")) {
                                if (peticion.getString("codigo").equalsIgnoreCase("OK-002")) {
                                    fono = resObj.getString("object");
                                } else {
                                    prgDialog.dismiss();
                                    if (correo == null) {
                                        final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "alerta");
                                        mAlert.setTitle("Lo sentimos");
                                        mAlert.setMessage("No hemos encontrado tu correo ni tu celular para " +
                                                "reestablecer tu clave, por favor comuníquese con nuestro " +
                                                "Callcenter al número 220000000 o al correo soporte@dental.example");
                                        mAlert.setPositiveButton("Ok");
                                        mAlert.setBtnOkListener(null);
                                        mAlert.show();
                                    }
                                }
                            } else {
                                prgDialog.dismiss();
                                if (correo == null) {
                                    final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "alerta");
                                    mAlert.setTitle("Lo sentimos");
                                    mAlert.setMessage("No hemos encontrado tu correo ni tu celular para " +
                                            "reestablecer tu clave, por favor comuniquese con nuestro " +
                                            "Callcenter al número 220000000 o al correo soporte@dental.example");
                                    mAlert.setPositiveButton("Ok");
                                    mAlert.setBtnOkListener(null);
                                    mAlert.show();
                                }
                            }
                        } catch (JSONException e) {
                            prgDialog.hide();
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        // The modal below is built only when correo or fono is set. When neither
                        // is, the progress dialog was already closed in the branches above.
                        contadorIntentos = 1;
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        if (correo != null || fono != null) {
                            // Levanta un modal que invita a la recuperación de clave.
                            final View v = layoutInflater.inflate(R.layout.opcion_recuperar_clave, null);
                            holderModal.correo = (TextView) v.findViewById(R.id.correo);

                            // Each option is visible only when the matching lookup returned a
                            // value. Hidden options (GONE) cannot be clicked, even though the
                            // email listener is set on both paths.
                            if (correo != null) {
                                holderModal.correo.setText("Usa esta opción si deseas recibir un email al correo: " +
                                        correo + " con un enlace para cambiar tu contraseña.");
                                holderModal.correo.setVisibility(View.VISIBLE);
                            } else {
                                holderModal.correo.setVisibility(View.GONE);
                            }

                            holderModal.sms = (TextView) v.findViewById(R.id.sms);
                            if (fono != null) {
                                holderModal.sms.setVisibility(View.VISIBLE);
                                holderModal.sms.setText("Usa esta opción si deseas recibir un SMS al celular: "
                                        + fono + " con tu código de ingreso.");
                                // Choosing SMS asks the server to send a code and opens the
                                // code-entry modal. The choice modal is closed in
                                // invocarSolicitarSms only after the request succeeds.
                                holderModal.sms.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Si se solicitó el envío de SMS a través del mensaje de texto.
                                        RequestParams params = new RequestParams();
                                        params.put("app", "INOORTODONCIA");
                                        params.put("os", "ANDROID");
                                        params.put("version", "3.9.4");
                                        invocarSolicitarSms(params);
                                    }
                                });
                            } else {
                                holderModal.sms.setVisibility(View.GONE);
                            }

                            holderModal.correo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Si se solicitó el cambio de clave, entonces se cierra el modal
                                    alertDialog.dismiss();

                                    // Si se solicitó el envío de correo electrónico a través del correo electrónico.
                                    RequestParams params = new RequestParams();
                                    params.put("app", "INOORTODONCIA");
                                    params.put("os", "ANDROID");
                                    params.put("version", "3.9.4");
                                    Log.d("aers", Default.URL_FORGOT_PW + ls_rut + params.toString());
                                    invocarForgotPW(params, ls_rut);
                                }
                            });

                            // The modal is assigned to alertDialog so that invocarSolicitarSms and
                            // the email option can dismiss it later.
                            alertBuilder.setView(v);
                            alertDialog = alertBuilder.show();
                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            prgDialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Oculatamos el indicador de carga.
                        prgDialog.hide();
                        // Tratamos los diferentes tipos de error que retorna el servidor.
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
     * Asks the server to send an SMS code to the rut's phone. On success it replaces the choice
     * modal with a code-entry modal whose buttons verify the code or request a resend. ERR-094
     * shows the server message. ERR-093 opens the code modal without the phone text.
     */
    public void invocarSolicitarSms(final RequestParams params) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        final AsyncHttpClient client = new AsyncHttpClient();
        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.get(Default.URL_ENVIAR_CODIGO + ls_rut + "?", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("aers", String.valueOf(statusCode));
                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");
                            if (peticion.getBoolean("exito")) {
                                // Se cierra el modal.
                                alertDialog.dismiss();

                                // Se muestra un nuevo modal para ingresar el código después de enviar el sm.
                                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                                View v = layoutInflater.inflate(R.layout.codigo_recuperar_clave, null);
                                holderModalVerif.aceptar = (Button) v.findViewById(R.id.boton_enviar_codigo);
                                holderModalVerif.volverAEnviar = (Button) v.findViewById(R.id.boton_volver_enviar);
                                holderModalVerif.codigo = (TextView) v.findViewById(R.id.codigo_verificacion);
                                holderModalVerif.mensaje = (TextView) v.findViewById(R.id.mensaje);
                                // The message includes fono from the phone lookup, so the user
                                // sees which number the code went to.
                                holderModalVerif.mensaje.setText("Para continuar, por favor ingrese el código de 6 dígitos que hemos enviado a su celular: " + fono);

                                // The countdown response sets the text and enabled state of
                                // holderModalVerif.volverAEnviar. The holder fields are assigned
                                // above, before this request starts.
                                invocarGetCountdown(params);


                                alertBuilderVerif.setView(v);
                                alertDialogVerif = alertBuilderVerif.show();
                                alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                holderModalVerif.aceptar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        JSONObject params = new JSONObject();
                                        // Se envía un POST con el rut y el código ingresado en el modal
                                        try {
                                            params.put("rut", String.valueOf(ls_rut));
                                            // The JSON body holds the rut and the typed code, both
                                            // as strings. verificarCodigo posts it with the app,
                                            // os and version query parameters.
                                            params.put("smsCode", String.valueOf(holderModalVerif.codigo.getText().toString()));
                                            String url = Default.URL_CHECKSMSCODE + "?app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                                            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                                            verificarCodigo(entity, url);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                holderModalVerif.volverAEnviar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Resend repeats the same SMS request with the same
                                        // params. A successful resend builds a new code modal and
                                        // starts a new countdown.
                                        invocarSolicitarSms(params);
                                    }
                                });
                            } else if (peticion.getString("codigo").equalsIgnoreCase("ERR-094")) {
                                alertDialog.dismiss();
                                final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "alerta");
                                mAlert.setTitle("Lo sentimos");
                                String mensajeError = resObj.getJSONObject("peticion").getString("mensaje");
                                mAlert.setMessage(mensajeError);
                                mAlert.setPositiveButton("Ok");
                                mAlert.setBtnOkListener(null);
                                mAlert.show();
                            } else if (peticion.getString("codigo").equalsIgnoreCase("ERR-093")) {
                                alertDialog.dismiss();

                                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                                View v = layoutInflater.inflate(R.layout.codigo_recuperar_clave, null);
                                holderModalVerif.aceptar = (Button) v.findViewById(R.id.boton_enviar_codigo);
                                holderModalVerif.volverAEnviar = (Button) v.findViewById(R.id.boton_volver_enviar);
                                holderModalVerif.codigo = (TextView) v.findViewById(R.id.codigo_verificacion);
                                holderModalVerif.mensaje = (TextView) v.findViewById(R.id.mensaje);
                                invocarGetCountdown(params);
                                alertBuilderVerif.setView(v);
                                alertDialogVerif = alertBuilderVerif.show();
                                alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                holderModalVerif.aceptar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        JSONObject params = new JSONObject();
                                        // Se envía un POST con el rut y el código ingresado en el modal
                                        try {
                                            params.put("rut", String.valueOf(ls_rut));
                                            params.put("smsCode", String.valueOf(holderModalVerif.codigo.getText().toString()));
                                            String url = Default.URL_CHECKSMSCODE + "?app=INOORTODONCIA&os=ANDROID&version=3.9.4";
                                            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                                            verificarCodigo(entity, url);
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
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Tratamos los diferentes tipos de error que retorna el servidor.
                        if (statusCode == 404) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        } else if (statusCode == 500) {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                        }
                        // Ocultamos el indicador de carga.
                        prgDialog.hide();
                    }
                });

    }

    /**
     * Asks the server how long to wait before a resend. On success it disables the resend button
     * and runs a countdown on its label. The button is enabled again when the countdown ends.
     */
    public void invocarGetCountdown(final RequestParams params) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        final AsyncHttpClient client = new AsyncHttpClient();
        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.get(Default.URL_GET_COUNTDOWN + ls_rut + "?", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("aers", String.valueOf(statusCode));
                        try {
                            String ls_respuesta = null;
                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");

                            // Verificamos que el resultado de la peticion sea exitoso.
                            if (peticion.getBoolean("exito")) {
                                holderModalVerif.volverAEnviar.setEnabled(false);

                                // "object" is a number of seconds, turned into milliseconds, with
                                // a tick every second. For 90 the timer runs 90000 ms and updates
                                // the label once a second with the remaining time in mm:ss format.
                                CountDownTimer cdt = new CountDownTimer(resObj.getInt("object") * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                                        String timeString = sdf.format(new Date(millisUntilFinished));
                                        holderModalVerif.volverAEnviar.setText("Volver a enviar(" + timeString + "S)");
                                    }

                                    @Override
                                    public void onFinish() {
                                        // When the countdown ends, the plain label comes back, the
                                        // button is enabled and it gets a fixed color.
                                        holderModalVerif.volverAEnviar.setText("Volver a enviar");
                                        holderModalVerif.volverAEnviar.setEnabled(true);
                                        holderModalVerif.volverAEnviar.setBackgroundColor(Color.parseColor("#00a2ed"));
                                    }
                                };
                                cdt.start();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Tratamos los diferentes tipos de error que retorna el servidor.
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
     * Solicita al servidor el envío de un correo con un enlace para cambiar la contraseña.
     */
    public void invocarForgotPW(final RequestParams params, String rut) {
        // Instanciamos la clase que invocará el servicio REST del servidor.
        final AsyncHttpClient client = new AsyncHttpClient();
        // Establecemos el tiempo máximo de espera de respuesta del servidor en 5 segundos.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        // Invocamos al servicio REST.
        client.get(Default.URL_FORGOT_PW + rut + "?", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("aers", String.valueOf(statusCode));
                        try {
                            String ls_respuesta = null;

                            try {
                                ls_respuesta = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            final JSONObject resObj = new JSONObject(ls_respuesta);
                            JSONObject peticion = resObj.getJSONObject("peticion");
                            // Verificamos que el resultado de la peticion sea exitoso.
                            if (peticion.getBoolean("exito")) {
                                // The success message uses correo from the email lookup, which is
                                // the address the link was sent to.
                                final Alert mAlert = new Alert(FragmentLogin.this.getContext(), "exito");
                                mAlert.setTitle("Correo solicitado");
                                String mensajeError = "Hemos enviado un correo al email :" +
                                        correo + " con un enlace para cambiar tu contraseña";
                                mAlert.setMessage(mensajeError);
                                mAlert.setPositiveButton("Ok");
                                mAlert.setBtnOkListener(null);
                                mAlert.show();
                            } else {
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Tratamos los diferentes tipos de error que retorna el servidor.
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * One watcher serves three fields. It finds which one changed by comparing the Editable's text
     * with each field's text, in order. Before the change-password modal exists, only the rut
     * field is watched, so the first branch matches and the holder fields, still null, are not
     * read.
     */
    @Override
    public void afterTextChanged(Editable s) {

        if (s.toString().equals(txtUsuario.getText().toString())) {
            // The watcher is removed before setText because setText fires afterTextChanged again,
            // which would reformat without end. It is added back at the end of the branch.
            txtUsuario.removeTextChangedListener(this);
            String rut = util.FormatearRUT(s.toString());
            txtUsuario.setText(rut);
            // Moves the cursor to the end of the reformatted rut, since its length may differ from
            // what was typed.
            txtUsuario.setSelection(rut.length());
            if (Utility.validateRut(rut)) {
                rutInvalidoMsjLogin.setVisibility(View.GONE);
            } else {
                rutInvalidoMsjLogin.setVisibility(View.VISIBLE);
            }
            txtUsuario.addTextChangedListener(this);
        } else if (s.toString().equals(holderModalCambioContraseña.contraseña.getText().toString())) {
            String contraseña = holderModalCambioContraseña.contraseña.getText().toString();
            String contraseñaVerif = holderModalCambioContraseña.contraseñaVerif.getText().toString();

            // Fewer than 6 characters shows the invalid message and disables the confirmation
            // field. For "abc12" (5 characters) the message appears. For "abc123" it hides and the
            // field is enabled.
            if (contraseña.length() < 6) {
                holderModalCambioContraseña.contraseñaInvalida.setVisibility(View.VISIBLE);
                holderModalCambioContraseña.contraseñaVerif.setEnabled(false);
            } else {
                holderModalCambioContraseña.contraseñaInvalida.setVisibility(View.GONE);
                holderModalCambioContraseña.contraseñaVerif.setEnabled(true);
            }

            // The change button is enabled only when both entries are equal, so the request in
            // verificarCodigo is sent only for matching passwords.
            if (contraseña.equals(contraseñaVerif)) {
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.GONE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(true);
            } else {
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.VISIBLE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(false);
            }
        } else if (s.toString().equals(holderModalCambioContraseña.contraseñaVerif.getText().toString())) {
            if (holderModalCambioContraseña.contraseña.getText().toString()
                    .equals(holderModalCambioContraseña.contraseñaVerif.getText().toString())) {
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.GONE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(true);
            } else {
                holderModalCambioContraseña.contraseñaNoCoincide.setVisibility(View.VISIBLE);
                holderModalCambioContraseña.cambiarContraseña.setEnabled(false);
            }
        }

    }

    /**
     * Views of the email/SMS choice modal, set in invocarForgotPswSms.
     */
    public class ViewHolderModal {
        TextView correo;
        TextView sms;
    }

    /**
     * Views of the SMS code modal, set again each time invocarSolicitarSms inflates one. The
     * countdown callback writes to volverAEnviar.
     */
    public class ViewHolderModalVerif {
        TextView mensaje;
        TextView codigo;
        Button aceptar;
        Button volverAEnviar;
    }

    /**
     * Views of the change-password modal, set in verificarCodigo and read by afterTextChanged and
     * cambiarContraseña.
     */
    public class ViewHolderModalCambioContraseuf1a {
        EditText contraseña;
        EditText contraseñaVerif;
        TextView contraseñaInvalida;
        TextView contraseñaNoCoincide;
        Button cambiarContraseña;
    }

    /**
     * Logs a "SHA" digest, Base64-encoded, of each signing certificate in the installed package.
     * Any failure is logged and not thrown.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i("Constraints", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Constraints", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("Constraints", "printHashKey()", e);
        }
    }


    /**
     * Builds the environment dialog from the two parallel lists, preselects the entry whose URL
     * equals Default.URL_SERVICIO_PROD, and on the button sets the chosen URL and confirms it in
     * an Alert.
     */
    public void levantarModalConAmbientes() {
        // Encargado de levantar el dialog con los ambientes
        LayoutInflater li = mainActivity.getLayoutInflater();
        View v = li.inflate(R.layout.modal_menu_desplegable, null);
        tv_modal_ambientes = (TextView) v.findViewById(R.id.mensaje_menu);
        final Spinner spinnerAmbientes = (Spinner) v.findViewById(R.id.spinnerAmbientes);
        Button boton_cancel_ambientes = (Button) v.findViewById(R.id.boton_ambientes);

        // Generando Lista de servidores para ambientes
        ambientes = new ArrayList<String>();
        ambientes.add("PROD 1");
        ambientes.add("PROD 2");
        ambientes.add("BETA 1");
        ambientes.add("BETA 2");
        ambientes.add("LOCAL");

        urlAmbientes = new ArrayList<String>();
        urlAmbientes.add("https://pacientes.dental.example/DentMovil-Rest-web/");
        urlAmbientes.add("https://pacientes.dental.example/DentMovil-Rest-web2/");
        urlAmbientes.add("https://testssl.dental.example/DentMovil-Rest-web/");
        urlAmbientes.add("https://testssl.dental.example/DentMovil-Rest-web2/");
        urlAmbientes.add("http://192.168.20.73:8080/DentMovil-Rest-web/");

        // Configurando spinner
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(mainActivity.getApplicationContext(), R.layout.item_spinner, ambientes);
        itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAmbientes.setAdapter(itemsAdapter);
        // onItemSelected writes the selected URL into tv_modal_ambientes. That view is assigned
        // above, before the adapter and listener are attached.
        spinnerAmbientes.setOnItemSelectedListener(this);
        // If no URL equals the current service URL, the loop selects nothing and the spinner keeps
        // its default first item.
        for (int i = 0; i < this.urlAmbientes.size(); i++) {
            if (this.urlAmbientes.get(i).equals(Default.URL_SERVICIO_PROD)) {
                spinnerAmbientes.setSelection(i);
                break;
            }
        }


        boton_cancel_ambientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Se establece la URL del ambiente seleccionado.

                Default.setUrlServicioProd(urlAmbientes.get(spinnerAmbientes.getSelectedItemPosition()));

                alertDialogVerif.dismiss();
                Alert alert = new Alert(FragmentLogin.this.getContext(), "exito");
                alert.setPositiveButton("Ok");
                alert.setBtnOkListener(null);
                alert.setMessage(spinnerAmbientes.getSelectedItem().toString()+"\n"+urlAmbientes.get(spinnerAmbientes.getSelectedItemPosition()));
                alert.setTitle("Exito");
                alert.show();

            }
        });
        alertBuilderVerif.setView(v);
        alertDialogVerif = alertBuilderVerif.show();
        alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * Shows the URL for the chosen position, using the same index as the adapter's label list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String text = "Url: \n"+urlAmbientes.get(position);
        tv_modal_ambientes.setText(text);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
