package cl.ino.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host: starts the app as Android does (AppPacientes, then the launcher activity MainActivity)
 * in Robolectric, with the stand-in servers answering, writes what the screen shows to a PNG and
 * prints its texts. The README's start command runs it; `mvn test` does not (no Test in its name).
 * -Dapp.user=RUT:password logs in through the login screen first; -Dapp.screen=CODE then opens
 * that screen code of MainActivity.displayView, after tapping a profile row (the first, or the one
 * naming -Dapp.profile=NAME) when the login lands on the profile choice.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("app.user", "");
        MainActivity activity = user.isEmpty() ? Screens.start()
                : Screens.login(user.split(":", 2)[0], user.split(":", 2)[1]);
        String screen = System.getProperty("app.screen", "");
        ListView perfiles = activity.findViewById(R.id.perfileslist);
        if (!screen.isEmpty() && perfiles != null && perfiles.isShown()) {
            // A user with wards lands on the profile choice: tap a row as a person does.
            String perfil = System.getProperty("app.profile", "");
            int fila = 0;
            while (fila < perfiles.getChildCount() - 1 && !Screens.texts(perfiles.getChildAt(fila)).contains(perfil)) {
                fila++;
            }
            Screens.elegir(activity, fila);
        }
        if (!screen.isEmpty()) {
            Screens.open(activity, Integer.parseInt(screen));
        }
        String out = System.getProperty("app.out", "target/screen.png");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen: " + activity.getVisibleFragment().getClass().getSimpleName());
        System.out.print(Screens.texts(root));
        System.out.print(Screens.dialog());
        System.out.println("Screenshot: " + out);
    }
}
