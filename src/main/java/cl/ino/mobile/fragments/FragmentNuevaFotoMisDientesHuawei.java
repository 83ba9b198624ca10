/*
 * Shows a live camera preview with a faint smile outline over it and takes a photo. The ML Kit
 * face analyzer must then find exactly one smiling face, and the region around two face key points
 * is cropped. After the user confirms it in a preview dialog, the crop is uploaded as Base64
 * inside JSON. The legacy Camera handle in camera is opened through openCamera (from
 * surfaceCreated or flipCamera), configured by setUpCamera and released when the surface goes away
 * or the fragment is destroyed. setUpCamera also sets camSeleccionada and rotation, which the
 * picture callback reads later, and every cancel or error path pops the back stack.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the capture screen, listening to its own SurfaceView's lifecycle and to the flash, flip
 * and capture buttons; it casts its activity to MainActivity.
 */
public class FragmentNuevaFotoMisDientesHuawei extends Fragment implements SurfaceHolder.Callback, View.OnClickListener {
    private MainActivity mainActivity;
    private View rootView;
    private Camera camera;
    private ImageView imagenPreview;
    private int cameraId;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Button botonConfirmar, botonCancelar,flipCamera, flashCameraButton, captureImage;
    private boolean flashmode = false;
    private ImageView imageViewSurface;
    private SharedPreferences preferences;
    private ProgressDialog prgDialog;
    /**
     * Set to "Front" or "Back" by setUpCamera from the opened camera's facing; the picture
     * callback compares it case-insensitively to pick rotation signs and a camera2 id index.
     */
    private String camSeleccionada = "Front";
    /**
     * Read from the "fromGaleria" argument in onCreateView; after a successful upload it decides
     * between popping the back stack and opening another screen.
     */
    private Boolean fromGaleria;
    Bitmap image;
    Camera.Size camSize;
    /**
     * Full-size photo after the orientation matrix; the face analyzer reads it and the crop is cut
     * from it, so key point coordinates are in its pixel space.
     */
    private Bitmap rotatedBitmap;
    /**
     * Holds the display orientation in degrees computed by setUpCamera, which is also applied as
     * the JPEG rotation parameter.
     */
    private int rotation;
    String encodeFinal = null;
    File cascFile, cascFile2, cascFile3;


