/*
 * Checks which screen SplashActivity starts after its delay. A first run leads to connection
 * setup, and home follows once RemoteSettings marks a remote as set up. Losing and regaining
 * window focus during the splash still starts the next screen only once. Each test builds the
 * splash with Robolectric, gives it window focus, advances the main looper's clock and reads the
 * started intent from the activity's shadow.
 */
package de.melledor.cop.zx1companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.core.RemoteSettings;

import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private String nextScreenAfterSplash() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // setup does not give window focus, so it is given here, as on a real start.
        splash.windowFocusChanged(true);
        // Six seconds of looper time pass the splash's delay; a shorter idle can leave no started
        // intent, and next would then be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstRunLeadsToConnectionSetup() {
        assertEquals(ConnectionSetupActivity.class.getName(), nextScreenAfterSplash());
    }

    @Test
    public void focusLostAndRegainedDuringTheSplashStartsTheNextScreenOnce() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.windowFocusChanged(true);
        // One second in, focus is lost and regained; the eight seconds that follow cover the rest
        // of the delay and any timer restarted on regaining focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.windowFocusChanged(false);
        splash.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // getNextStartedActivity removes the intent it returns, so null here means the focus
        // change started no second screen.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void remoteRunLeadsHome() {
        // Marking a remote as set up switches the target from connection setup to home.
        new RemoteSettings(RuntimeEnvironment.getApplication()).setRemote();
        assertEquals(HomeScreenActivity.class.getName(), nextScreenAfterSplash());
    }
}
