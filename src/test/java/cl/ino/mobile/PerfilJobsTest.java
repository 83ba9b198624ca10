/*
 * Exercises profile editing, password change, photo upload, Facebook linking, the notification
 * list, OneSignal pushes, lost connection and the rating prompt, all against the StandIn server.
 * Each test starts with Screens.login, which resets the server data, then drives MainActivity's
 * views. After each action it calls Screens.settle so that network answers reach the main thread
 * before toasts, dialog texts or the visible fragment are checked. GraphHost answers Graph
 * requests at once with the static JSON that facebook sets, and PlayStoreHost counts review
 * launches. The push helpers build OneSignal objects by reflection and pass them to the handlers
 * the app left in OneSignal's static fields.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.PushUrlActivity;
import cl.ino.mobile.host.HostRunner;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationController;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, notifications, pushes, connectivity and rating. */
@RunWith(HostRunner.class)
@Config(shadows = {PerfilJobsTest.GraphHost.class})
public class PerfilJobsTest {

    /** Facebook's Graph API is the host's part: /me answers with the signed-in account. */
    @Implements(GraphRequest.class)
    public static class GraphHost {
        /**
         * Static, so it is shared by every request and every test; facebook must set it before any
         * Graph request runs, because a null here makes executeAsync throw.
         */
        static JSONObject me;
        @RealObject
        GraphRequest real;

