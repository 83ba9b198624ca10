/*
 * Checks the summary screen: upcoming appointments and news after log-in, confirming and
 * cancelling an appointment, and that both persist after a relaunch. It also covers the box-call
 * button and the location feature for today's appointment. Row lookup and beacon setup come from
 * CitasJobsTest helpers, and the StandIn server is reset to end a session.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The summary (code 10): coming appointments, news, confirm and cancel, box call, today's appointment. */
@RunWith(HostRunner.class)
public class ResumenJobTest {

    @Test
    public void summaryShowsAppointmentsAndNewsAndConfirmsAndCancels() throws Exception {
        // This patient's seed has upcoming appointments and a campaign to show.
        MainActivity a = Screens.login("55555555-5", "clave123");
        assertEquals("FragmentResumen", a.getVisibleFragment().getClass().getSimpleName());
        String texts = CitasJobsTest.texts(a);
        assertTrue(texts, texts.contains("Próximas Citas") && texts.contains("Limpieza dental"));
        // The campaign fragment is tagged "INO" and appears on the first launch.
        assertNotNull("campaign shown", a.getSupportFragmentManager().findFragmentByTag("INO"));

        // Rows are looked up again after every change because the list is rebuilt.
        View fila = CitasJobsTest.fila(a, R.id.listViewResumen, "10:00");
        fila.findViewById(R.id.confirmarCita).performClick();
        CitasJobsTest.aceptar();
        assertTrue(ShadowToast.showedToast("La asistencia ha sido confirmada."));
        fila = CitasJobsTest.fila(a, R.id.listViewResumen, "10:00");
        // After confirming, the button turns INVISIBLE, keeping its space in the row.
        assertEquals(View.INVISIBLE, fila.findViewById(R.id.confirmarCita).getVisibility());

        CitasJobsTest.fila(a, R.id.listViewResumen, "Limpieza dental").findViewById(R.id.cancelarCita).performClick();
        CitasJobsTest.aceptar();
        assertTrue(ShadowToast.showedToast("La cita ha sido anulada."));
        assertFalse(CitasJobsTest.texts(a).contains("Limpieza dental"));

        // Started again: the news was recorded as seen, the changes stay.
        MainActivity again = Screens.launch();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("INO"));
        texts = CitasJobsTest.texts(again);
        assertTrue(texts, texts.contains("Control de ortodoncia") && !texts.contains("Limpieza dental"));

        // The session ended on the server's side: the summary closes it and asks to log in again.
        StandIn.reset();
        MainActivity expirada = Screens.launch();
        assertTrue(ShadowToast.showedToast("Token invalido"));
        assertEquals("FragmentLogin", CitasJobsTest.pantallaActual(expirada).getClass().getSimpleName());
    }

    @Test
    public void boxCallAndTodaysAppointment() throws Exception {
        MainActivity a = Screens.login("22222222-2", "clave123");
        a.findViewById(R.id.fab_alerta).performClick();
        Screens.settle();
        // This patient has a pending call, and its text names the box and location.
        assertTrue(Screens.dialog(), Screens.dialog().contains("Diríjase al box 5 (Piso 2, Zona B)"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cerrar_Llamado).performClick();

        // Ana (for herself) has no call and no appointment today: no location tracking.
        a = Screens.login("11111111-1", "clave123");
        Screens.elegir(a, 1);
        a.findViewById(R.id.fab_alerta).performClick();
        Screens.settle();
        assertTrue(ShadowToast.showedToast("No hay llamada a box/caja"));
        a.findViewById(R.id.textViewUbicacionResumen).performClick();
        assertTrue(Screens.dialog(), Screens.dialog().contains("debe tener una cita el dia de hoy"));

        // Sofía has one today: a tap starts looking for where she is in the clinic, by its beacons.
        a = Screens.login("44444444-4", "clave123");
        // A position near the clinic and Bluetooth on are what the location search needs.
        CitasJobsTest.enLaClinica(-33.4265, -70.6107);
        CitasJobsTest.conBluetooth(a);
        a.findViewById(R.id.textViewUbicacionResumen).performClick();
        assertEquals("Estamos detectando tu ubicación...", CitasJobsTest.texto(a, R.id.textViewUbicacionResumen));
        CitasJobsTest.beacons(a, "2", "1");
        // Real time passes so the beacon detection can run before the answer is settled.
        Thread.sleep(3500);
        Screens.settle();
        assertEquals("Estás ubicado en: Recepción", CitasJobsTest.texto(a, R.id.textViewUbicacionResumen));
        // A second tap stops the search and restores the prompt.
        a.findViewById(R.id.textViewUbicacionResumen).performClick();
        assertEquals("Toca aqui para mostrar tu ubicación", CitasJobsTest.texto(a, R.id.textViewUbicacionResumen));
    }
}
