/*
 * Drives MainActivity as a user would for appointments, then asserts on screen texts, toasts,
 * dialogs and started intents. Each test logs in through entrar, opens screens with Screens.open,
 * finds rows by their text with fila and answers dialogs with aceptar. The helpers at the end set
 * up the device through Robolectric shadows: permissions, a simulated location, Bluetooth LE, and
 * beacon ranging results handed straight to the app's notifiers. Timed steps advance the main
 * looper clock with idleFor instead of waiting in real time.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;
import cl.ino.mobile.host.ShadowLocationServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My appointments, booking, the appointment in progress and check-in, rating. */
@RunWith(HostRunner.class)
@Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location.LocationServices")
public class CitasJobsTest {

    /**
     * Patient 44444444-4's list holds reserved and finished appointments. Confirming the 10:00 one
     * hides its confirm button, and cancelling the only appointment of the filtered unit leaves
     * the empty-list message.
     */
    @Test
    public void myAppointmentsConfirmAndCancel() throws Exception {
        MainActivity a = entrar("44444444-4");
        Screens.open(a, 30);
        String texts = texts(a);
        assertTrue(texts, texts.contains("Reservada") && texts.contains("Terminada") && texts.contains("Limpieza dental"));

        fila(a, R.id.ListViewCitas, "10:00").findViewById(R.id.confirmarCita).performClick();
        aceptar();
        assertTrue(ShadowToast.showedToast("La asistencia ha sido confirmada."));
        // fila is called again so the row is read after the list has redrawn with the confirmed
        // state.
        assertEquals(View.GONE, fila(a, R.id.ListViewCitas, "10:00").findViewById(R.id.confirmarCita).getVisibility());

        // Filtered by unit: general dentistry only; its one appointment cancelled.
        ((Spinner) a.findViewById(R.id.spinnerUnidadCita)).setSelection(2);
        // Lets the list reload for the new unit before its texts are read.
        Screens.settle();
        texts = texts(a);
        assertTrue(texts, texts.contains("Limpieza dental") && !texts.contains("Control de ortodoncia"));
        fila(a, R.id.ListViewCitas, "Limpieza dental").findViewById(R.id.cancelarCita).performClick();
        aceptar();
        assertTrue(ShadowToast.showedToast("La cita ha sido anulada."));
        assertTrue(texts(a).contains("No posee citas agendadas"));
    }

    /**
     * Books from a category: the first of three categories presets unit, appointment type and
     * price. The test then picks another day with free hours and confirms, pays and finds the
     * booking listed as reserved.
     */
    @Test
    public void bookByCategoryConfirmAndPay() throws Exception {
        MainActivity a = entrar("44444444-4");
        Screens.open(a, 30);
        a.findViewById(R.id.fab).performClick();
        Screens.settle();
        ListView categorias = a.findViewById(R.id.listaCitas);
        assertEquals(3, categorias.getAdapter().getCount());
        // A null view is enough here, because the list's click listener is reached with position 0
        // either way.
        categorias.performItemClick(null, 0, 0);
        Screens.settle();
        assertEquals("ORTODONCIA", ((Spinner) a.findViewById(R.id.spinnerUnidad)).getSelectedItem());
        assertEquals("Evaluación de ortodoncia", ((Spinner) a.findViewById(R.id.spinnerTipoCita)).getSelectedItem());
        assertEquals("$15000", texto(a, R.id.textViewPrecio));

        // Another day of the grid: its free hours load, the first is chosen.
        String primerDia = texto(a, R.id.textViewFecha);
        ViewGroup dias = a.findViewById(R.id.recyclerViewListadoDeDias);
        // Lays the screen out so the day grid has child views; before layout getChildCount is 0
        // and the loop below would tap nothing.
        pantalla(a);
        // Taps each day from the second onward and stops at the first tap that changes the shown
        // date. If no tap changes it, the assertion below fails.
        for (int i = 1; i < dias.getChildCount() && primerDia.equals(texto(a, R.id.textViewFecha)); i++) {
            dias.getChildAt(i).performClick();
        }
        Screens.settle();
        String fecha = texto(a, R.id.textViewFecha);
        // Captured now so the confirmation, the summary row and the appointment list can all be
        // checked for the same hour.
        String hora = (String) ((Spinner) a.findViewById(R.id.spinnerHorasDisponibles)).getSelectedItem();
        assertFalse(primerDia.equals(fecha));

        a.findViewById(R.id.buttonSolicitarCita).performClick();
        Screens.settle();
        String texts = texts(a);
        assertTrue(texts, texts.contains(getString(R.string.cita_confirmada)) && texts.contains(fecha) && texts.contains(hora)
                && texts.contains("Llegue 10 minutos antes"));

        a.findViewById(R.id.buttonPagar).performClick();
        aceptar();
        assertEquals("FragmentResumen", pantallaActual(a).getClass().getSimpleName());
        // Paying starts another activity whose urlPagoWeb extra ends with the price 15000 shown
        // above, while the app itself returns to the summary.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("urlPagoWeb").endsWith("/15000/1/APP"));
        texts = Screens.texts(fila(a, R.id.listViewResumen, "Evaluación de ortodoncia"));
        assertTrue(texts, texts.contains(fecha) && texts.contains(hora));
        // Back in the list, the new appointment's row is found by its date and must show the type
        // and the reserved state.
        Screens.open(a, 30);
        texts = Screens.texts(fila(a, R.id.ListViewCitas, fecha));
        assertTrue(texts, texts.contains("Evaluación de ortodoncia") && texts.contains("Reservada"));
    }

