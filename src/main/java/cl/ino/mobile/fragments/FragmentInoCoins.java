/*
 * Runs the game hub screen: it shows the patient's coin balance in a counter owned by the
 * activity, checks with a remote service whether the patient has accepted the terms, and gates
 * entry to the game. onCreateView reads the stored ficha and token, then verificarTerminos asks
 * the service about the patient. One answer opens a terms dialog whose accept button posts the
 * acceptance through aceptarTerminosYCondiciones; another loads the balance through
 * invocarInoCoins. The play card calls validarControl, which asks whether the patient may play
 * before opening the game screen. Every request checks connectivity first, runs asynchronously and
 * updates the UI from its callbacks through the shared mainActivity field.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInoCoins extends Fragment {

    private CardView juega;
    private CardView catalogo;
    private CardView logros;

    /**
     * Lives in the activity layout, not in rootView, so this fragment makes it visible on creation
     * and has to hide it again when it goes away.
     */
    private TextView cantidadInoCoins;

    private Button botonAceptarTerminos;
    private Button botonRechazarTerminos;

    /**
     * Patient identifier and session token read from shared preferences, empty strings when
     * absent; each of the four requests sends both, in the URL, the query parameters or the body.
     */
    private String ficha;
    private String ls_token;

    /**
     * alertDialog first holds a dialog created from alertBuilder but never shown;
     * mostrarTerminosYCondiciones replaces it with the terms dialog it shows, which the accept and
     * reject buttons then dismiss through this field.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialogError;
    private AlertDialog.Builder alertBuilderError;

    private CheckBox checkTerminos;
    private TextView msj;
    /**
     * Request code sent with the location permission request in validarControl.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private View rootView;

    private SharedPreferences preferences;
    private ImageView imagenCoins;

    /**
     * Kept as a field and reused by verificarTerminos, which puts os and token into it before each
     * call.
     */
    private RequestParams paramsService = new RequestParams();

    private MainActivity mainActivity;
    private MenuItem notificaciones;


    public FragmentInoCoins() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Turns on the options-menu callbacks, so onPrepareOptionsMenu below runs for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation, the host cast and the view lookups happen only on the first call; later calls
        // reuse these fields, so mainActivity keeps the host captured then.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ino_coins,container,false);
            mainActivity = (MainActivity) getActivity();

            juega = (CardView) rootView.findViewById(R.id.cardJuega);
            catalogo = (CardView) rootView.findViewById(R.id.cardCatalogo);
            logros = (CardView) rootView.findViewById(R.id.cardLogros);

            cantidadInoCoins = (TextView) mainActivity.findViewById(R.id.cantidad_coins);
            cantidadInoCoins.setVisibility(View.VISIBLE);

        }

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_ino_coins);

        // A fresh builder for each view creation; the terms dialog reuses it and sets its view
        // just before showing.
        alertBuilder = new AlertDialog.Builder(mainActivity);
        alertDialog = alertBuilder.create();

        // Listeners are set again on every call, replacing those from an earlier pass rather than
        // stacking. The catalog card opens screen id 1001 and the achievements card 1003.
        catalogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(1001);
            }
        });
        logros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(1003);
            }
        });
        juega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validarControl();
            }
        });

        //Obtenemos la ficha almacenada
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        // Must come before verificarTerminos, whose request reads ficha and ls_token from these
        // fields.
        ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        // Runs every time the view is created, so coming back to this screen repeats the terms
        // check and the balance load.
        verificarTerminos();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The counter belongs to the activity and would otherwise stay visible on other screens;
        // onDetach hides it too, and setting GONE twice changes nothing.
        cantidadInoCoins.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        cantidadInoCoins.setVisibility(View.GONE);
        super.onDetach();
    }

    /**
     * Builds the terms dialog from its own layout and shows it as a modal. Accept stays disabled
     * at half opacity until the checkbox is checked. Accept posts the acceptance and closes the
     * dialog; reject closes it, shows a toast and opens screen id 10.
     */
    public void mostrarTerminosYCondiciones() {
        LayoutInflater inflater = mainActivity.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.terminos_y_condiciones, null);

        msj = (TextView) dialogView.findViewById(R.id.terminos_y_condiciones);
        // Makes links inside the terms text tappable.
        msj.setMovementMethod(LinkMovementMethod.getInstance());

        botonAceptarTerminos = (Button) dialogView.findViewById(R.id.boton_confirmar_terminos);
        //Saco el aplha al boton de acpetar del dialogo
        botonAceptarTerminos.setAlpha((float) 0.5);
        //inhabilito el boton
        botonAceptarTerminos.setEnabled(false);
        //Obtengo el checkbox
        checkTerminos = (CheckBox) dialogView.findViewById(R.id.checkBox_terminos);

        botonAceptarTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Guardar terminos y condiciones en servicio
                aceptarTerminosYCondiciones();
                // Dismissed right after the request is started; its result arrives later as
                // toasts.
                alertDialog.dismiss();
            }
        });

        //Si rechaza los terminos se cierra en dialog y se le aparece un error que no puede usar la aplicación si no marca el chekbox
        //y hace clic en aceptar
        botonRechazarTerminos = (Button) dialogView.findViewById(R.id.boton_rechazar_terminos);
        botonRechazarTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Toast.makeText(mainActivity.getApplicationContext(), "Para jugar debes aceptar nuestros terminos y condiciones", Toast.LENGTH_LONG).show();
                mainActivity.openFragment(10);
            }
        });

        //Si los terminos se aprueban una vez que se marca el checkbox se hbilita el boton para aceptar.
        checkTerminos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    botonAceptarTerminos.setEnabled(true);
                    botonAceptarTerminos.setAlpha((float) 1);
                } else {
                    botonAceptarTerminos.setEnabled(false);
                    botonAceptarTerminos.setAlpha((float) 0.5);
                }

            }
        });

        alertBuilder.setView(dialogView);
        // show() creates and displays a new dialog and the field now points to it, so the button
        // listeners above dismiss this dialog.
        alertDialog = alertBuilder.show();
        // A transparent window lets the layout's own background show instead of the default dialog
        // frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither outside touches nor the back key close it, so the user must choose accept or
        // reject.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    /**
     * Posts the JSON body {"ficha": ...} with token and os in the query. A success status with
     * code OK-001 shows a start toast and other success codes show nothing; any other status shows
     * the server message and calls cerrarSesion.
     */
    public void aceptarTerminosYCondiciones() {

        boolean hayInternet = cl.ino.mobile.utils.NetworkUtil.checkInternet(mainActivity);
        if (hayInternet) {

            String URL = "https://pacientes.clinica.example/DentGameInoCoins-web/api/paciente/registrar?token=" + ls_token + "&os=ANDROID";
            AsyncHttpClient client = new AsyncHttpClient();
            // Zero retries, so a single failed attempt goes straight to onFailure.
            client.setMaxRetriesAndTimeout(0,10000);

            JSONObject object = new JSONObject();
            try {
                object.put("ficha", ficha);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringEntity entity = new StringEntity(object.toString(), "UTF-8");

            client.post(mainActivity.getApplicationContext(), URL, entity, "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String responseString = null;
                            try {
                                responseString = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // Malformed JSON, or a reply missing status, is only printed as a
                            // stack trace and leaves the screen as it was.
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                String status = jsonObject.getString("status");
                                if ("success".equalsIgnoreCase(status)) {

                                    String canal = jsonObject.get("code").toString();

                                    if (canal.equalsIgnoreCase("OK-001")) {
                                        Toast.makeText(mainActivity.getApplicationContext(), "¡Que comience el juego!", Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(mainActivity.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                    mainActivity.cerrarSesion();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Every failure, whether 404, 500 or any other code, shows the same
                            // server-problem toast.
                            if(statusCode == 404){
                                Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }else if(statusCode == 500){
                                Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            // With no connection, NetworkUtil's dialog is shown and no request is sent.
            NetworkUtil.mostrarDialog(mainActivity);
        }
    }

    //Verifico que el usuario tenga registrado en el servicio los terminos y condiciones
    public void verificarTerminos() {

        boolean hayInternet = cl.ino.mobile.utils.NetworkUtil.checkInternet(mainActivity);

        if (hayInternet) {
            // os and token travel as query parameters, while ficha is a path segment of the URL.
            paramsService.put("os", "ANDROID");
            paramsService.put("token", ls_token);

            //URL para validar si se necesita mostrar el mensaje de terminos y condiciones
            String URL = "https://pacientes.clinica.example/DentGameInoCoins-web/api/paciente/getPaciente/" + ficha;
            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(0,10000);
            client.get(URL, paramsService, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString = null;
                    try {
                        responseString = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String status = jsonObject.getString("status");
                        // getString throws when code is absent, so even a success reply without it
                        // falls into the catch and nothing happens.
                        String code = jsonObject.getString("code");
                        // Success with OK-002 shows the terms dialog; success with ERR-000 shows
                        // the session-expired toast and calls cerrarSesion; any other success code
                        // loads the balance and shows a greeting; a non-success status shows the
                        // server message and calls cerrarSesion.
                        if ("success".equalsIgnoreCase(status)) {
                            if ("OK-002".equalsIgnoreCase(code)) {
                                //Se muestra el mensaje de terminos y condiciones
                                mostrarTerminosYCondiciones();
                            }else if("ERR-000".equalsIgnoreCase(code)){
                                Toast.makeText(mainActivity,"Su sesión ha expirado",Toast.LENGTH_SHORT).show();
                                mainActivity.cerrarSesion();
                            }
                            else {
                                // The balance is fetched only on this branch, so the counter text
                                // is not updated on the OK-002 or ERR-000 branches.
                                invocarInoCoins();
                                Toast.makeText(mainActivity,"¡Que comienze el juego!",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            mainActivity.cerrarSesion();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(statusCode == 404){
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else if(statusCode == 500){
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            NetworkUtil.mostrarDialog(mainActivity);
        }
    }

    //mostrar error validar servicio
    public void mostrarError(String texto_message) {
        // Builds an error Alert with a fixed title, the given message and a single Ok button with
        // a null click listener.
        Alert alerta = null;
        alerta = new Alert(getContext(), "error");
        alerta.setTitle("Lo sentimos");
        alerta.setMessage(texto_message);
        alerta.setPositiveButton("Ok");
        alerta.setBtnOkListener(null);
        alerta.show();
    }

    //Validar que se cumplan las condiciones para jugar
    public void validarControl() {
        // Asks the service whether the patient may play now; on success the game screen opens,
        // otherwise the server message is shown in an error alert.
        boolean hayInternet = cl.ino.mobile.utils.NetworkUtil.checkInternet(mainActivity);

        if (hayInternet) {
            String URL = "https://pacientes.clinica.example/DentGameInoCoins-web/api/paciente/puedeJugar/" + ficha + "?token=" + ls_token +"&os=ANDROID";
            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(0,10000);

            client.get(URL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The reply can arrive after the fragment has left its host; with no context
                    // the Alert below could not be built, so the reply is dropped.
                    if (getContext() == null) {
                        return;
                    }
                    String responseString = null;
                    try {
                        responseString = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String status = jsonObject.getString("status");
                        String code = jsonObject.getString("code");
                        // All three keys are read with getString, so a reply missing message goes
                        // to the catch even on success, and the game screen does not open.
                        String message= jsonObject.getString("message");
                        if ("success".equalsIgnoreCase(status)) {
                            // Fine location is requested only on API 29 and up, and the game
                            // screen id 1004 opens straight away without waiting for the user's
                            // answer.
                            if(Build.VERSION.SDK_INT >= 29) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                            }
                            mainActivity.openFragment(1004);
                        } else {
                            // ERR-000 calls cerrarSesion and then still reaches the alert below,
                            // because the next check is a separate if; ERR-006 and every other
                            // code show the same alert with the server message.
                            if("ERR-000".equalsIgnoreCase(code)){
                                mainActivity.cerrarSesion();
                            }
                            if("ERR-006".equalsIgnoreCase(code)){
                                Alert alerta = new Alert(getContext(), "error");
                                alerta.setTitle("Lo sentimos");
                                alerta.setMessage(message);
                                alerta.setPositiveButton("Ok");
                                alerta.setBtnOkListener(null);
                                alerta.show();
                            }else {
                                Alert alerta = new Alert(getContext(), "error");
                                alerta.setTitle("Lo sentimos");
                                alerta.setMessage(message);
                                alerta.setPositiveButton("Ok");
                                alerta.setBtnOkListener(null);
                                alerta.show();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(statusCode == 404){
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else if(statusCode == 500){
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            NetworkUtil.mostrarDialog(mainActivity);
        }
    }

    //Invocar en servicio el mensaje de los coins acumulados.
    public void invocarInoCoins() {
        // Fetches the patient's coin total from a second service, with token and ficha as path
        // segments, and writes it into the activity's counter.
        boolean hayInternet = cl.ino.mobile.utils.NetworkUtil.checkInternet(mainActivity);

        if (hayInternet) {
            String URL = "https://coins.clinica.example/inocoins/backend/api.php/getPaciente/" + ls_token + "/" + ficha;
            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(0,10000);
            client.get(URL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString = null;
                    try {
                        responseString = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String status = jsonObject.getString("status");
                        if ("success".equalsIgnoreCase(status)) {
                            String cantidadIO = jsonObject.get("data").toString();
                            // A JSON null data field turns into the string "null" through
                            // toString, so that case is skipped and the counter keeps its previous
                            // text.
                            if (!cantidadIO.equalsIgnoreCase("null")) {
                                jsonObject = jsonObject.getJSONObject("data");
                                int cantidadIOC = jsonObject.getInt("inoCoins");
                                // The es-CL currency format groups thousands with dots; removing
                                // the $ sign and prefixing x turns 1500 into x1.500.
                                NumberFormat formatNumber = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
                                String total = formatNumber.format(cantidadIOC).replace("$", "");
                                cantidadInoCoins.setText("x" + total);
                            }
                        } else {
                            // A non-success status shows the server message and calls
                            // cerrarSesion, as in the other requests.
                            Toast.makeText(mainActivity.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            mainActivity.cerrarSesion();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(statusCode == 404){
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else if(statusCode == 500){
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            NetworkUtil.mostrarDialog(mainActivity);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Stores the action_settings item each time the menu is prepared; this method only looks
        // it up and does not change it.
        notificaciones = menu.findItem(R.id.action_settings);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAttach(Activity activity) {
        // Only forwards to the superclass; the host is captured in onCreateView instead.
        super.onAttach(activity);
    }

}
