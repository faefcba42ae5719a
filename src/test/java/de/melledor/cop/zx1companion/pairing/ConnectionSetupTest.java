/*
 * Walks the connection setup flow from launch to the pairing pages and checks their page counts,
 * step labels, help screens, Wi-Fi link and progress-dot animation. openPairing, page and text are
 * static, so PairingTest reuses them with its own AppHost. The same-Wi-Fi flow has two pages and
 * the hotspot flow three; both end by opening help on the last page and skipping back to home.
 */
package de.melledor.cop.zx1companion.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSetupTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * From the app's start through connection setup to the pairing pages the given button opens.
     */
    static FragmentActivity openPairing(AppHost host, int button) {
        Activity splash = host.launch();
        // Six seconds of idle let the splash move on to setup before next fetches the activity it
        // started.
        host.idleFor(Duration.ofSeconds(6));
        Activity setup = host.next(splash);
        host.click(setup, button);
        return (FragmentActivity) host.next(setup);
    }

    /**
     * The page the pager shows (FragmentStateAdapter tags its pages "f" + item id).
     */
    static View page(FragmentActivity pairing) {
        ViewPager2 pager = pairing.findViewById(R.id.pager);
        // requireView throws if the fragment has no view yet, so this works only for a page that
        // has been created.
        return pairing.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).requireView();
    }

    static String text(View page, int viewId) {
        return ((TextView) page.findViewById(viewId)).getText().toString();
    }

    private String helpTitle(FragmentActivity pairing) {
        host.click(page(pairing).findViewById(R.id.helpBtn));
        // Clicking help starts a new activity, and its title is read from that activity's decor
        // view.
        return text(host.next(pairing).getWindow().getDecorView(), R.id.title);
    }

    /**
     * The lowest a dot is seen over the coming frames, idling as a display would.
     */
    private float lowest(View dot, int millis) {
        // Starts at 0, so a dot that never rises above its resting place gives exactly 0f; each
        // step idles 50 ms, so 500 ms samples 10 frames.
        float lowest = 0f;
        for (int time = 0; time < millis; time += 50) {
            host.idleFor(Duration.ofMillis(50));
            lowest = Math.min(lowest, dot.getTranslationY());
        }
        return lowest;
    }

    private void assertWentHome(FragmentActivity pairing) {
        // Going home means both starting HomeScreenActivity and finishing the pairing screen.
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void sameWifiTakesTwoPages() {
        FragmentActivity pairing = openPairing(host, R.id.sameWifiButton);
        ViewPager2 pager = pairing.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        View first = page(pairing);
        assertEquals("Step 1 of 2", text(first, R.id.stepIndicator));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // Called after the connection info is set, so the page reads the SSID Home.
        host.wifiAvailable();
        assertEquals("Home", text(first, R.id.wifiName));

        host.click(first.findViewById(R.id.wifiNameLink));
        // Tapping the Wi-Fi name opens the system's Wi-Fi picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(pairing).getNextStartedActivity().getAction());

        // frames at the display's pace from here, so the dots are seen mid-bounce
        ShadowChoreographer.setPaused(true);
        // While the choreographer is paused, only idleFor advances frames, so the dot positions
        // sampled below depend on the time idled.
        host.click(first.findViewById(R.id.nextBtn));
        host.idleFor(Duration.ofMillis(100));
        assertEquals(1, pager.getCurrentItem());
        View dot = page(pairing).findViewById(R.id.progressDot1);
        // A negative translation means the dot moved up, so it bounces on the second page.
        assertTrue(lowest(dot, 500) < 0f);
        host.click(page(pairing).findViewById(R.id.backButton));
        // The return value is ignored; this only runs 300 ms of frames.
        lowest(dot, 300); // while the pager settles
        assertEquals(0, pager.getCurrentItem());
        // Exactly 0 with a zero delta: back on the first page, the dot must stay at rest in every
        // sampled frame.
        assertEquals(0f, lowest(dot, 200), 0f);

        // Unpaused again, so the remaining clicks complete without timed idling.
        ShadowChoreographer.setPaused(false);
        host.click(page(pairing).findViewById(R.id.nextBtn));
        assertEquals(pairing.getString(R.string.wifi_connection_help), helpTitle(pairing));
        host.click(page(pairing).findViewById(R.id.skipLink));
        assertWentHome(pairing);
    }

    @Test
    public void hotspotTakesThreePages() {
        FragmentActivity pairing = openPairing(host, R.id.hotspotButton);
        ViewPager2 pager = pairing.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getItemCount());
        ViewGroup dots = page(pairing).findViewById(R.id.stepDots);
        // Three dots with the first one selected, matching the three pages.
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        host.click(page(pairing).findViewById(R.id.nextBtn));
        assertEquals("Step 2 of 3", text(page(pairing), R.id.stepIndicator));
        host.click(page(pairing).findViewById(R.id.nextBtn));
        // Pager items count from 0 and the step labels from 1, so item 2 is step 3 of 3.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(pairing.getString(R.string.hotspot_help), helpTitle(pairing));
        host.click(page(pairing).findViewById(R.id.skipLink));
        assertWentHome(pairing);
    }
}
