/*
 * Reads the active network from ConnectivityManager and reduces it to one of three int codes.
 * getConnectivityStatus is the only place that queries the system; checkInternet and
 * getConnectivityStatusString each call it again and derive their answer from its code.
 * mostrarDialog is separate and shows the no-connection Alert from string and drawable resources.
 */
package cl.ino.mobile.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;

public class NetworkUtil {

    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Gives TYPE_NOT_CONNECTED only when there is no active network; any active network gives WIFI
     * or MOBILE.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }

            // Any other active type, such as ethernet or VPN, is reported like WIFI and counts as online.
            return TYPE_WIFI;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Any code other than TYPE_NOT_CONNECTED counts as online, including mobile data.
     */
    public static boolean checkInternet(Context context) {
        if (getConnectivityStatus(context) != TYPE_NOT_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the code to Spanish display text, for example code 2 gives the mobile data text; null
     * is returned if the code matches none of the constants.
     */
    public static String getConnectivityStatusString(Context context) {
        int conn = NetworkUtil.getConnectivityStatus(context);
        String status = null;
        if (conn == NetworkUtil.TYPE_WIFI) {
            status = "WIFI habilitado";
        } else if (conn == NetworkUtil.TYPE_MOBILE) {
            status = "Datos móviles habilitado";
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
            status = "Sin conexión a internet";
        }
        return status;
    }

    public static void mostrarDialog(AppCompatActivity activity) {

        // An empty estado is fine here because the custom icon set next takes priority over the
        // estado-based icon in onCreate.
        Alert infoAlert = new Alert(activity, "");
        infoAlert.setTitle(activity.getResources().getString(R.string.internetUtility_noInternet_title));
        infoAlert.setIcon(activity.getResources().getDrawable(R.drawable.ic_sin_conexion));
        infoAlert.setMessage(activity.getResources().getString(R.string.internetUtility_noInternet_mensaje));
        infoAlert.setCanceledOnTouchOutside(false);
        infoAlert.setBtnOkText(activity.getResources().getString(R.string.internetUtility_noInternet_btn));
        // Passing null makes the setter install a listener that only dismisses the dialog.
        infoAlert.setBtnOkListener(null);
        infoAlert.show();
        // Must follow show(), because the icon view is looked up by id and only exists after
        // onCreate has set the content view.
        infoAlert.setBackgroundColorIcon(Color.RED);
    }
}