    /**
     * Maps Surface rotation constants to degrees, e.g. ROTATION_270 to 270; read by
     * getRotationCompensation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = null;
        mainActivity = (MainActivity) getActivity();


        // Created once per fragment and not cancelable, so it stays up until a face-analysis
        // outcome or mostrarErrorInesperado dismisses it.
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Estamos detectando su sonrisa...");
        prgDialog.setCancelable(false);


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera handle if it is still held when the fragment is destroyed.
        releaseCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so the listeners below are bound
        // again on the same view instance.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.camera_activity, container, false);

        // Reset on each view creation, so a missing or false argument means the flow did not start
        // from the gallery.
        fromGaleria = false;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("fromGaleria")) {
            fromGaleria = true;
        }


        mainActivity.getSupportActionBar().setTitle(R.string.titulo_nueva_foto);
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // Only an initial value; surfaceCreated opens id 1 directly and openCamera overwrites this
        // field.
        cameraId = 1;
        flipCamera = (Button) rootView.findViewById(R.id.flipCamera);
        flashCameraButton = (Button) rootView.findViewById(R.id.flash);
        captureImage = (Button) rootView.findViewById(R.id.captureImage);

        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        imageViewSurface = (ImageView) rootView.findViewById(R.id.imageViewSurface);
        surfaceHolder = surfaceView.getHolder();
        // Registers this fragment so surfaceCreated and surfaceDestroyed drive opening and
        // releasing the camera.
        surfaceHolder.addCallback(this);

        flipCamera.setOnClickListener(this);
        captureImage.setOnClickListener(this);
        flashCameraButton.setOnClickListener(this);

        // ImageView.setAlpha(int) takes an image alpha from 0 to 255, so 90 draws the smile
        // outline at roughly a third of full opacity over the preview.
        imageViewSurface.setAlpha(90);
        imageViewSurface.setImageResource(R.drawable.ic_smile);

        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The flip button is only made visible here; with one camera it keeps the visibility given
        // by the layout.
        if (Camera.getNumberOfCameras() > 1) {
            flipCamera.setVisibility(View.VISIBLE);
        }

        // Hidden with GONE when the device has no flash; showFlashButton later switches between
        // VISIBLE and INVISIBLE for each opened camera.
        if (!mainActivity.getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashCameraButton.setVisibility(View.GONE);
        }

        return rootView;
    }




    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens camera id 1 here regardless of cameraId, so when the surface is recreated after a
        // flip the preview returns to id 1.
        if (!openCamera(1)) {
            alertCameraDialog();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceCreated opens the camera again when the surface returns.
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.flash:
                flashOnButton();

                break;
            case R.id.flipCamera:
                flipCamera();

                break;
            case R.id.captureImage:
                // The three buttons are disabled before capture so no second takePicture, flip or
                // torch change runs during it; in this code only the auto-focus callback enables
                // captureImage again, after a camera is reopened.
                captureImage.setEnabled(false);
                flashCameraButton.setEnabled(false);
                flipCamera.setEnabled(false);

                takeImage();
                break;
        }
    }


    private void alertCameraDialog() {

        // Shown when openCamera returns false, from surfaceCreated or from flipCamera.
        Alert mAlert = new Alert(mainActivity, "error");
        mAlert.setTitle("Información Cámara");
        mAlert.setIcon(getResources().getDrawable(R.drawable.ic_error_camara));
        mAlert.setMessage("Error al iniciar la cámara");
        mAlert.setBtnOkText("Ok");
        mAlert.setBtnOkListener(null);
        mAlert.show();
        mAlert.setBackgroundColorIcon(getResources().getColor(R.color.colorError));

    }

    /**
     * Returns true only when the camera opened, was configured, received the surface and started
     * its preview; any earlier handle is released first, so at most one Camera is held.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        cameraId = id;
        releaseCamera();

        try {
            // If open throws, camera is still null from releaseCamera above, so the block below is
            // skipped and false is returned.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (camera != null) {
            try {
                // Parameters and display orientation are applied before the preview display is
                // attached and started.
                setUpCamera(camera);

                camera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                    }
                });

                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                // The callback enables the capture button again once a focus pass finishes,
                // whether or not focus succeeded.
                camera.autoFocus(myAutoFocusCallback);

                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                // A failed setPreviewDisplay drops the half-configured handle so the next open
                // starts from null.
                releaseCamera();
            }
        }
        return result;
    }

    /**
     * Stops the preview and clears callbacks before release; on any exception the field is still
     * nulled so later opens do not reuse a dead handle.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.setErrorCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
        }
    }

    /**
     * Ignores success; finishing any focus attempt is enough to allow capture.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera focusedCamera) {
            captureImage.setEnabled(true);

        }
    };

    /**
     * Derives the display rotation from the screen rotation and the sensor orientation, records
     * the facing in camSeleccionada, turns on continuous-picture focus when listed, and sets
     * preview and picture sizes.
     */
    private void setUpCamera(Camera camera) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = mainActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        // The field is first seeded with the raw Surface constant and then replaced below by the
        // computed degree value.
        this.rotation = mainActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:

                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Front example: sensor orientation 270 with the screen at ROTATION_0 gives (270+0)%360 =
        // 270, then (360-270)%360 = 90. Back example: orientation 90 with the screen at 90 degrees
        // gives (90-90+360)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.rotation = (info.orientation + degrees) % 360;
            this.rotation = (360 - this.rotation) % 360;
            camSeleccionada = "Front";
        } else {
            this.rotation = (info.orientation - degrees + 360) % 360;
            camSeleccionada = "Back";
        }
        camera.setDisplayOrientation(this.rotation);

        Camera.Parameters parameters = camera.getParameters();

        showFlashButton(parameters);

        List<String> focusModes = parameters.getSupportedFocusModes();

        if (focusModes != null) {

            if (focusModes.contains((Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

        WindowManager wm = mainActivity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        // The same degrees become the JPEG rotation, which the picture callback later reads back
        // through EXIF.
        parameters.setRotation(this.rotation);
        camSize = getBestPictureSize(width, height, parameters);
        Camera.Size previewSize = getBestPreviewSize(width, height, parameters);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(camSize.width, camSize.height);

        // Uses the field rather than the parameter; both are the same object when called from
        // openCamera.
        this.camera.setParameters(parameters);
    }

    /**
     * Visible only when the device has a flash, the camera reports a current flash mode and it
     * lists more than one flash mode; INVISIBLE keeps the button's layout space.
     */
    private void showFlashButton(Camera.Parameters parameters) {
        boolean showFlash = (mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && parameters.getFlashMode() != null)
                && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().size() > 1;

        flashCameraButton.setVisibility(showFlash ? View.VISIBLE : View.INVISIBLE);
    }

    private void flashOnButton() {
        if (camera != null) {
            try {
                Camera.Parameters param = camera.getParameters();
                // Switches between torch and off based on flashmode; the flag flips only after
                // setParameters returns, so a thrown exception leaves the state unchanged.
                param.setFlashMode(!flashmode ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(param);
                flashmode = !flashmode;
            } catch (Exception e) {

            }
        }
    }

    private void flipCamera() {
        // Uses the facing constants as camera ids: id 0 (CAMERA_FACING_BACK) goes to 1, any other
        // id goes to 0.
        int id = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK);

        if (!openCamera(id)) {
            alertCameraDialog();
        }
    }

    // Takes the first supported size; the requested dimensions are not used
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            result = size;
            break;
        }
        return result;
    }

    // Takes the first supported size; the requested dimensions are not used
    private Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            result = size;
            break;
        }
        return result;
    }

    /**
     * Queries MediaStore sorted by date_added descending and returns the orientation column of the
     * first row, or 0 when there are no rows.
     */
    private static int getRotation(Context context, Uri imageUri) {
        int rotation = 0;
        ContentResolver content = context.getContentResolver();

        Cursor mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "orientation", "date_added" }, null, null,
                "date_added desc");

        if (mediaCursor != null && mediaCursor.getCount() != 0) {
            while (mediaCursor.moveToNext()) {
                rotation = mediaCursor.getInt(0);
                break;
            }
        }
        mediaCursor.close();
        return rotation;
    }


    /**
     * Shows the progress dialog, then takes a JPEG whose callback rotates it, runs face detection
     * and opens either the confirm dialog or an alert.
     */
    private void takeImage() {
        if (prgDialog != null) {
            prgDialog.show();
        }

        // Only the JPEG callback is passed; shutter and raw callbacks are null.
        camera.takePicture(null, null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken( byte[] data, Camera camera) {

                int rotationNew = 0;
                // Decodes the full-size JPEG bytes; its orientation is then read from EXIF.
                Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                ExifInterface exif = null;

                try {
                    ContextWrapper cw = new ContextWrapper(mainActivity);
                    // path to /data/data/<package>/app_imageDir
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    String file = "profile.jpg";
                    File mypath = new File(directory, file);
                    // mkdirs turns profile.jpg into a directory. Each capture adds a file named
                    // after the current milliseconds inside it, deleted once its EXIF is read.
                    mypath.mkdirs();

                    String timeStamp = String.format("%d.jpg", System.currentTimeMillis());
                    File finalFile = new File(mypath, timeStamp);

                    try {
                        FileOutputStream fos = new FileOutputStream(finalFile);
                        try {
                            fos.write(data);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        // ExifInterface is built from a file path, which is why the bytes are
                        // written to disk first; the finally below deletes the file even if EXIF
                        // reading fails.
                        exif = new ExifInterface(finalFile.getAbsolutePath());
                    } finally {
                        finalFile.delete();
                    }
                } catch (java.io.IOException e) {
                    // On an I/O failure exif stays null and the orientation below falls back to 0.
                    e.printStackTrace();
                }
                // For "Front" the negative angle is used, e.g. ORIENTATION_ROTATE_90 gives -90,
                // while "Back" gives 90; other values leave the matrix as identity.
                int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        if (camSeleccionada.equalsIgnoreCase("Front"))
                            rotationNew = -180;
                        else
                            rotationNew = 180;

                        matrix.postRotate(rotationNew);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        if (camSeleccionada.equalsIgnoreCase("Front"))
                            rotationNew = -90;
                        else
                            rotationNew = 90;
                        matrix.postRotate(rotationNew);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        if (camSeleccionada.equalsIgnoreCase("Front"))
                            rotationNew = -270;
                        else
                            rotationNew = 270;
                        matrix.postRotate(rotationNew);
                        break;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // ORIENTATION_UNDEFINED is 0, the same fallback used when EXIF is missing;
                    // camera2 characteristics are then read and a sensor orientation of 270 adds a
                    // 180-degree turn.
                    if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                        CameraManager cameraManager = (CameraManager) mainActivity.getSystemService(Context.CAMERA_SERVICE);
                        try {
                            // Picks index 1 of the camera2 id list for "Front" and index 0 for
                            // "Back"; any exception, including a list shorter than two, is
                            // swallowed and leaves the matrix unchanged.
                            String cameraId = camSeleccionada.equalsIgnoreCase("Front") ? cameraManager.getCameraIdList()[1] : cameraManager.getCameraIdList()[0];
                            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                            if (sensorOrientation == 270) {
                                matrix.postRotate(180);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                // Applies the collected rotation with filtering; with an identity matrix the
                // pixels are copied unchanged.
                rotatedBitmap = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                final Dialog settingsDialog = new Dialog(mainActivity);

                // requestFeature has to run before setContentView, otherwise Android throws.
                settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(getLayoutInflater().inflate(R.layout.image_layout, null));
                settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                settingsDialog.setCanceledOnTouchOutside(false);

                // These fields are rebound to the new dialog's views on each capture; the analysis
                // callback fills the preview and confirm handler later.
                imagenPreview=  settingsDialog.findViewById(R.id.imagenPreview);
                botonConfirmar = (Button) settingsDialog.findViewById(R.id.guardarFotoButton);
                botonCancelar = (Button) settingsDialog.findViewById(R.id.botonCancelar);

                settingsDialog.setCanceledOnTouchOutside(false);

                // Cancel closes the preview dialog and leaves this screen.
                botonCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsDialog.dismiss();
                        mainActivity.getSupportFragmentManager().popBackStack();
                    }
                });

                try {

                    MLFrame frame = null;

                    // Analysis runs asynchronously on the rotated bitmap; its callbacks arrive
                    // while the progress dialog is still showing.
                    frame =  MLFrame.fromBitmap(rotatedBitmap);
                    MLFaceAnalyzer mlFaceAnalyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer();
                    mlFaceAnalyzer.asyncAnalyseFrame(frame)
                            .addOnSuccessListener(new OnSuccessListener<List<MLFace>>() {
                                @Override
                                public void onSuccess(List<MLFace> faces) {
                                    // Zero faces and more than one face each dismiss the progress
                                    // dialog and show an alert whose OK leaves the screen; only
                                    // exactly one face reaches the loop below, so it runs once.
                                    if(faces.size() < 1){
                                        prgDialog.dismiss();
                                        Alert mAlert = new Alert(mainActivity,"error");
                                        mAlert.setTitle("Error");
                                        mAlert.setMessage("No hemos detectado su cara");
                                        mAlert.setBtnOkText("Ok");

                                        mAlert.setBtnOkListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mAlert.dismiss();
                                                mainActivity.getSupportFragmentManager().popBackStack();
                                            }
                                        });
                                        mAlert.show();
                                    } else if(faces.size() > 1){
                                        prgDialog.dismiss();
                                        Alert mAlert = new Alert(mainActivity,"error");
                                        mAlert.setTitle("Error");
                                        mAlert.setMessage("Hemos detectado mas de una persona en la foto, debes salir solo");
                                        mAlert.setBtnOkText("Ok");

                                        mAlert.setBtnOkListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mAlert.dismiss();
                                                mainActivity.getSupportFragmentManager().popBackStack();
                                            }
                                        });
                                        mAlert.show();
                                    }else {
                                        for (MLFace pos : faces) {
                                            // The smiling probability must be strictly above 0.5;
                                            // exactly 0.5 takes the alert branch.
                                            if (pos.getEmotions().getSmilingProbability() > 0.5f) {
                                                // Crop the mouth area between key points 6 and 12
                                                int x6 = pos.getFaceKeyPoint(6).getPoint().getX().intValue();
                                                int y6 = pos.getFaceKeyPoint(6).getPoint().getY().intValue();
                                                int x12 = pos.getFaceKeyPoint(12).getPoint().getX().intValue();
                                                // The box reaches 30 px past both key points
                                                // horizontally, starts 30 px above point 6, is half
                                                // the horizontal gap tall, and is clamped to the
                                                // bitmap with at least 1 px per side. Example on
                                                // 1080x1920 with x6=400, y6=600, x12=560: cropX 370,
                                                // cropY 570, cropW min(1080,590)-370 = 220, cropH
                                                // min(1920,570+80)-570 = 80.
                                                int cropX = Math.min(Math.max(Math.min(x6, x12) - 30, 0), rotatedBitmap.getWidth() - 1);
                                                int cropY = Math.min(Math.max(y6 - 30, 0), rotatedBitmap.getHeight() - 1);
                                                int cropW = Math.max(1, Math.min(rotatedBitmap.getWidth(), Math.max(x6, x12) + 30) - cropX);
                                                int cropH = Math.max(1, Math.min(rotatedBitmap.getHeight(), y6 - 30 + Math.abs(x12 - x6) / 2) - cropY);
                                                Bitmap roiBitmap = Bitmap.createBitmap(rotatedBitmap, cropX, cropY, cropW, cropH);
                                                // Scales to fit 1000x500 keeping the aspect ratio;
                                                // this copy is only shown, while confirm uploads
                                                // roiBitmap at crop size.
                                                final Bitmap outputImage = resize(roiBitmap,(int)1000,(int)500);
                                                imagenPreview.setImageBitmap(outputImage);

                                                botonConfirmar.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                                        // Encodes the unscaled crop at JPEG quality 100;
                                                        // Base64.DEFAULT inserts line breaks into the
                                                        // string.
                                                        roiBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                                                        byte[] ba = bao.toByteArray();
                                                        encodeFinal = Base64.encodeToString(ba, Base64.DEFAULT);
                                                        // After encoding the field is non-null; it is set
                                                        // back to null once the request is queued.
                                                        if(encodeFinal != null){
                                                            try {
                                                                JSONObject json = new JSONObject();
                                                                json.put("contenido", encodeFinal);
                                                                json.put("nombre", "perfil");
                                                                json.put("ext", "jpg");
                                                                json.put("proposito", "dientes");
                                                                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                                                                String ficha = preferences.getString("ficha", "");
                                                                // The ficha and token values come from preferences,
                                                                // defaulting to empty strings, and go into the path
                                                                // and query of the upload URL.
                                                                String servicio =  Default.URL_SERVICIO_PROD + "api/uploadFile/" + ficha + "?app=INOORTODONCIA&os=ANDROID&version=3.9.4&token=" + preferences.getString("token", "");
                                                                invocarWSFoto(entity, servicio);
                                                                encodeFinal = null;

                                                            }catch(JSONException e){
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // The dialog closes right after the request is
                                                        // queued; the response handler navigates later.
                                                        settingsDialog.hide();
                                                        settingsDialog.dismiss();
                                                    }
                                                });
                                                settingsDialog.show();
                                                prgDialog.dismiss();

                                            }else{
                                                // A face that is not smiling shows an alert whose OK
                                                // dismisses it and pops the back stack.
                                                final Alert mAlert = new Alert(mainActivity, "alerta");

                                                mAlert.setTitle("Alerta");
                                                mAlert.setMessage("Para detectar su sonrisa, debe sonreir");
                                                mAlert.setPositiveButton("OK");

                                                mAlert.setBtnOkListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        mAlert.dismiss();
                                                        mainActivity.getSupportFragmentManager().popBackStack();
                                                    }
                                                });
                                                prgDialog.dismiss();
                                                mAlert.show();
                                            }

                                        }

                                    }

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Analysis failures and exceptions thrown while setting it up
                                    // both end in the same error dialog.
                                    mostrarErrorInesperado();
                                }
                            });
                }
                catch(Exception e){
                    mostrarErrorInesperado();
                }





            }
        });
    }





    /**
     * Fits the bitmap inside maxWidth x maxHeight keeping its aspect ratio; non-positive bounds
     * return the input unchanged. Example: 220x80 into 1000x500 has ratio 2.75, above 2.0, so
     * width stays 1000 and height becomes (int)(1000/2.75) = 363.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }


    }

    /**
     * Returns a new filtered bitmap rotated by degree; the output bounds grow to fit the rotated
     * image, so 90 degrees swaps width and height.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),matrix, true);
        return bmp;
    }

    /** Closes the progress dialog and tells of the error; its OK goes back to the previous screen. */
    private void mostrarErrorInesperado() {
        // Dismisses the progress dialog so it does not stay up behind the alert, whose OK pops the
        // back stack.
        prgDialog.dismiss();
        AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Ocurrio un error inesperado, porfavor intente nuevamente");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mainActivity.getSupportFragmentManager().popBackStack();
                    }
                });
        alertDialog.show();
    }

    /**
     * Posts the JSON with retries set to 0 and setTimeout(20000) for connections and responses;
     * every outcome navigates away, by popping the back stack or opening screen 2002.
     */
    public void invocarWSFoto(StringEntity entity, String servicio){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 20000);
        client.setTimeout(20000);
        client.post(mainActivity.getApplicationContext(),  servicio, entity, "application/json", new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String myResponse = null;
                    try {
                        myResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Expects a "peticion" object holding a boolean "exito"; a missing key or a
                    // non-JSON body lands in the catch, which pops the back stack.
                    JSONObject json1 = new JSONObject(myResponse);
                    JSONObject respuestaAsegMasivo = json1.getJSONObject("peticion");
                    if(respuestaAsegMasivo.getBoolean("exito")){
                        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

                        // Flows started from the gallery return to the previous screen; others
                        // open screen 2002 with "fromTeleortodoncia" set to true.
                        if (fromGaleria) {
                            fragmentManager.popBackStack();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("fromTeleortodoncia", true);
                            mainActivity.openFragmentBundle(2002, bundle);
                        }
                    }else{
                        mainActivity.getSupportFragmentManager().popBackStack();
                        // On failure the screen is popped first, and a "codigo" of "ERR-001" also
                        // calls cerrarSesion.
                        if(respuestaAsegMasivo.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }

                } catch (JSONException e) {
                    mainActivity.getSupportFragmentManager().popBackStack();
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                try {
                    String myResponse = null;
                    try {
                        // Exceptions while decoding the error body are swallowed, so the pop below
                        // always runs.
                        myResponse = new String(errorResponse, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                } catch (Exception e1) {
                }
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Converts the screen rotation to degrees and combines it with the camera2 sensor orientation.
     * Example: sensor 90 with ROTATION_90 gives (90-90+360)%360 = 0 for a back camera and
     * (90+90)%360 = 180 for a front one. The characteristics lookup can throw
     * CameraAccessException.
     */
    private int getRotationCompensation(String cameraId, Activity activity, boolean isFrontFacing)
            throws CameraAccessException {

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int deviceRotation = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                deviceRotation = ORIENTATIONS.get(Surface.ROTATION_0);
                break;
            case Surface.ROTATION_90:
                deviceRotation = ORIENTATIONS.get(Surface.ROTATION_90);
                break;
            case Surface.ROTATION_180:
                deviceRotation = ORIENTATIONS.get(Surface.ROTATION_180);
                break;
            case Surface.ROTATION_270:
                deviceRotation = ORIENTATIONS.get(Surface.ROTATION_270);
                break;

        }

        CameraManager cManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int rotationCompensation = (sensorOrientation - deviceRotation + 360) % 360;

        if (isFrontFacing) {
            rotationCompensation = (sensorOrientation + deviceRotation) % 360;
        }

        return rotationCompensation;
    }


    /**
     * Returning false makes the library post onSuccess and onFailure through a Handler on the
     * thread that created the handler, here the main thread, so they can change fragments and show
     * dialogs.
     */
    public abstract class AlwaysAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }
    }

}
