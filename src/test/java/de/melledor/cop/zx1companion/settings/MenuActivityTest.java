/*
 * Covers the menu opened from home. Every row must start its screen with exact intent flags. The
 * live view row must be enabled only while a camera is paired, and its tap must mark the stream as
 * ongoing. Close and the connections row must finish the menu. The static helpers openMenu, row,
 * tap and openFromMenu are shared with the other settings tests to reach a screen the way a user
 * would.
 */
package de.melledor.cop.zx1companion.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.NsdHelperService;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;
import de.melledor.cop.zx1companion.remotecontrol.CameraStreamActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private final AppHost host = new AppHost();
    /**
     * Saved at construction, so stop can restore SDK_INT after a test overrides it. Otherwise the
     * static change would carry into later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void stop() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        host.stop();
    }

    /** Home's menu button opens the menu. */
    static Activity openMenu(AppHost host) {
        Activity home = host.start(new Intent(host.app, HomeScreenActivity.class));
        host.click(home, R.id.menuButton);
        return host.next(home);
    }

    /**
     * Finds the row whose text equals the title's string. Rows are only bound once scrolled into
     * view, and findViewHolderForAdapterPosition returns null for rows that are not bound. If no
     * row matches, it throws AssertionError.
     */
    static TextView row(Activity menu, int title) {
        RecyclerView list = menu.findViewById(R.id.menuItemList);
        String text = menu.getString(title);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // the small test screen shows only the first rows: scroll as the user would
            list.scrollToPosition(i);
            // Idles the main looper briefly so the RecyclerView can lay out and bind the row just
            // scrolled to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.menuItem);
            if (text.contentEquals(row.getText()))
                return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the menu row with the given title and returns the intent it started. */
    static Intent tap(AppHost host, Activity menu, int title) {
        // performClick returns false when the row has no click listener, so a dead row fails here.
        assertTrue(row(menu, title).performClick());
        host.idle();
        // getNextStartedActivity removes the intent it returns, so each later tap sees only its
        // own intent.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertTrue("nothing started from " + menu.getString(title), intent != null);
        return intent;
    }

    /** Opens the screen behind a menu row, as the user reaches it from home. */
    static Activity openFromMenu(AppHost host, int title) {
        Activity menu = openMenu(host);
        return host.start(tap(host, menu, title));
    }

    private static void assertOpens(Intent intent, Class<?> screen, int flags) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The flags are compared exactly, so an extra flag also fails.
        assertEquals(flags, intent.getFlags());
    }

    @Test
    public void eachRowOpensItsScreen() {
        // the paired Wi-Fi row is only offered below Android 10
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Activity menu = openMenu(host);

        assertOpens(tap(host, menu, R.string.home), HomeScreenActivity.class,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertOpens(tap(host, menu, R.string.paired_wifi), PairedActivity.class, 0);
        assertOpens(tap(host, menu, R.string.help), HelpActivity.class, 0);
        assertOpens(tap(host, menu, R.string.about), AboutActivity.class, 0);
        Intent notice = tap(host, menu, R.string.data_protection_notice);
        assertOpens(notice, WebViewActivity.class, 0);
        assertEquals("file:///android_asset/data_protection_notice.html", notice.getStringExtra("extra_url"));

        host.click(menu, R.id.visitMelledorLink);
        Intent link = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(menu.getString(R.string.melledor_home_url), link.getDataString());

        // The menu is still open after all the rows above, and connections is the row that
        // finishes it.
        assertFalse(menu.isFinishing());
        assertOpens(tap(host, menu, R.string.connections), ConnectionSetupActivity.class,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void closeFinishesTheMenu() {
        Activity menu = openMenu(host);
        host.click(menu, R.id.closeBtn);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void liveViewOnlyWhilePairedAndMarksTheStreamOngoing() throws Exception {
        NsdHelperService nsd = host.service(NsdHelperService.class);
        CameraStandIn camera = CameraStandIn.start(host.app);
        try {
            Activity menu = openMenu(host);
            // Before Wi-Fi is available and a pairing happens, the live view row is disabled.
            assertFalse(row(menu, R.string.live_view).isEnabled());

            host.wifiAvailable();
            camera.heartbeat().pair();
            // Polled because the pairing reaches the menu asynchronously.
            host.idleUntil(() -> row(menu, R.string.live_view).isEnabled());

            assertOpens(tap(host, menu, R.string.live_view), CameraStreamActivity.class, 0);
            assertTrue(menu.isFinishing());
            // The service's flag is read through reflection to confirm the menu marked the stream
            // as ongoing.
            assertTrue(ReflectionHelpers.getField(nsd, "cameraStreamOngoing"));
        } finally {
            // The camera is stopped even when an assertion fails.
            camera.stop();
        }
    }
}
