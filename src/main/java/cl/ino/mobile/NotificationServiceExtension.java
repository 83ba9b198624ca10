/*
 * Takes each remote notification OneSignal delivers, lets OneSignal display it unchanged, and
 * forwards it on the main thread to the single SendNotif receiver stored statically.
 */
package cl.ino.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    /**
     * Set by AppPacientes.onCreate; it must be set before any notification arrives, since run()
     * uses it directly.
     */
    static SendNotif notif;

    public static void setInterface(SendNotif mEventListener) {
        NotificationServiceExtension.notif = mEventListener;
    }

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent
            osNotificationReceivedEvent) {
        // Posting to the main looper lets the receiver create Handlers and start activities.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notif.notificationReceived(osNotificationReceivedEvent.getNotification());
            }
        });
        // Completing with the unchanged notification displays it, while the forward above runs
        // later.
        osNotificationReceivedEvent.complete(osNotificationReceivedEvent.getNotification());
    }

    public interface SendNotif{
         void notificationReceived(OSNotification result);
     }
}