    /**
     * Opened from the summary's button, the new-appointment screen presets ORTODONCIA. The unit at
     * position 2 has no free hours, so a toast says so, and the request is refused for missing
     * data.
     */
    @Test
    public void bookingRefusedWithoutFreeHour() throws Exception {
        MainActivity a = entrar("44444444-4");
        a.findViewById(R.id.fab).performClick();
        Screens.settle();
        assertEquals("FragmentNuevaCita", pantallaActual(a).getClass().getSimpleName());
        Spinner unidades = a.findViewById(R.id.spinnerUnidad);
        assertEquals("ORTODONCIA", unidades.getSelectedItem());
        unidades.setSelection(2);
        // Layout makes the spinner report the new selection; settle then lets the type and hour
        // lookups answer.
        pantalla(a);
        Screens.settle();
        assertEquals("Evaluación periodontal", ((Spinner) a.findViewById(R.id.spinnerTipoCita)).getSelectedItem());
        assertTrue(ShadowToast.showedToast("Sin horas disponibles"));
        a.findViewById(R.id.buttonSolicitarCita).performClick();
        assertEquals(getString(R.string.msg_datos_obligatorios), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Patient 22222222-2's summary has a 09:30 appointment whose progress button opens the
     * in-progress screen. That screen shows the unit, both locations, 09:40, a pending debt and
     * the early-arrival note.
     */
    @Test
    public void appointmentInProgress() throws Exception {
        MainActivity a = entrar("22222222-2");
        fila(a, R.id.listViewResumen, "09:30").findViewById(R.id.btn_ver_progreso).performClick();
        Screens.settle();
        assertEquals("FragmentCitaEnProceso", pantallaActual(a).getClass().getSimpleName());
        String texts = texts(a);
        assertTrue(texts, texts.contains("Unidad: ORTODONCIA") && texts.contains("Piso 1 / Zona A") && texts.contains("Piso 2 / Zona B")
                && texts.contains("09:40") && texts.contains("Tienes una deuda pendiente de $12.000")
                && texts.contains("Llegaste 10 minutos antes de tu hora"));
        assertEquals("5", texto(a, R.id.textViewNumeroBox));

        a.findViewById(R.id.imageButtonMapaBox).performClick();
        // The map button shows a dialog naming the box location.
        assertTrue(Screens.dialog(), Screens.dialog().contains("Piso 2 / Zona B"));
    }

    /**
     * Checks in by location at the clinic's coordinates. A first attempt is abandoned before its 5
     * s check; a second is confirmed and ends on the in-progress screen, waiting for the cashier.
     */
    @Test
    public void checkInAtTheClinicByLocation() throws Exception {
        MainActivity a = entrar("44444444-4");
        enLaClinica(-33.4265, -70.6107);
        Screens.open(a, 30);
        fila(a, R.id.ListViewCitas, "17:30").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        assertEquals("FragmentRegistrarIngreso", pantallaActual(a).getClass().getSimpleName());
        // Left before the 5 s check: it neither asks nor registers behind the next screen.
        Screens.open(a, 10);
        // Advances the main looper clock by 5 s, so any check still scheduled would run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(Screens.dialog().contains(getString(R.string.msg_confirmar_gps)));
        Screens.open(a, 30);
        fila(a, R.id.ListViewCitas, "17:30").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Screens.dialog(), Screens.dialog().contains(getString(R.string.msg_confirmar_gps)));
        aceptar();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Ingreso exitoso!"));
        aceptar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.settle();
        assertEquals("FragmentCitaEnProceso", pantallaActual(a).getClass().getSimpleName());
        assertTrue(texts(a).contains("Espera el llamado de caja"));
    }

    /**
     * Checks in by beacon: the INGRESO push shows the reminder with the 17:30 time. Then, with
     * Bluetooth on and the device at the clinic, one ranged beacon completes the check-in on floor
     * 1.
     */
    @Test
    public void checkInByBeaconAfterTheReminder() throws Exception {
        MainActivity a = entrar("44444444-4");
        // The push "INGRESO" of today's appointment: the reminder to register on arrival.
        ((AppPacientes) a.getApplication()).agendaNotif.sendParamsPush("60001", "1003", "INGRESO", "Sofía, recuerda tu ingreso");
        Screens.settle();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Recuerda registrar tu ingreso") && Screens.dialog().contains("17:30"));
        aceptar();

        enLaClinica(-33.4265, -70.6107);
        conBluetooth(a);
        fila(a, R.id.listViewResumen, "17:30").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        Screens.settle();
        // Kept so the test can check afterwards that the screen unbinds itself from the beacon
        // manager.
        BeaconConsumer ingreso = (BeaconConsumer) pantallaActual(a);
        // Only works once the screen has registered its range notifier, since beacons hands
        // results to whatever notifiers exist at this moment.
        beacons(a, "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Screens.settle();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Ingreso exitoso!") && Screens.dialog().contains("piso 1"));
        aceptar();
        assertFalse(BeaconManager.getInstanceForApplication(a).isBound(ingreso));  // the scan ends with the screen
    }

