/*
 * Walks the clinic information menu (screen code 60) and the screens its items open, the parking
 * screen and the clinic map, asserting on the texts, toasts, dialogs and intents that result.
 * tocar, cargar and ir differ in how long they wait. ir and tocar only idle the main looper for
 * work already queued, while cargar also calls Screens.settle so the server's answer arrives. The
 * map test sets Bluetooth, location and permissions through shadows and feeds ranging results to
 * the app's beacon notifiers by hand.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;

import java.time.Duration;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clinic information and the screens it opens, parking, the clinic map. */
@RunWith(HostRunner.class)
public class ClinicaJobsTest {

    /** Taps item i of a list or grid of the visible screen; returns the screen it opens. */
    private static Fragment tocar(MainActivity activity, int id, int i) {
        // Looked up in the visible fragment's own view, so the id must belong to the current
        // screen.
        AdapterView<?> list = activity.getVisibleFragment().getView().findViewById(id);
        // The adapter builds the item view with no convertView, so the click works even when the
        // list has no laid-out children. The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Runs the fragment transaction the click queued, so getVisibleFragment returns the new
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getVisibleFragment();
    }

    /** Taps item i and lets the screen it opens load from the server. */
    private static Fragment cargar(MainActivity activity, int id, int i) throws Exception {
        tocar(activity, id, i);
        Screens.settle();
        return activity.getVisibleFragment();
    }

