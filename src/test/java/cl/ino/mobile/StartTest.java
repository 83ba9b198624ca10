package cl.ino.mobile;

import static org.junit.Assert.assertEquals;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the start shows the login screen with nobody stored, the summary once a patient is. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void loginScreenFirstThenSummaryForStoredPatient() throws Exception {
        MainActivity first = Screens.start();
        assertEquals("FragmentLogin", first.getVisibleFragment().getClass().getSimpleName());

        Screens.login("44444444-4", "clave123");
        MainActivity again = Screens.launch();
        assertEquals("FragmentResumen", again.getVisibleFragment().getClass().getSimpleName());
    }
}
