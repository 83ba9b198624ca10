/*
 * Drives the InoCoins game, the product catalogue and the achievements screens from end to end,
 * asserting on the texts, toasts and dialogs the app shows. Private helpers play the host's part:
 * dispositivo grants permissions and hardware features, rangoBeacons hands ranged beacons to the
 * app's RangeNotifier, escanea finds the Play services barcode processor inside the play fragment
 * by reflection and feeds it a code, and ShadowScanKit answers HMS decode calls with whatever
 * codigo holds. Each test logs in through entra, opens screens by number with Screens.open, and
 * calls Screens.settle after each click so that pending work finishes before an assertion reads
 * the screen. ShadowScanKit.codigo is static state, so it must be set before the scan button is
 * clicked.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.tabs.TabLayout;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The coins game, the catalogue and achievements. */
@RunWith(HostRunner.class)
@Config(shadows = CoinsJobsTest.ShadowScanKit.class, instrumentedPackages = "com.huawei.hms.hmsscankit")
public class CoinsJobsTest {
    /** Lets the app's timers and requests run until the condition holds (at most ~10 s). */
    private static void hasta(Callable<Boolean> c) throws Exception {
        // Checks the condition up to five times and calls Screens.settle after each failed check.
        // If the check succeeds on the third call, settle has run twice. If the condition never
        // holds, the loop ends without failing, so the caller must assert afterwards, as every
        // caller here does.
        for (int i = 0; i < 5 && !c.call(); i++) {
            Screens.settle();
        }
    }

