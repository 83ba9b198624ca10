package cl.ino.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would, from its launcher, for the host and the tests. */
public final class Screens {

    private Screens() {
    }

    /** The stand-in back at its seed, then the launcher activity. */
    public static MainActivity start() throws Exception {
        StandIn.reset();
        return launch();
    }

    /** The launcher activity, started again over what the app has stored. */
    public static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Starts the app and logs in through its login screen. */
    public static MainActivity login(String rut, String clave) throws Exception {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.edt_rut)).setText(rut);
        ((TextView) activity.findViewById(R.id.edt_password)).setText(clave);
        activity.findViewById(R.id.buttonIngresar).performClick();
        settle();
        return activity;
    }

    /** Taps a row of the profile choice, where a user with wards lands after logging in. */
    public static void elegir(MainActivity activity, int fila) throws Exception {
        ListView perfiles = activity.findViewById(R.id.perfileslist);
        shadowOf(perfiles).performItemClick(fila);
        settle();
    }

    /** Opens a screen code of MainActivity.displayView and lets it load. */
    public static Fragment open(MainActivity activity, int code) throws Exception {
        activity.openFragment(code);
        settle();
        return activity.getVisibleFragment();
    }

    /** Lets the app's network calls come back and their answers reach the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The texts a person sees under a view, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /** The texts of the dialog shown last, or "" when none is. */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
