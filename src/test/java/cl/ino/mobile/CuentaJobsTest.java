/*
 * Tests the account status screen, opened as screen 50, through its treatments and receipts tabs.
 * The first test logs in, picks a profile, checks the help dialogs, ticks every payable treatment,
 * confirms the payment and inspects the intent for WebViewActivity. It then opens a receipt as a
 * PDF through a content URI and reads the file back through the ContentResolver. tab lays the
 * whole window out before it hands back a page's view, so list rows exist. otraUnidad selects a
 * unit in that page's spinner and returns the balance shown. The second test covers an invalid
 * stored token and an account with no data.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.fragments.FragmentBoletas;
import cl.ino.mobile.fragments.FragmentTratamientos;
import cl.ino.mobile.host.HostRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account status (code 50), its treatments and receipts tabs, the pay link and the receipt PDF. */
@RunWith(HostRunner.class)
public class CuentaJobsTest {

    @Test
    public void treatmentsToPayOpenThePayPageAndReceiptsOpenTheirPdf() throws Exception {
        MainActivity activity = Screens.login("11111111-1", "clave123");
        Screens.elegir(activity, 1);  // herself, after her ward
        Screens.open(activity, 50);
        // The screen's own unit list and the balance of its first unit.
        assertEquals("$90.000", otraUnidad(activity.getVisibleFragment().getView(), 0, "ORTODONCIA"));
        // tab lays the screen out first, so the treatment list has child rows to read and click.
        View trat = tab(activity, FragmentTratamientos.class);
        // Opening the tab shows a help dialog. The fab_info button shows a second one, and each is
        // closed with boton_ok.
        assertTrue(Screens.dialog().contains("Pago de tratamientos"));
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        activity.findViewById(R.id.fab_info).performClick();
        assertTrue(Screens.dialog().contains("Selecciona los tratamientos"));
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        String texts = Screens.texts(trat);
        assertTrue(texts, texts.contains("$90.000") && texts.contains("Instalación de brackets") && texts.contains("Vencido"));
        // The payment panel stays hidden until a treatment is ticked.
        assertEquals(View.GONE, trat.findViewById(R.id.layout_pago).getVisibility());

        ListView list = trat.findViewById(R.id.ListViewTratamientos);
        // Ticks only the rows whose checkbox is visible; rows without one are skipped. getChildAt
        // only finds rows that the earlier layout created.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox check = list.getChildAt(i).findViewById(R.id.check_pagar);
            if (check.getVisibility() == View.VISIBLE) {
                check.performClick();
            }
        }
        // The total of the ticked treatments appears at the end of the amount label.
        assertTrue(((TextView) trat.findViewById(R.id.monto_pago)).getText().toString().endsWith("$90.000"));
        trat.findViewById(R.id.btn_pagar).performClick();
        // The confirmation dialog lists each ticked treatment with its own amount, such as one
        // line of $45.000.
        assertTrue(Screens.dialog(), Screens.dialog().contains("Control de ortodoncia 3: $45.000"));
        ShadowDialog.getLatestDialog().findViewById(R.id.boton_ok).performClick();
        // Confirming starts WebViewActivity with the payment flag and a URL. The URL carries the
        // amount as 90000, which is the $90.000 total without separators.
        Intent pago = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), pago.getComponent().getClassName());
        assertTrue(pago.getBooleanExtra("flagPagoWeb", false));
        assertEquals("https://pacientes.clinica.example/DentPaciente-web/#/pagoRapido/11111111-1/1001/Ana Pérez/90000/1/APP",
                pago.getStringExtra("urlPagoWeb"));
        // Another unit: the pay panel goes, and that unit's debt shows.
        assertEquals("$25.000", otraUnidad(trat));
        // Switching to another unit hides the payment panel again.
        assertEquals(View.GONE, trat.findViewById(R.id.layout_pago).getVisibility());

        View boletas = tab(activity, FragmentBoletas.class);
        texts = Screens.texts(boletas);
        assertTrue(texts, texts.contains("46210") && texts.contains("Efectivo") && texts.contains("Total pagado\n$90.000"));
        ((ListView) boletas.findViewById(R.id.ListViewBoletas)).getChildAt(0).findViewById(R.id.btn_boleta).performClick();
        Intent boleta = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, boleta.getAction());
        assertEquals("application/pdf", boleta.getType());
        // A viewer reads it through the app's content URI, with read permission granted.
        assertEquals("content", boleta.getData().getScheme());
        // The read grant is a single bit in the intent flags, so it is tested with a mask.
        assertTrue((boleta.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String pdf;
        try (InputStream in = activity.getContentResolver().openInputStream(boleta.getData())) {
            // ISO_8859_1 maps each byte to exactly one char, so the binary PDF bytes survive
            // intact for the startsWith and endsWith checks.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // The file must start with the PDF header, contain the receipt number and end with the
        // trailer.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("46210") && pdf.endsWith("%%EOF\n"));
        assertEquals("$25.000", otraUnidad(boletas));
    }

    /** Picks ODONTOLOGÍA GENERAL in a tab's unit spinner; the balance it then shows. */
    private static String otraUnidad(View tab) throws Exception {
        // Position 1 of the unit spinner must be ODONTOLOGÍA GENERAL.
        return otraUnidad(tab, 1, "ODONTOLOGÍA GENERAL");
    }

    private static String otraUnidad(View tab, int posicion, String unidad) throws Exception {
        Spinner unidades = tab.findViewById(R.id.spinnerUnidad);
        // settle lets the selection listener reload the page before the checks. The assertion on
        // the unit name catches a position that points to a different unit.
        unidades.setSelection(posicion);
        Screens.settle();
        assertEquals(unidad, unidades.getSelectedItem().toString());
        // The balance is read from the same page's view, after the reload for the new unit.
        return ((TextView) tab.findViewById(R.id.textViewSaldoActual)).getText().toString();
    }

    @Test
    public void expiredSessionAndEmptyAccount() throws Exception {
        MainActivity activity = Screens.login("44444444-4", "clave123");
        // Overwrites the stored token with an invalid value. The next request then produces the
        // "Token invalido" toast and sends the user back to the login screen.
        activity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE).edit().putString("token", "vencido").commit();
        Screens.open(activity, 50);
        assertTrue(ShadowToast.showedToast("Token invalido"));
        assertEquals("FragmentLogin", activity.getVisibleFragment().getClass().getSimpleName());

        // Logging in again stores a valid token before the screen is reopened.
        activity = Screens.login("44444444-4", "clave123");
        Screens.open(activity, 50);
        String trat = Screens.texts(tab(activity, FragmentTratamientos.class));
        // This account has no debt and no treatments, so the tab shows $0 and the empty message.
        assertTrue(trat, trat.contains("$0") && trat.contains("No hay información para mostrar"));
        assertTrue(Screens.texts(tab(activity, FragmentBoletas.class)).contains("No hay información para mostrar"));
    }

    /** The view of a tab's page, laid out as the screen shows it. */
    private static View tab(MainActivity activity, Class<? extends Fragment> page) {
        // Searches the child fragments of the visible screen, where the tab pages live, and
        // returns the first instance of the requested class.
        for (Fragment f : activity.getVisibleFragment().getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                View root = activity.getWindow().getDecorView();
                // Measures the window at exactly 1080 by 1920 and lays it out, so list views
                // create their rows. If no page of the requested class exists, the method throws
                // an AssertionError.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                return f.getView();
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }
}