        /**
         * Runs the request's callback on the calling thread instead of in the background, so the
         * /me answer has reached the app before onActivityResult returns.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // The same JSON is passed as both the raw body and the parsed object, with no error,
            // so the app sees a successful /me answer.
            real.getCallback().onCompleted(new GraphResponse(real, null, me.toString(), me));
            return null;
        }
    }

    /** What Facebook's log-in hands back to the app: a token of that account, then its /me. */
    static void facebook(MainActivity a, String id, String token, String nombre, String email) throws Exception {
        // The id set here must match the id in the token below, because the app compares the Graph
        // answer with the account it has linked.
        GraphHost.me = new JSONObject().put("id", id).put("name", nombre).put("email", email);
        // Asks for public_profile and email, and the token below reuses exactly these permissions
        // through req.getPermissions().
        LoginClient.Request req = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("public_profile", "email")), DefaultAudience.FRIENDS, "rerequest",
                a.getString(R.string.facebook_app_id), "e2e");
        AccessToken at = new AccessToken(token, a.getString(R.string.facebook_app_id), id,
                req.getPermissions(), null, null, null, null, null, null);
        // Wraps the token result under the extra key that Facebook's login fragment reads, so the
        // SDK treats it as a completed log-in.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.createTokenResult(req, at));
        // Delivers the result straight to the activity, as if the log-in screen had returned
        // RESULT_OK.
        a.onActivityResult(64206, Activity.RESULT_OK, data);
        // Lets the Graph callback and any server calls it triggers finish before the caller checks
        // dialogs.
        Screens.settle();
    }

    // Acts on the dialog shown last, so it must be called only while the expected dialog is on
    // top.
    static void pulsarOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
    }

    // Returns the latest toast ever shown, so each step that checks it must itself show a toast.
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Navigates through the drawer item rather than a screen code; the returned root view belongs
    // to the newly shown fragment and replaces any view held before.
    static View perfil(MainActivity a) throws Exception {
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.perfil));
        Screens.settle();
        return a.getVisibleFragment().getView();
    }

    /** Own data from the server, edited and saved (a refusal first), e-mail changed from the drawer. */
    @Test
    public void editaDatosYCambiaCorreo() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        View v = perfil(a);
        // The seeded profile appears as consecutive visible texts in layout order, one per line,
        // as Screens.texts joins them.
        assertTrue(Screens.texts(v).contains("Sofía\nMuñoz Lagos\n44444444-4\n1003\nsofia.munoz@correo.cl\n9\n87654323"));
        ((TextView) v.findViewById(R.id.edtEmail)).setText("sofia@correo");
        v.findViewById(R.id.buttonActualizar).performClick();
        Screens.settle();
        // The malformed address is refused with a toast, and the fields keep what was typed, so
        // only they need correcting next.
        assertEquals("El correo ingresado no es válido", toast());
        ((TextView) v.findViewById(R.id.edtEmail)).setText("sofia.munoz@gmail.com");
        ((TextView) v.findViewById(R.id.edtMovil)).setText("98765432");
        ((Spinner) v.findViewById(R.id.spinnerCodigoArea)).setSelection(2);
        // Settles after the spinner change so its selection listener has run before saving.
        Screens.settle();
        v.findViewById(R.id.buttonActualizar).performClick();
        Screens.settle();
        assertEquals("Datos actualizados correctamente", toast());
        // Leaving for screen 90 and then reopening the profile makes the values come back from the
        // server instead of from the still-filled fields.
        Screens.open(a, 90);
        String datos = Screens.texts(perfil(a));
        assertTrue(datos, datos.contains("sofia.munoz@gmail.com\n") && datos.contains("\n98765432\n"));
        // Spinner position 2 is the entry "32"; saving also stores it under codigoArea in the
        // inoPreferences preferences.
        assertEquals("32", a.getSharedPreferences("inoPreferences", 0).getString("codigoArea", ""));
        assertEquals("32", ((Spinner) a.findViewById(R.id.spinnerCodigoArea)).getSelectedItem());

        // modalCorreo first asserts that Google is linked, which is what makes the change-e-mail
        // modal appear.
        Dialog modal = modalCorreo(a);
        ((TextView) modal.findViewById(R.id.nuevo_correo)).setText("sofia@correo");
        // The change button stays disabled while the typed address is invalid, so no request can
        // be sent with it.
        assertFalse(modal.findViewById(R.id.boton_cambiar_correo).isEnabled());
        cambiarCorreo(modal, "sofia.m@gmail.com");
        Screens.open(a, 90);
        assertTrue(Screens.texts(perfil(a)).contains("sofia.m@gmail.com"));

        // Her tutor, with her chosen, changes it too.
        a.cerrarSesion();
        // Lets the log-out finish so the login screen's fields exist for ingresar.
        Screens.settle();
        // Uses ingresar and not Screens.login, so the server keeps the e-mail change made above.
        ingresar(a, "33333333-3", "clave123");
        // Row 1 of the profile choice is Sofía under this tutor.
        Screens.elegir(a, 1);
        perfil(a);
        cambiarCorreo(modalCorreo(a), "sofia.m@correo.cl");
        Screens.open(a, 90);
        assertTrue(Screens.texts(perfil(a)).contains("sofia.m@correo.cl"));
    }

    /** Vincular cuentas, then Google while it is linked: the change-e-mail modal. */
    static Dialog modalCorreo(MainActivity a) throws Exception {
        // Opens the linked-accounts dialog from the drawer button.
        a.findViewById(R.id.buttonVincularCuentas).performClick();
        Screens.settle();
        TextView google = ShadowDialog.getLatestDialog().findViewById(R.id.vincularGoogle);
        // The button reads "Desvincular" only while Google is linked.
        assertEquals("Desvincular \nGoogle", google.getText().toString());
        google.performClick();
        pulsarOk();
        // After OK the latest dialog is the change-e-mail modal, not the confirmation that was
        // just dismissed.
        return ShadowDialog.getLatestDialog();
    }

    // Types the address, taps change, waits for the server and asserts the success dialog.
    static void cambiarCorreo(Dialog modal, String correo) throws Exception {
        ((TextView) modal.findViewById(R.id.nuevo_correo)).setText(correo);
        modal.findViewById(R.id.boton_cambiar_correo).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().contains("Los datos han sido modificados exitosamente"));
    }

    // Logs in on an existing activity without resetting the server, so earlier changes are kept.
    static void ingresar(MainActivity a, String rut, String clave) throws Exception {
        ((TextView) a.findViewById(R.id.edt_rut)).setText(rut);
        ((TextView) a.findViewById(R.id.edt_password)).setText(clave);
        a.findViewById(R.id.buttonIngresar).performClick();
        Screens.settle();
    }

    // When servidor is false the screen answers without a server round trip, so no settle is
    // needed; the toast is read right after the tap in either case.
    static String cambiar(View v, String actual, String nueva, String repetir, boolean servidor) throws Exception {
        ((TextView) v.findViewById(R.id.edtClaveActual)).setText(actual);
        ((TextView) v.findViewById(R.id.edtNuevaClave)).setText(nueva);
        ((TextView) v.findViewById(R.id.edtRepetirClave)).setText(repetir);
        v.findViewById(R.id.buttonCambiarClave).performClick();
        if (servidor) {
            Screens.settle();
        }
        return toast();
    }

    /** Change of password (the screen's checks, a refusal, then saved), log out, log in with it. */
    @Test
    public void cambiaClaveYCierraSesion() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        perfil(a).findViewById(R.id.imageViewCambioClave).performClick();
        Screens.settle();
        View v = a.getVisibleFragment().getView();
        // An empty current password stops the check before any comparison.
        assertEquals("Debe completar todos los campos.", cambiar(v, "", "nueva123", "nueva123", false));
        // The current password is compared with the one used to log in, here clave123.
        assertEquals("Clave no coincide con la actual.", cambiar(v, "otra123", "nueva123", "nueva123", false));
        assertEquals("No coincide la nueva contraseña.", cambiar(v, "clave123", "nueva123", "nueva124", false));
        // The comparison is case-sensitive: "Nueva123" and "nueva123" differ.
        assertEquals("No coincide la nueva contraseña.", cambiar(v, "clave123", "Nueva123", "nueva123", false));
        // "abc" has 3 characters, fewer than 6; like the saving case, this one is waited on with
        // settle.
        assertEquals("La nueva contraseña debe tener al menos 6 caracteres", cambiar(v, "clave123", "abc", "abc", true));
        assertEquals("Contraseña actualizada correctamente", cambiar(v, "clave123", "nueva123", "nueva123", true));

        // The log-out button is reached by reloading the profile, because the password screen
        // replaced it.
        perfil(a).findViewById(R.id.buttonCerrar).performClick();
        Screens.settle();
        assertEquals("FragmentLogin", a.getVisibleFragment().getClass().getSimpleName());
        // Logging in with nueva123 proves the server stored the new password.
        ingresar(a, "44444444-4", "nueva123");
        assertEquals("FragmentResumen", a.getVisibleFragment().getClass().getSimpleName());
    }

    /** A new photo from the camera (the host's part) is uploaded and shown from the server; parking. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void subeFotoYAbreEstacionamientos() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the app's camera intent resolves
        // in the shadow package manager.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.android.camera";
        camara.activityInfo.name = "Camara";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        perfil(a).findViewById(R.id.imageViewCambioFoto).performClick();
        // A 64 by 40 blue bitmap; real pixel data depends on the NATIVE graphics mode this test
        // declares.
        Bitmap foto = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.BLUE);
        // Answers the started-for-result camera intent with the bitmap in the "data" extra, which
        // is where a thumbnail capture returns it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", foto));
        Screens.settle();
        assertEquals("Foto de perfil actualizada", toast());
        View v = a.getVisibleFragment().getView();
        v.findViewById(R.id.buttonCerrar).performClick();
        // Only the main looper is idled, which is enough for the log-out to switch screens before
        // ingresar types.
        shadowOf(Looper.getMainLooper()).idle();
        ingresar(a, "44444444-4", "clave123");
        v = perfil(a);
        // A width of 64 after logging in again shows that the image was loaded back from the
        // server at the uploaded size.
        assertEquals(64, ((ImageView) v.findViewById(R.id.imageView_perfil)).getDrawable().getIntrinsicWidth());

        // The parking-plates item on the profile opens the parking administration screen.
        v.findViewById(R.id.imageViewAdmPatentes).performClick();
        Screens.settle();
        assertEquals("FragmentAdminEstacionamientos", a.getVisibleFragment().getClass().getSimpleName());
    }

    /** From the drawer's accounts dialog, unlink Facebook (another account's refused first), link it again. */
    @Test
    public void desvinculaYVinculaFacebook() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        a.findViewById(R.id.buttonVincularCuentas).performClick();
        Screens.settle();
        Dialog rrss = ShadowDialog.getLatestDialog();
        View vincular = rrss.findViewById(R.id.vincularFacebook);
        View desvincular = rrss.findViewById(R.id.desvincularFacebook);
        // Facebook starts linked, so only the unlink button is visible.
        assertEquals(View.VISIBLE, desvincular.getVisibility());
        assertEquals(View.GONE, vincular.getVisibility());
        desvincular.performClick();
        pulsarOk();
        // An account whose id differs from the linked one is refused and nothing changes.
        facebook(a, "10215550002", "EAAGfbOtra02", "Otra Cuenta", "otra.cuenta@facebook.com");
        assertTrue(Screens.dialog().contains("no corresponde a la que está vinculada"));
        pulsarOk();

        // The same dialog and buttons are reused, because the refusal did not close the accounts
        // dialog.
        desvincular.performClick();
        pulsarOk();
        facebook(a, "10214500000000044", "EAAGfbSofia01", "Sofía Muñoz", "sofia@facebook.com");
        // A matching id leads to a confirmation naming the account from /me.
        assertTrue(Screens.dialog().contains("desvincular la cuenta: Sofía Muñoz"));
        pulsarOk();
        // Settles after OK so the server's unlink answer arrives.
        Screens.settle();
        assertTrue(Screens.dialog().contains("Sofía Muñoz fue desvinculada de tu cuenta"));
        // The two buttons swap visibility once unlinking succeeds.
        assertEquals(View.VISIBLE, vincular.getVisibility());
        assertEquals(View.GONE, desvincular.getVisibility());

        // Linking again follows the same log-in path with the same account.
        vincular.performClick();
        pulsarOk();
        facebook(a, "10214500000000044", "EAAGfbSofia01", "Sofía Muñoz", "sofia@facebook.com");
        assertTrue(Screens.dialog().contains("Sofía Muñoz fue vinculada a tu cuenta"));
        assertEquals(View.VISIBLE, desvincular.getVisibility());
    }

    // Reads the list from whichever fragment is visible, so the notifications screen must be
    // showing.
    static ListView notificaciones(MainActivity a) {
        return a.getVisibleFragment().getView().findViewById(R.id.listNotificaciones_listado);
    }

    // Sends only an ACTION_DOWN at the view's origin, which is the event the read checkbox reacts
    // to in these tests.
    static void tocar(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The toolbar's item opens the patient's notifications; marking one read reaches the server. */
    @Test
    public void listaYMarcaNotificacionLeida() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        // The toolbar's settings item opens the notifications screen.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Screens.settle();
        ListView lista = notificaciones(a);
        assertEquals(2, lista.getCount());
        // A null convertView makes the adapter build a fresh row, so its texts and checkbox state
        // come straight from the data.
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Recuerde su control de ortodoncia del próximo martes.\nmartes 12 de marzo de 2024\n", Screens.texts(fila));
        // The second seeded notification is already read.
        assertTrue(((CheckBox) lista.getAdapter().getView(1, null, lista).findViewById(R.id.checkNotify)).isChecked());
        CheckBox leida = fila.findViewById(R.id.checkNotify);
        assertFalse(leida.isChecked());
        tocar(leida);
        Screens.settle();
        assertEquals("Notificación leida", toast());

        // Going to screen 10 and back to 90 reloads the list from the server.
        Screens.open(a, 10);
        Screens.open(a, 90);
        lista = notificaciones(a);
        leida = lista.getAdapter().getView(0, null, lista).findViewById(R.id.checkNotify);
        // A notification that has been read shows checked and disabled, so it cannot be unmarked.
        assertTrue(leida.isChecked() && !leida.isEnabled());
    }

    /** Notifications: none shows the server's message; an ended session is refused and logs out. */
    @Test
    public void sinNotificacionesYSesionTerminada() throws Exception {
        // This user's seeded data has no notifications.
        MainActivity a = Screens.login("22222222-2", "clave123");
        Screens.open(a, 90);
        assertEquals(0, notificaciones(a).getCount());
        assertEquals("No tienes notificaciones", ((TextView) a.findViewById(R.id.textViewEmptyState)).getText().toString());

        perfil(a).findViewById(R.id.buttonCerrar).performClick();
        // Idles just the main looper so the log-out completes before logging in again.
        shadowOf(Looper.getMainLooper()).idle();
        ingresar(a, "44444444-4", "clave123");
        Screens.open(a, 90);
        // Resets the server data with the list already on screen, so the next call carries a token
        // the server rejects, as the asserts show.
        StandIn.reset();
        ListView lista = notificaciones(a);
        tocar(lista.getAdapter().getView(0, null, lista).findViewById(R.id.checkNotify));
        Screens.settle();
        // The rejection is shown as a toast and the app returns to the login screen.
        assertEquals("Token invalido", toast());
        assertEquals("FragmentLogin", a.getVisibleFragment().getClass().getSimpleName());
    }

    /** A push as OneSignal's SDK parses it from the message's payload ("custom": id, data, launch URL). */
    static OSNotification push(String cuerpo, String url, JSONObject datos) throws Exception {
        // Each push gets a fresh random id; putOpt leaves out "u" when url is null, so such a push
        // has no launch URL.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString()).put("a", datos).putOpt("u", url);
        // "custom" is added as a JSON string, not a nested object, matching how the payload
        // carries it.
        JSONObject payload = new JSONObject().put("alert", cuerpo).put("title", "Clínica").put("custom", custom.toString());
        // The constructor is not public, hence the reflective access.
        Constructor<OSNotification> c = OSNotification.class.getDeclaredConstructor(JSONObject.class);
        c.setAccessible(true);
        return c.newInstance(payload);
    }

    // Reads a static field of OneSignal by name; get(null) works only because the field is static.
    static Object campo(String nombre) throws Exception {
        Field f = OneSignal.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(null);
    }

    /** OneSignal hands a push received while the app runs to the extension that the manifest names. */
    static void recibir(OSNotification n) throws Exception {
        // Invoked reflectively with the application so that OneSignal loads the app's service
        // extension and registers its received handler.
        Method setup = OSNotificationController.class.getDeclaredMethod("setupNotificationServiceExtension", Context.class);
        setup.setAccessible(true);
        setup.invoke(null, RuntimeEnvironment.getApplication());
        // The event is built with a null controller.
        Constructor<OSNotificationReceivedEvent> e = OSNotificationReceivedEvent.class
                .getDeclaredConstructor(OSNotificationController.class, OSNotification.class);
        e.setAccessible(true);
        ((OneSignal.OSRemoteNotificationReceivedHandler) campo("remoteNotificationReceivedHandler"))
                .remoteNotificationReceived(RuntimeEnvironment.getApplication(), e.newInstance(null, n));
        // Lets the app's handler show its dialog or start its activity.
        Screens.settle();
    }

    /** OneSignal hands a tapped push to the app's opened handler. */
    static void abrir(OSNotification n) throws Exception {
        ((OneSignal.OSNotificationOpenedHandler) campo("notificationOpenedHandler")).notificationOpened(
                new OSNotificationOpenedResult(n, new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));
        Screens.settle();
    }

    // Each call takes the next started activity from the application's queue, so a second call
    // would return a later one.
    static Intent iniciada() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Pushes received while the app runs: a box call, a plain message, a page. */
    @Test
    public void recibePushes() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        // A LLAMADO with an idAgenda is shown as a box-call dialog with the message.
        recibir(push("Diríjase al box 3.", null, new JSONObject().put("accion", "LLAMADO").put("ficha", "1003").put("idAgenda", "7001")));
        assertTrue(Screens.dialog().contains("Diríjase al box 3."));
        recibir(push("Su presupuesto está listo.", null, new JSONObject().put("ficha", "1003")));
        // Without "accion" the push is shown in a dialog titled "Notificación".
        assertTrue(Screens.dialog().contains("Notificación\nSu presupuesto está listo."));
        // An achievement's push is a plain notice, and a box call after it is still a box call.
        recibir(push("Ganaste un logro.", null, new JSONObject().put("accion", "LOGRO").put("ficha", "1003")));
        assertTrue(Screens.dialog().contains("Notificación\nGanaste un logro."));
        recibir(push("Diríjase al box 4.", null, new JSONObject().put("accion", "LLAMADO").put("ficha", "1003").put("idAgenda", "7001")));
        String llamado = Screens.dialog();
        // The box-call dialog has no "Notificación" title, which tells it apart from the plain
        // notice.
        assertTrue(llamado, llamado.contains("Diríjase al box 4.") && !llamado.contains("Notificación"));

        // A push with a launch URL and empty data starts PushUrlActivity instead of showing a
        // dialog.
        recibir(push("Conozca nuestra nueva sede", "https://pacientes.clinica.example/sede", new JSONObject()));
        Intent pagina = iniciada();
        assertEquals(PushUrlActivity.class.getName(), pagina.getComponent().getClassName());
        // Builds the activity from the started intent so it reads the same extras.
        WebView web = Robolectric.buildActivity(PushUrlActivity.class, pagina).setup().get().findViewById(R.id.web_view);
        assertEquals("https://pacientes.clinica.example/sede", shadowOf(web).getLastLoadedUrl());
    }

    /** Tapped pushes routed by their "accion": redemption, link, plain, others. */
    @Test
    public void abrePushesSegunAccion() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        // CANJE opens the catalog screen.
        abrir(push("Su canje está listo para retiro.", null, new JSONObject().put("accion", "CANJE").put("ficha", "1003")));
        assertEquals("FragmentCatalogo", a.getVisibleFragment().getClass().getSimpleName());
        abrir(push("Responda nuestra encuesta", null, new JSONObject().put("accion", "LINK").put("link", "https://pacientes.clinica.example/encuesta")));
        // LINK passes its "link" value to the started activity as the urlPush extra.
        assertEquals("https://pacientes.clinica.example/encuesta", iniciada().getStringExtra("urlPush"));
        abrir(push("Gracias por su visita.", null, new JSONObject().put("accion", "").put("ficha", "1003")));
        // An empty accion opens the notifications screen and shows the message in a dialog.
        assertEquals("FragmentNotificaciones", a.getVisibleFragment().getClass().getSimpleName());
        assertTrue(Screens.dialog().contains("Gracias por su visita."));
        // Dismissed so that later checks do not find this dialog still showing.
        ShadowDialog.getLatestDialog().dismiss();
        abrir(push("Nueva campaña", null, new JSONObject().put("accion", "CAMPANIA").put("ficha", "1003").put("idAgenda", "0")));
        // CAMPANIA leads to the summary screen.
        assertEquals("FragmentResumen", a.getVisibleFragment().getClass().getSimpleName());
    }

    /** The Play Store is the host's part: play core's FakeReviewManager stands for it, counting launches. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayStoreHost {
        /**
         * Static and shared across tests; the test resets it to 0 before the action it measures.
         */
        static int lanzadas;

        @Implementation
        protected static ReviewManager create(Context c) {
            // Counts each launch, then lets the fake review manager complete the flow as usual.
            return new FakeReviewManager(c) {
                @Override
                public com.google.android.play.core.tasks.Task<Void> launchReviewFlow(Activity act, ReviewInfo info) {
                    lanzadas++;
                    return super.launchReviewFlow(act, info);
                }
            };
        }
    }

    /** A lost connection is told (and a screen opened offline says so); the rating prompt. */
    @Test
    @Config(shadows = {PlayStoreHost.class})
    public void avisaSinConexionYPideCalificacion() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Kept so the original network can be restored later.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast makes the app's connectivity receiver run; idling the main looper delivers
        // it.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sin conexión a internet", toast());
        // A screen opened while offline shows the no-internet text in its empty state instead of
        // loading.
        Screens.open(a, 90);
        assertEquals(a.getString(R.string.internetUtility_noInternet_mensaje),
                ((TextView) a.findViewById(R.id.textViewEmptyState)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The message after reconnecting depends on the restored network's type: WIFI gives the
        // first text, anything else the second.
        assertEquals(wifi.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI habilitado" : "Datos móviles habilitado", toast());

        PlayStoreHost.lanzadas = 0;
        // Opening screen 1001 asks for a rating and launches the review flow exactly once.
        Screens.open(a, 1001);
        assertEquals(1, PlayStoreHost.lanzadas);
    }
}
