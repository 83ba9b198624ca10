/*
 * Drives the teleorthodontics screen, reached through drawer code 2002. Each test logs a patient
 * in with Screens.login and then moves through the TabLayout pages and the chat lists by clicks.
 * After each click it calls Screens.settle so that pending work and replies finish before any
 * check. Fragments are looked up by class through the nested fragment managers, because the pager
 * hosts its pages as child fragments. Results are read from toasts, dialogs, started intents and
 * list adapters. servidor reads the server's state back with the session's token, to confirm what
 * a screen changed.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cl.ino.mobile.activity.CameraActivity;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.fragments.Fragment3dTeleortodoncia;
import cl.ino.mobile.fragments.FragmentAlineadoresEnProceso;
import cl.ino.mobile.fragments.FragmentAlineadoresTerminados;
import cl.ino.mobile.fragments.FragmentBitacora;
import cl.ino.mobile.fragments.FragmentBitacoraHistorico;
import cl.ino.mobile.fragments.FragmentDetalleChat;
import cl.ino.mobile.fragments.FragmentFAQ;
import cl.ino.mobile.fragments.FragmentHomeTeleortodoncia;
import cl.ino.mobile.fragments.FragmentPreguntasTeleortodoncia;
import cl.ino.mobile.host.HostRunner;
import cl.ino.mobile.model.Chat;
import cl.ino.mobile.model.Solicitud;

import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Teleorthodontics and the chat with the clinic, from the drawer's code 2002. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeleortodonciaJobsTest {

    @Test
    public void job24ResumenAlineadoresYPreguntas() throws Exception {
        // This patient's data has a treatment, open chats, finished aligners and earlier
        // questions, which the counts below expect.
        MainActivity a = Screens.login("44444444-4", "clave123");
        TabLayout tabs = Screens.open(a, 2002).getView().findViewById(R.id.tab_teleortodoncia);
        // Each page is looked up only after its tab is selected and settled, because find returns
        // visible fragments only.
        assertEquals(5, tabs.getTabCount());

        tab(tabs, 1);
        String home = Screens.texts(find(a, FragmentHomeTeleortodoncia.class).getView());
        // The page's full text is the failure message, so a failed check shows what the page
        // actually said.
        assertTrue(home, home.contains("3/12") && home.contains("15/12/2026") && home.contains("Próxima cita: 26/01/2027"));
        tab(tabs, 2);
        String enProceso = Screens.texts(find(a, FragmentAlineadoresEnProceso.class).getView());
        assertTrue(enProceso, enProceso.contains("Alineador N°4A") && enProceso.contains("En fabricación"));
        // The finished-aligner list is visible on the same tab as the in-process one, so it is
        // checked without another tab change.
        assertEquals(6, list(find(a, FragmentAlineadoresTerminados.class), R.id.listaAlineadores).getCount());

        tab(tabs, 3);
        Fragment preguntas = find(a, FragmentPreguntasTeleortodoncia.class);
        preguntas.getView().findViewById(R.id.btnFono).performClick();
        // The phone button starts ACTION_DIAL, which opens the dialer with the number filled in
        // rather than placing the call; the number arrives URI-encoded in the data.
        Intent llamada = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:%2B56200000024", llamada.getDataString());
        preguntas.getView().findViewById(R.id.btn_enviar_mensaje).performClick();
        // An empty question is refused with a toast.
        Screens.settle();
        assertEquals("Debe ingresar su pregunta", ShadowToast.getTextOfLatestToast());
        ((TextView) preguntas.getView().findViewById(R.id.descripcionPregunta)).setText("¿Puedo usar enjuague bucal?");
        preguntas.getView().findViewById(R.id.btn_enviar_mensaje).performClick();
        Screens.settle();
        // dialogos joins the text of every dialog still showing, so the confirmation is found
        // whichever dialog opened last.
        assertTrue(dialogos().contains("Su pregunta ha sido ingresada"));
        ListView solicitudes = list(preguntas, R.id.listaSolicitudes);
        // After sending, the list holds 3 requests, with the new question at position 0.
        assertEquals(3, solicitudes.getCount());
        assertEquals("¿Puedo usar enjuague bucal?", ((Solicitud) solicitudes.getItemAtPosition(0)).getDescripcion());

        tab(tabs, 4);  // after the questions tab the pages stay this screen's own
        // The 3D page's parent manager must be the visible screen's child manager, that is, the
        // tabs' pager, and not the activity's manager.
        assertEquals(a.getVisibleFragment().getChildFragmentManager(), find(a, Fragment3dTeleortodoncia.class).getParentFragmentManager());
    }

    @Test
    public void job24VideosYPreguntasFrecuentes() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        // Tab 3 also shows FragmentFAQ, which is found visible next to the questions page.
        tab(Screens.open(a, 2002).getView().findViewById(R.id.tab_teleortodoncia), 3);
        Fragment faq = find(a, FragmentFAQ.class);
        ListView videos = list(faq, R.id.listVideosTO);
        assertEquals(3, videos.getCount());
        // The row view for position 1 is built from the adapter and clicked directly, because the
        // row's own click handler starts the video intent.
        videos.getAdapter().getView(1, null, videos).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // Only the end of the file name is checked, so the host part of the address stays out of
        // the test.
        assertTrue(video.getDataString(), video.getDataString().endsWith("/tele_limpieza.mp4"));

        ListView preguntas = list(faq, R.id.listFaqTO);
        assertEquals(3, preguntas.getCount());
        // Tapping a question replaces the tabs with its answer screen as the visible fragment.
        click(preguntas, 1);
        assertEquals("FragmentPreguntasRespuestaTO", a.getVisibleFragment().getClass().getSimpleName());
        assertTrue(Screens.texts(a.getVisibleFragment().getView()).contains("Con agua fría y un cepillo suave."));
        a.onBackPressed();
        Screens.settle();
        // Back returns to FragmentPacienteTeleortodoncia, the fragment that holds the tabs.
        assertEquals("FragmentPacienteTeleortodoncia", a.getVisibleFragment().getClass().getSimpleName());

        a.openFragment(2002);
        a.getSupportFragmentManager().executePendingTransactions();  // it loads again
        a.recreate();  // and the device turns before the reply: the old screen's reply is dropped
        Screens.settle();
        // After the recreated activity settles, Screens.dialog() must not carry the loading
        // message of the abandoned request.
        assertFalse(Screens.dialog().contains("Cargando..."));
    }

    @Test
    public void job24SinTratamientoOSesionVencida() throws Exception {
        // This patient has no teleorthodontics treatment: a dialog says so, and the screen stays
        // on the summary instead of opening code 2002.
        MainActivity a = Screens.login("22222222-2", "clave123");
        Screens.open(a, 2002);
        assertTrue(Screens.dialog().contains("Paciente no posee tratamiento de Teleortodoncia"));
        assertEquals("FragmentResumen", a.getVisibleFragment().getClass().getSimpleName());

        // After StandIn.reset() the session's token is refused; the app shows the message as a
        // toast and returns to the login screen.
        StandIn.reset();
        Screens.open(a, 2002);
        assertEquals("Token invalido", ShadowToast.getTextOfLatestToast());
        assertEquals("FragmentLogin", a.getVisibleFragment().getClass().getSimpleName());
    }

    @Test
    public void job25ChatLeerEnviarTextoYFoto() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        Screens.open(a, 2002);
        ListView chats = list(find(a, FragmentBitacora.class), R.id.lista_chats);
        // There are two open chats; position 1 is the one holding the clinic's reply checked
        // below.
        assertEquals(2, chats.getCount());
        click(chats, 1);
        Fragment chat = a.getVisibleFragment();
        assertTrue(chat instanceof FragmentDetalleChat);
        assertTrue(Screens.texts(chat.getView()).contains("Es normal. Cuéntanos si la molestia sigue."));
        // Opening the chat marks the clinic's message as read on the server: item 2 of chat 501's
        // detail now has leido set to S.
        assertEquals("S", servidor(a, "chat/getChatDetalleByIdChat/501/1003").getJSONArray("object").getJSONObject(2).getString("leido"));

        // A tap in the field gives it the focus (Robolectric's activity reports only the focus it is told of).
        TextView texto = chat.getView().findViewById(R.id.edit_chat);
        texto.requestFocus();
        shadowOf(a).setCurrentFocus(texto);
        texto.setText("Ya no tengo molestias");
        chat.getView().findViewById(R.id.btn_enviar_mensaje_chat).performClick();
        Screens.settle();
        ListView mensajes = list(chat, R.id.lista_mensajes);
        // Sending appends the new message at the end, so the list grows to 4 and it sits at index
        // 3.
        assertEquals(4, mensajes.getCount());
        assertEquals("Ya no tengo molestias", ((Chat) mensajes.getItemAtPosition(3)).getMensaje());

        // The attach button opens the photo screen, which starts CameraActivity for a result.
        chat.getView().findViewById(R.id.btn_adjuntar_foto).performClick();
        Screens.settle();
        assertEquals("FragmentNuevaFotoChat", a.getVisibleFragment().getClass().getSimpleName());
        ShadowActivity.IntentForResult camara = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camara.intent.getComponent().getClassName());
        // A 64×48 bitmap filled with one colour is delivered in the data extra with RESULT_OK, to
        // the request that started CameraActivity.
        Bitmap foto = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.rgb(240, 200, 190));
        shadowOf(a).receiveResult(camara.intent, Activity.RESULT_OK, new Intent().putExtra("data", foto));
        // Saving sends the photo and returns to the chat. The visible fragment is fetched again,
        // because it has changed twice since the chat was last read.
        a.getVisibleFragment().getView().findViewById(R.id.guardarFotoButton).performClick();
        Screens.settle();
        chat = a.getVisibleFragment();
        mensajes = list(chat, R.id.lista_mensajes);
        assertEquals(5, mensajes.getCount());
        Chat enviada = (Chat) mensajes.getItemAtPosition(4);
        assertEquals("IMG", enviada.getTipoMensaje());
        // The large-photo URL carried by the new IMG message must serve the stored file; the
        // second byte of that file must be 0xd8.
        try (InputStream in = new URL(enviada.getFotoGrande()).openStream()) {
            assertEquals(0xd8, in.readAllBytes()[1] & 0xff);
        }
        // Back leaves the chat, and settling lets any work left behind finish before the test
        // ends.
        a.onBackPressed();
        Screens.settle();
    }

    @Test
    public void job25CerrarChatYRechazos() throws Exception {
        MainActivity a = Screens.login("44444444-4", "clave123");
        Screens.open(a, 2002);
        click(list(find(a, FragmentBitacora.class), R.id.lista_chats), 0);
        Fragment chat = a.getVisibleFragment();
        chat.getView().findViewById(R.id.btn_enviar_mensaje_chat).performClick();
        Screens.settle();
        // Sending with an empty message field is refused with a toast.
        assertEquals("Debe escribir un mensaje", ShadowToast.getTextOfLatestToast());

        chat.getView().findViewById(R.id.btn_cerrar_chat).performClick();
        // Closing asks for confirmation; OK is clicked on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        Screens.settle();
        assertEquals("FragmentPacienteTeleortodoncia", a.getVisibleFragment().getClass().getSimpleName());
        // Closing returns to the tabs: the open chats drop from 2 to 1, and the history then lists
        // 2 chats.
        assertEquals(1, list(find(a, FragmentBitacora.class), R.id.lista_chats).getCount());
        ListView historico = list(find(a, FragmentBitacoraHistorico.class), R.id.lista_chats);
        assertEquals(2, historico.getCount());

        click(historico, 1);
        chat = a.getVisibleFragment();
        // A closed chat opens without its input controls, yet its messages still show; item 1 is
        // an image.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.layout_controles_chat).getVisibility());
        assertEquals("IMG", ((Chat) list(chat, R.id.lista_mensajes).getItemAtPosition(1)).getTipoMensaje());
        a.onBackPressed();
        Screens.settle();
    }

    /**
     * Selects a tab and settles, so that the page's fragment is added and visible before find
     * looks for it.
     */
    private static void tab(TabLayout tabs, int i) throws InterruptedException {
        tabs.getTabAt(i).select();
        Screens.settle();
    }

    /**
     * Returns the view with that id inside the fragment's view, or null when that view lacks it.
     */
    private static ListView list(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static void click(ListView list, int pos) throws InterruptedException {
        // No row view is passed and the position also serves as the id; the list hands both to its
        // item click listener.
        list.performItemClick(null, pos, pos);
        Screens.settle();
    }

    /** The showing instance of a fragment class anywhere under the activity (pagers nest them). */
    private static <T extends Fragment> T find(MainActivity a, Class<T> type) {
        T f = find(a.getSupportFragmentManager(), type);
        if (f == null) {
            // Failing here with the class name is clearer than a NullPointerException at the first
            // use.
            throw new AssertionError("no " + type.getSimpleName());
        }
        return f;
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // The search is depth-first and the first visible match wins, so pages that a pager
            // keeps added but hidden are skipped.
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
            // Only added fragments are searched, because asking an unattached fragment for its
            // child manager throws.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The texts of the dialogs still showing (a progress dialog may have been shown after them). */
    private static String dialogos() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown dialogs include dismissed ones; only those still showing add their decor
            // view's text.
            sb.append(d.isShowing() ? Screens.texts(d.getWindow().getDecorView()) : "");
        }
        return sb.toString();
    }

    /** What the stand-in now holds, read with the session's token. */
    private static JSONObject servidor(MainActivity a, String path) throws Exception {
        // The token that the login saved in the app's preferences authorises the read, as the
        // app's own requests do.
        String token = a.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE).getString("token", "");
        // The answer body is decoded as UTF-8 and parsed as one JSON object.
        try (InputStream in = new URL("https://pacientes.clinica.example/DentMovil-Rest-web/api/" + path + "?token=" + token).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