    /** Opens a screen code that shows without the server (the clinic information menu). */
    private static void ir(MainActivity activity, int code) {
        // Switches screens without waiting for any server call.
        activity.openFragment(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String textos(Fragment f) {
        return Screens.texts(f.getView());
    }

    /** A frame of the screen: lays it out as the device does, so spinners report their selection. */
    private static void dibujar(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Idles after layout so the spinner's selection callback runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elegir(MainActivity activity, int spinner, int posicion) {
        ((Spinner) activity.findViewById(spinner)).setSelection(posicion);
        dibujar(activity);
    }

    /**
     * Menu items by position: 8 is staff, 4 questions, 3 tips and 6 social networks.
     */
    @Test
    public void staffPreguntasTipsYRedesSociales() throws Exception {
        MainActivity activity = Screens.login("44444444-4", "clave123");
        ir(activity, 60);
        Fragment staff = cargar(activity, R.id.list, 8);
        assertTrue(textos(staff), textos(staff).contains("Dra. Valentina Rojas Díaz\nOrtodoncista\nUniversidad de Chile"));

        ir(activity, 60);
        cargar(activity, R.id.list, 4);
        // Position 1 of the question list opens that question's answer screen.
        Fragment respuesta = tocar(activity, R.id.list, 1);
        assertEquals("¿Qué hago si se me suelta un bracket?\nGuárdelo y llame a la clínica para agendar una reparación."
                + " No intente pegarlo usted mismo.\n", textos(respuesta));

        ir(activity, 60);
        cargar(activity, R.id.list, 3);
        assertTrue(textos(tocar(activity, R.id.list, 2)).startsWith("Uso de alineadores\nUse sus alineadores"));

        ir(activity, 60);
        tocar(activity, R.id.list, 6).getView().findViewById(R.id.tv_instagram).performClick();
        // The Instagram link starts an intent with the clinic profile's URL.
        assertEquals("https://www.instagram.com/_u/clinica_demo/", shadowOf(activity).getNextStartedActivity().getDataString());

        // The session ended on the server: the FAQ's refusal closes it in the app too.
        StandIn.reset();
        ir(activity, 60);
        assertEquals("FragmentLogin", cargar(activity, R.id.list, 4).getClass().getSimpleName());
        assertEquals("Token invalido", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers clinic data (item 0), the route (item 2) with and without location permission, and
     * the contact form (item 7) with its missing-description check.
     */
    @Test
    public void datosComoLlegarYContacto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Screens.login("44444444-4", "clave123");
        ir(activity, 60);
        Fragment datos = cargar(activity, R.id.list, 0);
        assertTrue(textos(datos), textos(datos).contains("www.clinica.example\nLunes a viernes\n09:00 a 19:00 hrs\n"
                + "Av. Ejemplo 1234\nProvidencia\n+56200000000"));

        // Without the location permission the user refuses: a notice, then back to the menu.
        datos.getView().findViewById(R.id.txt_direccion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers a refusal for request code 1 straight to the screen, as if the user had denied
        // the system prompt.
        activity.getVisibleFragment().onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Screens.dialog().contains("El acceso a la geolocalización es necesario"));
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the permission, the route starts where the device's location service says it is.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-33.45);
        aqui.setLongitude(-70.66);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
        Fragment llegar = tocar(activity, R.id.list, 2);
        assertEquals("https://maps.google.com/maps?saddr=-33.45,-70.66&daddr=-33.43725842260672,-70.57588707716026",
                shadowOf((WebView) llegar.getView().findViewById(R.id.wv_como_llegar)).getLastLoadedUrl());
        assertTrue(textos(llegar).contains("Av. Ejemplo 1234, Santiago"));

        ir(activity, 60);
        Fragment contacto = cargar(activity, R.id.list, 7);
        assertTrue(textos(contacto).startsWith("+56200000000\nLunes a viernes\n09:00 a 19:00 hrs\n"));
        // Picks topic 1 and lays out the screen so the spinner reports it.
        elegir(activity, R.id.spinnerTema, 1);
        activity.findViewById(R.id.btn_enviar).performClick();
        Screens.settle();
        // With a topic but no description, the form is refused with a toast.
        assertEquals("Debe ingresar la descripción de su solicitud", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.edtDescripcion)).setText("Sería útil poder agendar los sábados.");
        activity.findViewById(R.id.btn_enviar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().contains("Tu consulta fue enviada"));
    }

    /**
     * Shows a photo gallery of three images, where item 1 opens in a dialog. Then comes the video
     * grid, whose positions map to sections as described below.
     */
    @Test
    public void galeriasDeFotosYVideos() throws Exception {
        MainActivity activity = Screens.login("44444444-4", "clave123");
        ir(activity, 60);
        Fragment fotos = cargar(activity, R.id.list, 1);
        AdapterView<?> grilla = fotos.getView().findViewById(R.id.gr_galeria_clinica);
        assertEquals(3, grilla.getCount());
        assertEquals("https://pacientes.clinica.example/clinica/img/clinica_foto_2.png", grilla.getAdapter().getItem(1));
        tocar(activity, R.id.gr_galeria_clinica, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the next dialog check does not pick up this one.
        ShadowDialog.getLatestDialog().dismiss();

        // Two sections in rows of 3: header 0-2, videos 3 and 4, header 6-8, video 9.
        ir(activity, 60);
        Fragment videos = cargar(activity, R.id.list, 5);
        assertTrue(textos(videos), textos(videos).startsWith("Tratamientos\n"));
        // Position 9 is the first video of the second section, clinica0003; position 4 is the
        // second video of the first section, clinica0002.
        tocar(activity, R.id.gr_galeria_videos, 9);
        assertEquals("https://www.youtube.com/watch?v=clinica0003", shadowOf(activity).getNextStartedActivity().getDataString());
        tocar(activity, R.id.gr_galeria_videos, 4);
        assertEquals("https://www.youtube.com/watch?v=clinica0002", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Parking (screen code 200): local checks refuse an empty and a wrong-length plate, and the
     * server refuses a duplicate. Then a plate is added, deleted, and a refresh shows the one
     * stored plate again.
     */
    @Test
    public void estacionamientosAgregarYEliminarPatente() throws Exception {
        MainActivity activity = Screens.login("44444444-4", "clave123");
        Screens.open(activity, 200);
        activity.findViewById(R.id.imageViewAdmPatentes).performClick();
        Screens.settle();
        Spinner patentes = activity.findViewById(R.id.spinnerListadoPatentes);
        TextView nueva = activity.findViewById(R.id.edtNuevaPatente);
        assertEquals("12", ((TextView) activity.findViewById(R.id.textViewDisponibilidad)).getText().toString());
        assertEquals(1, patentes.getCount());
        assertEquals("LMNP34", patentes.getItemAtPosition(0));

        activity.findViewById(R.id.buttonAgregarPatente).performClick();
        // No settle needed: these two refusals come before any server call.
        assertEquals("Debe completar todos los campos.", ShadowToast.getTextOfLatestToast());
        nueva.setText("AB12");
        activity.findViewById(R.id.buttonAgregarPatente).performClick();
        assertEquals("La patente debe poseer 6 caracteres.", ShadowToast.getTextOfLatestToast());
        nueva.setText("GHJK21");
        activity.findViewById(R.id.buttonAgregarPatente).performClick();
        Screens.settle();
        // This one needs settle, since the duplicate is only known from the server's answer.
        assertEquals("La patente GHJK21 ya está registrada", ShadowToast.getTextOfLatestToast());

        nueva.setText("RSTU56");
        activity.findViewById(R.id.buttonAgregarPatente).performClick();
        Screens.settle();
        assertEquals("Su nueva patente ha sido agregada exitosamente", ShadowToast.getTextOfLatestToast());
        assertEquals(2, patentes.getCount());
        // Position 1 is the plate just added, so deleting it leaves LMNP34.
        elegir(activity, R.id.spinnerListadoPatentes, 1);
        activity.findViewById(R.id.buttonEliminarPatente).performClick();
        Screens.settle();
        assertEquals("La patente ha sido eliminada exitosamente", ShadowToast.getTextOfLatestToast());

        // Reloading from the server confirms the delete held: one plate again.
        activity.findViewById(R.id.buttonActulizarDatosEstacionamiento).performClick();
        Screens.settle();
        assertEquals(1, patentes.getCount());
        assertEquals("LMNP34", patentes.getItemAtPosition(0));
    }

    /**
     * User 11111111-1 has no appointment today and is refused the map. 44444444-4, with Bluetooth
     * LE, location and permission, sees the detecting message and then a position on floor 2.
     */
    @Test
    public void mapaDeLaClinica() throws Exception {
        // No appointment today: the map is refused and the summary opens.
        MainActivity activity = Screens.login("11111111-1", "clave123");
        Screens.elegir(activity, 1);  // herself
        Screens.open(activity, 2000);
        assertTrue(Screens.dialog().contains("Para acceder al mapa debe tener una cita para hoy"));
        assertEquals("FragmentResumen", activity.getVisibleFragment().getClass().getSimpleName());
        // Logs out so the second login starts a fresh session.
        activity.cerrarSesion();

        // The device has Bluetooth LE switched on, location on and allowed.
        Application app = RuntimeEnvironment.getApplication();
        // Set before the second login so the map screen finds everything enabled when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        activity = Screens.login("44444444-4", "clave123");
        Fragment mapa = Screens.open(activity, 2000);
        assertTrue(textos(mapa).contains("Estamos detectando su ubicación"));

        // The beacon service ranges two of the clinic's beacons; the nearest is the last of equals.
        for (RangeNotifier n : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            // Both beacons have RSSI -60; the screen is asserted to place the user by minor 21,
            // the later of the two.
            n.didRangeBeaconsInRegion(Arrays.asList(baliza(10), baliza(21)), new Region("backgroundRegion", null, null, null));
        }
        Screens.settle();
        Screens.settle();
        // Picasso hands the map images over after its 200 ms batch delay on the device's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textos(mapa), textos(mapa).contains("Estás ubicado en: Sala de espera piso 2"));
        // The floor image has been set, showing the image load finished.
        assertNotNull(((ImageView) mapa.getView().findViewById(R.id.piso)).getDrawable());
        // Leaves the map screen before the test ends.
        ir(activity, 10);
    }

    /**
     * Every beacon gets the same id1, id2 1 and one fixed RSSI, so only the minor tells them
     * apart.
     */
    private static Beacon baliza(int minor) {
        return new Beacon.Builder().setId1("B9407F30-F5F8-466E-AFF9-25556B57FE6D").setId2("1")
                .setId3(String.valueOf(minor)).setTxPower(-59).setRssi(-60).build();
    }
}