    /** The host's part: Bluetooth on, BLE, a camera, the location permission granted. */
    private static void dispositivo() {
        Application app = RuntimeEnvironment.getApplication();
        // Beacon scanning on Android requires the fine location permission, so it is granted
        // before the app starts ranging.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers camera 0 with a default CameraInfo, so the app finds a camera to open for
        // scanning.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** The host's beacon scan: hands the ranged beacons (minor, major, rssi) to the app's RangeNotifier. */
    private static void rangoBeacons(int[]... beacons) {
        // Sets a fixed distance calculator that turns rssi and txPower into a distance. Every
        // beacon here has txPower -59, so only rssi changes the result: -55 gives a shorter
        // distance than -80.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        List<Beacon> lista = new ArrayList<>();
        for (int[] b : beacons) {
            // Each int[] is read as {minor, major, rssi}, so b[0] becomes id3 and b[1] becomes
            // id2. For example, {201, 1, -55} builds a beacon with id2 "1", id3 "201" and rssi
            // -55. Every beacon shares the same id1.
            lista.add(new Beacon.Builder().setId1("B9407F30-F5F8-466E-AFF9-25556B57FE6D").setId2("" + b[1])
                    .setId3("" + b[0]).setRssi(b[2]).setTxPower(-59).build());
        }
        BeaconManager bm = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // Calls each ranging notifier the app registered on the BeaconManager singleton directly,
        // as the library would after a scan. If the app has registered none, nothing is delivered.
        for (RangeNotifier n : bm.getRangingNotifiers()) {
            n.didRangeBeaconsInRegion(lista, new Region("backgroundRegion", null, null, null));
        }
    }

    /** The object of the given type held in a field of o or of one of o's fields. */
    private static Object dentro(Object o, Class<?> tipo, int nivel) throws Exception {
        // Walks up the class chain and stops before Object, so fields that superclasses declare
        // are searched too.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Opens private fields so their values can be read.
                f.setAccessible(true);
                Object v = f.get(o);
                // Returns the first match in declaration order, checking a class's own fields
                // before its superclasses' fields.
                if (v != null && tipo.isInstance(v)) {
                    return v;
                }
                // Recurses only into non-primitive fields whose runtime class is in a com.google
                // package, and only while nivel > 0. With nivel 1 the search looks one level into
                // those fields; with nivel 0 it reads only o's own fields.
                if (v != null && nivel > 0 && !f.getType().isPrimitive() && v.getClass().getName().startsWith("com.google")) {
                    Object r = dentro(v, tipo, nivel - 1);
                    if (r != null) {
                        return r;
                    }
                }
            }
        }
        // A miss returns null, and escanea then fails with a cast or a NullPointerException.
        return null;
    }

    /** The host's barcode scanner: the Play services detector hands the code read to the app's processor. */
    @SuppressWarnings("unchecked")
    private static void escanea(Object fragmentJuega, String codigo) throws Exception {
        // Searches in two steps: first a CameraSource held directly by the fragment, then a
        // Detector held by that CameraSource or one level down inside its com.google fields.
        Detector<Barcode> detector = (Detector<Barcode>) dentro(dentro(fragmentJuega, CameraSource.class, 0), Detector.class, 1);
        // The processor must be a field of the detector itself, because nivel is 0.
        Detector.Processor<Barcode> p = (Detector.Processor<Barcode>) dentro(detector, Detector.Processor.class, 0);
        Barcode b = new Barcode();
        // Sets both rawValue and displayValue, so the app reads the code whichever of the two it
        // uses.
        b.rawValue = b.displayValue = codigo;
        SparseArray<Barcode> leidos = new SparseArray<>();
        // A single detection is stored under key 0.
        leidos.put(0, b);
        // The final true marks the detector as operational. The detections reach the processor
        // exactly as if a camera frame had produced them.
        p.receiveDetections(new Detector.Detections<>(leidos, new Frame.Metadata(), true));
    }

    /** A package the host has installed. */
    private static PackageInfo paquete(String nombre) {
        // Only packageName is set, which is what installPackage needs to register the package.
        PackageInfo p = new PackageInfo();
        p.packageName = nombre;
        return p;
    }

    /** The host's HMS Scan Kit: reads the code held in front of the camera. */
    @Implements(ScanUtil.class)
    public static class ShadowScanKit {
        /**
         * This static field is shared by every test in the JVM and must be set before a scan. If
         * it is not set, each decode returns a result built from null.
         */
        static String codigo;

        /**
         * Takes the place of ScanUtil.decodeWithBitmap, because the class-level Config lists this
         * shadow and instruments the scan kit package.
         */
        @Implementation
        public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
            // Ignores the bitmap and the options and always returns one result that holds codigo.
            return new HmsScan[]{new HmsScan(codigo)};
        }
    }

    /** The view of a pager's page, by the page fragment's class. */
    private static View pagina(MainActivity a, String clase) {
        // Searches only the activity's top-level fragments and matches by simple class name. It
        // returns the first match's view, or null if none matches.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(clase)) {
                return f.getView();
            }
        }
        return null;
    }

    private static View enDialogo(int id) {
        // Returns null when the most recently shown dialog has no view with this id.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Logs in through the login screen, then starts the app again with the login stored. */
    private static MainActivity entra(String rut) throws Exception {
        Screens.login(rut, "clave123");
        return Screens.launch();
    }

    private static String coins(MainActivity a) {
        // Reads the balance counter on the summary screen, which shows text such as "x120".
        return ((TextView) a.findViewById(R.id.cantidad_coins)).getText().toString();
    }

    @Test
    public void joinsTheGameThroughItsTerms() throws Exception {
        MainActivity a = entra("22222222-2");
        Screens.open(a, 1000);
        // This account has not yet accepted the terms, so opening screen 1000 shows the terms
        // dialog first.
        assertTrue(Screens.dialog().contains("Términos y condiciones"));
        enDialogo(R.id.boton_rechazar_terminos).performClick();
        Screens.settle();
        assertTrue(ShadowToast.showedToast("Para jugar debes aceptar nuestros terminos y condiciones"));
        // After a refusal the app stays on the summary screen and does not enter the game.
        assertEquals("FragmentResumen", a.getVisibleFragment().getClass().getSimpleName());

        Screens.open(a, 1000);
        View aceptar = enDialogo(R.id.boton_confirmar_terminos);
        // The accept button stays disabled until the checkbox is ticked.
        assertFalse(aceptar.isEnabled());
        enDialogo(R.id.checkBox_terminos).performClick();
        aceptar.performClick();
        Screens.settle();
        assertEquals("¡Que comience el juego!", ShadowToast.getTextOfLatestToast());

        // Leaving the summary and returning shows no dialog this time, because the terms are now
        // accepted. The new player starts with a balance of x0.
        Screens.open(a, 10);
        Screens.open(a, 1000);
        assertEquals("", Screens.dialog());
        assertEquals("x0", coins(a));
        a.findViewById(R.id.cardLogros).performClick();
        Screens.settle();
        assertEquals("No hay logros para mostrar", ((TextView) a.findViewById(R.id.textViewEmptyState)).getText().toString());
    }

    @Test
    public void playsByBeaconAndQr() throws Exception {
        dispositivo();
        MainActivity a = entra("44444444-4");
        Screens.open(a, 1000);
        // This account starts with a balance of 120. The QR scanned later adds 30, so 120 + 30 =
        // 150 is the balance expected afterwards.
        assertEquals("x120", coins(a));
        a.findViewById(R.id.cardJuega).performClick();
        Screens.open(a, 10);  // left before the answer: it stays there
        assertEquals("FragmentResumen", a.getVisibleFragment().getClass().getSimpleName());
        Screens.open(a, 1000);
        a.findViewById(R.id.cardJuega).performClick();
        Screens.settle();
        Object juega = a.getVisibleFragment();
        assertEquals("FragmentJuega", juega.getClass().getSimpleName());
        // Beacon 201 at -55 is nearer than beacon 101 at -80, and the location label that follows
        // reads Recepción.
        rangoBeacons(new int[]{201, 1, -55}, new int[]{101, 1, -80});
        TextView ubicacion = a.findViewById(R.id.ubicacionPaciente);
        // The location label updates asynchronously after ranging, so the test polls until the
        // label changes.
        hasta(() -> ubicacion.getText().toString().equals("Estas ubicado en: Recepción"));
        assertEquals("Estas ubicado en: Recepción", ubicacion.getText().toString());

        // A code that belongs to another location is refused with a toast, and no coins are added.
        escanea(juega, "QR-ESPERA-01");
        Screens.settle();
        assertEquals("Este QR no está en tu ubicación actual", ShadowToast.getTextOfLatestToast());
        // Two more settle rounds let pending work finish before the second scan.
        Screens.settle();
        Screens.settle();
        escanea(juega, "QR-RECEP-02");
        Screens.settle();
        String resultado = Screens.texts(a.getVisibleFragment().getView());
        // The result screen shows the hidden item, its reward of 30, the new balance of 150 and
        // the achievement earned.
        assertTrue(resultado, resultado.contains("Muela feliz\nEl QR bajo el mesón de recepción.\n30 InoCoins\n"
                + "¡Ganaste 30 InoCoins! Tu saldo es de 150 InoCoins. Obtuviste el logro «Explorador»."));

        a.findViewById(R.id.btn_volver_qr).performClick();
        Screens.settle();
        assertEquals("x150", coins(a));
        a.findViewById(R.id.cardJuega).performClick();
        Screens.settle();
        // A second attempt on the same day is refused with a dialog instead of opening the game.
        assertTrue(Screens.dialog().contains("Ya encontraste un QR hoy."));
    }

    @Test
    public void playsOnAHuaweiHost() throws Exception {
        dispositivo();
        // With the com.huawei.hwid package installed, the play screen becomes FragmentJuegaHuawei.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(paquete("com.huawei.hwid"));
        MainActivity a = entra("44444444-4");
        Screens.open(a, 1000);
        a.findViewById(R.id.cardJuega).performClick();
        Screens.settle();
        assertEquals("FragmentJuegaHuawei", a.getVisibleFragment().getClass().getSimpleName());
        SurfaceView camara = a.findViewById(R.id.camera_view);
        // Robolectric never creates the surface on its own, so each registered callback receives
        // surfaceCreated to run the app's camera setup.
        for (SurfaceHolder.Callback c : shadowOf(camara).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(camara.getHolder());
        }
        View escanear = a.findViewById(R.id.btn_escanear);
        // The scan button stays hidden until a location is known.
        assertEquals(View.INVISIBLE, escanear.getVisibility());
        // Beacon 301 at -50 is the strongest signal, and the label that follows reads Box de
        // atención 1.
        rangoBeacons(new int[]{301, 1, -50}, new int[]{201, 1, -75});
        hasta(() -> escanear.getVisibility() == View.VISIBLE);
        assertEquals("Estas ubicado en: Box de atención 1", ((TextView) a.findViewById(R.id.ubicacionPaciente)).getText().toString());

        // The decode shadow returns this code when the button is clicked. It is worth 80 coins
        // here: 120 + 80 = 200.
        ShadowScanKit.codigo = "QR-BOX-03";
        escanear.performClick();
        Screens.settle();
        assertEquals("FragmentQrEscaneado", a.getVisibleFragment().getClass().getSimpleName());
        assertEquals("¡Ganaste 80 InoCoins! Tu saldo es de 200 InoCoins. Obtuviste el logro «Explorador».",
                ((TextView) a.findViewById(R.id.tv_resultado_qr)).getText().toString());

        a.findViewById(R.id.btn_volver_qr).performClick();
        Screens.settle();
        a.findViewById(R.id.cardLogros).performClick();
        Screens.settle();
        // The achievements year spinner starts on the current year.
        assertEquals(String.valueOf(LocalDate.now().getYear()), ((Spinner) a.findViewById(R.id.spinneranioslogros)).getSelectedItem());
        assertTrue(Screens.texts(a.findViewById(R.id.listmislogros)).startsWith("Explorador\n"));
    }

    @Test
    public void redeemsAPendingCanjeAndSeesItByYear() throws Exception {
        MainActivity a = entra("44444444-4");
        Screens.open(a, 1000);
        a.findViewById(R.id.cardCatalogo).performClick();
        Screens.settle();
        // The catalogue grid holds 5 products. The first one costs 100 points.
        assertEquals(5, ((GridView) a.findViewById(R.id.gr_catalogo_productos)).getCount());
        assertTrue(Screens.texts(a.findViewById(R.id.gr_catalogo_productos)).startsWith("Cepillo de dientes eléctrico\n100\n25.990\n"));
        a.findViewById(R.id.botoncambiar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().contains("Cepillo de dientes eléctrico\nTus InoCoins\n120\nValor del producto\n100\n"
                + "Saldo después del canje\n20\n"));
        enDialogo(R.id.buttonconfirmar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().startsWith("Canje OK"));
        assertEquals("x20", coins(a));
        // After a successful exchange the exchange button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.botoncambiar).getVisibility());

        Screens.open(a, 1000);
        a.findViewById(R.id.cardCatalogo).performClick();
        Screens.settle();
        ((TabLayout) a.findViewById(R.id.tabcatalogo)).getTabAt(1).select();
        Spinner anios = a.findViewById(R.id.spinneranioscanjes);
        // Tab 1 lists the user's exchanges. Its year spinner starts on the current year, and the
        // new entry shows today's date and -100.
        assertEquals(String.valueOf(LocalDate.now().getYear()), anios.getSelectedItem());
        String hoy = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(Screens.texts(a.findViewById(R.id.listmiscanjes)).startsWith("Cepillo de dientes eléctrico\n"
                + "Cepillo recargable con dos cabezales y temporizador de dos minutos.\n" + hoy + "\n-100\n"));
        // Choosing the spinner's last entry switches the list to that year's exchanges.
        anios.setSelection(anios.getCount() - 1);
        Screens.settle();
        assertTrue(Screens.texts(a.findViewById(R.id.listmiscanjes)).startsWith("Hilo dental mentolado\n"));

        ((TabLayout) a.findViewById(R.id.tabcatalogo)).getTabAt(0).select();
        GridView grid = a.findViewById(R.id.gr_catalogo_productos);
        // Clicking the cell at position 1 opens the detail screen for that product.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Screens.settle();
        assertEquals("Kit de blanqueamiento", ((TextView) a.findViewById(R.id.nombreproducto)).getText().toString());
        // With only 20 left, the detail screen shows how many points are still missing instead of
        // offering the exchange.
        assertEquals("Aun no puedes canjear este producto, te faltan 280 ClinicaCoins",
                ((TextView) a.findViewById(R.id.ubicacionproducto)).getText().toString());
    }

    @Test
    public void canjeRefusedWithTooFewCoinsThenCancelled() throws Exception {
        MainActivity a = entra("22222222-2");
        Screens.open(a, 1000);
        // A fresh account must accept the terms before the catalogue can be reached.
        enDialogo(R.id.checkBox_terminos).performClick();
        enDialogo(R.id.boton_confirmar_terminos).performClick();
        Screens.settle();
        a.findViewById(R.id.cardCatalogo).performClick();
        Screens.settle();
        a.findViewById(R.id.botoncambiar).performClick();
        Screens.settle();
        // A balance of 0 against a price of 30 means the confirmation that follows fails.
        assertTrue(Screens.dialog().contains("Pasta dental infantil\nTus InoCoins\n0\nValor del producto\n30\n"));
        enDialogo(R.id.buttonconfirmar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().contains("No fue posible realizar el canje."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.settle();
        assertEquals("x0", coins(a));

        a.findViewById(R.id.botoncambiar).performClick();
        Screens.settle();
        // Cancelling from the confirmation dialog shows a "Canje cancelado" dialog and hides the
        // exchange button.
        enDialogo(R.id.buttoncancelar).performClick();
        Screens.settle();
        assertTrue(Screens.dialog().startsWith("Canje cancelado"));
        assertEquals(View.GONE, a.findViewById(R.id.botoncambiar).getVisibility());
        ((TabLayout) a.findViewById(R.id.tabcatalogo)).getTabAt(1).select();
        // The empty-state text is looked up inside that page's view, because other pages may hold
        // a view with the same id.
        assertEquals("No hay canjes para mostrar", ((TextView) pagina(a, "FragmentMisCanjes").findViewById(R.id.textViewEmptyState)).getText().toString());
    }

    @Test
    public void achievementsAllAndMine() throws Exception {
        MainActivity a = entra("44444444-4");
        Screens.open(a, 1000);
        a.findViewById(R.id.cardLogros).performClick();
        Screens.settle();
        assertEquals("FragmentTabLogros", a.getVisibleFragment().getClass().getSimpleName());
        // Tab 0 lists every achievement, three in all, each as a name followed by its description.
        assertEquals("Primer hallazgo\nEncontraste tu primer QR en la clínica.\nExplorador\n"
                + "Encontraste dos QR escondidos en la clínica.\nCazador de QR\nEncontraste los tres QR de la clínica.\n",
                Screens.texts(a.findViewById(R.id.listalogros)));
        ((TabLayout) a.findViewById(R.id.tablogros)).getTabAt(1).select();
        Screens.settle();
        assertEquals("2025", ((Spinner) a.findViewById(R.id.spinneranioslogros)).getSelectedItem());
        assertEquals("Primer hallazgo\nEncontraste tu primer QR en la clínica.\n20/11/2025\n",
                Screens.texts(a.findViewById(R.id.listmislogros)));
    }
}