    /**
     * Runs the check-in refusals in order: no known location, a position away from the clinic, and
     * an appointment on another day. Finally the screen is left while a request is still in
     * flight.
     */
    @Test
    public void checkInRefusedAwayFromTheClinicOrOnAnotherDay() throws Exception {
        MainActivity a = entrar("44444444-4");
        // Grants permissions only; no location is simulated, so the app cannot place the device.
        conPermisos();  // but the device knows no location yet
        Screens.open(a, 30);
        fila(a, R.id.ListViewCitas, "17:30").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Answers the location confirmation that the 5 s check raised.
        aceptar();
        assertTrue(texts(a), texts(a).contains("No se pudo validar el ingreso"));

        // Coordinates other than the clinic's ones used in the other tests.
        enLaClinica(-33.4489, -70.6693);
        Screens.open(a, 30);
        fila(a, R.id.ListViewCitas, "17:30").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        aceptar();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Debe encontrarse en la clínica para registrar su ingreso"));
        aceptar();
        assertEquals("FragmentResumen", pantallaActual(a).getClass().getSimpleName());

        enLaClinica(-33.4265, -70.6107);
        fila(a, R.id.listViewResumen, "10:00").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        aceptar();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Solo puede registrar su ingreso el día de su cita"));
        aceptar();

        // Left while the check-in is being sent: its answer does not reach the closed screen.
        fila(a, R.id.listViewResumen, "10:00").findViewById(R.id.registrarIngreso).performClick();
        aceptar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Clicks yes without settle, so the check-in request is still pending when screen 30
        // replaces this one. The test passes if the list then stays shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        Screens.open(a, 30);
        assertEquals("FragmentMisCitas", pantallaActual(a).getClass().getSimpleName());
    }

