package cl.ino.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cl.ino.mobile.AppPacientes;
import cl.ino.mobile.R;
import cl.ino.mobile.fragments.Fragment3dTeleortodoncia;
import cl.ino.mobile.fragments.FragmentAdminEstacionamientos;
import cl.ino.mobile.fragments.FragmentBoletas;
import cl.ino.mobile.fragments.FragmentCambioClave;
import cl.ino.mobile.fragments.FragmentCatalogo;
import cl.ino.mobile.fragments.FragmentCategoriasCita;
import cl.ino.mobile.fragments.FragmentCitaEnProceso;
import cl.ino.mobile.fragments.FragmentComoLlegar;
import cl.ino.mobile.fragments.FragmentConfirmarCita;
import cl.ino.mobile.fragments.FragmentContacto;
import cl.ino.mobile.fragments.FragmentDatosClinica;
import cl.ino.mobile.fragments.FragmentDetalleChat;
import cl.ino.mobile.fragments.FragmentDetalleDientes;
import cl.ino.mobile.fragments.FragmentDetalleProducto;
import cl.ino.mobile.fragments.FragmentDocumentos;
import cl.ino.mobile.fragments.FragmentEstadoDeCuenta;
import cl.ino.mobile.fragments.FragmentEvaluacionCita;
import cl.ino.mobile.fragments.FragmentGaleriaClinica;
import cl.ino.mobile.fragments.FragmentGaleriaDientes3D;
import cl.ino.mobile.fragments.FragmentGaleriaDientesClone;
import cl.ino.mobile.fragments.FragmentGaleriaDientesCraneo;
import cl.ino.mobile.fragments.FragmentGaleriaDientesPlanificacion;
import cl.ino.mobile.fragments.FragmentGaleriaDientesRostro;
import cl.ino.mobile.fragments.FragmentGaleriaMisDientes;
import cl.ino.mobile.fragments.FragmentGaleriaVideos;
import cl.ino.mobile.fragments.FragmentInformacionClinica;
import cl.ino.mobile.fragments.FragmentInoCoins;
import cl.ino.mobile.fragments.FragmentIntraoral;
import cl.ino.mobile.fragments.FragmentJuega;
import cl.ino.mobile.fragments.FragmentJuegaHuawei;
import cl.ino.mobile.fragments.FragmentLogin;
import cl.ino.mobile.fragments.FragmentLoginHuawei;
import cl.ino.mobile.fragments.FragmentMapa;
import cl.ino.mobile.fragments.FragmentMisCitas;
import cl.ino.mobile.fragments.FragmentMisFotos;
import cl.ino.mobile.fragments.FragmentMisFotos3D;
import cl.ino.mobile.fragments.FragmentNotificaciones;
import cl.ino.mobile.fragments.FragmentNuevaCita;
import cl.ino.mobile.fragments.FragmentNuevaFotoChat;
import cl.ino.mobile.fragments.FragmentNuevaFotoMisDientes;
import cl.ino.mobile.fragments.FragmentNuevaFotoMisDientesHuawei;
import cl.ino.mobile.fragments.FragmentPacienteTeleortodoncia;
import cl.ino.mobile.fragments.FragmentPerfil;
import cl.ino.mobile.fragments.FragmentPreguntasFrecuentes;
import cl.ino.mobile.fragments.FragmentPreguntasRespuesta;
import cl.ino.mobile.fragments.FragmentPreguntasRespuestaTO;
import cl.ino.mobile.fragments.FragmentQrEscaneado;
import cl.ino.mobile.fragments.FragmentRadiografias;
import cl.ino.mobile.fragments.FragmentRedesSociales;
import cl.ino.mobile.fragments.FragmentRegistrarIngreso;
import cl.ino.mobile.fragments.FragmentResumen;
import cl.ino.mobile.fragments.FragmentSeleccionPerfil;
import cl.ino.mobile.fragments.FragmentStaffProfesionales;
import cl.ino.mobile.fragments.FragmentTabLogros;
import cl.ino.mobile.fragments.FragmentTips;
import cl.ino.mobile.fragments.FragmentTipsRespuesta;
import cl.ino.mobile.fragments.FragmentTratamientos;
import cl.ino.mobile.fragments.FragmentVideoPlanificacion;
import cl.ino.mobile.fragments.FragmentVisualizarMisDientes;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.Utility;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements 
        NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.OnConnectionFailedListener,
        TextWatcher
{

    /**
     * Request code passed to startActivityForResult for the Google sign-in intent.
     * onActivityResult matches it to hand the returned intent to handleSignInResult.
     */
    public final static int SIGN_IN_CODE = 777;
    /**
     * Request code for the overlay-permission settings screen opened by permissionToDrawOverlays.
     * onActivityResult matches it to test Settings.canDrawOverlays again once the user comes back.
     */
    public static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 1234;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    /**
     * Request code for the combined camera and storage permission request made in
     * checkPermissions; onRequestPermissionsResult matches it before reading the grant results.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    public Toolbar toolbar;
    public NavigationView navigationView;
    public DrawerLayout drawer;
    public Toolbar check_all;
    /**
     * Application object that records which activity is current. onCreate and onResume set it to
     * this instance, and clearReferences unsets it on pause and destroy.
     */
    protected AppPacientes mMyApp;
    /**
     * Display options built in onCreate: placeholder, empty-URI and failure drawables, memory and
     * disk caching, EXIF-based rotation, and a circular crop with a white border 5 pixels wide.
     */
    public DisplayImageOptions options;
    /**
     * Fragment last chosen by displayView. It keeps its value between calls, so a code whose
     * branch builds nothing works on whatever fragment the previous call left here.
     */
    private Fragment fragment = null;
    /**
     * Armed by the first back press on the summary, login or root screen. A second press while it
     * is true finishes the activity, and a Runnable posted with a 2000 ms delay disarms it.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Dialog holding the account-linking options; a new builder and dialog replace these two
     * fields each time the link icon in the drawer header is tapped.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    /**
     * Dialog for the e-mail change form. alertBuilderVerif is created once in onCreate and reused
     * for every showing of the form.
     */
    private AlertDialog alertDialogVerif;
    private AlertDialog.Builder alertBuilderVerif;
    private FragmentManager fragmentManager;
    /**
     * Preferences file inoPreferences and the editor that most writes in this class go through.
     * Every batch of writes is persisted with commit(), which writes synchronously.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private TextView textoNav;
    /**
     * Progress dialog shared by the image download batch and the e-mail change request, so those
     * two flows show and hide the same instance.
     */
    private ProgressDialog prgDialog;
    /**
     * Copy of the stored logueado preference. When it is empty, onCreate uses the layout without a
     * side menu. When it is "TRUE" in any case, the drawer photo updates, drawer item checking and
     * Facebook setup run.
     */
    private String logueado = "";
    /**
     * Drawer header views. actualizarMenu looks them up again on every call, so they follow the
     * current layout.
     */
    ViewHolder holder = new ViewHolder();
    /**
     * Views of the most recently inflated linking dialog. The Facebook callbacks and
     * invocarWSVerificarVinculoFB read them to switch between the link and unlink buttons.
     */
    private ViewHolderVincularRSS holderVincularRSS = new ViewHolderVincularRSS();
    /**
     * Facebook callback manager. actualizarDatosFb creates a new one on each logged-in call, and
     * onActivityResult forwards request code 64206 to it.
     */
    private CallbackManager callbackManager;
    private LoginButton btnFB;
    /**
     * Facebook display name from the last Graph request. It is shown in the link, unlink and
     * unlink-confirmation messages.
     */
    private String nombreFB;
    private ImageView btnVincularRRSS;
    /**
     * Facebook access token captured when the user logs in to unlink. The confirmation handler
     * sends it as tokenFacebook in the unlink request body.
     */
    private String tokenFB;
    /**
     * Views of the most recently inflated e-mail change form. afterTextChanged and the change
     * button's handler read them.
     */
    private ViewHolderModalCambioCorreo holderCambiarCorreo = new ViewHolderModalCambioCorreo();
    /**
     * Tells the Facebook login callback which flow it belongs to. The link button sets it to true
     * and the unlink button sets it to false, each just before the hidden login button is clicked.
     */
    private Boolean vincular;
    /**
     * Google sign-in client. It is built each time the linking dialog opens on a device where
     * Utility.isGmsAvailable reports true.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Unsets the application's current activity only while it still points at this instance, so an
     * activity that registered itself after this one is left in place.
     */
    private void clearReferences() {
        Activity yaActivity = mMyApp.getCurrentActivity();
        if ( this.equals(yaActivity)) {
            mMyApp.setCurrentActivity(null);
        }
    }

    /**
     * Holds a strong reference to each Picasso Target. Picasso keeps targets only weakly, so
     * without this list a target could be collected before onBitmapLoaded runs. The list only
     * grows; nothing in this class removes entries.
     */
    final List<Target> targets = new ArrayList<Target>();

    private WebView webView;

    private boolean mState = true;

    /**
     * Encodes the bitmap as PNG (the quality argument has no effect for PNG), turns the bytes into
     * Base64 text and commits it under imagenperfil. A null bitmap makes compress throw a
     * NullPointerException. That exception is swallowed, and the stored value stays as it was.
     */
    public void compressBitmap(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100,byteArrayOS );
            byte[] byteArray = byteArrayOS.toByteArray();
            String stringFotoS64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            editor.putString("imagenperfil",stringFotoS64);
            editor.commit();
        }catch (NullPointerException e){

        }
    }

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Free bytes of the app's external files directory. loadTarget zeroes it and measures it again
     * for every image, so it only reflects the latest image's check.
     */
    double freeBytesExternal = 0;

    /**
     * One-based index of the most recent image written in a batch. It stays 0 while none has been
     * written, and loadTarget relies on that to choose the final message. Starting a new batch
     * does not reset it.
     */
    int lastPositionDownloaded = 0;

    private ArrayList<String> imagesToDownload;

    /**
     * Opens the progress dialog, then schedules one loadTarget call per URL. Each call gets a file
     * name and a 1-based index; the call whose index equals the list size closes the batch. All
     * calls are posted with the same 2000 ms delay, so for three URLs indexes 1, 2 and 3 all start
     * about 2 s later, back to back. The loads then finish in whatever order Picasso delivers
     * them.
     */
    public void DownloadImageFromPath(List<String> imagesList) {
        prgDialog.setTitle("Descargando");
        prgDialog.setMessage("Espere un momento");
        prgDialog.show();
        // Once non-cancelable, back presses cannot close the dialog; only the dismiss calls in
        // loadTarget's last-index branches do.
        prgDialog.setCancelable(false);

        for (int n = 0; n < imagesList.size(); n++) {

            // Date.toString() only has second precision. The 0-based (n) suffix keeps names apart
            // within one batch, for example "(0)" and "(1)" for two images started in the same
            // second.
            String optFotos = "(" + n + ")";

            String fotoAdn = "INO - " + new Date().toString() + optFotos + ".jpg";

            int i = n + 1;
            final String pathImg = imagesList.get(n);

            // A new Handler binds to the calling thread's Looper, so this method must be called
            // from a thread that has one, normally the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTarget(pathImg, fotoAdn, imagesList.size(), i);
                }
            }, 2000);

        }
    }

    /**
     * Asks the in-app review API for a ReviewInfo and, only when that request succeeds, launches
     * the review flow over this activity. A failure at either step is ignored, and nothing is
     * reported back to the caller.
     */
    public void askRating(){

        final ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Nothing to do once the review flow finishes.
                        }

                    });
                }
            }
        });

    }

    /**
     * Loads one image with Picasso into a Target that writes it as JPEG at quality 100 into the
     * app-specific Downloads folder, provided more than 145 MB is free. indice and
     * totalFotosDescargas tell the Target whether this image closes the batch. Only the call whose
     * index equals the total dismisses the progress dialog and shows the summary or error alert.
     */
    private void loadTarget(String imgUrl, final String nombreFoto, final int totalFotosDescargas, final int indice) {

        // Zeroed before every load; the value that counts is measured inside onBitmapLoaded once
        // the bitmap is ready.
        freeBytesExternal = 0;

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                try {

                    // getExternalFilesDir is app-specific storage and needs no storage permission
                    // from API 19. It returns null when external storage is unavailable, and the
                    // calls on it then throw into the catch below.
                    File file = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                    //creating the download folder if it is missing
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                    //getting available memory

                    String rootDirExternal = getExternalFilesDir(null).toString();

                    // Free space is taken from the root of the app's external files directory,
                    // which lies on the same volume as the Downloads folder used above.
                    freeBytesExternal =  new File(rootDirExternal).getFreeSpace();

                    // Bytes to mebibytes: 157286400 free bytes / 1024 / 1024 = 150.0. That is
                    // above the 145 threshold below, so the image is written; at 140.0 it would be
                    // skipped.
                    double disponibleMb = (freeBytesExternal / 1024.0 / 1024.0 );

                    File rutaCompleta;
                    FileOutputStream fileOutputStream;

                    if (disponibleMb > 145 ) {

                        // The file name comes from DownloadImageFromPath. If a file with that name
                        // exists, FileOutputStream truncates and overwrites it.
                        rutaCompleta = new File(file, nombreFoto);
                        fileOutputStream = new FileOutputStream(rutaCompleta);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            // Closing in finally releases the file handle even when compress or
                            // flush throws. The exception still propagates to the outer catch.
                            fileOutputStream.close();
                        }

                        // Records the index just written. The summary messages treat this value as
                        // the number of images stored, which matches only when images finish in
                        // index order.
                        lastPositionDownloaded = indice;

                        // Only the last index shows the success alert. The alert reports
                        // totalFotosDescargas as the count and names the folder path.
                        if (indice == totalFotosDescargas) {
                            prgDialog.dismiss();
                            Alert alert = new Alert(MainActivity.this, "exito");
                            alert.setPositiveButton("Ok");
                            alert.setBtnOkListener(null);
                            alert.setMessage(totalFotosDescargas + " imagen(es) descargadas en la carpeta :" + file.toString());
                            alert.setTitle("Imágenes descargadas");
                            alert.show();
                        }

                    } else{

                        // This image did not fit. With nothing written so far and this being the
                        // last index, the alert says that no image was stored.
                        if (lastPositionDownloaded == 0 && totalFotosDescargas == indice){
                            prgDialog.dismiss();
                            Alert alert = new Alert(MainActivity.this,"error");
                            alert.setPositiveButton("Ok");
                            alert.setBtnOkListener(null);
                            alert.setMessage("Ninguna imagen fue descargada, su dispositivo no cuenta con almacenamiento disponible");
                            alert.setTitle("Error");
                            alert.show();
                        }else if (totalFotosDescargas == indice){
                            // Example: five images, where indexes 1 to 3 are written and then
                            // space runs out. At index 5, faltantes = 5 - 3 = 2, and the alert
                            // reports 3 stored and 2 missing. Indexes that hit the limit before
                            // the last one show nothing.
                            int faltantes = totalFotosDescargas - lastPositionDownloaded;
                            prgDialog.dismiss();
                            Alert alert = new Alert(MainActivity.this,"error");
                            alert.setPositiveButton("Ok");
                            alert.setBtnOkListener(null);
                            alert.setMessage("Solo "+lastPositionDownloaded+" imagenes fueron descargadas, "+faltantes+" no pudieron ser descargadas por falta de espacio en su dispositivo");
                            alert.setTitle("Error");
                            alert.show();
                        }
                    }

                } catch (Exception e) {
                    // Any failure while writing one image is logged. No alert is shown for
                    // that image, and lastPositionDownloaded keeps its previous value.
                    // If it was the last image of the batch, the dialog is closed.
                    Log.i("exception", String.valueOf(e));
                    // Closing the dialog on the last index's exception keeps a failure of that
                    // final write from leaving the blocking dialog up.
                    if (indice == totalFotosDescargas) {
                        prgDialog.dismiss();
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

        };
        // Added before the load starts, so the Target is strongly held for the whole asynchronous
        // request.
        targets.add(target);
        Picasso.with(this).load(imgUrl).into(target);
    }

    /**
     * Refreshes the drawer header photo, only in the logged-in state. A valid URL in urlFoto is
     * loaded by the Universal Image Loader after one host string is replaced with another.
     * Otherwise a vector drawable chosen by the stored genero is drawn into a bitmap and handed
     * straight to DownloadImageTask.onPostExecute. That call shows the bitmap and stores it as
     * Base64, and no background task runs.
     */
    public void actualizarFotoDrawer() {
        if ("TRUE".equalsIgnoreCase(logueado)) {
            navigationView.setNavigationItemSelectedListener(this);

            RoundedImageView imageView = (RoundedImageView) navigationView.getHeaderView(0).findViewById(R.id.imageView_perfil);
            String fotoPerfil = preferences.getString("urlFoto", "");

            if (URLUtil.isValidUrl(fotoPerfil)) {
                // The replacement acts on that literal text wherever it appears in the URL. A URL
                // without it is loaded unchanged.
                fotoPerfil = fotoPerfil.replace("203.0.113.10", "media.example");
                ImageLoader.getInstance().displayImage(fotoPerfil, imageView);
            } else {
                Bitmap bitmap;
                String genero = preferences.getString("genero", "");

                // Only "F", compared without regard to case, gives the female drawable. Any other
                // value, including a missing genero, uses the male one.
                if (genero.equalsIgnoreCase("F")) {
                    bitmap = getBitmapFromVectorDrawable(this, R.drawable.female);
                } else {
                    bitmap = getBitmapFromVectorDrawable(this, R.drawable.male);
                }
                DownloadImageTask dBitm = new DownloadImageTask(imageView);
                dBitm.onPostExecute(bitmap);
            }
            navigationView.invalidate();
            drawer.invalidate();
            imageView.invalidate();
        }
    }

    /**
     * Draws a drawable resource, vector or bitmap, into a new ARGB_8888 bitmap at its intrinsic
     * size. A drawable without an intrinsic size reports -1, and createBitmap then throws
     * IllegalArgumentException.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, drawableId);

        // wrap() followed by mutate() gives this call its own drawable state, so the setBounds
        // below does not change other users of the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Puts "Paciente: " plus the given name in the drawer header. When the current layout lacks
     * that TextView, findViewById returns null and the resulting NullPointerException is
     * swallowed, so the call does nothing.
     */
    public void actualizarPacienteSeleccionadoMenu(String nombrePaciente) {
        TextView textView = (TextView) findViewById(R.id.TextView_pcte_seleccionado);
        try {
            textView.setText("Paciente: " + nombrePaciente);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Same null handling as the selected-patient label: without the header view in the current
     * layout, the name is silently dropped.
     */
    public void actualizarUsuarioLogueado(String nombreUsuario) {
        TextView textView = (TextView) findViewById(R.id.TextView_perfil);
        try {
            textView.setText(nombreUsuario);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Saves a new next-appointment date for the patient whose ficha is stored in preferences. For
     * a Paciente it updates the holder when the ficha matches, else the first matching tutelado,
     * or the holder again when there is no tutelados list. For a Tutor it updates only a matching
     * tutelado. Then it rewrites the JSON and the fechaProximaCita key and shows the date in the
     * drawer. Any other tipoUsuario skips the JSON but still stores and shows the date.
     */
    public void actualizarProximaCita(String fechaNuevoPaciente) {
        String usuario = preferences.getString("usuario", "");
        String tipo = preferences.getString("tipoUsuario", "");
        ObjectMapper objectMapper = new ObjectMapper();
        Paciente pacienteMapper = new Paciente();
        TutorPaciente tutorMapper = new TutorPaciente();
        String numero = preferences.getString("ficha", "");
        try {
            if (tipo.equals("Paciente")) {
                pacienteMapper = objectMapper.readValue(usuario, Paciente.class);
                if (numero.equals(pacienteMapper.getFicha())) {
                    pacienteMapper.setFechaProximaCita(fechaNuevoPaciente);
                } else {
                    // With a tutelados list but no matching ficha, nothing in the JSON changes,
                    // yet the date is still stored under fechaProximaCita below.
                    if (pacienteMapper.getTutelados() != null) {
                        for (Paciente p : pacienteMapper.getTutelados()) {
                            if (numero.equals(p.getFicha())) {
                                p.setFechaProximaCita(fechaNuevoPaciente);
                                break;
                            }
                        }
                    } else {
                        pacienteMapper.setFechaProximaCita(fechaNuevoPaciente);
                    }
                }
                // Serialising the whole object again keeps the stored user JSON consistent with
                // the flat date key written next.
                editor.putString("usuario", objectMapper.writeValueAsString(pacienteMapper));
            } else if (tipo.equals("Tutor")) {
                tutorMapper = objectMapper.readValue(usuario, TutorPaciente.class);
                for (Paciente p : tutorMapper.getTutelados()) {
                    if (numero.equals(p.getFicha())) {
                        p.setFechaProximaCita(fechaNuevoPaciente);
                        break;
                    }
                }
                editor.putString("usuario", objectMapper.writeValueAsString(tutorMapper));
            }

            // Both keys go out in the same commit, so the JSON and the flat key are persisted
            // together.
            editor.putString("fechaProximaCita", fechaNuevoPaciente);
            editor.commit();
            TextView textView = (TextView) findViewById(R.id.TextView_proxima_cita);
            textView.setText("Próxima cita: " + fechaNuevoPaciente);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e){}
    }

    /**
     * Registers this activity with the application, creates the verification dialog builder,
     * progress dialog and preferences editor, and picks the layout. Without a logueado value it
     * uses activity_main; otherwise it uses menu_lateral with the drawer, unchecks the first 11
     * items and checks item 2. After the toolbar, permissions and image loader are set up, a
     * Notificacion extra can open a screen directly. Otherwise the stored rut and ficha decide
     * between the summary (code 10) and the login screen (code 100).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyApp = (AppPacientes) this.getApplicationContext();
        mMyApp.setCurrentActivity(this);
        alertBuilderVerif = new AlertDialog.Builder(this);
        prgDialog = new ProgressDialog(this);
        // Installs an empty VM policy, so no VM-level StrictMode checks apply to the process from
        // this point on.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        preferences = getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        logueado = preferences.getString("logueado", "");
        if ("".equalsIgnoreCase(logueado)) {
            setContentView(R.layout.activity_main);
            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        } else {
            setContentView(R.layout.menu_lateral);
            drawer = (DrawerLayout) findViewById(R.id.menuLateral);
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // Assumes the drawer menu holds at least 11 items; getItem throws
            // IndexOutOfBoundsException otherwise. Item 2 is the one displayView also checks for
            // the summary code 10.
            for (int i = 0; i < 11; i++) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
            navigationView.getMenu().getItem(2).setChecked(true);
        }
        // Must run after drawer is assigned in either branch above, because the toggle it creates
        // attaches to that DrawerLayout.
        menuInit();

        // Runtime permissions exist from API 23. Below that, neither the camera and storage
        // request nor the overlay screen is shown.
        if (Build.VERSION.SDK_INT >= 23) {
            //Checking the Permissions.
            checkPermissions();
            // Opens the overlay settings page right away when that permission is missing. The
            // user's return is handled in onActivityResult.
            permissionToDrawOverlays();
        }

        initImageLoader(getApplicationContext());
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_logo)
                .showImageForEmptyUri(R.drawable.ic_not_found)
                .showImageOnFail(R.drawable.ic_on_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
                .build();

        final String rut = preferences.getString("rut", "");
        final String ficha = preferences.getString("ficha", "");

        final String fragmentNotificacion = getIntent().getStringExtra("Notificacion");

        // The extra is honoured only when both rut and ficha are stored. "Resumen" opens the
        // summary here and then falls through to the check below, which asks for code 10 again;
        // any other value does nothing here.
        if (fragmentNotificacion != null && rut.length() > 0 && ficha.length() > 0){
            if (fragmentNotificacion.equalsIgnoreCase("Notificacion")){
                openFragment(90);
                // Returning skips the default screen choice below, so notifications are the only
                // screen requested.
                return;
            }else if (fragmentNotificacion.equalsIgnoreCase("Resumen")){
                openFragment(10);
            }
        }

        if (rut.length() > 0 && ficha.length() > 0) {
            openFragment(10);
        } else {
            openFragment(100);
        }
    }

    /**
     * Starts both permissions as granted, then overwrites them with the results the system
     * returned. A permission that checkPermissions did not request because it was already granted
     * therefore counts as granted. The toasts name what is missing: with only storage granted the
     * camera is requested, and with only the camera granted storage is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Map.get returns an Integer that is unboxed for the comparison. Both keys are
                // always present because of the initial puts above.
                Boolean camera = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                Boolean write = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (camera && write) {
                    // All Permissions Granted
                    Toast.makeText(MainActivity.this, "Permisos otorgados.", Toast.LENGTH_SHORT).show();
                } else if (write) {
                    Toast.makeText(MainActivity.this, "Permiso de acceso a cámara requerido.", Toast.LENGTH_LONG).show();
                } else if (camera) {
                    Toast.makeText(MainActivity.this, "Permiso de acceso a memoria externa requerido.", Toast.LENGTH_LONG).show();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "Permisos requeridos para capturar fotos", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            // Other request codes go to the superclass, which passes fragment-originated requests
            // on to their fragments.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Collects camera and storage permissions that are not yet granted and requests them together
     * under REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. When both are already granted, nothing is
     * requested and onRequestPermissionsResult is not called.
     */
    private void checkPermissions() {
        int permissionCamara = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        String mensajePermisos = "Permisos para Fotografía INO:";

        if (permissionCamara != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
            mensajePermisos += "\nCámara para capturar Fotografías.";
        }
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            String[] permisos = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permisos, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * Returns the first visible fragment in the manager's list, skipping any whose class name
     * contains FragmentDrawer, or null when none is visible. commit() runs asynchronously, so
     * right after a transaction is committed this can still return the previous screen.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    if (fragment.getClass().toString().contains("FragmentDrawer")) {

                    } else {
                        return fragment;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Closes the start-side drawer only when it is open; calling it on a closed drawer does
     * nothing.
     */
    private void cerrarDrawer() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Back handling runs in this order. An open drawer closes, and with no visible fragment the
     * press is ignored. FragmentSeleccionPerfil goes to the summary or login depending on a stored
     * rut, and FragmentPreguntasRespuestaTO goes to code 2002. FragmentRadiografias in checkbox
     * mode leaves that mode. Summary and login need a second press to exit. Other screens pop the
     * back stack when it has entries and otherwise use the same double-press exit.
     */
    @Override
    public void onBackPressed() {

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            try {
                // A probe for a visible fragment: a null result makes getClass throw here, and
                // returning ignores the press instead of letting the branches below fail.
                getVisibleFragment().getClass().getName();
            } catch (NullPointerException e) {
                return;
            }

            // Screens are identified by their full class name as a string, so a renamed or moved
            // fragment class falls through to the generic branches below.
            if (getVisibleFragment().getClass().getName().equals("cl.ino.mobile.fragments.FragmentSeleccionPerfil")) {
                if (!"".equals(preferences.getString("rut", ""))) {
                    openFragment(10);
                } else {
                    openFragment(100);
                }

            } else if (getVisibleFragment().getClass().getName().equals("cl.ino.mobile.fragments.FragmentPreguntasRespuestaTO")) {
                openFragment(2002);
            } else if (getVisibleFragment().getClass().getName().equalsIgnoreCase("cl.ino.mobile.fragments.FragmentRadiografias")
                    && ((FragmentRadiografias) getVisibleFragment()).onCheck) {
                ((FragmentRadiografias) getVisibleFragment()).hideCheckbox();
            } else if (getVisibleFragment().getClass().getName().equalsIgnoreCase("cl.ino.mobile.fragments.FragmentResumen")) {
                // A second press while the flag is armed finishes the activity; the first press
                // only arms it and shows the exit hint.
                if (doubleBackToExitPressedOnce) {
                    finish();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(getApplicationContext(), R.string.txt_back_exit, Toast.LENGTH_SHORT).show();

                // Disarms the flag after 2000 ms, so two presses further apart than that never
                // exit; the same timing applies to the login and root-screen branches below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else if (getVisibleFragment().getClass().getName().equalsIgnoreCase("cl.ino.mobile.fragments.FragmentLogin")) {
                if (doubleBackToExitPressedOnce) {
                    finish();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(getApplicationContext(), R.string.txt_back_exit, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // With entries on the back stack, the default handling pops the top one and the
                // previous fragment returns.
                super.onBackPressed();
            } else {
                if (doubleBackToExitPressedOnce) {
                    finish();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(getApplicationContext(), R.string.txt_back_exit, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Copies the chosen person's identity, contact and appointment fields into flat preference
     * keys and commits them in one batch. This class reads several of them back: rut in onCreate
     * and onBackPressed, ficha in actualizarProximaCita, genero and urlFoto in
     * actualizarFotoDrawer, and fechaProximaCita in actualizarMenu.
     */
    public void actualizarDatosPacienteSeleccionado(Paciente pacienteSeleccionado) {
        editor.putString("nombres", pacienteSeleccionado.getNombres());
        editor.putString("apellidoPaterno", pacienteSeleccionado.getApellidoPaterno());
        editor.putString("apellidoMaterno", pacienteSeleccionado.getApellidoMaterno());
        editor.putString("rut", pacienteSeleccionado.getRut());
        editor.putString("ficha", pacienteSeleccionado.getFicha());
        editor.putString("genero", pacienteSeleccionado.getGenero());
        editor.putString("fechaProximaCita", pacienteSeleccionado.getFechaProximaCita());
        editor.putString("fechaIngreso", pacienteSeleccionado.getFechaIngreso());
        editor.putString("numeroUltimaCita", pacienteSeleccionado.getNumeroUltimaCita());
        editor.putString("urlFoto", pacienteSeleccionado.getUrlFoto());
        editor.putString("edad", pacienteSeleccionado.getEdad());
        editor.putString("codigoArea", pacienteSeleccionado.getCodigoArea());
        editor.putString("telefono", pacienteSeleccionado.getTelefono());
        editor.putString("email", pacienteSeleccionado.getEmail());
        editor.commit();
    }


    /**
     * Rebuilds the drawer header from the stored user JSON. A Paciente with tutelados gets the
     * selected person's name and a switch button that opens profile selection (code 101). A
     * Paciente without tutelados gets both hidden and its own data written as the selection. For a
     * Tutor, the selected tutelado is written to preferences. Both types then refresh the next
     * appointment, and the photo and the link-icon handler are set up afterwards.
     */
    public void actualizarMenu() {
        ObjectMapper objectMapper = new ObjectMapper();
        String tipo = preferences.getString("tipoUsuario", "");
        Paciente pacienteMapper = new Paciente();
        TutorPaciente tutorMapper = new TutorPaciente();
        String usuario = preferences.getString("usuario", "");
        TextView tvPacienteSeleccionado = (TextView) findViewById(R.id.TextView_pcte_seleccionado);
        holder.ivImageViewCambiarPcte = (ImageView) findViewById(R.id.imageView_cambiar_paciente_seleccionado);
        holder.imageVincularRSS = (ImageView) findViewById(R.id.buttonVincularCuentas);

        try {
            if (tipo.equals("Paciente")) {
                pacienteMapper = objectMapper.readValue(usuario, Paciente.class);
                actualizarUsuarioLogueado(pacienteMapper.getNombres() + " " + pacienteMapper.getApellidoPaterno());
                if (pacienteMapper.getTutelados() != null && pacienteMapper.getTutelados().size() != 0) {
                    // fichaSeleccionada uses the stored selection when there is one and falls back
                    // to the first tutelado's ficha otherwise.
                    String ficha = fichaSeleccionada(pacienteMapper.getPacienteSeleccionado(), pacienteMapper.getTutelados());
                    String nombrePaciente = "";
                    String apellidoPaterno = "";
                    // When the holder is the selection, its own name is shown and the selection
                    // keys in preferences are not rewritten here.
                    if (pacienteMapper.getFicha().equals(ficha)) {
                        nombrePaciente = pacienteMapper.getNombres();
                        apellidoPaterno = pacienteMapper.getApellidoPaterno();
                    } else {
                        outerloop:
                        for (Paciente p : pacienteMapper.getTutelados()) {
                            // If no ficha matches, the names stay empty and the preferences are
                            // left as they were.
                            if (p.getFicha().equals(ficha)) {
                                nombrePaciente = p.getNombres();
                                apellidoPaterno = p.getApellidoPaterno();
                                actualizarDatosPacienteSeleccionado(p);
                                break outerloop;
                            }
                        }
                    }

                    actualizarPacienteSeleccionadoMenu(nombrePaciente + " " + apellidoPaterno);
                    if (tvPacienteSeleccionado != null) {
                        tvPacienteSeleccionado.setVisibility(View.VISIBLE);
                    }
                    if (holder.ivImageViewCambiarPcte != null) {
                        holder.ivImageViewCambiarPcte.setVisibility(View.VISIBLE);
                        holder.ivImageViewCambiarPcte.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // toolbarMenu is set to TRUE before profile selection opens. Only
                                // this Paciente handler stores it; the Tutor handler below opens
                                // the same screen without it.
                                editor.putString("toolbarMenu", "TRUE");
                                editor.commit();
                                drawer.closeDrawer(GravityCompat.START);
                                openFragment(101);
                            }
                        });
                    }
                } else {
                    if (tvPacienteSeleccionado != null) {
                        tvPacienteSeleccionado.setVisibility(View.GONE);
                    }
                    if (holder.ivImageViewCambiarPcte != null) {
                        holder.ivImageViewCambiarPcte.setVisibility(View.GONE);
                    }
                    // A Paciente without tutelados is always its own selection, so its data
                    // becomes the flat selected-patient keys.
                    actualizarDatosPacienteSeleccionado(pacienteMapper);
                }
                // Reads back the date that actualizarDatosPacienteSeleccionado may just have
                // written, then writes it into the JSON and the header through
                // actualizarProximaCita.
                String fechaProximaCita = preferences.getString("fechaProximaCita", "");
                actualizarProximaCita(fechaProximaCita);
            } else if (tipo.equals("Tutor")) {
                tutorMapper = objectMapper.readValue(usuario, TutorPaciente.class);
                actualizarUsuarioLogueado(tutorMapper.getNombres() + " " + tutorMapper.getApellidoPaterno());
                String ficha = fichaSeleccionada(tutorMapper.getPacienteSeleccionado(), tutorMapper.getTutelados());
                String nombrePaciente = "";
                String apellidoPaterno = "";
                outerloop:
                for (Paciente p : tutorMapper.getTutelados()) {
                    if (p.getFicha().equals(ficha)) {
                        nombrePaciente = p.getNombres();
                        apellidoPaterno = p.getApellidoPaterno();
                        actualizarDatosPacienteSeleccionado(p);
                        break outerloop;
                    }
                }
                if (holder.ivImageViewCambiarPcte != null) {
                    // The switch button shows only with two or more tutelados; with exactly one it
                    // is hidden.
                    if (tutorMapper.getTutelados().size() > 1) {
                        holder.ivImageViewCambiarPcte.setVisibility(View.VISIBLE);
                        holder.ivImageViewCambiarPcte.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                drawer.closeDrawer(GravityCompat.START);
                                openFragment(101);
                            }
                        });
                    } else {
                        holder.ivImageViewCambiarPcte.setVisibility(View.GONE);
                    }
                }
                actualizarPacienteSeleccionadoMenu(nombrePaciente + " " + apellidoPaterno);

                String fechaProximaCita = preferences.getString("fechaProximaCita", "");
                actualizarProximaCita(fechaProximaCita);
            }
            actualizarFotoDrawer();

            if(holder.imageVincularRSS != null){
                holder.imageVincularRSS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new builder and dialog are created on each tap; the dialog from
                        // create() is replaced by the one show() returns further down.
                        alertBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertDialog = alertBuilder.create();

                        LayoutInflater verClave = getLayoutInflater();
                        View vistaVerificar = verClave.inflate(R.layout.opcion_rrss, null);
                        holderVincularRSS.vincularFacebook = vistaVerificar.findViewById(R.id.vincularFacebook);
                        holderVincularRSS.desvincularFacebook = vistaVerificar.findViewById(R.id.desvincularFacebook);
                        holderVincularRSS.vincularGoogle = vistaVerificar.findViewById(R.id.vincularGoogle);
                        // With Google services available, builds a client that asks for e-mail,
                        // profile and an ID token, then signs it out at once. The next sign-in
                        // intent therefore asks for an account instead of reusing the cached one.
                        if (Utility.isGmsAvailable(MainActivity.this)){
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .requestProfile()
                                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                                    .build();
                            mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.this, gso);
                            mGoogleSignInClient.signOut();
                        } else if (Utility.isHmsAvailable(MainActivity.this)){
                            holderVincularRSS.vincularGoogle.setVisibility(View.GONE);
                        }
                        holderVincularRSS.btnFB = vistaVerificar.findViewById(R.id.btn_fb_tutor);
                        // Must run after btnFB is looked up, because actualizarDatosFb registers
                        // its login callback on that button and wires this dialog's link and
                        // unlink views.
                        actualizarDatosFb();

                        // Google linking is judged only by whether the stored e-mail contains
                        // "gmail". The value is captured here, so it fixes which branch the click
                        // handler takes for as long as this dialog lives.
                        boolean cuentaLogeadaGoogle = preferences.getString("email", "").contains("gmail");
                        if(!cuentaLogeadaGoogle){
                            holderVincularRSS.vincularGoogle.setText("Vincular \nGoogle");
                        }else{
                            holderVincularRSS.vincularGoogle.setText("Desvincular \nGoogle");
                        }

                        holderVincularRSS.vincularGoogle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!cuentaLogeadaGoogle){
                                    final Alert mAlert = new Alert(MainActivity.this,"");
                                    mAlert.setTitle("Información");
                                    mAlert.setMessage("Para vincular tu cuenta de Google es necesario iniciar sesión. <br> <b>El correo asociado a tu cuenta será reemplazado por el correo de Google</b>");
                                    mAlert.setIcon(getResources().getDrawable(R.drawable.logo_google));
                                    mAlert.setBtnOkText("Iniciar sesión");
                                    mAlert.setBtNoText("Cancelar");
                                    mAlert.setBtnOkListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mAlert.dismiss();
                                            // The sign-in result comes back through
                                            // onActivityResult under SIGN_IN_CODE and ends in
                                            // handleSignInResult.
                                            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                                            startActivityForResult(signInIntent, SIGN_IN_CODE);
                                        }
                                    });
                                    mAlert.setBtNoListener(null);
                                    mAlert.show();
                                    mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                                    mAlert.setBtnNoColor(Color.RED);
                                }else {
                                    final Alert mAlert = new Alert(MainActivity.this,"");
                                    mAlert.setTitle("Información");
                                    mAlert.setMessage("Para desvincular tu cuenta de Google es necesario cambiar el correo asociado a la aplicación.<b></b>");
                                    mAlert.setIcon(getResources().getDrawable(R.drawable.logo_google));
                                    mAlert.setBtnOkText("Cambiar correo");
                                    mAlert.setBtNoText("Cancelar");
                                    mAlert.setBtnOkListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mAlert.dismiss();
                                            LayoutInflater verClave = getLayoutInflater();
                                            View modalVerificar = verClave.inflate(R.layout.modal_cambio_correo, null);
                                            holderCambiarCorreo.correo = modalVerificar.findViewById(R.id.nuevo_correo);
                                            holderCambiarCorreo.correoInvalido = modalVerificar.findViewById(R.id.correo_invalido);
                                            holderCambiarCorreo.cambiarCorreo = modalVerificar.findViewById(R.id.boton_cambiar_correo);
                                            // This activity itself is the TextWatcher:
                                            // afterTextChanged validates each edit and enables or
                                            // disables the change button.
                                            holderCambiarCorreo.correo.addTextChangedListener(MainActivity.this);
                                            alertBuilderVerif.setView(modalVerificar);
                                            // Reuses the builder made in onCreate; setView
                                            // replaces its content each time, so only the newest
                                            // form is shown.
                                            alertDialogVerif = alertBuilderVerif.show();
                                            alertDialogVerif.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                            holderCambiarCorreo.cambiarCorreo.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertDialogVerif.dismiss();
                                                    // The dialog closes first, then the typed text goes
                                                    // to cambiarCorreo, which finds the selected person
                                                    // and sends the change.
                                                    cambiarCorreo(holderCambiarCorreo.correo.getText().toString());
                                                }
                                            });
                                        }
                                    });
                                    mAlert.setBtNoListener(null);
                                    mAlert.show();
                                    mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                                    mAlert.setBtnNoColor(Color.RED);
                                }


                            }
                        });

                        alertBuilder.setView(vistaVerificar);
                        alertDialog = alertBuilder.show();
                        // A transparent window background lets the inflated layout's own shape
                        // show instead of the default dialog frame.
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                });
            }

        } catch (IOException e) {
            // Unparsable user JSON stops the rebuild partway: parts of the header may be stale,
            // and the link icon gets no handler on this pass.
            e.printStackTrace();
        }
    }

    /**
     * Sets a new e-mail on the currently selected person in a parsed copy of the stored JSON and
     * posts only that person's record to Default.URL_SETMISDATOS with app, os, version and session
     * token. For a Paciente, the holder is sent when it has no tutelados, an empty list, or is
     * itself the selection; otherwise the matching tutelado is sent. For a Tutor, the matching
     * tutelado is sent. Preferences are not changed here; invocarWSCambiarCorreo handles the
     * reply.
     */
    public void cambiarCorreo(String correo){
        String usuario = preferences.getString("usuario", "");
        String tipo = preferences.getString("tipoUsuario", "");
        Paciente mapperPaciente = new Paciente();
        TutorPaciente mapperTutor = new TutorPaciente();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (tipo.equals("Paciente")) {
                mapperPaciente = objectMapper.readValue(usuario, Paciente.class);
                if (mapperPaciente.getTutelados() != null) {
                    if (mapperPaciente.getTutelados().size() > 0) {
                        String seleccionado = fichaSeleccionada(mapperPaciente.getPacienteSeleccionado(), mapperPaciente.getTutelados());
                        if (seleccionado.equals(mapperPaciente.getFicha())) {
                            mapperPaciente.setEmail(correo);
                            StringEntity entity = new StringEntity(objectMapper.writeValueAsString(mapperPaciente), "UTF-8");
                            // The query string is appended straight to URL_SETMISDATOS with no
                            // separator, so that constant must already end in "?" or "&".
                            String setDatosC = Default.URL_SETMISDATOS + "app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                            invocarWSCambiarCorreo(entity, setDatosC);
                        } else {
                            // Unlike the Tutor branch this loop has no break, so each tutelado
                            // whose ficha equals the selection starts its own request.
                            for (Paciente p : mapperPaciente.getTutelados()) {
                                if (seleccionado.equals(p.getFicha())) {
                                    p.setEmail(correo);
                                    StringEntity entity = new StringEntity(objectMapper.writeValueAsString(p), "UTF-8");
                                    String setDatosC = Default.URL_SETMISDATOS + "app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                    invocarWSCambiarCorreo(entity, setDatosC);
                                }
                            }
                        }
                    } else {
                        mapperPaciente.setEmail(correo);
                        StringEntity entity = new StringEntity(objectMapper.writeValueAsString(mapperPaciente), "UTF-8");
                        String setDatosC = Default.URL_SETMISDATOS + "app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                        invocarWSCambiarCorreo(entity, setDatosC);
                    }
                } else {
                    mapperPaciente.setEmail(correo);
                    StringEntity entity = new StringEntity(objectMapper.writeValueAsString(mapperPaciente), "UTF-8");
                    String setDatosC = Default.URL_SETMISDATOS + "app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                    invocarWSCambiarCorreo(entity, setDatosC);
                }
            } else if (tipo.equals("Tutor")) {
                mapperTutor = objectMapper.readValue(usuario, TutorPaciente.class);
                String seleccionado = fichaSeleccionada(mapperTutor.getPacienteSeleccionado(), mapperTutor.getTutelados());
                for (Paciente p : mapperTutor.getTutelados()) {
                    if (p.getFicha().equals(seleccionado)) {
                        p.setEmail(correo);
                        StringEntity entity = new StringEntity(objectMapper.writeValueAsString(p), "UTF-8");
                        String setDatosC = Default.URL_SETMISDATOS + "app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                        invocarWSCambiarCorreo(entity, setDatosC);
                        break;
                    }
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }


    /**
     * The stored selection, or the first tutelado's ficha when none is stored (null without
     * tutelados).
     */
    private static String fichaSeleccionada(String seleccionada, List<Paciente> tutelados) {
        // Example: with no stored selection and tutelados whose fichas are 7 and 9, the result is
        // 7. A stored 9 is returned as given, whether or not any tutelado has it. A null list with
        // a null selection throws NullPointerException.
        return seleccionada == null && !tutelados.isEmpty() ? tutelados.get(0).getFicha() : seleccionada;
    }

    /**
     * Request parameters shared by every verifFB call; put() overwrites the same four keys each
     * time.
     */
    private RequestParams params = new RequestParams();
    /**
     * RUT used by the Facebook flows. updateRut clears it, and actualizarDatosFb, the status check
     * and the unlink call set it. The unlink confirmation and the check after an unlink read it.
     */
    private String rutLogin;


    /**
     * Asks the server whether the RUT has a linked Facebook account. Without an idFacebook the URL
     * is URL_VERIFICARVINCULOFB plus the RUT, and the reply only switches the dialog buttons. With
     * an idFacebook from an unlink login, the id becomes a second path segment and the reply
     * decides whether the unlink can go on.
     */
    public void verifFB(String rut){

        String urlVerificar;
        if(idFacebook == null){
            urlVerificar = Default.URL_VERIFICARVINCULOFB + rut;
        } else {
            urlVerificar = Default.URL_VERIFICARVINCULOFB + rut + "/" + idFacebook;
        }
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token",preferences.getString("token",""));
        invocarWSVerificarVinculoFB(params, urlVerificar, rut);
    }

    /**
     * Facebook id from the most recent unlink login. While it is non-null,
     * invocarWSVerificarVinculoFB takes the unlink-confirmation path; actualizarDatosFb and
     * invocarDesvincularFacebook set it back to null.
     */
    private String idFacebook;

    /**
     * Posts the JSON link request with a 5000 ms timeout and no retries. When peticion.exito is
     * true, a success alert names the Facebook account and verifFB runs again so the dialog swaps
     * to the unlink button. When it is false, the server's mensaje is shown as a toast.
     */
    public void invocarVincularFacebook(StringEntity objetoEnviar, String urlVerificarRutSaga, String rut) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(this, urlVerificarRutSaga, objetoEnviar, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String usuario = null;
                try {
                    usuario = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonRootObject = new JSONObject(usuario);
                    JSONObject obj = jsonRootObject.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    if (exito) {
                        final Alert alert =
                                new Alert(MainActivity.this, "exito");
                        alert.setTitle("Éxito");
                        alert.setMessage(nombreFB +" "+ getString(R.string.cuentaVinculada) );
                        alert.setBtnOkText("Entendido");
                        alert.setBtnOkListener(null);
                        alert.show();
                        // The new check carries no idFacebook while linking, so its reply only
                        // switches the dialog from the link button to the unlink button.
                        verifFB(rut);

                    } else {
                        Toast.makeText(MainActivity.this, obj.getString("mensaje"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // All three status branches show the same message, so a 404, a 500 and any other
                // failure, a timeout included, look alike to the user.
                if (statusCode == 404) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Posts the unlink request carrying the Facebook token, with the same timeout and no-retry
     * setup as linking. On success a confirmation appears and verifFB runs with rutLogin. On
     * failure the server's mensaje is shown, and codigo ERR-001 logs the user out through
     * cerrarSesion.
     */
    public void invocarDesvincularFacebook(StringEntity objetoEnviar, String urlVerificarRutSaga, String rut) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // Stored in the field because the asynchronous success handler reads rutLogin only after
        // this method has returned.
        rutLogin = rut;
        client.post(this, urlVerificarRutSaga, objetoEnviar, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String usuario = null;
                try {
                    usuario = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonRootObject = new JSONObject(usuario);
                    JSONObject obj = jsonRootObject.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    if (exito) {
                        final Alert alert = new Alert(MainActivity.this, "exito");
                        alert.setTitle("Éxito");
                        alert.setMessage(nombreFB +" "+ getString(R.string.cuentaDesvinculada));
                        alert.setBtnOkText("Entendido");
                        alert.setBtnOkListener(null);
                        alert.show();
                        verifFB(rutLogin);

                    } else {
                        Toast.makeText(MainActivity.this, obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        String codigo = obj.getString("codigo");
                        if(codigo.equalsIgnoreCase("ERR-001")){
                            cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Runs as soon as the request is queued, before any reply, because AsyncHttpClient
        // delivers callbacks later. The verifFB inside onSuccess therefore takes the
        // button-switching path instead of asking to unlink again.
        idFacebook =null;
    }

    /**
     * GETs the link status with a 5000 ms timeout. Without an idFacebook, codigo OK-002 shows the
     * unlink button and OK-001 shows the link button. With an idFacebook, OK-002 asks to confirm
     * unlinking nombreFB, and OK-001 says this Facebook account is not the linked one. exito false
     * shows the server message, and a malformed reply is only printed.
     */
    public void invocarWSVerificarVinculoFB(RequestParams params, String urlVerificar, String rut) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // Saved so that the unlink confirmation created inside the reply handler can pass the same
        // RUT on to invocarDesvincularFacebook.
        rutLogin = rut;
        client.get(urlVerificar, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("aers", String.valueOf(statusCode));
                String usuario = null;
                try {
                    usuario = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonRootObject = new JSONObject(usuario);
                    JSONObject obj = jsonRootObject.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    if (exito && idFacebook == null) {
                        String codigo = obj.getString("codigo");
                        if (codigo.equals("OK-002")){
                            // Only vincularFacebook is tested for null; both buttons come from the
                            // same inflated dialog view, so they are found or missed together.
                            if (holderVincularRSS.vincularFacebook != null) {
                                holderVincularRSS.desvincularFacebook.setVisibility(View.VISIBLE);
                                holderVincularRSS.vincularFacebook.setVisibility(View.GONE);
                            }
                        } else if (codigo.equals("OK-001")){
                            if (holderVincularRSS.vincularFacebook != null) {
                                holderVincularRSS.vincularFacebook.setVisibility(View.VISIBLE);
                                holderVincularRSS.desvincularFacebook.setVisibility(View.GONE);
                            }
                        }
                    } else if (exito && idFacebook != null){
                        String codigo = obj.getString("codigo");
                        if (codigo.equals("OK-002")){
                            final Alert mAlert = new Alert(MainActivity.this,"info");
                            mAlert.setTitle("Alerta");
                            mAlert.setMessage("¿Esta seguro que desea desvincular la cuenta: "+nombreFB+" ?");
                            mAlert.setBtnOkText("Desvincular");
                            mAlert.setBtNoText("Cancelar");
                            mAlert.setBtnOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAlert.dismiss();
                                    JSONObject tokenFb = new JSONObject();
                                    try {
                                        tokenFb.put("tokenFacebook",tokenFB);
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                    StringEntity entity = null;
                                    // The unlink body carries only tokenFacebook, the token
                                    // captured when the user logged in to unlink.
                                    entity = new StringEntity(tokenFb.toString(), "UTF-8");
                                    String urlDesvFB = Default.URL_DESVINCULAR_FACEBOOK + "?app=INOORTODONCIA&os=ANDROID&version=3.9.4&token="+ preferences.getString("token", "");
                                    invocarDesvincularFacebook(entity,urlDesvFB,rutLogin);
                                }
                            });
                            mAlert.setBtNoListener(null);
                            mAlert.show();
                            mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                            mAlert.setBtnNoColor(Color.RED);
                        }else if(codigo.equals("OK-001")){
                            final Alert alert =
                                    new Alert(MainActivity.this, "error");
                            alert.setTitle("Información");
                            alert.setMessage("La cuenta de Facebook con la que acabas de ingresar no corresponde a la que está vinculada a tu cuenta de INO, para desvincular tu cuenta debes ingresar con la misma cuenta que hiciste la vinculación.");
                            alert.setBtnOkText("Entendido");
                            alert.setBtnOkListener(null);
                            alert.show();
                        }

                    } else { Toast.makeText(MainActivity.this, obj.getString("mensaje"), Toast.LENGTH_LONG).show(); }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure is logged with its Throwable before the same server-problem toast
                // appears for all status codes.
                Log.d("onFailure", String.valueOf(error));

                if (statusCode == 404) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                } else if (statusCode == 500) {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(MainActivity.this, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Besides inflating the menu, refreshes the drawer photo, the header and the Facebook link
     * state. The framework calls this when the options menu is created, and again each time the
     * menu is invalidated, so these refreshes repeat then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        actualizarFotoDrawer();
        actualizarMenu();
        actualizarDatosFb();
        return true;
    }
    
    /**
     * Returns the RUT of the account holder, Paciente or Tutor, from the stored JSON, not the RUT
     * of a selected tutelado. Any tipoUsuario other than Paciente is parsed as TutorPaciente. As a
     * side effect it clears rutLogin, and it returns an empty string when the JSON cannot be
     * parsed.
     */
    String updateRut(){
        String actualRut = "";
        rutLogin = "";
        String usuario = preferences.getString("usuario", "");
        String tipoUsuario = preferences.getString("tipoUsuario", "");
        ObjectMapper objectMapper = new ObjectMapper();
        Paciente mapperPaciente = new Paciente();
        TutorPaciente mapperTutor = new TutorPaciente();

        try {
            if (tipoUsuario.equals("Paciente")) {
                mapperPaciente = objectMapper.readValue(usuario, Paciente.class);
                actualRut = mapperPaciente.getRut();
            } else {
                mapperTutor = objectMapper.readValue(usuario, TutorPaciente.class);
                actualRut = mapperTutor.getRut();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return actualRut;
    }

    /**
     * When logged in, starts a link-status check, creates a new CallbackManager, clears
     * idFacebook, asks the hidden login button for public_profile and email, and wires the
     * dialog's link and unlink buttons. Each button logs out of Facebook, asks for confirmation
     * and clicks the hidden button with vincular set. When a button exists, a login callback is
     * then registered on it. Its Graph request ends either in the link request or in the unlink
     * check.
     */
    public void actualizarDatosFb(){
        logueado = preferences.getString("logueado", "");
        if ("TRUE".equalsIgnoreCase(logueado)) {
            String rut = updateRut();
            verifFB(rut);
            rutLogin = rut;
            // A new manager is created on every logged-in call. The callback below binds to this
            // instance, and onActivityResult forwards results to whichever instance the field
            // holds at that moment.
            callbackManager = CallbackManager.Factory.create();
            idFacebook = null;
            List<String> perm = new ArrayList<>();
            perm.add("public_profile");
            perm.add("email");

            if(holderVincularRSS.btnFB != null) holderVincularRSS.btnFB.setPermissions(perm);

            if (holderVincularRSS.vincularFacebook != null){
                holderVincularRSS.vincularFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logging out first makes the hidden LoginButton's click start a login;
                        // while a Facebook session exists, clicking that button logs out instead.
                        LoginManager.getInstance().logOut();
                        final Alert mAlert = new Alert(MainActivity.this,"");
                        mAlert.setTitle("Información");
                        mAlert.setIcon(getResources().getDrawable(R.drawable.ic_facebook_circular));
                        mAlert.setMessage(getString(R.string.vincularFacebook));
                        mAlert.setBtnOkText("Iniciar sesión");
                        mAlert.setBtNoText("Cancelar");
                        mAlert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlert.dismiss();
                                vincular = true;
                                // performClick starts the Facebook login. Its result reaches
                                // onActivityResult, then callbackManager, then the onSuccess
                                // registered below.
                                holderVincularRSS.btnFB.performClick();
                            }
                        });
                        mAlert.setBtNoListener(null);
                        mAlert.show();
                        mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                        mAlert.setBtnNoColor(Color.RED);
                    }
                });
                holderVincularRSS.desvincularFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginManager.getInstance().logOut();
                        final Alert mAlert = new Alert(MainActivity.this,"");
                        mAlert.setTitle("Información");
                        mAlert.setIcon(getResources().getDrawable(R.drawable.ic_facebook_circular));
                        mAlert.setMessage(getString(R.string.desvincularFacebook));
                        mAlert.setBtnOkText("Iniciar sesión");
                        mAlert.setBtNoText("Cancelar");
                        mAlert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlert.dismiss();
                                // false routes the coming login to the unlink check instead of the
                                // link request.
                                vincular = false;
                                holderVincularRSS.btnFB.performClick();
                            }
                        });
                        mAlert.setBtNoListener(null);
                        mAlert.show();
                        mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                        mAlert.setBtnNoColor(Color.RED);
                    }
                });
            }
        }

        if (holderVincularRSS.btnFB != null){
            holderVincularRSS.btnFB.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            Log.v("LoginActivity", response.toString());
                                            // With vincular true, the e-mail, the holder's RUT and
                                            // the current token go to the link endpoint. With
                                            // false, the id, name and token are stored and verifFB
                                            // runs again, so its reply can offer the unlink.
                                            if (vincular) {
                                                try {
                                                    JSONObject emailFB = new JSONObject();
                                                    emailFB.put("emailFacebook", object.getString("email"));
                                                    emailFB.put("rut", updateRut());
                                                    emailFB.put("tokenFacebook", AccessToken.getCurrentAccessToken().getToken());
                                                    nombreFB = object.getString("name");
                                                    StringEntity entity = null;
                                                    entity = new StringEntity(emailFB.toString(), "UTF-8");
                                                    String urlVincularFB = Default.URL_VINCULAR_FACEBOOK + "?app=INOORTODONCIA&os=ANDROID&version=3.9.4&token="+ preferences.getString("token", "");
                                                    // updateRut reads the stored JSON again here and
                                                    // also clears rutLogin; the link call itself does
                                                    // not set rutLogin.
                                                    invocarVincularFacebook(entity,urlVincularFB,updateRut());
                                                }catch (JSONException e){
                                                    e.printStackTrace();
                                                }

                                            }else {
                                                try {
                                                    idFacebook = object.getString("id");
                                                    nombreFB = object.getString("name");
                                                    tokenFB = AccessToken.getCurrentAccessToken().getToken();

                                                    verifFB(updateRut());

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                            Bundle parameters = new Bundle();
                            // Only the requested fields come back in the Graph object; the
                            // callback above reads id, name and email from them.
                            parameters.putString("fields", "id,name,email,gender,birthday");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.v("LoginActivity", "cancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.v("LoginActivity", e.getCause().toString());
                        }
                    });
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * The settings action opens notifications (code 90) and reports the item as handled through
     * the superclass result. Returning false for any other item lets the framework offer it to
     * others, such as fragments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            openFragment(90);
            return super.onOptionsItemSelected(item);
        }

        return false;
    }


    /**
     * Maps each known drawer item to a displayView code and always closes the drawer afterwards;
     * an unmapped item only closes it. Returning true lets the tapped item be shown as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.perfil) {
            openFragment(200);
        } else if (id == R.id.resumen) {
            openFragment(10);
        } else if (id == R.id.misfotos) {
            openFragment(40);
        } else if (id == R.id.citas) {
            openFragment(30);
        } else if (id == R.id.estado_cuenta) {
            openFragment(50);
        } else if (id == R.id.info_clinica) {
            openFragment(60);
        } else if (id == R.id.mis3ds) {
            openFragment(20);
        } else if (id == R.id.notificaciones) {
            openFragment(90);
        } else if (id == R.id.inocoins){
            openFragment(1000);
        } else if (id == R.id.mapa){
            openFragment(2000);
        } else if (id == R.id.teleortodoncia){
            openFragment(2002);
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * System UI flags saved before codes 100 and 101 switch to full screen; every other code
     * restores them. The field starts at 0, so a screen opened before either of those codes clears
     * all flags.
     */
    private int oldOptions;

    /**
     * Turns a screen code into a fragment and shows it. Numeric codes and a few R.id values choose
     * the fragment and the drawer item to check, where 99 means no change. If the visible fragment
     * already has the same class, nothing happens. Top-level codes (see isFragmentFromMenu) clear
     * the back stack; others are pushed onto it. Codes 100 and 101 lock portrait, go full screen
     * and hide the action bar, and all other codes restore the saved flags and show it.
     */
    private void displayView(int position, Bundle bundle) {

        // Index of the side menu item to mark as checked (99 = none).
        int menuItem = 0;

        // Branches that never set menuItem, such as 102, 200, 225 and 1005, leave it at 0, so
        // drawer item 0 gets checked for them.
        switch (position) {
            case 10:
                fragment = new FragmentResumen();
                menuItem = 2;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }

                break;

            case 20:
                fragment = new FragmentMisFotos3D();
                menuItem = 5;

                break;

            case 30:
                fragment = new FragmentMisCitas();
                menuItem = 3;

                break;

            case 40:
                fragment = new FragmentMisFotos();
                menuItem = 4;

                break;

            case 50:
                fragment = new FragmentEstadoDeCuenta();
                menuItem = 6;

                break;

            case 60:
                fragment = new FragmentInformacionClinica();
                menuItem = 7;

                break;

            case 90:
                fragment = new FragmentNotificaciones();
                menuItem = 99;
                break;

            case 91:
                // HMS is checked first and Google services second. With neither available,
                // fragment keeps the previous call's value.
                if (Utility.isHmsAvailable(this)) {
                    fragment = new FragmentLoginHuawei();
                } else if (Utility.isGmsAvailable(this)){
                    fragment = new FragmentLogin();
                }
                menuItem = 1;

                break;

            case 100:
                if (Utility.isHmsAvailable(this)) {
                    fragment = new FragmentLoginHuawei();
                } else if (Utility.isGmsAvailable(this)){
                    fragment = new FragmentLogin();
                }
                menuItem = 1;
                break;

            case 101:
                fragment = new FragmentSeleccionPerfil();
                menuItem = 1;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 102:
                fragment = new FragmentCambioClave();

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 103:
                fragment = new FragmentEvaluacionCita();
                menuItem = 3;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 104:
                fragment = new FragmentGaleriaMisDientes();
                menuItem = 4;
                break;

            case 105:
                fragment = new FragmentDetalleDientes();
                menuItem = 4;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;


            case 106:

                if (Utility.isHmsAvailable(this)) {
                    fragment = new FragmentNuevaFotoMisDientesHuawei();
                } else if (Utility.isGmsAvailable(this)) {
                    fragment = new FragmentNuevaFotoMisDientes();
                }
                menuItem = 4;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }

                break;

            case 107:

                fragment = new FragmentVisualizarMisDientes();
                menuItem = 4;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }

                break;

            // Case labels mix literal codes with R.id values. A duplicate constant would not
            // compile, so any clash between an id and a code shows up at build time.
            case R.id.nav_ingreso:
            case 108:
                fragment = new FragmentRegistrarIngreso();
                menuItem = 1;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 200:
                fragment = new FragmentPerfil();

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 201:
                fragment = new FragmentStaffProfesionales();
                menuItem = 7;

                break;

            case 203:
                fragment = new FragmentRedesSociales();
                menuItem = 7;

                break;

            case 204:
                fragment = new FragmentPreguntasFrecuentes();
                menuItem = 7;

                break;

            case 205:
                fragment = new FragmentPreguntasRespuesta();
                menuItem = 7;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 206:
                fragment = new FragmentTips();
                menuItem = 7;

                break;

            case 207:
                fragment = new FragmentTipsRespuesta();
                menuItem = 7;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 208:
                fragment = new FragmentDatosClinica();
                menuItem = 7;

                break;

            case 209:
                fragment = new FragmentContacto();
                menuItem = 7;

                break;

            case 210:
                fragment = new FragmentGaleriaClinica();
                menuItem = 7;

                break;

            case 211:
                fragment = new FragmentRadiografias();
                menuItem = 4;

                break;

            case 212:
                fragment = new FragmentDocumentos();
                menuItem = 4;

                break;

            case 213:
                fragment = new FragmentIntraoral();
                menuItem = 4;

                break;

            case 214:
                fragment = new FragmentGaleriaVideos();
                menuItem = 7;

                break;

            case 215:
                fragment = new FragmentComoLlegar();
                menuItem = 7;

                break;

            case R.id.nav_nueva_cita:
            case R.id.nav_reagendar:
            case 217:
                fragment = new FragmentNuevaCita();
                menuItem = 3;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 218:
                fragment = new FragmentConfirmarCita();
                menuItem = 3;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 219:
                fragment = new FragmentBoletas();
                menuItem = 6;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 220:
                fragment = new FragmentTratamientos();
                menuItem = 6;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 221:
                fragment = new FragmentGaleriaDientes3D();
                menuItem = 5;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 222:
                fragment = new FragmentGaleriaDientesRostro();
                menuItem = 5;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 223:
                fragment = new FragmentGaleriaDientesClone();
                menuItem = 5;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 224:
                fragment = new FragmentGaleriaDientesCraneo();
                menuItem = 5;

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 225:
                fragment = new FragmentAdminEstacionamientos();

                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 226:
                fragment = new FragmentGaleriaDientesPlanificacion();
                menuItem = 4;

                break;

            case 227:
                fragment = new FragmentCategoriasCita();
                menuItem = 4;
                break;

            case R.id.nav_proceso_citas:
            case 228:
                fragment = new FragmentCitaEnProceso();
                menuItem = 2;

                if(bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            case 1000:
                fragment = new FragmentInoCoins();
                menuItem = 9;
                break;

            case R.id.nav_canjes:
            case 1001:
                fragment = new FragmentCatalogo();
                menuItem = 9;
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 1002:
                fragment = new FragmentDetalleProducto();
                menuItem = 9;
                if (bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            case 1003:
                fragment = new FragmentTabLogros();
                menuItem = 9;

                break;

            case 1004:
                if (Utility.isHmsAvailable(this)) {
                    fragment = new FragmentJuegaHuawei();
                } else if (Utility.isGmsAvailable(this)){
                    fragment = new FragmentJuega();
                }
                menuItem = 9;
                break;

            case 1005:
                fragment = new FragmentQrEscaneado();
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;

            case 2000:
                fragment = new FragmentMapa();
                menuItem = 10;
                break;

            case 2001:
                fragment = new FragmentVideoPlanificacion();
                menuItem = 3;
                if (bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            case R.id.nav_cliente:
            case 2002:
                fragment = new FragmentPacienteTeleortodoncia();
                menuItem = 1;
                if (bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            case 2003:
                fragment = new Fragment3dTeleortodoncia();
                menuItem = 1;
                break;

            case 2005:
                fragment = new FragmentPreguntasRespuestaTO();
                menuItem = 1;
                if (bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            case 2006:
                fragment = new FragmentDetalleChat();
                menuItem = 1;
                if (bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            case 2007:
                fragment = new FragmentNuevaFotoChat();
                menuItem = 1;
                if (bundle != null){
                    fragment.setArguments(bundle);
                }
                break;

            // An unknown code builds no new fragment. With a bundle, it sets arguments on the
            // fragment kept from the previous call, and the same-class check below then returns
            // early when that fragment is the visible one.
            default:
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                break;
        }

        // Drawer items are touched only in the logged-in layout, where navigationView was found.
        // Code 99 leaves the current check in place.
        if ("TRUE".equalsIgnoreCase(logueado) && menuItem != 99) {
            for (int i = 0; i < 11; i++) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
            navigationView.getMenu().getItem(menuItem).setChecked(true);
        }

        Fragment fragmentVisible = getVisibleFragment();

        // Si el fragmento visible es el mismo que queremos abrir no hago nada.
        if (fragmentVisible != null && fragment != null && fragmentVisible.getClass().toString().equals(fragment.getClass().toString())) {
            // Returning here also drops a new bundle, so reopening the visible screen with
            // different arguments has no effect.
            return;
        }


        if (fragment != null) {

            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // The login screen slides up; every other screen slides in from the side. The last two
            // animations apply when the transaction is popped.
            if (position == 100) {
                transaction.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out,
                        R.anim.slide_up_in, R.anim.slide_down_out);//Animación entrada y salida de fragments
            } else {
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                        R.anim.slide_right_in, R.anim.slide_right_out);//Animación entrada y salida de fragments
            }

            //backStack hace el efecto de volver para atrás cada vez que se pulsa el botón del móvil
            transaction.replace(R.id.content_main, fragment);

            // Top-level screens start a fresh history: existing entries are popped and the
            // replacement is committed allowing state loss. Other screens go on the back stack, so
            // back returns to the previous one.
            if (!isFragmentFromMenu(position)) {
                transaction.addToBackStack(null).commit();
            } else {
                final FragmentManager fm = getSupportFragmentManager();
                // popBackStack is asynchronous, so the entry count does not drop during this loop.
                // It runs once per existing entry and queues that many pops, which execute before
                // the replacement committed next.
                for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                    try {
                        fm.popBackStack();
                    } catch (IllegalStateException e) {

                    }
                }
                // commitAllowingStateLoss does not throw when the activity state has already been
                // saved; the cost is that this change may be lost if the activity is restored.
                transaction.commitAllowingStateLoss();
            }


            // Codes 100 and 101 switch to full screen and portrait and hide the action bar; the
            // saved flags are restored for every other code.
            if (position == 100 || position == 101) {
                oldOptions = getWindow().getDecorView().getSystemUiVisibility();
                // Rotations 0, 90 and 270 all request portrait. At 180 no request is made, so the
                // current one stays.
                if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // & binds tighter than |, so this is (oldOptions & ~LOW_PROFILE) | FULLSCREEN |
                // IMMERSIVE. With oldOptions 0 the result is FULLSCREEN | IMMERSIVE, and the next
                // line clears IMMERSIVE_STICKY.
                int newUiOptions = oldOptions & ~View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN;
                newUiOptions = newUiOptions & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                getSupportActionBar().hide();

            } else {
                // Every other screen is held in portrait as well and gets back the UI flags saved
                // by the last full-screen switch.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().getDecorView().setSystemUiVisibility(oldOptions);
                getSupportActionBar().show();
            }


        }
    }

    /**
     * Queues one pop per back-stack entry, then commits an empty transaction with state loss
     * allowed. The pops execute asynchronously after this method returns.
     */
    public void limpiarBackStack() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final FragmentManager fm3 = getSupportFragmentManager();
        for (int i = 0; i < fm3.getBackStackEntryCount(); i++) {
            fm3.popBackStack();
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens a screen by displayView code without arguments; the same-class check there can make
     * the call do nothing.
     */
    public void openFragment(int position) {
        displayView(position, null);

    }

    /**
     * Opens a screen by code and passes the bundle to the branches that call setArguments;
     * branches without that call ignore it.
     */
    public void openFragmentBundle(int position, Bundle bundle) {
        displayView(position, bundle);
    }

    /**
     * Logs out. It reads the holder's RUT from the stored JSON, clears all preferences, deletes
     * the OneSignal tag whose key is that RUT, switches back to the layout without a side menu,
     * rebuilds the toolbar and drawer toggle, and opens the login screen. The RUT has to be read
     * before clear(), because the JSON is gone afterwards.
     */
    public void cerrarSesion() {
        String usuario = preferences.getString("usuario", "");
        String tipoUsuario = preferences.getString("tipoUsuario", "");
        ObjectMapper objectMapper = new ObjectMapper();
        Paciente mapperPaciente = new Paciente();
        TutorPaciente mapperTutor = new TutorPaciente();
        String tag="";

        try {

            if (tipoUsuario.equals("Paciente")){
                mapperPaciente = objectMapper.readValue(usuario, Paciente.class);
                tag=mapperPaciente.getRut();
            }else {
                mapperTutor = objectMapper.readValue(usuario, TutorPaciente.class);
                tag=mapperTutor.getRut();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clears the file through the shared field editor; the local editor below clears the same
        // file a second time.
        editor.clear();
        editor.commit();

        OneSignal.deleteTag(tag);

        // The logueado field is not read again here, so displayView below still sees the value
        // read earlier in this activity's life.
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // These locals shadow the fields of the same names; they open the same inoPreferences file
        // through the application context.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();


        openFragment(100);

    }


    /**
     * Configures the global Universal Image Loader with lower thread priority, one cached size per
     * image in memory, MD5 file names, a 50 MiB disk cache, last-in-first-out loading and debug
     * logs. onCreate calls it each time; once the loader is initialised, a later init keeps the
     * first configuration.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal work.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO serves the most recently queued display request first and leaves older queued ones
        // waiting.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Drawer header views. Only the first two fields are assigned in this class, both by
     * actualizarMenu.
     */
    static class ViewHolder {
        ImageView ivImageViewCambiarPcte;
        ImageView imageVincularRSS;
        ImageView ivImageDesvincularFacebook;
        TextView ivTextFB;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume, since onPause cleared the pointer through
        // clearReferences.
        mMyApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // The pointer is cleared before the superclass pause runs, and only when it still names
        // this instance.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Pops immediately back to and including the entry whose id, as returned by commit(), is 1.
     * When no entry has that id, nothing is popped.
     */
    public void popBackStack() {
        getSupportFragmentManager().popBackStackImmediate(1, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Fades an image in over 500 ms the first time its URI finishes loading in this process; later
     * loads of the same URI appear at once. The static synchronized list is shared by all
     * instances and grows with every new URI.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Codes treated as top-level screens, whose opening clears the back stack in displayView: 10,
     * 20, 30, 40, 50, 60, 200, 201, 1004, 1005 and 2002. Codes such as 90, 100, 1000 and 2000 are
     * reached from the drawer or toolbar but are still pushed onto the stack.
     */
    public boolean isFragmentFromMenu(int opcion) {
        if (opcion == 10 || opcion == 20 || opcion == 30 || opcion == 40 || opcion == 50 ||
                opcion == 60 || opcion == 2002 || opcion == 200 || opcion== 201 || opcion == 1004 || opcion == 1005) {
            return true;
        }
        return false;
    }

    /**
     * Views of one inflated linking dialog; they are replaced each time the dialog is built and
     * read by the Facebook flows afterwards.
     */
    static class ViewHolderVincularRSS{
        LoginButton btnFB;
        TextView vincularFacebook;
        TextView vincularGoogle;
        TextView desvincularFacebook;
    }

    /**
     * doInBackground opens the first URL, decodes its stream and returns null on any error.
     * onPostExecute sets the bitmap on the view and passes it to compressBitmap, which stores it
     * under imagenperfil. actualizarFotoDrawer calls onPostExecute directly, without execute(), on
     * the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        RoundedImageView bmImage;

        public DownloadImageTask(RoundedImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the connection stream whether or not decoding succeeds.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            compressBitmap(result);
        }
    }

    /**
     * The toolbar up arrow runs the same logic as the system back button, including the
     * double-press exit.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * From API 23, sends the user to the system overlay settings page for this package when the
     * permission is missing; the return is handled under PERM_REQUEST_CODE_DRAW_OVERLAYS.
     */
    public void permissionToDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, PERM_REQUEST_CODE_DRAW_OVERLAYS);
            }
        }
    }

    /**
     * Views of the current e-mail change form; afterTextChanged reads all three, and the change
     * button's handler reads the typed address.
     */
    public class ViewHolderModalCambioCorreo{
        EditText correo;
        TextView correoInvalido;
        Button cambiarCorreo;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * The equality check limits the effect to edits matching the form's e-mail field. A valid
     * address hides the warning, colours the button as selected and enables it. An invalid one
     * shows the warning, applies the other colour and disables the button.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.toString().equals(holderCambiarCorreo.correo.getText().toString())) {
            if (Utility.Email.validarEmail(holderCambiarCorreo.correo.getText().toString())) {
                holderCambiarCorreo.correoInvalido.setVisibility(View.GONE);
                holderCambiarCorreo.cambiarCorreo.setBackgroundColor(getResources().getColor(R.color.colorFondoSelected));
                holderCambiarCorreo.cambiarCorreo.setEnabled(true);
            } else {
                holderCambiarCorreo.correoInvalido.setVisibility(View.VISIBLE);
                holderCambiarCorreo.cambiarCorreo.setBackgroundColor(getResources().getColor(R.color.colorFechaNotificaciones));
                holderCambiarCorreo.cambiarCorreo.setEnabled(false);
            }
        }
    }

    //Method to handle google sign in result
    private void handleSignInResult(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
        // Reads the signed-in Google account and puts its given name, family name and e-mail into
        // a small JSON. It then asks before replacing the stored address, and "Si" passes the
        // Google e-mail to cambiarCorreo. A failed sign-in only logs its status code.
        try {
            // getResult(ApiException.class) rethrows the ApiException carried by a failed task,
            // which the outer catch logs.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if(account != null) {
                String personName = account.getDisplayName();
                String nombres = account.getGivenName();
                String apellidos = account.getFamilyName();
                String personMail = account.getEmail();
                String personId = account.getId();
                String tokenGoogle = account.getIdToken();

                try {
                    JSONObject dataFromGoogle = new JSONObject();
                    dataFromGoogle.put("nombresPersona", nombres);
                    dataFromGoogle.put("apellidos", apellidos);
                    dataFromGoogle.put("email", personMail);

                    final Alert mAlert = new Alert(MainActivity.this,"");
                    mAlert.setTitle("Información");
                    mAlert.setMessage("El correo actualmente asociado a tu cuenta será reemplazado por el correo de Google ("+ dataFromGoogle.getString("email") + ") " +
                            "\n ¿Deseas continuar?");
                    mAlert.setIcon(getResources().getDrawable(R.drawable.logo_google));
                    mAlert.setBtnOkText("Si");
                    mAlert.setBtNoText("No");
                    mAlert.setBtnOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAlert.dismiss();
                            try {
                                cambiarCorreo(dataFromGoogle.getString("email"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mAlert.setBtNoListener(null);
                    mAlert.show();
                    mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                    mAlert.setBtnNoColor(Color.RED);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (ApiException e) {
            // Sign in was unsuccessful
            Log.w("Constraints", "signInResult:failed code=" + e.getStatusCode());

        }
    }

    /**
     * Shows the progress dialog and posts the person's record with a 5000 ms timeout and no
     * retries. exito true shows a success alert. exito false shows the server's mensaje, and
     * codigo ERR-001 logs out through cerrarSesion. hide() keeps the dialog instance so the next
     * call can show it again.
     */
    public void invocarWSCambiarCorreo(StringEntity objetoEnviar, String urlModificarDatosSaga) {
        prgDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(getApplicationContext(), urlModificarDatosSaga, objetoEnviar, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.hide();

                String usuario = null;
                try {
                    usuario = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonRootObject = new JSONObject(usuario);
                    JSONObject obj = jsonRootObject.getJSONObject("peticion");
                    boolean exito = obj.getBoolean("exito");
                    if (exito) {
                        final Alert alert =
                                new Alert(MainActivity.this, "exito");
                        alert.setTitle("Exito");
                        alert.setMessage("Los datos han sido modificados exitosamente");
                        alert.setBtnOkText("OK");
                        alert.setBtnOkListener(null);
                        alert.show();
                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        String codigo = obj.getString("codigo");
                        if(codigo.equalsIgnoreCase("ERR-001")){
                            cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON shape lands here with a generic retry
                    // message; the progress dialog is already hidden.
                    Toast.makeText(getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.hide();

                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Required by GoogleApiClient.OnConnectionFailedListener; connection failures are ignored
     * here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Installs the layout's toolbar as the action bar without an up arrow and attaches a drawer
     * toggle that keeps the menu icon in step with the drawer. drawer must be assigned before this
     * runs.
     */
    public void menuInit() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * The up-arrow flag is set on the action bar already installed, and only then is the layout's
     * toolbar installed again; the arrow leads to onSupportNavigateUp, which acts as back.
     */
    public void backInit() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportActionBar(toolbar);
    }

    /**
     * Routes activity results: Google sign-in goes to handleSignInResult, the overlay settings
     * return is checked again, and request code 64206 goes to the Facebook callbackManager. The
     * superclass is called first for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("aers","onActivityResult() for code <" + requestCode + ">");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SIGN_IN_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == PERM_REQUEST_CODE_DRAW_OVERLAYS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the overlay permission is still denied, a toast explains that the map needs
                // it, and the existing MainActivity on top is reused instead of a new one.
                if (!Settings.canDrawOverlays(this)) {
                    // The permission is checked again after the settings page closes; nothing
                    // happens when it has been granted.
                    Toast.makeText(this, "Permiso requerido para mostrar el mapa.", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            }
        } else if (requestCode == 64206) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwarding lets the callback registered in actualizarDatosFb receive the login
            // outcome and start its Graph request.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
