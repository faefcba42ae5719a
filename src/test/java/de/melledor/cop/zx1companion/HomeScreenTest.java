/*
 * Drives the home screen under Robolectric through AppHost. Each test starts the app as after a
 * finished connection setup, goes through the splash to home, then clicks buttons and dialog
 * answers. It checks which screen opens and how the geotagging state and views change. A new host
 * is built per test instance and stopped after each test, which destroys the screens and services
 * it built.
 */
package de.melledor.cop.zx1companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.RemoteSettings;
import app.location.GeotaggingLiveData;

import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;
import de.melledor.cop.zx1companion.pairing.LocationPairingActivity;
import de.melledor.cop.zx1companion.settings.MenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Building the host also clears the cached view-model factory and provides the app's services
     * before any screen starts.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The app's start once a connection has been set up: splash, then home, geotagging off.
     */
    private Activity startHome() {
        // Geotagging goes off before launch so that home starts with the activate button shown, as
        // the tests below expect.
        GeotaggingLiveData.setEnabled(false);
        // Marks the connection as set up, so the splash leads to home instead of to connection
        // setup.
        new RemoteSettings(host.app).setRemote();
        Activity splash = host.launch();
        // Six seconds of looper time carry the splash past its delay, after which it has started
        // the next screen.
        host.idleFor(Duration.ofSeconds(6));
        return host.next(splash);
    }

    private void assertOpens(Activity home, int button, Class<? extends Activity> screen) {
        host.click(home, button);
        // host.next also starts the opened screen; its class is what is compared.
        assertEquals(screen, host.next(home).getClass());
    }

    private void answer(int button) {
        // The latest dialog is the confirmation that the deactivate button just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        host.click(dialog.getButton(button));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        Activity home = startHome();
        assertOpens(home, R.id.menuButton, MenuActivity.class);
        assertOpens(home, R.id.setUpConnectionButton, ConnectionSetupActivity.class);
        assertOpens(home, R.id.geotaggingActivateButton, LocationPairingActivity.class);
    }

    @Test
    public void deactivatingGeotaggingAsksFirst() {
        Activity home = startHome();
        host.click(home, R.id.geotaggingActivateButton);
        assertTrue(GeotaggingLiveData.isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.geotaggingActivateButton).getVisibility());

        host.click(home, R.id.geotaggingDeactivateButton);
        // Cancelling leaves geotagging on; only the positive answer below turns it off and brings
        // back the activate button.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(GeotaggingLiveData.isEnabled());

        host.click(home, R.id.geotaggingDeactivateButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(GeotaggingLiveData.isEnabled());
        assertEquals(home.getString(R.string.home_geotagging_off),
                ((TextView) home.findViewById(R.id.geotaggingStatusText)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.geotaggingActivateButton).getVisibility());
    }
}
