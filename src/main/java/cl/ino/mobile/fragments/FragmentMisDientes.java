/*
 * Shows a screen with two images. On API 23 and above it first asks at run time for camera and
 * external-storage write permissions, and tapping the first image starts CameraActivity.
 * checkPermissions requests only the permissions not yet held, under code 124.
 * onRequestPermissionsResult handles that code by merging the answers into a map and showing a
 * toast that says which permission is still needed. The inflated view is kept in rootView and
 * reused on later onCreateView calls.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.CameraActivity;
import cl.ino.mobile.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMisDientes extends Fragment {

    /**
     * Once set, later onCreateView calls reuse this view and its image views instead of inflating
     * the layout again.
     */
    private View rootView;

    private MainActivity mainActivity;

    private ImageView iv_foto;
    private ImageView iv_visualizacion;

    /**
     * Tags the request made in checkPermissions so onRequestPermissionsResult can pick out its
     * answer; any other request code is passed to the superclass.
     */
    final private int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // checkPermissions necesita la actividad ya asignada
        mainActivity = (MainActivity) getActivity();

        // Run-time permissions start at API 23 and are granted at install below it, so
        // checkPermissions, marked for API 23, is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mis_dientes, container, false);
            mainActivity = (MainActivity) getActivity();

            iv_foto = (ImageView) rootView.findViewById(R.id.imageView1);
            iv_visualizacion = (ImageView) rootView.findViewById(R.id.imageView2);
        }

        // Runs on every onCreateView, including when rootView is reused, so the title is set again
        // each time this view is created.
        mainActivity.getSupportActionBar().setTitle(R.string.titulo_mis_dientes);

        // Set again on each call; the new listener replaces the earlier one on the same image
        // view.
        iv_foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, CameraActivity.class);
                startActivity(intent);
            }
        });

        iv_visualizacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                Map<String, Integer> perms = new HashMap<>();

                // Both permissions start as granted, so one that is absent from the result arrays
                // counts as granted; the loop below overwrites them with the actual answers.
                // Example: only CAMERA requested and denied gives CAMERA denied and storage
                // granted, so the camera-required toast is shown.
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Relies on permissions and grantResults having equal length, as the framework
                // delivers them; empty arrays leave both defaults in place.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // get never returns null here because both keys were put above.
                Boolean camera = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                Boolean write_storage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (camera && write_storage) {
                    Toast.makeText(mainActivity, "Permisos otorgados.", Toast.LENGTH_SHORT).show();
                } else if (camera) {
                    Toast.makeText(mainActivity, "Permiso de acceso a memoria externa requerido.", Toast.LENGTH_LONG).show();
                } else if (write_storage) {
                    Toast.makeText(mainActivity, "Permiso de acceso a cámara requerido.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, "Permisos requeridos para capturar fotos", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @TargetApi(23)
    private void checkPermissions() {

        List<String> listaPermissionsNeeded = new ArrayList<>();

        String msg_justify = "";

        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listaPermissionsNeeded.add(Manifest.permission.CAMERA);
            msg_justify = "Permisos para Fotografía INO:" +
                    "\nCámara para capturar Fotografías.";
        }

        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listaPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listaPermissionsNeeded.isEmpty()) {
            // Calling the fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult with code 124.
            requestPermissions(listaPermissionsNeeded.toArray(new String[listaPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }

    }
}