    /**
     * Rates the finished appointment. The rating bar does not go below 1, three ratings and a
     * remark are sent, and the row then shows the grade and hides the rating icon.
     */
    @Test
    public void rateAFinishedAppointment() throws Exception {
        MainActivity a = entrar("44444444-4");
        Screens.open(a, 30);
        View terminada = fila(a, R.id.ListViewCitas, "Terminada");
        assertEquals(View.VISIBLE, terminada.findViewById(R.id.ImageViewCalificarCita).getVisibility());
        terminada.findViewById(R.id.ImageViewCalificarCita).performClick();
        Screens.settle();
        assertEquals("FragmentEvaluacionCita", pantallaActual(a).getClass().getSimpleName());
        assertTrue(texts(a).contains("Evaluación de ortodoncia"));

        RatingBar dentista = a.findViewById(R.id.ratingBarDentista);
        // Setting 0 is asserted to read back as 1, the lowest value the bar keeps.
        dentista.setRating(0);
        assertEquals(1f, dentista.getRating(), 0f);
        ((RatingBar) a.findViewById(R.id.ratingBarRecepcionista)).setRating(4);
        ((RatingBar) a.findViewById(R.id.ratingBarAsistente)).setRating(5);
        dentista.setRating(4);
        ((TextView) a.findViewById(R.id.editTextObservacion)).setText("Muy puntuales");
        a.findViewById(R.id.buttonEvaluar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog(), Screens.dialog().contains(getString(R.string.msg_evaluacion_enviada)));
        aceptar();

        terminada = fila(a, R.id.ListViewCitas, "Terminada");
        // 4.3 matches 13/3 ≈ 4.33, the mean of the ratings 4, 4 and 5 given above, shown to one
        // decimal.
        assertEquals("4.3", ((TextView) terminada.findViewById(R.id.textViewNotaCita)).getText().toString());
        assertEquals(View.GONE, terminada.findViewById(R.id.ImageViewCalificarCita).getVisibility());
    }

    // --- helpers: what a person sees and taps ---

    /** The host's part: a phone with Bluetooth LE, switched on. */
    static void conBluetooth(Activity a) {
        // Both are set: the feature flag says the hardware exists, and the enabled adapter says it
        // is on.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /** The host's part: the clinic's beacons (by minor, the nearest last) come in range of the scan. */
    static void beacons(Activity a, String... minors) {
        List<Beacon> enRango = new ArrayList<>();
        for (String minor : minors) {
            // Signal strength rises with position. For minors "1" and "2" the RSSI is -90, then
            // -70, so the last one listed reads as the nearest. All share the same id1 and id2
            // 100; only the minor differs.
            enRango.add(new Beacon.Builder().setId1("B9407F30-F5F8-466E-AFF9-25556B57FE6D").setId2("100").setId3(minor)
                    .setTxPower(-59).setRssi(-90 + 20 * enRango.size()).build());
        }
        // Results go to every notifier registered with the app's BeaconManager, with a null
        // region; if none is registered, nothing receives them.
        for (RangeNotifier n : BeaconManager.getInstanceForApplication(a).getRangingNotifiers()) {
            n.didRangeBeaconsInRegion(enRango, null);
        }
    }

    /** The host's part: the location and Bluetooth permissions granted. */
    static void conPermisos() {
        // Grants both location permissions and the Bluetooth scan and connect ones together, so a
        // test using this cannot tell which of them the app checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The host's part: location permission granted, location on and the device at these coordinates. */
    static void enLaClinica(double lat, double lng) {
        // Grants permissions first, so the app's location request is allowed.
        conPermisos();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** Logs in and closes the news the summary shows first, if any. */
    static MainActivity entrar(String rut) throws Exception {
        MainActivity a = Screens.login(rut, "clave123");
        // The news is looked up by its fragment tag INO; when none is shown, the activity is
        // returned as is.
        Fragment noticia = a.getSupportFragmentManager().findFragmentByTag("INO");
        if (noticia != null) {
            noticia.getView().findViewById(R.id.btnCerrarNoticias).performClick();
            Screens.settle();
        }
        return a;
    }

    static Fragment pantallaActual(MainActivity a) {
        // The fragment in the content_main container is the screen currently shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Lays the screen out as a device would before one looks at it. */
    static View pantalla(Activity a) {
        View root = a.getWindow().getDecorView();
        // Lays out at exactly 1080 by 1920 pixels, the size AppHost draws at. List and grid views
        // create their row views only during layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    static String texts(Activity a) {
        return Screens.texts(pantalla(a));
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row of a list that shows the text. */
    static View fila(Activity a, int lista, String texto) {
        // Laid out first so the list has row views; only the rows this layout creates, those on
        // screen, are searched.
        pantalla(a);
        ViewGroup l = a.findViewById(lista);
        for (int i = 0; i < l.getChildCount(); i++) {
            if (Screens.texts(l.getChildAt(i)).contains(texto)) {
                return l.getChildAt(i);
            }
        }
        // The failure message lists every text in the list, to show which rows there were.
        throw new AssertionError("no row with " + texto + " in:\n" + Screens.texts(l));
    }

    /** Answers yes to the dialog shown last and lets the app's call come back. */
    static void aceptar() throws Exception {
        // Always acts on the most recent dialog, so this must be called right after the intended
        // dialog is shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        Screens.settle();
    }
}
