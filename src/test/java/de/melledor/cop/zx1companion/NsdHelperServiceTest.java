/*
 * Tests NsdHelperService's pairing with a camera on the same Wi-Fi. Before each test the service
 * is created and a network is reported to its callbacks. NsdLiveData is observed for the paired
 * state, and the camera from CameraStandIn is started; its Heartbeat sends pair, alive and goodbye
 * requests to the service. The tests check four things. A valid pair sets the paired state and
 * stores the camera's message port in Companion. Requests with a wrong auth key or with no status
 * change nothing. Goodbye unpairs. Silence past the alive timeout unpairs.
 */
package de.melledor.cop.zx1companion;

import static de.melledor.cop.zx1companion.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.Duration;

import app.pairing.NsdLiveData;
import standin.CameraStandIn;
import standin.Heartbeat;

@RunWith(RobolectricTestRunner.class)
public class NsdHelperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<NsdHelperService> service;
    private CameraStandIn camera;
    private Heartbeat heartbeat;
    private NsdLiveData nsd;

    @Before
    public void startOnWifi() throws Exception {
        // The service is created first: the loop below reports the network only to callbacks
        // already registered with the ConnectivityManager shadow.
        service = Robolectric.buildService(NsdHelperService.class).create();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Runs whatever the callbacks posted to the main looper before the camera starts.
        shadowOf(Looper.getMainLooper()).idle();
        nsd = new NsdLiveData(context);
        // An empty forever-observer keeps the LiveData active for the whole test, so getValue can
        // be polled.
        nsd.observeForever(data -> { });
        camera = CameraStandIn.start(context);
        heartbeat = camera.heartbeat();
    }

    @After
    public void stop() {
        service.destroy();
        camera.stop();
    }

    @Test
    public void pairingWithTheCameraShowsPairedAndKeepsItsAddress() throws Exception {
        assertFalse(nsd.getValue().paired);
        assertEquals(200, heartbeat.pair());
        idleUntil(() -> nsd.getValue().paired);
        // After pairing, Companion holds the port of the camera's message server.
        assertEquals(camera.messages.getPort(), Companion.getInstance().getPort());
    }

    @Test
    public void aBadAuthKeyLeavesItUnpaired() throws Exception {
        // One extra character in the service name makes the heartbeat's auth key wrong. Pair then
        // returns -1 instead of an HTTP status, and Companion's port stays unlike the camera's.
        heartbeat.setServiceName(heartbeat.getServiceName() + "x");
        assertEquals(-1, heartbeat.pair());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nsd.getValue().paired);
        assertNotEquals(camera.messages.getPort(), Companion.getInstance().getPort());
    }

    @Test
    public void requestsWithoutAValidAuthKeyOrAStatusChangeNothingAndLeaveTheServerAnswering() throws Exception {
        heartbeat.pair();
        idleUntil(() -> nsd.getValue().paired);
        String serviceName = heartbeat.getServiceName();
        heartbeat.setServiceName(serviceName + "x");
        // With the wrong name, goodbye is refused (-1) and must not unpair.
        assertEquals(-1, heartbeat.goodBye());
        HttpURLConnection noAuthKey = request();
        noAuthKey.setRequestProperty("ServerUrl", "127.0.0.1:1");
        // A request with a ServerUrl but no auth key gets no answer within the one-second read
        // timeout.
        assertThrows(SocketTimeoutException.class, noAuthKey::getResponseCode);
        HttpURLConnection noStatus = request();
        noStatus.setRequestProperty("TimeStamp", "1");
        // A valid auth key for timestamp 1, computed by the service's private getAuthKey from its
        // scrambledId, but no status header. The server answers 200 and the pairing stays as it
        // was.
        noStatus.setRequestProperty("AuthKey", ReflectionHelpers.callInstanceMethod(service.get(), "getAuthKey",
                ClassParameter.from(String.class, ReflectionHelpers.getField(service.get(), "scrambledId")),
                ClassParameter.from(String.class, "1")));
        assertEquals(200, noStatus.getResponseCode());
        heartbeat.setServiceName(serviceName);
        // With the name restored, the server still answers, and the pairing and port are unchanged
        // by the requests before.
        assertEquals(200, heartbeat.alive());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nsd.getValue().paired);
        assertEquals(camera.messages.getPort(), Companion.getInstance().getPort());
    }

    private HttpURLConnection request() throws Exception {
        // The service's private port field is the port its HTTP server listens on at localhost.
        int port = ReflectionHelpers.getField(service.get(), "port");
        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // A one-second read limit makes an unanswered request end in SocketTimeoutException
        // instead of blocking the test.
        request.setReadTimeout(1000);
        return request;
    }

    @Test
    public void goodByeUnpairs() throws Exception {
        heartbeat.pair();
        idleUntil(() -> nsd.getValue().paired);
        assertEquals(200, heartbeat.goodBye());
        // Polls for up to ten seconds until the paired flag clears.
        idleUntil(() -> !nsd.getValue().paired);
    }

    @Test
    public void silencePastTheAliveTimeoutUnpairs() throws Exception {
        heartbeat.pair();
        long beat = SystemClock.uptimeMillis();
        // the alive timer is set on the server's thread just after it answers
        idleUntil(() -> nsd.getValue().paired
                && shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= beat + 10000);
        // Nine seconds of looper time stay short of the ten-second timeout, so the pairing holds;
        // two more pass it and the timer unpairs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(nsd.getValue().paired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(nsd.getValue().paired);
    }
}
