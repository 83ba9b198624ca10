package cl.ino.mobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status text is computed and discarded, and no alert is shown here.
        NetworkUtil.getConnectivityStatusString(context);
    }
}
