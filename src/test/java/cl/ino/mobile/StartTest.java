/*
 * Checks the launch path: with no patient stored, MainActivity shows FragmentLogin inside the
 * drawer layout; after Screens.login, a fresh launch goes straight to FragmentResumen with the
 * navigation view and its 11-item menu.
 */
package cl.ino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start shows the login screen with nobody stored, the summary once a patient is. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void loginScreenFirstThenSummaryForStoredPatient() throws Exception {
        MainActivity first = Screens.start();
        assertEquals("FragmentLogin", first.getVisibleFragment().getClass().getSimpleName());
        assertNotNull(first.findViewById(R.id.drawer_layout));

        Screens.login("44444444-4", "clave123");
        // Screens.launch starts a new activity, so the summary it shows comes from the patient
        // that the login just stored.
        MainActivity again = Screens.launch();
        assertEquals("FragmentResumen", again.getVisibleFragment().getClass().getSimpleName());
        assertNotNull(again.findViewById(R.id.nav_view));
        assertEquals(11, again.navigationView.getMenu().size());
    }
}
