/*
 * Takes over LocationServices' two factory methods, so the app receives a dynamic proxy in place
 * of a Play services client. The proxy answers getLastLocation from LocationManager, which
 * Robolectric lets a test feed; it returns a fixed label for toString and throws for any other
 * method.
 */
package cl.ino.mobile.host;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Google Play services' fused location provider, a device service. As on a device,
 * it answers the last location the device knows, which the host sets through LocationManager
 * (Robolectric's ShadowLocationManager). Only getLastLocation is served.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return cliente(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return cliente(context);
    }

    /**
     * The LocationManager is captured once per client, and each getLastLocation call then reads
     * its current state.
     */
    private static FusedLocationProviderClient cliente(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLastLocation")) {
                        Location last = null;
                        // Only enabled providers are asked; a provider with no fix is skipped, and
                        // the newest fix wins. For example, gps at time 1000 and network at 2000
                        // give network; on equal times the earlier provider's fix stays.
                        for (String p : lm.getProviders(true)) {
                            Location l = lm.getLastKnownLocation(p);
                            last = l != null && (last == null || l.getTime() > last.getTime()) ? l : last;
                        }
                        // The returned task has already succeeded; its result is null when no
                        // enabled provider has a fix.
                        return Tasks.forResult(last);
                    }
                    if (method.getName().equals("toString")) {
                        return "FusedLocationProviderClient(host)";
                    }
                    // Any method other than these two, including equals and hashCode, throws with
                    // the method's name.
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
