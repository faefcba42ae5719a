/*
 * Pairs the app with a camera through the same-Wi-Fi pages and checks what pairing leaves behind.
 * pairedHome reuses ConnectionSetupTest.openPairing, reports the Wi-Fi Home, starts a
 * CameraStandIn and its heartbeat, and waits for Companion to report paired. It then finishes to
 * home. The tests check the stored Wi-Fi network, and that either a goodbye or 11 s of idle after
 * a fresh pair clears the paired state on home.
 */
package de.melledor.cop.zx1companion.pairing;

import static de.melledor.cop.zx1companion.pairing.ConnectionSetupTest.page;
import static de.melledor.cop.zx1companion.pairing.ConnectionSetupTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.WifiNetwork;
import app.core.WifiNetworkList;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.Companion;
import de.melledor.cop.zx1companion.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.CameraStandIn;
import standin.Heartbeat;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final AppHost host = new AppHost();
    private CameraStandIn camera;
    /**
     * Kept from pairedHome so a test can send further heartbeat messages.
     */
    private Heartbeat heartbeat;

    @After
    public void stop() {
        // camera is null when a test fails before pairedHome starts it.
        if (camera != null) {
            camera.stop();
        }
        host.stop();
    }

    /**
     * From the app's start over the same Wi-Fi pages, on the Wi-Fi "Home", paired by the camera's
     * heartbeat, to finish and home.
     */
    private Activity pairedHome() throws Exception {
        FragmentActivity pairing = ConnectionSetupTest.openPairing(host, R.id.sameWifiButton);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        host.wifiAvailable();
        camera = CameraStandIn.start(host.app);
        heartbeat = camera.heartbeat();

        heartbeat.pair(); // its answer may come late while the classes load
        // Waits on Companion rather than on the page, because the heartbeat's answer can take
        // several idle rounds.
        host.idleUntil(() -> Companion.getInstance().isPaired());
        host.click(page(pairing).findViewById(R.id.nextBtn));
        assertEquals(pairing.getString(R.string.pairing_camera_paired), text(page(pairing), R.id.pairingStatus));
        host.click(page(pairing).findViewById(R.id.finishBtn));
        return host.next(pairing);
    }

    private static boolean showsPaired(Activity home) {
        View root = home.getWindow().getDecorView();
        // Also asserts that the live view button's activated state matches the status text, so
        // each idleUntil poll checks both together.
        boolean paired = text(root, R.id.remoteControlStatusText).equals(home.getString(R.string.home_camera_paired));
        assertEquals(paired, home.findViewById(R.id.liveViewButton).isActivated());
        return paired;
    }

    @Test
    public void heartbeatsPairAndTheWifiIsKept() throws Exception {
        Activity home = pairedHome();
        assertTrue(showsPaired(home));
        WifiNetworkList paired = new WifiNetworkList(host.app);
        // The first stored network is the Wi-Fi that was current while pairing.
        assertEquals("Home", ((WifiNetwork) paired.get(0)).ssid);
    }

    @Test
    public void goodByeOrSilenceUnpairs() throws Exception {
        Activity home = pairedHome();
        heartbeat.goodBye();
        host.idleUntil(() -> !showsPaired(home));
        host.click(home, R.id.liveViewButton);
        // Once unpaired, the live view button only shows a toast asking to start the stream first.
        assertEquals(home.getString(R.string.pairing_start_stream_first), ShadowToast.getTextOfLatestToast());

        heartbeat.pair();
        host.idleUntil(() -> showsPaired(home));
        // Eleven seconds of idle with no further heartbeat message drop the pairing again.
        host.idleFor(Duration.ofSeconds(11));
        assertFalse(showsPaired(home));
    }
}
