/*
 * Drives a sign-up screen that collects a patient's data and can link an existing tutor account
 * before the registration is posted. onCreate binds the views into the shared holder and wires the
 * date pickers, the tutor login dialog and the register button; getCodigosArea then fills both
 * area-code spinners from a web service. One TextWatcher and one OnItemSelectedListener serve
 * several fields and work out the source by comparing text or view identity, reformatting RUTs and
 * toggling the inline error labels. Tutor login by RUT and password, Facebook or Google always
 * ends in invocarWSLoginTutor, whose success fills and locks the tutor fields until cerrarSesion
 * unlocks them. Registration runs validarDatos, then invocarWSNuevoUsuario posts a JSON body and
 * closes the screen once the confirmation alert is accepted.
 */
package cl.ino.mobile.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Paciente;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as TextWatcher and OnItemSelectedListener, so afterTextChanged and
 * onItemSelected get events from every field and spinner they are attached to and must work out
 * which one fired.
 */
public class RegistrarUsuarioActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * An instance is kept only because FormatearRUT is called on an object; the other Utility
     * helpers used here are called statically.
     */
    private Utility util = new Utility();


    /**
     * Shared by the registration and tutor-login requests; each request sets its own message and
     * shows it, and each of their response handlers dismisses it.
     */
    private ProgressDialog prgDialog;

    /**
     * Holds the patient's picked birth date; it starts at the current moment, so the first picker
     * opens on today and later ones open on the last choice.
     */
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Same role for the tutor's birth date, read and written only by the tutor picker.
     */
    final Calendar myCalendar_tutor = Calendar.getInstance();

    //GOOGLE
    private GoogleSignInClient mGoogleSignInClient;

    //FACEBOOK
    private LoginButton btnIngresarFB;
    /**
     * Replaced with a new instance every time the tutor dialog opens, so only the callback
     * registered by the latest dialog's Facebook button receives results.
     */
    private CallbackManager callbackManager;
    /**
     * One builder reused for every tutor login dialog; each open replaces its view and both
     * buttons before show().
     */
    private AlertDialog.Builder alert;
    /**
     * The tutor dialog currently on screen; invocarWSLoginTutor dismisses it after a tutor or
     * non-tutor answer, so it is reassigned from show() on each open.
     */
    private AlertDialog alertt;

    private String codigoArea;



    /**
     * Patient age in years, recomputed each time the patient date picker confirms a date.
     */
    int edad;
    /**
     * Tutor age, set either by the tutor date picker or from the birth date returned by a tutor
     * login.
     */
    int edad_tutor;


    /**
     * Bundles view references so they are looked up once in onCreate; rutTutor, contraseñaTutor
     * and buttonGoogleTutor live in the tutor dialog layout and stay null until that dialog is
     * first opened.
     */
    static class ViewHolder {

        EditText rut;
        EditText email;
        EditText nombres;
        EditText apellido_paterno;
        EditText apellido_materno;
        EditText fecha;
        EditText fecha_tutor;
        TextView numInvalidoMsj;
        TextView numInvalidoMsj_tutor;
        TextView emailInvalidoMsj;
        TextView emailInvalidoMsj_tutor;
        EditText telefono;
        EditText telefono_tutor;
        EditText email_tutor;
        TextView rutInvalidoMsj;
        TextView rutInvalidoMsj_tutor;

        CheckBox checkTerminos;

        TextView terminosYCondiciones;

        TextView alerta_edad;
        TextView alerta_edad_tutor;

        EditText nombres_tutor;
        EditText apellido_paterno_tutor;
        EditText apellido_materno_tutor;
        TextView cuentaTutor;

        LinearLayout registro_tutor;

        EditText rutTutor;
        EditText contraseñaTutor;

        EditText rut_tutor;

        Button loginTutor;
        Button salirTutor;
        SignInButton buttonGoogleTutor;

        ImageButton back;

        Button registrarBtn;

        Boolean flagLoginCorrectoGoogle;

    }

    ViewHolder holder = new ViewHolder();


    private JSONObject jsonDatos;

    private SharedPreferences preferences;

    /**
     * Patient area-code spinner; it shares spinnerAdapter with the tutor spinner, so both always
     * list the same entries.
     */
    private Spinner spinnerCodigoArea;

    private Spinner spinnerCodigoAreaTutor;



    /**
     * Query parameters for the area-code request, filled once in getCodigosArea.
     */
    private RequestParams paramsCodigosAreas = new RequestParams();
    /**
     * Display texts shown by both spinners, appended in response order by invocarWSCodigos and
     * index-aligned with codigos.
     */
    private List<String> nombres_cod;
    /**
     * Text of the patient spinner's current item taken from nombres_cod; it stays null until a
     * selection event arrives, and validarDatos treats null as an empty field.
     */
    private String codigoSeleccionado;

    /**
     * Tutor spinner's current text; a successful tutor login overwrites it with the tutor's codigo
     * area.
     */
    private String codigoSeleccionadoTutor;

    /**
     * Values of each entry's codigo key, kept at the same indices as nombres_cod; its size decides
     * whether the empty-list toast appears.
     */
    private List<String> codigos;
    /**
     * Single adapter over nombres_cod shared by both spinners; invocarWSLoginTutor also scans it
     * to preselect the tutor's area code.
     */
    private ArrayAdapter spinnerAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nuevo_usuario);

        // getExtras() returns null when the launching intent carries no extras, so callers must
        // put at least one; a missing loginSocial key reads as false and nothing is prefilled.
        Boolean loginSocial = getIntent().getExtras().getBoolean("loginSocial");

        // Created once here, so invocarWSLoginTutor can show it without creating its own.
        prgDialog = new ProgressDialog(this);
        prgDialog.setMessage("Creando nuevo usuario...");

        // GOOGLE config
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Signing out clears any cached Google account, so signIn from the tutor dialog shows the
        // account chooser again instead of reusing it.
        mGoogleSignInClient.signOut();

        alert = new AlertDialog.Builder(this);
        // Gives alertt a non-null dialog before the tutor dialog has ever been opened.
        alertt = alert.create();

        holder.rut = (EditText) findViewById(R.id.nu_rut);
        holder.email = (EditText) findViewById(R.id.nu_email);
        holder.nombres = (EditText) findViewById(R.id.nu_nombres);
        holder.apellido_materno = (EditText) findViewById(R.id.nu_apellido_materno);
        holder.apellido_paterno = (EditText) findViewById(R.id.nu_apellido_paterno);
        holder.fecha = (EditText) findViewById(R.id.nu_fecha_nac);
        holder.fecha_tutor = (EditText) findViewById(R.id.nu_fecha_nac_tutor);
        holder.numInvalidoMsj = (TextView) findViewById(R.id.telefono_invalido);
        holder.numInvalidoMsj_tutor = (TextView) findViewById(R.id.telefono_invalido_tutor);
        holder.emailInvalidoMsj = (TextView) findViewById(R.id.emailInvalidoMsj);
        holder.emailInvalidoMsj_tutor = (TextView) findViewById(R.id.emailInvalidoMsjTutor);
        holder.telefono = (EditText) findViewById(R.id.nu_telefono);
        holder.telefono_tutor = (EditText) findViewById(R.id.nu_telefono_tutor);
        holder.email_tutor = (EditText) findViewById(R.id.nu_email_tutor);
        holder.checkTerminos = (CheckBox) findViewById(R.id.checkboxTerminosApp);
        holder.terminosYCondiciones = (TextView) findViewById(R.id.terminos_y_condiciones_app);
        // LinkMovementMethod makes links inside the terms text clickable.
        holder.terminosYCondiciones.setMovementMethod(LinkMovementMethod.getInstance());

        holder.registro_tutor = (LinearLayout) findViewById(R.id.registro_tutor);

        holder.rut_tutor = (EditText) findViewById(R.id.nu_rut_tutor);
        holder.nombres_tutor = (EditText) findViewById(R.id.nu_nombres_tutor);
        holder.apellido_paterno_tutor = (EditText) findViewById(R.id.nu_apellido_paterno_tutor);
        holder.apellido_materno_tutor = (EditText) findViewById(R.id.nu_apellido_materno_tutor);
        holder.cuentaTutor = (TextView) findViewById(R.id.cuentaTutor);

        holder.back = (ImageButton) findViewById(R.id.back);
        holder.registrarBtn = (Button) findViewById(R.id.buttonRegistrar);

        holder.loginTutor = (Button) findViewById(R.id.cuentaTutorExistente);
        holder.salirTutor = (Button) findViewById(R.id.salirTutor);


        spinnerCodigoArea = (Spinner) findViewById(R.id.nu_telefono_verif);
        spinnerCodigoAreaTutor = (Spinner) findViewById(R.id.nu_telefono_verif_tutor);

        holder.rutInvalidoMsj = (TextView) findViewById(R.id.rutInvalidoMsj);
        holder.rutInvalidoMsj_tutor = (TextView) findViewById(R.id.rutInvalidoMsj_tutor);

        // All six fields share this activity as watcher; afterTextChanged routes each change by
        // matching its text against the fields.
        holder.rut.addTextChangedListener(this);
        holder.telefono.addTextChangedListener(this);
        holder.email.addTextChangedListener(this);

        holder.telefono_tutor.addTextChangedListener(this);
        holder.rut_tutor.addTextChangedListener(this);
        holder.email_tutor.addTextChangedListener(this);


        // Patient picker callback: stores the chosen day, rewrites the field as dd/MM/yyyy,
        // recomputes edad and hides the registro_tutor section.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();

                // The month arrives zero-based, as Calendar keeps it, the same convention used
                // when a tutor login's date is parsed; 5 March 1990 is passed as (1990, 2, 5).
                edad = Utility.Fechas.getAge(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));

                holder.registro_tutor.setVisibility(View.GONE);
            }
        };

        // Tutor picker callback with the same steps as the patient one, but on myCalendar_tutor,
        // fecha_tutor and edad_tutor.
        final DatePickerDialog.OnDateSetListener date_tutor = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar_tutor.set(Calendar.YEAR, year);
                myCalendar_tutor.set(Calendar.MONTH, monthOfYear);
                myCalendar_tutor.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_tutor();

                edad_tutor = Utility.Fechas.getAge(myCalendar_tutor.get(Calendar.YEAR), myCalendar_tutor.get(Calendar.MONTH), myCalendar_tutor.get(Calendar.DAY_OF_MONTH));

                // Guarded because alerta_edad_tutor is not looked up in onCreate and may be null.
                if (holder.alerta_edad_tutor != null) {
                    holder.alerta_edad_tutor.setVisibility(View.GONE);
                }
            }
        };



        // The back arrow closes the screen without sending anything.
        holder.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Undoes a tutor login so a different tutor can be entered or linked.
        holder.salirTutor.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSesion();
            }
        });

        holder.fecha_tutor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // The keyboard is hidden first so it does not cover the picker; the picker opens on
               // the tutor's last chosen date.
               closeKeyboard();
                DatePickerDialog dateDialog = new DatePickerDialog(RegistrarUsuarioActivity.this, date_tutor, myCalendar_tutor
                        .get(Calendar.YEAR), myCalendar_tutor.get(Calendar.MONTH),
                        myCalendar_tutor.get(Calendar.DAY_OF_MONTH));
                // setMaxDate blocks birth dates in the future.
                dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dateDialog.show();
            }
        });

        holder.fecha.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same picker setup as the tutor field, bound to myCalendar and the patient
                // callback.
                closeKeyboard();
                DatePickerDialog dateDialog = new DatePickerDialog(RegistrarUsuarioActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dateDialog.show();
            }
        });



        // Builds and shows the tutor login dialog offering RUT and password, Facebook or Google;
        // each of the three paths ends in invocarWSLoginTutor.
        holder.loginTutor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                final View view = getLayoutInflater().inflate(R.layout.login_tutor, null);
                alert.setView(view);
                // Signing out before each open keeps an earlier Google session from being reused
                // silently by the dialog's Google button.
                mGoogleSignInClient.signOut();

                holder.rutTutor = (EditText) view.findViewById(R.id.rutTutor);
                // The dialog's RUT field joins the shared watcher and is handled by the last
                // branch of afterTextChanged.
                holder.rutTutor.addTextChangedListener(RegistrarUsuarioActivity.this);


                holder.contraseñaTutor = (EditText) view.findViewById(R.id.contraseñaTutor);

                btnIngresarFB = (LoginButton) view.findViewById(R.id.buttonLoginFBTutor);
                // Profile and email are requested because the Graph callback below reads the email
                // as the username.
                btnIngresarFB.setReadPermissions(Arrays.asList("public_profile", "email"));// Registro Call back
                // A fresh manager per dialog; onActivityResult forwards Facebook results to
                // whichever instance was created last.
                callbackManager = CallbackManager.Factory.create();

                btnIngresarFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // After Facebook login the profile is fetched; its email becomes the
                        // username and the password is facebook-, the user id, a dash and the
                        // current access token.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity", response.toString());
                                try {
                                    RequestParams params = new RequestParams();
                                    params.put("username", object.getString("email"));
                                    params.put("password", "facebook-" + object.getString("id") + "-" + AccessToken.getCurrentAccessToken().getToken());
                                    params.put("app", "INOORTODONCIA");
                                    params.put("os", "ANDROID");
                                    params.put("version", "3.9.4");

                                    object.getString("email");
                                    object.getString("name");
                                    object.getString("id");

                                    AccessToken.getCurrentAccessToken().getToken();

                                    invocarWSLoginTutor(params);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        Bundle parameters = new Bundle();
                        // The fields list limits which keys the Graph response carries.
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
                        Log.v("LoginActivity", exception.getCause().toString());
                    }
                });


                holder.buttonGoogleTutor = (SignInButton) view.findViewById(R.id.googleSignInTutor);

                // The Google result comes back through onActivityResult and handleSignInResult,
                // not through this listener.
                holder.buttonGoogleTutor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        signIn();
                    }
                });

                // Re-registered on each open because the builder is shared; the handler reads the
                // fields of the current dialog through holder.
                alert.setPositiveButton("INGRESAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        closeKeyboard();
                        RequestParams params = new RequestParams();

                        // Both RUT and password must pass Utility.isNotNull; otherwise only a
                        // toast is shown and no request is made.
                        if (Utility.isNotNull(holder.rutTutor.getText().toString()) && Utility.isNotNull(holder.contraseñaTutor.getText().toString())) {
                            params.put("username", holder.rutTutor.getText().toString());
                            params.put("password", holder.contraseñaTutor.getText().toString());
                            params.put("app", "INOORTODONCIA");
                            params.put("os", "ANDROID");
                            params.put("version", "3.9.4");
                            invocarWSLoginTutor(params);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.mensaje_campos_login_vacios, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                // Cancel only closes the dialog; the next open inflates a fresh layout, so typed
                // values are not kept.
                alert.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // show() creates the dialog and its buttons exist only afterwards, which is why
                // the colour is set on the returned instance.
                alertt = alert.show();
                alertt.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorFondoSuccess));
            }
        });


        // Register flow: the terms checkbox must be ticked, then validarDatos must pass, then the
        // JSON body is posted.
        holder.registrarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                   // The app, os and version values ride in the query string because the request
                   // body is the JSON entity.
                   String url = Default.URL_NUEVO_USUARIO + "?"+"app=INOORTODONCIA&os=ANDROID&version=3.9.4";

                JSONObject jsonParams = new JSONObject();

                // With the terms unticked a long toast is shown and no validation runs.
                if(holder.checkTerminos.isChecked()) {

                    if (validarDatos()) {

                        try {
                            jsonParams.put("rut", holder.rut.getText().toString());
                            jsonParams.put("nombres", holder.nombres.getText().toString());
                            jsonParams.put("apellidoPaterno", holder.apellido_paterno.getText().toString());
                            jsonParams.put("apellidoMaterno", holder.apellido_materno.getText().toString());
                            // The birth date is sent as the getTime() value of the date parsed
                            // from the dd/MM/yyyy text that updateLabel wrote.
                            jsonParams.put("fechaNacimiento", Utility.Fechas.stringToDateCuatroDigitosAnio(holder.fecha.getText().toString()).getTime());
                            jsonParams.put("email", holder.email.getText().toString());
                            jsonParams.put("telefono", holder.telefono.getText().toString());
                            // Sends the spinner's displayed text, the same string kept in
                            // codigoSeleccionado.
                            jsonParams.put("codigoArea", spinnerCodigoArea.getSelectedItem().toString());

                            // UTF-8 keeps accented names intact in the posted body.
                            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                            invocarWSNuevoUsuario(entity, url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                else{

                  Toast.makeText(getApplicationContext(), "Para continuar debe aceptar nuestros términos y condiciones", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Prefill from a social login; the apellidos extra goes into apellido_materno and
        // apellido_paterno is left for the user to type.
        if(loginSocial){

            String nombresPersona = getIntent().getExtras().getString("nombresPersona");
            String email = getIntent().getExtras().getString("email");
            String apellidos = getIntent().getExtras().getString("apellidos");

            holder.nombres.setText(nombresPersona);
            holder.email.setText(email);
            holder.apellido_materno.setText(apellidos);
        }

        // Runs last so both spinners and the listeners they need exist before the code list
        // arrives.
        getCodigosArea();
    }

   /**
    * Reverses the locking done by a successful invocarWSLoginTutor: clears and re-enables each
    * tutor field, resets the tutor spinner to its first entry and swaps salirTutor back for
    * loginTutor.
    */
   private void cerrarSesion(){
            holder.rut_tutor.setText("");
            holder.rut_tutor.setEnabled(true);
            holder.nombres_tutor.setText("");
            holder.nombres_tutor.setEnabled(true);
            holder.apellido_paterno_tutor.setText("");
            holder.apellido_paterno_tutor.setEnabled(true);
            holder.apellido_materno_tutor.setText("");
            holder.apellido_materno_tutor.setEnabled(true);
            holder.fecha_tutor.setText("");
            holder.fecha_tutor.setEnabled(true);
            holder.email_tutor.setText("");
            holder.email_tutor.setEnabled(true);
            holder.telefono_tutor.setText("");
            holder.telefono_tutor.setEnabled(true);
            spinnerCodigoAreaTutor.setSelection(0);
            spinnerCodigoAreaTutor.setEnabled(true);
            holder.cuentaTutor.setText("¿Ya tienes una cuenta como tutor? ");
            holder.loginTutor.setVisibility(View.VISIBLE);
            holder.salirTutor.setVisibility(View.GONE);

            // Focus goes to the register button, as it does after a successful tutor login.
            holder.registrarBtn.requestFocus();
    }

    /**
     * The result comes back in onActivityResult with request code MainActivity.SIGN_IN_CODE.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, MainActivity.SIGN_IN_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SIGN_IN_CODE is the request code used by signIn(). The other code is handed to callbackManager,
        // which is created only when the tutor dialog is opened.
        if (requestCode == MainActivity.SIGN_IN_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The returned intent is turned into a task whose result handleSignInResult unwraps.
            handleSignInResult(task);
        } else if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns a Google account into a tutor login: the username is the RUT typed in the dialog when
     * present, else the account email, and the password is google- followed by the ID token.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; that case is
            // only logged with its status code.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);

            if (acct != null) {

                acct.getDisplayName();
                acct.getGivenName();
                acct.getFamilyName();
                String personEmail = acct.getEmail();
                acct.getId();
                acct.getPhotoUrl();
                String idToken = acct.getIdToken();


                closeKeyboard();
                RequestParams params = new RequestParams();

                // holder.rutTutor exists here because signIn is reachable only from the tutor
                // dialog's Google button.
                if (Utility.isNotNull(holder.rutTutor.getText().toString())) {
                    params.put("username", holder.rutTutor.getText().toString());
                    params.put("password", "google-" + idToken);
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");
                    invocarWSLoginTutor(params);
                } else {

                    params.put("username", personEmail);
                    params.put("password", "google-" + idToken);
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");
                    invocarWSLoginTutor(params);
                }

            }

        } catch (ApiException e) {

            Log.w("Constraints", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Posts the new patient as JSON, shows the progress dialog while waiting and turns the
     * server's answer into a toast or the confirmation alert.
     */
    private void invocarWSNuevoUsuario(StringEntity entity, String url){
        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries with a 5000 ms timeout mean a slow or unreachable server goes straight to
        // onFailure after about five seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        prgDialog.setMessage("Creando nuevo usuario...");
        prgDialog.show();
        client.post(getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                prgDialog.dismiss();
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject jsonRespuesta = jsonObj.getJSONObject("peticion");

                    if (jsonRespuesta.getBoolean("exito")) {

                        // A successful answer with code OK-008 only shows the server's message and
                        // keeps the screen open; any other success code shows the confirmation
                        // alert.
                        if(jsonRespuesta.getString("codigo").equals("OK-008")){

                            Toast.makeText(getApplicationContext(), jsonRespuesta.getString("mensaje"), Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplicationContext(), "Usuario creado correctamente", Toast.LENGTH_LONG).show();
                            closeKeyboard();

                            RequestParams params = new RequestParams();
                            params.put("app", "INOORTODONCIA");
                            params.put("os", "ANDROID");
                            params.put("version", "3.9.4");


                            // The confirmation alert ignores outside taps, so its OK button is the
                            // only way out, and that button also closes the activity.
                            final Alert mAlert = new Alert(RegistrarUsuarioActivity.this, "exito");

                            mAlert.setTitle("Cuenta creada exitosamente");
                            mAlert.setMessage("Se ha enviado un correo a <b>"+holder.email.getText().toString()+"</b> con un enlace para crear su contraseña, gracias por preferirnos");
                            mAlert.setBtnOkText("Ok");

                            mAlert.setBtnOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAlert.dismiss();
                                    finish();
                                }
                            });

                            mAlert.setCanceledOnTouchOutside(false);

                            mAlert.show();
                        }
                    }
                    else {

                        // A refused registration shows the server's mensaje and leaves every field
                        // as typed for another try.
                        Toast.makeText(getApplicationContext(), jsonRespuesta.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Any missing key in the answer, such as peticion, exito or codigo, ends here
                    // with the exception text appended to the toast.
                    Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar el nuevo usuario. " +
                            "Intente nuevamente " + e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Dismisses the progress dialog and shows the same server-problem toast whatever
                // the status code.
                prgDialog.dismiss();
                Log.d("onFailure", String.valueOf(error));
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Posts login form parameters; if the account is a tutor its data is copied into the tutor
     * section and locked, otherwise the user is told why. Google and Facebook sessions are closed
     * after a tutor, non-tutor or refused answer so the next attempt starts fresh.
     */
    public void invocarWSLoginTutor(RequestParams params) {

        if (prgDialog != null) {
            prgDialog.setMessage("Ingresando...");
        }
        prgDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // Sent as form parameters, unlike the JSON body used for registration.
        client.post(Default.URL_LOGIN, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.dismiss();
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObj = new JSONObject(response);

                    JSONObject jsonRespuesta = jsonObj.getJSONObject("peticion");
                    Log.d("aers", jsonRespuesta.toString());

                    if (jsonRespuesta.getBoolean("exito")) {

                        // The user sits under object.usuario; a missing token key throws here and
                        // ends in the error toast.
                        JSONObject objectJsonUsuario = jsonObj.getJSONObject("object");
                        objectJsonUsuario.getString("token");

                        ObjectMapper objectMapper = new ObjectMapper();

                        JSONObject jsonUser = objectJsonUsuario.getJSONObject("usuario");

                        Log.d("aers", jsonUser.toString());


                        // Jackson maps the usuario JSON onto Paciente; parse, mapping and I/O
                        // failures are caught below with the same retry toast.
                        Paciente paciente = objectMapper.readValue(jsonUser.toString(), Paciente.class);

                        String tipoUsuario = jsonUser.getString("tipoUsuario");

                        // The account counts as tutor when tipoUsuario is exactly Tutor or it
                        // lists at least one tutelado.
                        if (tipoUsuario.equals("Tutor") || paciente.getTutelados().size() > 0) {

                           holder.rut_tutor.setText(paciente.getRut());
                           holder.rut_tutor.setEnabled(false);

                           holder.nombres_tutor.setText(paciente.getNombres());
                           holder.nombres_tutor.setEnabled(false);

                            holder.apellido_paterno_tutor.setText(paciente.getApellidoPaterno());
                            holder.apellido_paterno_tutor.setEnabled(false);

                            holder.apellido_materno_tutor.setText(paciente.getApellidoMaterno());
                            holder.apellido_materno_tutor.setEnabled(false);

                            // The field shows the server's date text as received.
                            holder.fecha_tutor.setText(paciente.getFechaNacimiento());

                            // The date is split as day, month, year and the month is reduced by 1
                            // for the zero-based convention; 05/03/1990 gives getAge(1990, 2, 5).
                            String[] fechaTutor = paciente.getFechaNacimiento().split("/");
                            edad_tutor = Utility.Fechas.getAge(Integer.parseInt(fechaTutor[2]), Integer.parseInt(fechaTutor[1]) - 1, Integer.parseInt(fechaTutor[0]));

                            holder.fecha_tutor.setEnabled(false);

                           holder.email_tutor.setText(paciente.getEmail());
                           holder.email_tutor.setEnabled(false);

                            holder.telefono_tutor.setText(paciente.getTelefono());
                            holder.telefono_tutor.setEnabled(false);

                            codigoSeleccionadoTutor = paciente.getCodigoArea();

                            // Selects the first adapter entry equal to the tutor's codigo area and
                            // locks the spinner; if none matches, the spinner keeps its selection
                            // and stays enabled.
                            for(int i = 0; i < spinnerAdapter.getCount(); i++) {

                                if(codigoSeleccionadoTutor.equals(spinnerAdapter.getItem(i))){

                                    spinnerCodigoAreaTutor.setSelection(i);
                                    spinnerCodigoAreaTutor.setEnabled(false);
                                    break;
                                }

                            }

                            // The greeting uses the name just copied into nombres_tutor;
                            // loginTutor stays hidden and salirTutor visible until cerrarSesion
                            // swaps them back.
                            holder.cuentaTutor.setText("Bienvenido "+ holder.nombres_tutor.getText().toString());
                            holder.loginTutor.setVisibility(View.GONE);
                            holder.salirTutor.setVisibility(View.VISIBLE);

                            holder.registrarBtn.requestFocus();

                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrarUsuarioActivity.this);
                            builder.setTitle("Mensaje");
                            builder.setMessage("Autentificación exitosa");
                            // The login dialog is closed and the social sessions cleared before
                            // the confirmation dialog appears.
                            alertt.dismiss();
                            mGoogleSignInClient.signOut();
                            LoginManager.getInstance().logOut();

                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();



                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrarUsuarioActivity.this);
                            builder.setTitle("Mensaje");
                            builder.setMessage("El usuario no posee un perfil de tutor, llame a nuestro callcenter para habilitarse como tutor");
                            alertt.dismiss();
                            mGoogleSignInClient.signOut();
                            LoginManager.getInstance().logOut();
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });


                            builder.show();

                            mGoogleSignInClient.signOut();
                            LoginManager.getInstance().logOut();
                        }

                    } else {
                        // A refused login shows the server's message and also clears the Google
                        // and Facebook sessions.
                        Toast.makeText(getApplicationContext(), jsonRespuesta.getString("mensaje"), Toast.LENGTH_LONG).show();
                        mGoogleSignInClient.signOut();
                        LoginManager.getInstance().logOut();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.dismiss();
                Log.d("onFailure", String.valueOf(error));
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Requests a password mail: the email is appended straight to Default.URL_FORGOT_PW and params
     * go in the query. Success shows a dialog whose OK closes the activity; a refusal shows the
     * server's message in an error dialog.
     */
    public void invocarMailContraseña(RequestParams params, String email) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_FORGOT_PW + email + "?", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject jsonRespuesta = jsonObj.getJSONObject("peticion");

                    if (jsonRespuesta.getBoolean("exito")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrarUsuarioActivity.this);
                        builder.setTitle("Cuenta creada exitosamente");
                        builder.setMessage("Se ha enviado un correo a "+holder.email.getText().toString()+" con un enlace para crear su contraseña, gracias por preferirnos");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrarUsuarioActivity.this);
                        builder.setTitle("Hubo un error");
                        builder.setMessage(jsonRespuesta.getString("mensaje"));
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }

                } catch (JSONException e) {
                    // Parse errors are only logged and no message reaches the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // No progress dialog is used by this request, so a failure only shows a toast.
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Writes myCalendar back into the field as dd/MM/yyyy; Locale.US keeps ASCII digits whatever
     * the device language, matching what registration later parses.
     */
    private void updateLabel() {


        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        holder.fecha.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Same formatting for the tutor field from myCalendar_tutor.
     */
    private void updateLabel_tutor() {


        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        holder.fecha_tutor.setText(sdf.format(myCalendar_tutor.getTime()));


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shared watcher: the changed text is compared with each field in the order below and the
     * first equal field is treated as the source, so two fields holding identical text are handled
     * by the earlier branch.
     */
    @Override
    public void afterTextChanged(Editable s) {

        //RUT
        if (s.toString().equals(holder.rut.getText().toString())) {
            // The listener is removed before setText because setText fires afterTextChanged again
            // and would recurse; it is re-added at the end of the branch.
            holder.rut.removeTextChangedListener(this);
            String rut = util.FormatearRUT(s.toString());
            holder.rut.setText(rut);
            // The cursor moves to the end since the formatted text can be longer than what was
            // typed.
            holder.rut.setSelection(rut.length());

            if (Utility.validateRut(rut)) {
                holder.rutInvalidoMsj.setVisibility(View.GONE);
            } else {
                holder.rutInvalidoMsj.setVisibility(View.VISIBLE);
            }
            holder.rut.addTextChangedListener(this);
        } else if (s.toString().equals(holder.rut_tutor.getText().toString())) {
            holder.rut_tutor.removeTextChangedListener(this);
            String rut = util.FormatearRUT(s.toString());
            holder.rut_tutor.setText(rut);
            holder.rut_tutor.setSelection(rut.length());

            if (Utility.validateRut(rut)) {
                holder.rutInvalidoMsj_tutor.setVisibility(View.GONE);
            } else {
                holder.rutInvalidoMsj_tutor.setVisibility(View.VISIBLE);
            }
            holder.rut_tutor.addTextChangedListener(this);
        }
        //TELEFONO
        else if (s.toString().equals(holder.telefono.getText().toString())) {
            // Checked against the patient spinner's current text; a null selection counts as
            // invalid and shows the label.
            if (validarTelefono(codigoSeleccionado, holder.telefono.getText().toString())) {
                holder.numInvalidoMsj.setVisibility(View.GONE);
            } else {
                holder.numInvalidoMsj.setVisibility(View.VISIBLE);
            }
        }
        else if (s.toString().equals(holder.telefono_tutor.getText().toString())) {
            if (validarTelefono(codigoSeleccionadoTutor, holder.telefono_tutor.getText().toString())) {
                holder.numInvalidoMsj_tutor.setVisibility(View.GONE);
            } else {
                holder.numInvalidoMsj_tutor.setVisibility(View.VISIBLE);
            }
        }
        //EMAIL
        else if (s.toString().equals(holder.email.getText().toString())) {

            if (Utility.Email.validarEmail(s.toString())) {
                holder.emailInvalidoMsj.setVisibility(View.GONE);
            } else {
                holder.emailInvalidoMsj.setVisibility(View.VISIBLE);
            }
        } else if (s.toString().equals(holder.email_tutor.getText().toString())) {

            if (Utility.Email.validarEmail(s.toString())) {
                holder.emailInvalidoMsj_tutor.setVisibility(View.GONE);
            } else {
                holder.emailInvalidoMsj_tutor.setVisibility(View.VISIBLE);
            }
        } else if (s.toString().equals(holder.rutTutor.getText().toString())) {
            holder.rutTutor.removeTextChangedListener(this);
            String rut = util.FormatearRUT(s.toString());
            holder.rutTutor.setText(rut);
            holder.rutTutor.setSelection(rut.length());

            // The dialog's RUT is only reformatted; the validity result is not shown.
            Utility.validateRut(rut);
            holder.rutTutor.addTextChangedListener(this);
        }
    }

    /**
     * Checks patient fields in order and stops at the first problem: any empty field or missing
     * area code, then RUT, phone and email. A problem goes to an Alert and false is returned;
     * otherwise a toast confirms and true is returned. Tutor fields are not checked here.
     */
    public boolean validarDatos() {

        String mensaje_error = "";

        if (holder.rut.getText().toString().isEmpty() || codigoSeleccionado == null || codigoSeleccionado.isEmpty() ||
                holder.telefono.getText().toString().isEmpty() || holder.email.getText().toString().isEmpty() ||
                holder.nombres.getText().toString().isEmpty() || holder.apellido_paterno.getText().toString().isEmpty() ||
                holder.apellido_materno.getText().toString().isEmpty() ||
                holder.fecha.getText().toString().isEmpty()) {
            mensaje_error = "Aun hay campos del paciente vacíos";
        } else if (!Utility.validateRut(holder.rut.getText().toString())) {
            mensaje_error = "El rut del paciente ingresado no es válido";
        } else if (!validarTelefono(codigoSeleccionado, holder.telefono.getText().toString())) {
            mensaje_error = "El telefono del paciente ingresado no es válido";
        } else if (!Utility.Email.validarEmail(holder.email.getText().toString())) {
            mensaje_error = "El email del paciente ingresado no es válido";
        }

        if (!mensaje_error.isEmpty()) {

            Alert alert = new Alert(this, "error");
            alert.setTitle("Información");
            alert.setMessage(mensaje_error);
            alert.setBtnOkText("Ok");
            alert.setBtnOkListener(null);
            alert.show();
            return false;
        } else {
            Toast.makeText(getApplicationContext(), "Datos correctos", Toast.LENGTH_LONG).show();
            return true;
        }
    }

    /**
     * The required phone length depends only on the length of codArea: 2 characters need a
     * 7-character number, 1 character needs 8, anything else, null included, fails. E.g. ("2",
     * "12345678") is true and ("32", "12345678") is false.
     */
    public boolean validarTelefono(String codArea, String telefono) {
        if (codArea != null) {

            if (codArea.length() == 2) {
                if (telefono.length() == 7) {
                    return true;
                }
            } else if (codArea.length() == 1) {
                if (telefono.length() == 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts both spinners on one adapter over nombres_cod, attaches the shared selection listener
     * and a touch handler to each, then starts the request that fills the list.
     */
    public void getCodigosArea() {

        paramsCodigosAreas.put("app", "INOORTODONCIA");
        paramsCodigosAreas.put("os", "ANDROID");
        paramsCodigosAreas.put("version", "3.9.4");
        paramsCodigosAreas.put("token", "asdasda");

        nombres_cod = new ArrayList<>();
        codigos = new ArrayList<>();

        // ArrayAdapter keeps a reference to nombres_cod, so invocarWSCodigos adds to that list and
        // calls notifyDataSetChanged instead of building a new adapter.
        spinnerAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.item_spinner, nombres_cod);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCodigoArea.setAdapter(spinnerAdapter);

        spinnerCodigoAreaTutor.setAdapter(spinnerAdapter);

        spinnerCodigoAreaTutor.setOnItemSelectedListener(this);
        // On touch the keyboard is hidden and focus moves to the matching phone field; returning
        // false lets the spinner still open its list.
        spinnerCodigoAreaTutor.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                closeKeyboard();

                if (view == findViewById(R.id.nu_telefono_verif_tutor)) {
                    holder.telefono_tutor.requestFocus();
                }

                return false;
            }
        });

        spinnerCodigoArea.setOnItemSelectedListener(this);
        spinnerCodigoArea.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                closeKeyboard();

                if (view == findViewById(R.id.nu_telefono_verif)) {
                    holder.telefono.requestFocus();
                }

                return false;
            }
        });

        invocarWSCodigos(paramsCodigosAreas);
    }

    /**
     * Fetches area codes and appends each entry's descripcion and codigo; optString yields empty
     * text for a missing key, keeping the two lists the same length.
     */
    public void invocarWSCodigos(RequestParams params) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_CODIGO_AREA, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));

                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject jsonRespuesta = jsonObj.getJSONObject("peticion");

                    // When exito is false nothing is shown and both spinners stay empty.
                    if (jsonRespuesta.getBoolean("exito")) {

                        // isNull is true for a missing or JSON-null object, in which case the
                        // server's message is shown instead.
                        if (!jsonObj.isNull("object")) {

                            JSONArray objectJSArray = jsonObj.getJSONArray("object");
                            JSONObject object;

                            for (int i = 0, l = objectJSArray.length(); i < l; i++) {

                                object = objectJSArray.getJSONObject(i);

                                nombres_cod.add(object.optString("descripcion"));
                                codigos.add(object.optString("codigo"));
                            }

                            // Both spinners refresh at once because they share this adapter.
                            spinnerAdapter.notifyDataSetChanged();

                            // Reached with an empty array: the lists stay empty and a toast says
                            // there is no area code.
                            if (codigos.size() == 0) {
                                Toast.makeText(getApplicationContext(), "Sin código de area", Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(getApplicationContext(), jsonRespuesta.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un error en el servidor. " +
                            "Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Log.d("onFailure", String.valueOf(error));
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Shared by both spinners; the source is told apart by comparing adapterView with each
     * spinner's view, and both branches store the item text from nombres_cod, which is what
     * validarTelefono measures.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (adapterView == findViewById(R.id.nu_telefono_verif)) {

                    codigoSeleccionado = nombres_cod.get(i);
                    spinnerCodigoArea.setSelection(i);

                    // The patient phone is rechecked only if something was typed, so an empty
                    // field shows no error when the code changes.
                    if (holder.telefono.getText().toString().length() > 0) {
                        if (validarTelefono(codigoSeleccionado, holder.telefono.getText().toString())) {
                            holder.numInvalidoMsj.setVisibility(View.GONE);
                        } else {
                            holder.numInvalidoMsj.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else if(adapterView == findViewById(R.id.nu_telefono_verif_tutor)){

                    codigoSeleccionadoTutor = nombres_cod.get(i);
                    // The tutor phone is not rechecked here; its label updates on its next text
                    // change.
                    spinnerCodigoAreaTutor.setSelection(i);
                }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Hides the soft keyboard for whichever view holds focus, and does nothing when no view is
     * focused.
     */
    private void closeKeyboard() {
        View view = RegistrarUsuarioActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
