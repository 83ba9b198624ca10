/*
 * Shows an osmdroid map centred on a fixed point, with the user's position, an accuracy circle and
 * a compass, and asks for location and storage permissions at runtime. onCreateView checks
 * permissions and builds the MapView. onActivityCreated, which runs after it, sets up overlays,
 * tile source and zoom on that same view. onPause saves map state to a SharedPreferences file and
 * turns off location and compass. onResume reads the tile source and the location flag back and
 * turns both on again.
 */
package cl.ino.mobile.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.OpenStreetMapConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class FragmentMapaUbicacionClinica extends Fragment implements OpenStreetMapConstants, IMyLocationProvider {

    public static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 1234;

    private MapView mMapView;
    private SharedPreferences mPrefs;
    private MyLocationNewOverlay mLocationOverlay;
    private ScaleBarOverlay mScaleBarOverlay;
    private RotationGestureOverlay mRotationGestureOverlay;
    private CompassOverlay mCompassOverlay;

    private static final int MENU_SAMPLES = Menu.NONE + 2;
    private static final int MENU_ABOUT = MENU_SAMPLES + 1;

    private static final int DIALOG_ABOUT_ID = 1;
    /**
     * With Menu.NONE being 0, MENU_SAMPLES is 2, MENU_ABOUT is 3 and this is 4.
     * onOptionsItemSelected passes it to the overlay manager as the menu id offset.
     */
    private static final int MENU_LAST_ID = MENU_ABOUT + 1; // Always set to last unused id

    /**
     * Ties the permission request in checkPermissions to its result in onRequestPermissionsResult;
     * any other request code is passed to the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private MainActivity mainActivity;



    /**
     * Builds the fragment with no arguments; all setup happens in the lifecycle callbacks.
     */
    public static FragmentMapaUbicacionClinica newInstance() {
        FragmentMapaUbicacionClinica fragment = new FragmentMapaUbicacionClinica();

        return fragment;
    }


    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, since onCreateView uses it for the action bar and
        // onActivityCreated uses it as the Context; any other host makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runtime permission requests exist only from API 23 (M); on older versions permissions
        // are granted at install, so the check is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        mainActivity.getSupportActionBar().setTitle( R.string.titulo_como_llegar );

        // The MapView is built in code and returned as the whole fragment view; onActivityCreated
        // and the later callbacks reach it through mMapView, so it must be set before they run.
        mMapView = new MapView(inflater.getContext());

        mMapView.setDrawingCacheEnabled(true);
        return mMapView;
    }

    private void setHardwareAccelerationOff() {
        // Turn off hardware acceleration here, or in manifest
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = this.mainActivity;
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Holds the map state written in onPause and read in onResume; mode 0 is
        // Context.MODE_PRIVATE.
        this.mPrefs = context.getSharedPreferences("org.andnav.osm.prefs", 0);

        // This overlay starts with its own GPS provider; further down, enableMyLocation is called
        // again with a second, throttled provider.
        this.mLocationOverlay = new MyLocationNewOverlay( new GpsMyLocationProvider(this.mainActivity.getBaseContext()), this.mMapView);

        this.mScaleBarOverlay = new ScaleBarOverlay(this.mMapView);
        this.mScaleBarOverlay.setCentred(true);
//play around with these values to get the location on screen in the right place for your application
        this.mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);

        this.mRotationGestureOverlay = new RotationGestureOverlay(context, this.mMapView);
        this.mRotationGestureOverlay.setEnabled(true);
        this.mMapView.setBuiltInZoomControls(true);
        this.mMapView.setMultiTouchControls(true);


        // Adding the overlay to the map's overlay list is what makes it draw; enabling it starts
        // location updates, and the accuracy circle is drawn around the fix.
        this.mMapView.getOverlays().add( this.mLocationOverlay );
        this.mLocationOverlay.enableMyLocation();
        this.mLocationOverlay.setDrawAccuracyEnabled(true);

        final IMapController mapController = this.mMapView.getController();

        // Clinic location
        double lat = -33.43711;
        double lon = -70.575765;
        mapController.setCenter(new GeoPoint(lat, lon));

        OnlineTileSourceBase tileSource = TileSourceFactory.MAPNIK;
		mMapView.setTileSource( tileSource );

		// Scales tiles by screen density so map detail keeps its physical size on dense screens;
		// the map opens at zoom 17 and can be zoomed in as far as level 20.
		this.mMapView.setTilesScaledToDpi(true);
		mapController.setZoom(17);
		this.mMapView.setMaxZoomLevel( 20 );

        // Gives the overlay a second provider whose updates are limited by a minimum distance of
        // 1000 metres and a minimum interval of 60*1000 = 60 000 ms.
        final GpsMyLocationProvider provider = new GpsMyLocationProvider(getContext());
        provider.setLocationUpdateMinDistance(1000);
        provider.setLocationUpdateMinTime(60*1000);
        this.mLocationOverlay.enableMyLocation(provider);

        // Kept in a field because onPause and onResume turn the compass off and on.
        final CompassOverlay compassOverlay = new CompassOverlay( context, this.mMapView );
        this.mCompassOverlay = compassOverlay;
        compassOverlay.enableCompass();
        this.mMapView.getOverlays().add( compassOverlay  );

        this.mMapView.postInvalidate();
    }

    @Override
    public void onPause() {
        // The showLocation flag is read before disableMyLocation below, so it records the state
        // the user had; onResume uses it to decide whether to turn location back on. commit writes
        // synchronously, so the values are stored before the overlays are switched off.
        final SharedPreferences.Editor edit = this.mPrefs.edit();
        edit.putString("tilesource", this.mMapView.getTileProvider().getTileSource().name());
        edit.putInt("scrollX", this.mMapView.getScrollX());
        edit.putInt("scrollY", this.mMapView.getScrollY());
        edit.putInt("zoomLevel", this.mMapView.getZoomLevel());
        edit.putBoolean("showLocation", this.mLocationOverlay.isMyLocationEnabled());

        edit.commit();

        // Stops GPS and compass sensor use while the fragment is paused.
        this.mLocationOverlay.disableMyLocation();
        this.mCompassOverlay.disableCompass();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looks up the saved tile source by name; when nothing was saved, the library default's
        // name is used, and an unknown name makes getTileSource throw IllegalArgumentException,
        // which falls back to the default.
        final String tileSourceName = this.mPrefs.getString("tilesource", TileSourceFactory.DEFAULT_TILE_SOURCE.name());
        try {
            final ITileSource tileSource = TileSourceFactory.getTileSource(tileSourceName);
            this.mMapView.setTileSource(tileSource);
        } catch (final IllegalArgumentException e) {
            this.mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        }

        // Location comes back only if it was on when the fragment paused, while the compass is
        // re-enabled on every resume.
        if (this.mPrefs.getBoolean("showLocation", false))
            this.mLocationOverlay.enableMyLocation();
        this.mCompassOverlay.enableCompass();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The map's overlays get the first chance at the item; only when none of them handles it
        // does the superclass see it.
        if (this.mMapView.getOverlayManager().onOptionsItemSelected(item, MENU_LAST_ID, this.mMapView))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:{
                // Both permissions start from their current state, so one that was not in this
                // request (because it was already held) counts as granted. The loop then overwrites
                // each entry with the real result. If the request was cancelled, the arrays are
                // empty and both keep their current state.
                Map<String, Integer> perms = new HashMap<>();
                perms.put( Manifest.permission.ACCESS_FINE_LOCATION, ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION));
                perms.put( Manifest.permission.WRITE_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                for( int i = 0; i < permissions.length; i++) {
                    perms.put( permissions[i], grantResults[i]);
                }

                Boolean locationPermission = perms.get( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
                Boolean storagePermission = perms.get( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;

                // Picks the toast: both granted confirms; only location granted asks for the
                // permissions needed for maps; only storage granted explains the location need;
                // neither granted shows the general message.
                if( locationPermission && storagePermission ){
                    Toast.makeText(getContext(), "Permisos otorgados.", Toast.LENGTH_SHORT).show();
                }else {
                    if( locationPermission ){
                        Toast.makeText(getContext(), "Permisos requeridos para mostrar los mapas.", Toast.LENGTH_LONG).show();
                    }else{
                        if( storagePermission ){
                            Toast.makeText(getContext(), "Permiso de ubicación es requerido para mostrar la ubicación del usuario del mapa.", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getContext(), "Permisos requeridos para mostrar los mapas.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Collects the permissions not yet held and asks for them in one request, whose result arrives
     * in onRequestPermissionsResult. With neither held, the toast lists both reasons and two
     * permissions are requested; with both held, nothing is shown or requested.
     */
    private void checkPermissions() {

        List<String> lPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            lPermissions.add( Manifest.permission.ACCESS_FINE_LOCATION );
        }
        String message = "Permisos para Mapa INO:";
        // At this point the list can hold only the location permission, so this line is added
        // exactly when location is missing.
        if( !lPermissions.isEmpty() ){
            message = message + "\nUbicación para mostrar tu ubicación en el mapa";
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            lPermissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
            message = message + "\nAlmacenamiento para optimizar la visualización de mapas.";
        }


        if (!lPermissions.isEmpty()) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            requestPermissions(lPermissions.toArray(new String[lPermissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public Location getLastKnownLocation()
    {
        return null;
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer)
    {
        return false;
    }

    @Override
    public void stopLocationProvider()
    {
        return;
    }

    @Override
    public void destroy()
    {
        return;
    }


}
