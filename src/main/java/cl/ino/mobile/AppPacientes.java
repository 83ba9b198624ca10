/*
 * Routes push notifications from OneSignal into the app's screens and listeners.
 * NotificationServiceExtension hands each arriving notification to notificationReceived, and taps
 * reach NotificationOpenedHandler. Both send a launch URL to PushUrlActivity and anything else to
 * openNormalNotification or notificacionConAccion. When no MainActivity is registered, both first
 * start MainActivity and run the handler 2000 ms later. Those handlers share mCurrentActivity,
 * agendaNotif and the "inoPreferences" store, where buscarNombrePacientePorFicha looks up the
 * patient name that prefixes messages.
 */
package cl.ino.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.PushUrlActivity;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.utils.Alert;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPacientes extends Application implements NotificationServiceExtension.SendNotif {

    /**
     * Single listener for appointment-style actions, set through setInterface; while it is null,
     * those actions are dropped.
     */
    sendAgenda agendaNotif;
    /**
     * Null until a MainActivity registers itself; the handlers choose between using it directly
     * and launching MainActivity first.
     */
    private MainActivity mCurrentActivity = null;
    private SharedPreferences preferences;
    /**
     * Action of the most recent notification read by notificacionConAccion.
     */
    String accion;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        OneSignal.unsubscribeWhenNotificationsAreDisabled(false);
        // Taps on a notification are routed to NotificationOpenedHandler from here on.
        OneSignal.setNotificationOpenedHandler(new AppPacientes.NotificationOpenedHandler());
        // Loaded here because buscarNombrePacientePorFicha reads the stored user from this field.
        preferences = getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // Makes this application the receiver that NotificationServiceExtension forwards arriving
        // notifications to.
        NotificationServiceExtension.setInterface(this);

    }

    public MainActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(MainActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
    @Override
    public void notificationReceived(OSNotification notification) {
        Intent intent;
        // A launch URL takes priority over any additional data and opens in PushUrlActivity.
        if(notification.getLaunchURL() == null){
         if(mCurrentActivity!=null){
             try {
                 // opt() guards the lookup, since getString() throws when "accion" is absent. The
                 // "LOGRO" test reads this notification's action.
                 if(notification.getAdditionalData().opt("accion")!=null && !"".equalsIgnoreCase(notification.getAdditionalData().getString("accion")) && !"LOGRO".equalsIgnoreCase(notification.getAdditionalData().getString("accion"))){
                     notificacionConAccion(notification);
                 }else{
                     openNormalNotification(notification);
                 }
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         }else{
             // Reached through NotificationServiceExtension, this runs on the main thread, so the
             // delayed calls are posted there.
             Handler handler = new Handler();
             intent = new Intent(getApplicationContext(), MainActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                 // Reads this notification's action; a missing one reads as "" and takes the
                 // other branch.
                 if(!"".equalsIgnoreCase(notification.getAdditionalData().optString("accion"))){
                     intent.putExtra("Notificacion", "Resumen");
                     // The delayed call relies on MainActivity having called setCurrentActivity
                     // within 2000 ms, so the handlers find mCurrentActivity set when they need
                     // it.
                     handler.postDelayed(new Runnable() { @Override public void run() { notificacionConAccion(notification); } }, 2000);
                     startActivity(intent);
                 }else{
                     intent.putExtra("Notificacion", "Notificacion");
                     startActivity(intent);
                     // openNormalNotification shows nothing if mCurrentActivity is still null when
                     // this runs.
                     handler.postDelayed(new Runnable() { @Override public void run() { openNormalNotification(notification); } }, 2000);
                 }
         }
        }else{
            intent = new Intent(getApplicationContext(), PushUrlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("urlPush", notification.getLaunchURL());
            startActivity(intent);
        }
    }


    private class NotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            Intent intent;
            // Follows the same routing as notificationReceived, except that the action decides
            // between a normal alert and an action, with no special case for "LOGRO".
            if(result.getNotification().getLaunchURL() == null){
            if(mCurrentActivity!=null){
                try {
                    // An empty action opens fragment 90 and then shows the alert. A missing
                    // "accion" throws here, and the catch only logs, so nothing opens.
                    if("".equalsIgnoreCase(result.getNotification().getAdditionalData().getString("accion"))){
                        mCurrentActivity.openFragment(90);
                        openNormalNotification(result.getNotification());
                    }else{
                        notificacionConAccion(result.getNotification());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Handler handler = new Handler();
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if(!"".equalsIgnoreCase(result.getNotification().getAdditionalData().optString("accion"))){
                        intent.putExtra("Notificacion", "Resumen");
                        handler.postDelayed(new Runnable() { @Override public void run() { notificacionConAccion(result.getNotification()); } }, 2000);
                        startActivity(intent);
                    }else{
                        intent.putExtra("Notificacion", "Notificacion");
                        startActivity(intent);
                        handler.postDelayed(new Runnable() { @Override public void run() { openNormalNotification(result.getNotification()); } }, 2000);
                    }
            }
            }else{
                intent = new Intent(getApplicationContext(), PushUrlActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("urlPush", result.getNotification().getLaunchURL());
                startActivity(intent);
            }
        }
    }

    /**
     * Shows an info alert whose text is the patient-name prefix followed by the body. A missing
     * "ficha" throws and is only logged, and an empty ficha or a null activity shows nothing.
     */
    private void openNormalNotification(OSNotification result){
        JSONObject data = result.getAdditionalData();
        try {
           String ficha = data.getString("ficha");
           if(!ficha.isEmpty() && mCurrentActivity!=null){
                Alert alert = new Alert(mCurrentActivity, "info");
                alert.setTitle("Notificación");
                preferences = getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
                alert.setMessage(buscarNombrePacientePorFicha(ficha) + result.getBody());
                alert.setBtnOkText("Cerrar");
                alert.setBtnOkListener(null);
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                alert.setBtnOkColor(getResources().getColor(R.color.colorFondoSuccess));
           }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the action in the field.
     */
    private void notificacionConAccion(OSNotification result){
        // Dispatches on the action: CANJE, SDIARIO and CHAT go to the listener, LINK opens a page,
        // and every other action needs both "ficha" and "idAgenda". A missing key throws and is
        // logged, so nothing happens.
        JSONObject data = result.getAdditionalData();
        try {
            accion = data.getString("accion");
            String ficha="";
            String idAgenda="";

                if("CANJE".equalsIgnoreCase(accion) || "SDIARIO".equalsIgnoreCase(accion) || "CHAT".equalsIgnoreCase(accion)){
                    ficha = data.getString("ficha");
                    if (agendaNotif != null) {
                        // These actions carry no agenda id, so an empty id and the raw body are
                        // sent.
                        agendaNotif.sendParamsPush("",ficha,accion,result.getBody());
                    }
                }else if("LINK".equalsIgnoreCase(accion)){
                    String link = data.getString("link");
                    Intent intent = new Intent(getApplicationContext(), PushUrlActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The "link" value opens in PushUrlActivity just as a launch URL does.
                    intent.putExtra("urlPush", link);
                    startActivity(intent);
                } else{
                    ficha = data.getString("ficha");
                    idAgenda = data.getString("idAgenda");
                    // Without a listener this branch does nothing, and that includes the fragment
                    // fallback below.
                    if (agendaNotif != null) {
                        // "LLAMADO" is matched case-sensitively and the other four ignore case.
                        // For example, "llamado" falls through to fragment 10.
                        if ("LLAMADO".equals(accion)||"CONFIRMAR".equalsIgnoreCase(accion) || "REAGENDAR".equalsIgnoreCase(accion) || "AGENDAR".equalsIgnoreCase(accion) || "INGRESO".equalsIgnoreCase(accion)) {

                            // The name prefix is empty when the ficha belongs to the logged-in
                            // patient or to no tutelado, so the message is then a space plus the
                            // body.
                            String mensaje = buscarNombrePacientePorFicha(ficha) + " " + result.getBody();
                            agendaNotif.sendParamsPush(idAgenda, ficha, accion, mensaje);
                        } else {
                            if(mCurrentActivity!=null){
                                mCurrentActivity.openFragment(10);
                            }
                        }
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setInterface(sendAgenda mEventListener) {
        this.agendaNotif = mEventListener;
    }

    public interface sendAgenda {
        void sendParamsPush(String id, String ficha, String accion, String mensaje);
    }

    /**
     * Parses the stored "usuario" JSON as a Paciente or a TutorPaciente, depending on
     * "tipoUsuario". It returns "nombres apellidoPaterno apellidoMaterno, " for the first tutelado
     * whose ficha matches, or "" if nothing matches or parsing fails.
     */
    private String buscarNombrePacientePorFicha(String fichaPush) {
        String nombre = "", nombresT = "";
        String usuario = preferences.getString("usuario", "");
        String tipoUsuario = preferences.getString("tipoUsuario", "");
        ObjectMapper objectMapper = new ObjectMapper();
        Paciente paciente = new Paciente();
        TutorPaciente tutor = new TutorPaciente();
        try {
            if (tipoUsuario.equals("Paciente")) {
                paciente = objectMapper.readValue(usuario, Paciente.class);
                // A patient's own ficha needs no name, so only other fichas are searched among the
                // tutelados.
                if (!paciente.getFicha().equals(fichaPush)) {
                    if (paciente.getTutelados() != null) {
                        for (Paciente pac : paciente.getTutelados()) {
                            if (pac.getFicha().equals(fichaPush)) {
                                nombresT = pac.getNombres() + " " + pac.getApellidoPaterno() + " " + pac.getApellidoMaterno();
                                nombre = nombresT + ", ";
                                break;
                            }
                        }
                    }
                }
            } else {
                // Any tipoUsuario other than "Paciente", including an empty one, is parsed as a
                // tutor.
                tutor = objectMapper.readValue(usuario, TutorPaciente.class);
                if (tutor.getTutelados() != null) {
                    for (Paciente pac : tutor.getTutelados()) {
                        if (pac.getFicha().equals(fichaPush)) {
                            nombresT = pac.getNombres() + " " + pac.getApellidoPaterno() + " " + pac.getApellidoMaterno();
                            nombre = nombresT + ", ";
                            break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return nombre;
    }
}
