package de.melledor.cop.zx1companion;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.CameraStandIn;

/**
 * Starts the app the way its host does, under Robolectric with the camera stand-in running, and
 * prints each screen it reaches: from the launcher's splash to connection setup, through pairing
 * with the stand-in on the same Wi-Fi, to home showing the camera paired; then a second start,
 * which goes straight home. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void print(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName());
    }

    private static Activity afterSplash(AppHost host) {
        Activity splash = host.launch();
        print(splash);
        host.idleFor(Duration.ofSeconds(6));
        Activity next = host.next(splash);
        print(next);
        return next;
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        CameraStandIn camera = CameraStandIn.start(host.app);
        try {
            Activity setup = afterSplash(host);
            host.click(setup, R.id.sameWifiButton);
            Activity pairing = host.next(setup);
            print(pairing);

            host.wifiAvailable();
            int answer = camera.heartbeat().pair();
            System.out.println("camera: pairing answered " + answer);
            host.idleUntil(() -> Companion.getInstance().isPaired());
            host.click(pairing, R.id.nextBtn);
            host.click(pairing, R.id.finishBtn);
            Activity home = host.next(pairing);
            print(home);
            System.out.println("home: " + ((TextView) home.findViewById(R.id.remoteControlStatusText)).getText());

            System.out.println("second start:");
            afterSplash(host);
        } finally {
            camera.stop();
            host.stop();
        }
    }
}
