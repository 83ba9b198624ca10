/*
 * Drives the app's log-in screens end to end under Robolectric, clicking real views and checking
 * the resulting toast, dialog text, visible fragment and stored preferences. Tests start
 * MainActivity through Screens and act on it with small helpers that mimic a person's typing and
 * taps. Screens.settle follows each action so queued work finishes before the assertions. Outgoing
 * mail and SMS are read back over HTTP from an inbox endpoint, which is how the recovery and
 * registration tests get their one-time codes. Google and Facebook sign-in are simulated by
 * handing the activity or fragment a prebuilt result intent, and FacebookGraph answers the profile
 * request synchronously from its static field.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.RegistrarUsuarioActivity;
import cl.ino.mobile.host.HostRunner;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

/** Log-in, social log-in, password recovery, new user, the tutor's choice of ward. */
@RunWith(HostRunner.class)
public class LoginJobsTest {

    /**
     * Empty fields are rejected by a toast before anything else happens. A wrong password keeps
     * FragmentLogin and shows the error dialog. The right password opens FragmentResumen and
     * stores the account's ficha in the preferences.
     */
    @Test
    public void ingresoConRutYClave() throws Exception {
        MainActivity a = Screens.start();
        a.findViewById(R.id.buttonIngresar).performClick();
        assertEquals("Ingresa tu RUT y contraseña.", ShadowToast.getTextOfLatestToast());

        // The nine typed digits come back with a dash before the last one, and this value also
        // makes the invalid-RUT label visible.
        escribir(a, R.id.edt_rut, "123456784");
        assertEquals("12345678-4", texto(a, R.id.edt_rut));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rutInvalidoMsjLogin).getVisibility());

        ingresar(a, "44444444-4", "otra123");
        assertTrue(Screens.dialog(), Screens.dialog().contains("La contraseña ingresada es incorrecta"));
        assertEquals("FragmentLogin", visible(a));

        ingresar(a, "44444444-4", "clave123");
        assertEquals("FragmentResumen", visible(a));
        assertEquals("1003", prefs().getString("ficha", ""));
    }

    /**
     * An email with no account gets an invitation dialog whose OK button starts
     * RegistrarUsuarioActivity prefilled from the Google profile. An email with an account logs in
     * directly and stores that account's rut.
     */
    @Test
    public void ingresoConGoogle() throws Exception {
        MainActivity a = Screens.start();
        google(a, "valentina.rojas@gmail.com", "Valentina", "Rojas");
        String invitacion = Screens.dialog();
        assertTrue(invitacion, invitacion.contains("No existe una cuenta asociada a") && invitacion.contains("valentina.rojas@gmail.com"));
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        // The intent the dialog started is built into a real activity so that its prefilled fields
        // can be read.
        RegistrarUsuarioActivity registro = Robolectric.buildActivity(RegistrarUsuarioActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Valentina", texto(registro, R.id.nu_nombres));
        assertEquals("valentina.rojas@gmail.com", texto(registro, R.id.nu_email));

        google(a, "tomas.perez@correo.cl", "Tomás", "Pérez");
        assertEquals("FragmentResumen", visible(a));
        assertEquals("22222222-2", prefs().getString("rut", ""));
    }

    /**
     * The Config installs FacebookGraph and instruments GraphRequest so the shadow replaces its
     * executeAsync. An unknown Facebook email is named in a dialog, while a known one logs in and
     * stores its rut.
     */
    @Test
    @Config(shadows = FacebookGraph.class, instrumentedPackages = "com.facebook.GraphRequest")
    public void ingresoConFacebook() throws Exception {
        MainActivity a = Screens.start();
        // The visible fragment is passed because the Facebook result is handed to the login
        // fragment, not to the activity.
        facebook(a.getVisibleFragment(), "10299900000000001", "Valentina Rojas", "valentina.rojas@gmail.com");
        assertTrue(Screens.dialog(), Screens.dialog().contains("valentina.rojas@gmail.com (correo registrado en Facebook)"));

        facebook(a.getVisibleFragment(), "10214500000000044", "Sofía Muñoz", "sofia.munoz@correo.cl");
        assertEquals("FragmentResumen", visible(a));
        assertEquals("44444444-4", prefs().getString("rut", ""));
    }

    @Test
    public void recuperarClavePorCorreoYPorSms() throws Exception {
        MainActivity a = Screens.start();
        a.findViewById(R.id.txtOlvidoClave).performClick();
        assertEquals("Ingresa tu RUT para recuperar tu contraseña.", ShadowToast.getTextOfLatestToast());

        // The options dialog shows the mail and phone only masked. Choosing mail confirms the
        // request, and that address's inbox receives a link containing /cambiarClave/.
        pedirRecuperacion(a, "11111111-1");
        String opciones = Screens.dialog();
        assertTrue(opciones, opciones.contains("an*****@correo.cl") && opciones.contains("+56 9 ****4321"));
        ShadowDialog.getLatestDialog().findViewById(R.id.correo).performClick();
        Screens.settle();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Correo solicitado"));
        assertTrue(enviado("ana.perez@correo.cl").contains("/cambiarClave/"));

        pedirRecuperacion(a, "11111111-1");
        ShadowDialog.getLatestDialog().findViewById(R.id.sms).performClick();
        Screens.settle();
        // After SMS is chosen, the resend button starts disabled with a countdown label, and
        // idling the main looper 61 seconds enables it.
        TextView reenviar = ShadowDialog.getLatestDialog().findViewById(R.id.boton_volver_enviar);
        assertFalse(reenviar.isEnabled());
        assertTrue(reenviar.getText().toString(), reenviar.getText().toString().startsWith("Volver a enviar("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(reenviar.isEnabled());

        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.codigo_verificacion)).setText("000000");
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_enviar_codigo).performClick();
        Screens.settle();
        assertEquals("El código ingresado no es válido", ShadowToast.getTextOfLatestToast());

        // The code is read from the inbox of the phone the masked number stood for.
        nuevaClaveConCodigo(codigoSms("+56987654321"), "nueva123");
        assertEquals("FragmentSeleccionPerfil", visible(a));

        // Logging out and trying both passwords shows that the old one is now rejected and the new
        // one accepted.
        a.cerrarSesion();
        Screens.settle();
        ingresar(a, "11111111-1", "clave123");
        assertTrue(Screens.dialog().contains("La contraseña ingresada es incorrecta"));
        ingresar(a, "11111111-1", "nueva123");
        assertEquals("FragmentSeleccionPerfil", visible(a));
    }

    @Test
    public void registrarNuevoUsuario() throws Exception {
        MainActivity a = Screens.start();
        a.findViewById(R.id.nuevoUsuario).performClick();
        RegistrarUsuarioActivity r = Robolectric.buildActivity(RegistrarUsuarioActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        Screens.settle();
        Spinner codigos = r.findViewById(R.id.nu_telefono_verif);
        // The phone-prefix spinner holds six entries and starts on "9".
        assertEquals(6, codigos.getCount());
        assertEquals("9", codigos.getSelectedItem());

        escribir(r, R.id.nu_rut, "11111111-1");
        escribir(r, R.id.nu_nombres, "Valentina");
        escribir(r, R.id.nu_apellido_paterno, "Rojas");
        escribir(r, R.id.nu_apellido_materno, "Díaz");
        escribir(r, R.id.nu_email, "valentina.rojas@correo.cl");
        escribir(r, R.id.nu_telefono, "9123456");
        // DatePicker months are zero-based, so updateDate(1990, 4, 20) becomes 20/05/1990 in the
        // field.
        r.findViewById(R.id.nu_fecha_nac).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(1990, 4, 20);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20/05/1990", texto(r, R.id.nu_fecha_nac));

        // Checks run in this order: the terms checkbox, then the phone length (seven digits
        // rejected, eight accepted), then the server's duplicate-RUT check.
        r.findViewById(R.id.buttonRegistrar).performClick();
        assertEquals("Para continuar debe aceptar nuestros términos y condiciones", ShadowToast.getTextOfLatestToast());
        r.findViewById(R.id.checkboxTerminosApp).performClick();
        r.findViewById(R.id.buttonRegistrar).performClick();
        assertTrue(Screens.dialog().contains("El telefono del paciente ingresado no es válido"));

        escribir(r, R.id.nu_telefono, "91234567");
        r.findViewById(R.id.buttonRegistrar).performClick();
        Screens.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El RUT ingresado ya tiene una cuenta"));

        // A RUT with no account creates one. Pressing OK finishes the registration activity, and
        // the email inbox gets a message asking the user to create a password.
        escribir(r, R.id.nu_rut, "12345678-5");
        r.findViewById(R.id.buttonRegistrar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().contains("Cuenta creada exitosamente"));
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        assertTrue(r.isFinishing());
        assertTrue(enviado("valentina.rojas@correo.cl").contains("crea tu contraseña"));

        // The new patient sets a password with the SMS code and logs in with it.
        pedirRecuperacion(a, "12345678-5");
        ShadowDialog.getLatestDialog().findViewById(R.id.sms).performClick();
        Screens.settle();
        // The SMS goes to the country code, then the selected prefix 9, then the eight typed
        // digits: +56 + 9 + 91234567 gives +56991234567.
        nuevaClaveConCodigo(codigoSms("+56991234567"), "valen2024");
        assertEquals("FragmentResumen", visible(a));
        assertEquals("1006", prefs().getString("ficha", ""));
    }

    /** The tutor's choice of ward, and what FragmentLogin stores read back by a new launch of the app. */
    @Test
    public void pacienteConPupiloYTutorEligenAQuienAtender() throws Exception {
        // The first account lists two profiles. Picking index 0 stores that patient's ficha. A
        // fresh launch then reopens FragmentResumen directly, showing the logged-in user and the
        // chosen patient, so the choice survives in the preferences.
        MainActivity app = Screens.login("11111111-1", "clave123");
        assertEquals("Tomás Pérez\nAna Pérez\n", Screens.texts(app.findViewById(R.id.perfileslist)));
        Screens.elegir(app, 0);
        assertEquals("FragmentResumen", visible(app));
        assertEquals("1002", prefs().getString("ficha", ""));
        MainActivity deNuevo = Screens.launch();
        assertEquals("FragmentResumen", visible(deNuevo));
        assertEquals("Ana Pérez", texto(deNuevo, R.id.TextView_perfil));
        assertEquals("Paciente: Tomás Pérez", texto(deNuevo, R.id.TextView_pcte_seleccionado));

        // A second account picks index 1. The change-patient icon reopens the same list, and
        // picking index 0 rewrites ficha.
        deNuevo.cerrarSesion();
        Screens.settle();
        ingresar(deNuevo, "33333333-3", "clave123");
        assertEquals("Tomás Pérez\nSofía Muñoz\n", Screens.texts(deNuevo.findViewById(R.id.perfileslist)));
        Screens.elegir(deNuevo, 1);
        assertEquals("1003", prefs().getString("ficha", ""));
        deNuevo = Screens.launch();
        assertEquals("Carlos Muñoz", texto(deNuevo, R.id.TextView_perfil));
        assertEquals("Paciente: Sofía Muñoz", texto(deNuevo, R.id.TextView_pcte_seleccionado));
        deNuevo.findViewById(R.id.imageView_cambiar_paciente_seleccionado).performClick();
        Screens.settle();
        assertEquals("Tomás Pérez\nSofía Muñoz\n", Screens.texts(deNuevo.findViewById(R.id.perfileslist)));
        Screens.elegir(deNuevo, 0);
        assertEquals("1002", prefs().getString("ficha", ""));
    }

    @Test
    public void ingresoEnPantallaHuawei() throws Exception {
        // Registering an installed PackageInfo for the package below, before the activity starts,
        // makes it show FragmentLoginHuawei. Logging in there ends in FragmentResumen just like
        // the other login paths.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        hms.applicationInfo = new ApplicationInfo();
        hms.applicationInfo.packageName = hms.packageName;
        pm.installPackage(hms);
        MainActivity a = Screens.start();
        assertEquals("FragmentLoginHuawei", visible(a));
        ingresar(a, "44444444-4", "clave123");
        assertEquals("FragmentResumen", visible(a));
    }

    // --- what a person does on these screens ---

    /** Types into a field, which then has the focus (Robolectric's activity tracks it apart). */
    static void escribir(Activity a, int id, String texto) {
        a.findViewById(id).requestFocus();
        shadowOf(a).setCurrentFocus(a.findViewById(id));
        ((TextView) a.findViewById(id)).setText(texto);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the simple class name that the tests compare against names such as FragmentResumen.
     */
    static String visible(MainActivity a) {
        return a.getVisibleFragment().getClass().getSimpleName();
    }

    /**
     * Reads the "inoPreferences" file from the Robolectric application, which is where the tests
     * find ficha and rut after a login.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Settling after the click lets the login request and any dialog finish before the caller
     * asserts.
     */
    static void ingresar(MainActivity a, String rut, String clave) throws Exception {
        escribir(a, R.id.edt_rut, rut);
        escribir(a, R.id.edt_password, clave);
        a.findViewById(R.id.buttonIngresar).performClick();
        Screens.settle();
    }

    /**
     * The forgot-password link uses whatever RUT is in edt_rut at that moment. With the field
     * empty it only toasts.
     */
    static void pedirRecuperacion(MainActivity a, String rut) throws Exception {
        escribir(a, R.id.edt_rut, rut);
        a.findViewById(R.id.txtOlvidoClave).performClick();
        Screens.settle();
    }

    /**
     * Expects the latest dialog to be the SMS-code dialog. After a valid code the latest dialog is
     * fetched again, because the password fields and change button belong to the dialog shown
     * next. The change button must be enabled once both fields hold the same password.
     */
    static void nuevaClaveConCodigo(String codigo, String clave) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.codigo_verificacion)).setText(codigo);
        d.findViewById(R.id.boton_enviar_codigo).performClick();
        Screens.settle();
        d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.nuevaContraseña)).setText(clave);
        ((TextView) d.findViewById(R.id.nuevaContraseña2)).setText(clave);
        assertTrue(d.findViewById(R.id.boton_cambiar_contraseña).isEnabled());
        d.findViewById(R.id.boton_cambiar_contraseña).performClick();
        Screens.settle();
    }

    /** The mails and SMS the stand-in sent to an address or a phone, as that inbox would hold them. */
    static String enviado(String destino) throws Exception {
        // The destination is URL-encoded so characters such as @ and + survive as one path
        // segment. getInputStream throws an IOException if the endpoint answers with an error
        // status.
        HttpURLConnection c = (HttpURLConnection) new URL("https://pacientes.clinica.example/__enviados/"
                + URLEncoder.encode(destino, "UTF-8")).openConnection();
        c.setRequestProperty("Connection", "close");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String codigoSms(String fono) throws Exception {
        // Every "es " followed by six digits is matched and the last one is kept, so when an inbox
        // holds several messages the last code in its text wins. Returns null if nothing matches.
        Matcher m = Pattern.compile("es (\\d{6})").matcher(enviado(fono));
        String codigo = null;
        while (m.find()) {
            codigo = m.group(1);
        }
        return codigo;
    }

    /** Taps "Sign in with Google"; the host's sign-in service answers with this account. */
    static void google(MainActivity a, String email, String nombres, String apellidos) throws Exception {
        ((ViewGroup) a.findViewById(R.id.googleSignIn)).getChildAt(0).performClick();
        // The click on the sign-in button's first child starts an activity for result, and that
        // captured intent is answered below with RESULT_OK.
        IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        // The ID token has three dot-separated parts: a fixed header, the claims (iss and email)
        // as unpadded URL-safe Base64, and a fixed last part.
        String claims = new JSONObject().put("iss", "https://accounts.google.com").put("email", email).toString();
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".firma";
        // The account id is "1" followed by the absolute email hash, so a hash of -5 would give
        // "15".
        JSONObject cuenta = new JSONObject().put("id", "1" + Math.abs(email.hashCode())).put("tokenId", idToken)
                .put("email", email).put("givenName", nombres).put("familyName", apellidos)
                .put("displayName", nombres + " " + apellidos).put("expirationTime", "4102444800")
                .put("obfuscatedIdentifier", "x").put("grantedScopes", new JSONArray());
        // zab: the library's own reader of an account in this JSON form (its name is obfuscated).
        Intent respuesta = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(cuenta.toString()));
        // receiveResult routes the answer to onActivityResult using the request code of the
        // captured intent.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, respuesta);
        Screens.settle();
    }

    /** Facebook's log-in result as its activity hands it back to the login screen (request code 64206). */
    static void facebook(Fragment login, String id, String nombre, String email) throws Exception {
        // yo is set before the result is delivered so that the profile request the login code
        // makes gets this user.
        FacebookGraph.yo = new JSONObject().put("id", id).put("name", nombre).put("email", email);
        List<String> permisos = Arrays.asList("public_profile", "email");
        // The token string is the Facebook id with a fixed prefix, issued for the SDK's configured
        // application id.
        AccessToken token = new AccessToken("EAAB" + id, FacebookSdk.getApplicationId(), id, permisos, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        LoginClient.Request pedido = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<>(permisos),
                DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), UUID.randomUUID().toString());
        // The result is placed under the extra key the login fragment reads and delivered straight
        // to that fragment's onActivityResult.
        Intent respuesta = new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(pedido, token));
        login.onActivityResult(64206, Activity.RESULT_OK, respuesta);
        Screens.settle();
    }

    /** The host's Facebook Graph API: "me" answers the profile of the user who logged in. */
    @Implements(GraphRequest.class)
    public static class FacebookGraph {
        /**
         * Shared static state: every intercepted GraphRequest is answered with this object,
         * whatever it asked for. It must be set before any request runs.
         */
        static JSONObject yo;
        @RealObject
        GraphRequest real;

        /**
         * Completes the request's callback synchronously on the calling thread with yo as both the
         * raw and parsed body, and returns no task.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            real.getCallback().onCompleted(new GraphResponse(real, null, yo.toString(), yo));
            return null;
        }
    }
}
