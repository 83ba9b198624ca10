/*
 * Tests the photo screens: the gallery of the user's own teeth photos, radiographs, documents,
 * intraoral images, the 3D galleries and the planning video. Helpers lay the window out (dibujar)
 * so grids create their cells, click a view or a cell and return the fragment then visible (tocar,
 * tocarCelda), and advance the main looper while background requests finish (pasan). CamaraDelHost
 * shadows Camera for the HMS path, focusing at once and returning a generated JPEG. Native
 * graphics mode makes bitmap sizes real, so thumbnail widths can be asserted. The galerias3d test
 * clears the galleries' static arrays before it starts, because those arrays otherwise keep values
 * from earlier tests.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.CameraActivity;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.fragments.FragmentGaleriaDientes3D;
import cl.ino.mobile.fragments.FragmentGaleriaDientesClone;
import cl.ino.mobile.fragments.FragmentGaleriaDientesCraneo;
import cl.ino.mobile.fragments.FragmentGaleriaDientesPlanificacion;
import cl.ino.mobile.fragments.FragmentGaleriaDientesRostro;
import cl.ino.mobile.fragments.FragmentVideoPlanificacion;
import cl.ino.mobile.host.HostRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** My teeth photos, radiographs, documents and intraoral photos, 3D and planning. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosJobsTest {

    /** Lays the screen out as a device does, so the grids have their cells. */
    static void dibujar(Activity activity) {
        // Measures the window at exactly 1080 by 1920 and lays it out. Without this, grids have no
        // child views and getChildAt returns null.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static Fragment tocar(MainActivity activity, int id) throws Exception {
        // Clicks the view, settles, and returns the fragment visible afterwards, which may be a
        // new screen.
        activity.findViewById(id).performClick();
        Screens.settle();
        return activity.getVisibleFragment();
    }

    static Fragment tocarCelda(MainActivity activity, int grid, int posicion) throws Exception {
        // getChildAt counts only on-screen children, so after a fresh layout from the top,
        // posicion equals the child index only for cells that fit on screen.
        dibujar(activity);
        AdapterView<?> vista = activity.findViewById(grid);
        // Passes the adapter's own item id, just as a real tap would.
        vista.performItemClick(vista.getChildAt(posicion), posicion, vista.getItemIdAtPosition(posicion));
        Screens.settle();
        return activity.getVisibleFragment();
    }

    /** Time passes on the device (delayed tasks run) while the app's requests come back. */
    static void pasan(int segundos) throws InterruptedException {
        // Each step advances looper time by 100 ms and sleeps 50 ms of real time. For example,
        // pasan(5) runs 50 steps: 5 s of looper time and about 2.5 s of waiting, during which
        // requests on other threads can return.
        for (int i = 0; i < segundos * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Ana logs in and, of the patients she may act for, picks herself (the last row). */
    static MainActivity anaEnSuFicha() throws Exception {
        MainActivity activity = Screens.login("11111111-1", "clave123");
        // The last row is at index count − 1.
        tocarCelda(activity, R.id.perfileslist, celdas(activity, R.id.perfileslist) - 1);
        return activity;
    }

    static int celdas(MainActivity activity, int grid) {
        return ((AdapterView<?>) activity.findViewById(grid)).getCount();
    }

    @Test
    public void galeriaDetalleBorrarYVisualizar() throws Exception {
        MainActivity activity = anaEnSuFicha();
        Screens.open(activity, 40);
        Fragment galeria = tocar(activity, R.id.iv_mis_dientes);
        assertEquals("FragmentGaleriaMisDientes", galeria.getClass().getSimpleName());
        // The gallery starts with 3 photos. The thumbnails load only after layout and settle.
        assertEquals(3, celdas(activity, R.id.gr_galeria_dientes));
        dibujar(activity);
        Screens.settle();
        ImageView miniatura = ((ViewGroup) activity.findViewById(R.id.gr_galeria_dientes)).getChildAt(0).findViewById(R.id.imagenGaleria);
        // Thumbnails are 80 pixels wide, while the detail image below is 160 wide.
        assertEquals(80, ((BitmapDrawable) miniatura.getDrawable()).getBitmap().getWidth());

        Fragment visor = tocar(activity, R.id.buttonVisualizacion);
        assertEquals("FragmentVisualizarMisDientes", visor.getClass().getSimpleName());
        assertTrue(Screens.texts(visor.getView()).contains("05/02/2024"));
        // The next-photo arrow moves the viewer from the first photo's date to the next one.
        activity.findViewById(R.id.imageViewFotoSiguiente).performClick();
        assertTrue(Screens.texts(visor.getView()).contains("04/03/2024"));
        // Back returns to the gallery before a single cell is opened.
        activity.onBackPressed();
        Screens.settle();

        Fragment detalle = tocarCelda(activity, R.id.gr_galeria_dientes, 1);
        assertEquals("FragmentDetalleDientes", detalle.getClass().getSimpleName());
        ImageView foto = activity.findViewById(R.id.imageViewDetalleDientes);
        assertEquals(160, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
        // Deleting from the detail screen returns to the gallery with 3 − 1 = 2 cells.
        galeria = tocar(activity, R.id.buttonBorrarFoto);
        assertEquals("FragmentGaleriaMisDientes", galeria.getClass().getSimpleName());
        assertEquals(2, celdas(activity, R.id.gr_galeria_dientes));
    }

    @Test
    public void nuevaFotoDesdeLaCamara() throws Exception {
        MainActivity activity = anaEnSuFicha();
        // Screen 104 opens the same gallery, which holds the new-photo button.
        Screens.open(activity, 104);
        Fragment nueva = tocar(activity, R.id.fabNuevaFoto);
        assertEquals("FragmentNuevaFotoMisDientes", nueva.getClass().getSimpleName());
        // The new-photo screen starts CameraActivity for a result.
        Intent camara = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camara.getComponent().getClassName());

        // A 320 by 240 bitmap returned in the "data" extra, as a camera intent returns its
        // picture.
        Bitmap foto = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(foto).drawColor(Color.rgb(230, 220, 190));
        shadowOf(activity).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("data", foto));
        Fragment galeria = tocar(activity, R.id.guardarFotoButton);
        assertEquals("FragmentGaleriaMisDientes", galeria.getClass().getSimpleName());
        // Saving adds the new photo, so the count goes from 3 to 4.
        assertEquals(4, celdas(activity, R.id.gr_galeria_dientes));
        dibujar(activity);
        Screens.settle();
        ImageView miniatura = ((ViewGroup) activity.findViewById(R.id.gr_galeria_dientes)).getChildAt(3).findViewById(R.id.imagenGaleria);
        assertEquals(160, ((BitmapDrawable) miniatura.getDrawable()).getBitmap().getWidth());
    }

    /** The host's camera: it focuses at once and takes a picture of a face. */
    @Implements(Camera.class)
    public static class CamaraDelHost extends ShadowCamera {
        /**
         * The Camera being shadowed, which is passed back to the app's callbacks.
         */
        @RealObject
        private Camera camara;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports a successful focus at once, on the same thread.
            callback.onAutoFocus(true, camara);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Builds a 640 by 480 JPEG at quality 90 and hands it only to the jpeg callback; the
            // shutter, raw and postview callbacks are never called.
            Bitmap foto = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            new Canvas(foto).drawColor(Color.rgb(224, 172, 140));
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            foto.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            jpeg.onPictureTaken(jpg.toByteArray(), camara);
        }
    }

    @Test
    @Config(shadows = CamaraDelHost.class)
    public void nuevaFotoConHms() throws Exception {
        MainActivity activity = anaEnSuFicha();
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        // With this package installed, the new-photo screen becomes the HMS variant that drives
        // the camera itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hms);
        Camera.CameraInfo frontal = new Camera.CameraInfo();
        frontal.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera as id 1, with orientation 270.
        frontal.orientation = 270;
        ShadowCamera.addCameraInfo(1, frontal);

        Screens.open(activity, 104);
        Fragment nueva = tocar(activity, R.id.fabNuevaFoto);
        assertEquals("FragmentNuevaFotoMisDientesHuawei", nueva.getClass().getSimpleName());
        SurfaceView superficie = activity.findViewById(R.id.surfaceView);
        // The surface is never created on its own, so each registered callback receives
        // surfaceCreated to start the preview.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) superficie.getHolder()).getCallbacks()) {
            c.surfaceCreated(superficie.getHolder());
        }
        activity.findViewById(R.id.captureImage).performClick();
        Screens.settle();
        View vistaPrevia = ShadowDialog.getLatestDialog().findViewById(R.id.imagenPreview);
        // The preview image has a width greater than zero, which shows the JPEG from takePicture
        // was decoded.
        assertTrue(((ImageView) vistaPrevia).getDrawable().getIntrinsicWidth() > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.guardarFotoButton).performClick();
        Screens.settle();
        assertEquals("FragmentGaleriaMisDientes", activity.getVisibleFragment().getClass().getSimpleName());
        assertEquals(4, celdas(activity, R.id.gr_galeria_dientes));
    }

    @Test
    public void radiografiasVerEnviarYDescargar() throws Exception {
        MainActivity activity = anaEnSuFicha();
        Screens.open(activity, 40);
        Fragment radiografias = tocar(activity, R.id.iv_radiografias);
        assertEquals("FragmentRadiografias", radiografias.getClass().getSimpleName());
        dibujar(activity);
        String textos = Screens.texts(radiografias.getView());
        assertTrue(textos, textos.contains("Panorámica") && textos.contains("Periapicales"));
        // The radiographs grid has 18 cells.
        assertEquals(18, celdas(activity, R.id.gr_galeria_videos));
        // Back from a screen opened over the radiographs, then back from them.
        Screens.open(activity, 90);
        // The first back returns to the same radiographs fragment instance; the second back leaves
        // it.
        activity.onBackPressed();
        Screens.settle();
        assertEquals(radiografias, activity.getVisibleFragment());
        activity.onBackPressed();
        Screens.settle();
        assertNotEquals(radiografias, activity.getVisibleFragment());
        radiografias = tocar(activity, R.id.iv_radiografias);
        dibujar(activity);

        // Tapping cell 9 opens the image in a dialog.
        tocarCelda(activity, R.id.gr_galeria_videos, 9);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        AdapterView<?> grilla = activity.findViewById(R.id.gr_galeria_videos);
        // Calling the long-click listener directly on cell 3 starts selection mode. check_all then
        // selects every image before the send menu item.
        grilla.getOnItemLongClickListener().onItemLongClick(grilla, grilla.getChildAt(3), 3, 3);
        activity.findViewById(R.id.check_all).performClick();
        shadowOf(activity).clickMenuItem(R.id.sendCorreo);
        Screens.settle();
        assertEquals("Las imágenes fueron enviadas a su correo", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.download);
        // Waits 5 s of looper time so the downloads can finish before the files are counted.
        pasan(5);
        File descargas = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The files land in the app's external Downloads folder, and the dialog reports the same
        // count.
        assertEquals(4, descargas.list().length);
        assertTrue(Screens.dialog(), Screens.dialog().contains("4 imagen(es) descargadas"));
    }

    @Test
    public void documentosEIntraorales() throws Exception {
        MainActivity activity = anaEnSuFicha();
        Screens.open(activity, 40);
        Fragment documentos = tocar(activity, R.id.iv_documentos);
        assertEquals("FragmentDocumentos", documentos.getClass().getSimpleName());
        dibujar(activity);
        String textos = Screens.texts(documentos.getView());
        assertTrue(textos, textos.contains("Consentimiento informado") && textos.contains("Presupuesto"));
        // Cell 9 opens a dialog. Back then returns to the menu that lists the image types.
        tocarCelda(activity, R.id.gr_galeria_videos, 9);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        Screens.settle();

        Fragment intraoral = tocar(activity, R.id.iv_3dstl);
        assertEquals("FragmentIntraoral", intraoral.getClass().getSimpleName());
        dibujar(activity);
        textos = Screens.texts(intraoral.getView());
        assertTrue(textos, textos.contains("Inicio de tratamiento") && textos.contains("Control 6 meses"));
        // The intraoral grid has 12 cells.
        assertEquals(12, celdas(activity, R.id.gr_galeria_videos));
        tocarCelda(activity, R.id.gr_galeria_videos, 9);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens a 3D gallery from the 3D menu, checks its count and taps its last cell. */
    static Intent galeria3d(MainActivity activity, int opcion, int cantidad) throws Exception {
        // Opens screen 20, the 3D menu, directly through the activity, then taps the option given.
        activity.openFragment(20);
        Screens.settle();
        tocar(activity, opcion);
        assertEquals(cantidad, celdas(activity, R.id.gr_galeria_clinica));
        // Taps the last cell and returns the next activity started, or null if none was started.
        tocarCelda(activity, R.id.gr_galeria_clinica, cantidad - 1);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void galerias3d() throws Exception {
        // A fresh start: no gallery has handed over an array yet. Martina has no models.
        FragmentGaleriaDientes3D.IMAGES_URLS_CHICAS3 = null;
        FragmentGaleriaDientesRostro.IMAGES_URLS_CHICAS = null;
        FragmentGaleriaDientesClone.IMAGES = null;
        FragmentGaleriaDientesCraneo.IMAGES = null;
        FragmentGaleriaDientesPlanificacion.IMAGES_URLS_CHICAS = null;
        // This patient has no models, so every 3D gallery must be empty, both before and after
        // another patient's galleries are opened.
        MainActivity activity = sinModelos(Screens.login("55555555-5", "clave123"));
        activity.cerrarSesion();

        activity = anaEnSuFicha();
        Intent modelo = galeria3d(activity, R.id.iv_dientes_3d, 3);
        // Builds the WebViewActivity from the started intent and checks which URL its WebView
        // loaded last.
        WebView web = Robolectric.buildActivity(WebViewActivity.class, modelo).setup().get().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/ply_escaneo.png"));

        Intent rostro = galeria3d(activity, R.id.iv_rostro_3d, 2);
        web = Robolectric.buildActivity(WebViewActivity.class, rostro).setup().get().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/rostro_perfil.png"));

        // The clone and skull galleries start an intent that carries the image in its data URI
        // instead of a WebView URL.
        assertTrue(galeria3d(activity, R.id.iv_clon_3d, 1).getDataString().endsWith("/clon_1.png"));
        assertTrue(galeria3d(activity, R.id.iv_craneo_3d, 1).getDataString().endsWith("/craneo_1.png"));
        activity.cerrarSesion();
        sinModelos(Screens.login("55555555-5", "clave123"));  // none of Ana's models left over
    }

    /** Each 3D gallery of a patient without models shows the server's empty message. */
    static MainActivity sinModelos(MainActivity activity) throws Exception {
        // All five 3D options are checked, each opened fresh from screen 20.
        int[] opciones = {R.id.iv_dientes_3d, R.id.iv_rostro_3d, R.id.iv_clon_3d, R.id.iv_craneo_3d, R.id.iv_planificacion};
        for (int opcion : opciones) {
            Screens.open(activity, 20);
            tocar(activity, opcion);
            // The empty message is read from the whole content area, because the gallery grid has
            // no cells.
            String vacia = Screens.texts(activity.findViewById(R.id.content_main));
            assertTrue(vacia, vacia.contains("El paciente no tiene imágenes de este tipo"));
            assertEquals(0, celdas(activity, R.id.gr_galeria_clinica));
        }
        return activity;
    }

    @Test
    public void planificacionYSuVideo() throws Exception {
        String mp4 = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/archivo/f20/planificacion.mp4";
        // Registers a 2000 ms clip with no preparation delay for this URL, so ShadowMediaPlayer
        // has media info for the source the video screen sets.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(mp4)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity activity = anaEnSuFicha();
        Screens.open(activity, 20);
        tocar(activity, R.id.iv_planificacion);
        assertEquals(2, celdas(activity, R.id.gr_galeria_clinica));  // one per planning
        Fragment video = tocarCelda(activity, R.id.gr_galeria_clinica, 0);
        assertEquals("FragmentVideoPlanificacion", video.getClass().getSimpleName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_planificacion).getVisibility());
        // The planning video screen keeps its URLs in a static array, whose first entry must be
        // this clip.
        assertEquals(mp4, FragmentVideoPlanificacion.urlsPlanificacion[0]);
        // No "Error connecting" toast shows that the player accepted the registered source.
        assertFalse("Error connecting".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sinFotosUnaSolaYSesionVencida() throws Exception {
        MainActivity activity = Screens.login("44444444-4", "clave123");
        Fragment galeria = Screens.open(activity, 104);
        // This account has no photos, so the gallery shows the empty message and hides the viewer
        // button. Screen 211, the radiographs, shows the empty message too.
        assertTrue(Screens.texts(galeria.getView()).contains("No hay fotos para mostrar"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonVisualizacion).getVisibility());
        Fragment radiografias = Screens.open(activity, 211);
        assertTrue(Screens.texts(radiografias.getView()).contains("El paciente no tiene imágenes de este tipo"));

        activity.cerrarSesion();
        activity = Screens.login("22222222-2", "clave123");
        Screens.open(activity, 104);
        // This account has one photo. The viewer needs at least 2, so it shows a dialog instead.
        assertEquals(1, celdas(activity, R.id.gr_galeria_dientes));
        tocar(activity, R.id.buttonVisualizacion);
        assertTrue(Screens.dialog().contains("Para usar el visualizador es necesario tener almenos 2 fotografias"));

        // After StandIn.reset(), the next screen request ends on the login screen.
        StandIn.reset();
        assertEquals("FragmentLogin", Screens.open(activity, 212).getClass().getSimpleName());
    }

    @Test
    public void camaraCanceladaYEnvioRechazado() throws Exception {
        MainActivity activity = anaEnSuFicha();
        Screens.open(activity, 104);
        tocar(activity, R.id.fabNuevaFoto);
        Intent camara = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled camera result with no data returns to the gallery without adding a photo.
        shadowOf(activity).receiveResult(camara, Activity.RESULT_CANCELED, null);
        Screens.settle();
        assertEquals("FragmentGaleriaMisDientes", activity.getVisibleFragment().getClass().getSimpleName());

        tocar(activity, R.id.fabNuevaFoto);
        camara = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap foto = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("data", foto));
        // After StandIn.reset(), the save request ends on the login screen instead of the gallery.
        StandIn.reset();
        assertEquals("FragmentLogin", tocar(activity, R.id.guardarFotoButton).getClass().getSimpleName());
    }
}
