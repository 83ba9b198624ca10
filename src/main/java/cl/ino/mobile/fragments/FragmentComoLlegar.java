/*
 * Shows a route map in a WebView from the device's last known position to a fixed destination.
 * Creating the view checks for fine or coarse location permission: if either is held,
 * inicializarMapa reads a location and loads the directions page; if not, fine location is
 * requested with code 1 and onRequestPermissionsResult resumes the same path. Devices below
 * Android 6, a denied permission and a missing location all end in avisarYVolver, whose alert
 * leads out of this screen.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.utils.Alert;

public class FragmentComoLlegar extends Fragment {

    private WebView webView;
    private MainActivity mainActivity;
    private View rootView;
    private double longitud;
    private double latitud;
    private TextView textoHeader;
    private TextView textoFooter;

    public FragmentComoLlegar() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The WebView and its settings are set up only on first inflation; the permission check
        // and map load run on every call.
        if(rootView == null){

            rootView = inflater.inflate(R.layout.webview_como_llegar, container, false);

            textoFooter = (TextView) rootView.findViewById(R.id.como_llegar_footer);
            textoHeader = (TextView) rootView.findViewById(R.id.header_como_llegar);

            webView = (WebView) rootView.findViewById(R.id.wv_como_llegar);

            // A plain WebViewClient keeps page loads inside this WebView instead of handing links
            // to another app.
            webView.setWebViewClient(new WebViewClient());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setGeolocationEnabled(true);

            // The map is display-only: every touch is consumed
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        }

        // Runtime permissions exist from API 23 on; older devices go straight to the
        // unsupported-device alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {

                inicializarMapa();

            }else {
                // Only fine location is requested; code 1 is the one onRequestPermissionsResult
                // handles.
                consultarPermiso(Manifest.permission.ACCESS_FINE_LOCATION, 1);
            }

        } else {

                avisarYVolver("El dispositivo no es compatible con esta sección");
        }

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_como_llegar);

        return rootView;
    }


    /**
     * Walks every provider and keeps the last non-null fix it finds, so the position used depends
     * on the order getAllProviders returns; e.g. if the first and third providers have fixes, the
     * third wins. It is called only after a location permission check has passed.
     */
    private void inicializarMapa() {
        LocationManager lm = (LocationManager)
                mainActivity.getSystemService(Context.LOCATION_SERVICE);


        boolean hayUbicacion = false;

        if(lm != null){

            for(String provider : lm.getAllProviders()){

                Location locAux = lm.getLastKnownLocation(provider);

                if(locAux != null){

                    latitud = locAux.getLatitude();
                    longitud = locAux.getLongitude();
                    hayUbicacion = true;

                }
            }
        }

        // With no cached fix from any provider the user is sent back rather than shown a map
        // without a start point.
        if(!hayUbicacion){
            avisarYVolver("No fue posible obtener su ubicación actual, inténtelo nuevamente.");
            return;
        }

        textoFooter.setVisibility(View.VISIBLE);

        String infoHeader = "Recuerda que la dirección para llegar a INO es: <b>" + getString(R.string.direccionIno)+"</b> ";
        textoHeader.setText(Html.fromHtml(infoHeader));
        textoFooter.setVisibility(View.VISIBLE);


        // saddr takes the device's latitude and longitude and daddr a fixed pair; e.g. a fix at
        // -33.45, -70.66 gives saddr=-33.45,-70.66.
        String url = "https://maps.google.com/maps?saddr="+latitud+","+longitud+"&daddr=-33.43725842260672,-70.57588707716026";

        webView.loadUrl(url);
    }

    /**
     * Requests the permission only when it is not already held, through the fragment's own
     * requestPermissions so the answer arrives in this fragment's onRequestPermissionsResult.
     */
    private void consultarPermiso(String permission, Integer requestCodePermiso) {

            if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{permission}, requestCodePermiso);
            }

    }

    private void mostrarMsjPermiso() {
        avisarYVolver("El acceso a la geolocalización es necesario para esta sección, porfavor habilítelo.");
    }

    /** An error alert with the message; its Ok goes back to the clinic screen (code 60). */
    private void avisarYVolver(String mensaje) {
        final Alert mAlert = new Alert(getContext(), "error");
        mAlert.setTitle("Lo sentimos");
        mAlert.setMessage(mensaje);
        mAlert.setPositiveButton("Ok");
        mAlert.setBtnOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlert.dismiss();
                mainActivity.openFragment(60);
            }
        });
        mAlert.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                            inicializarMapa();
                        }
                    } else {
                        avisarYVolver("El dispositivo no es compatible con esta sección");
                    }
                }else{
                    mostrarMsjPermiso();
                }
            }
        }

    }
}
