/*
 * Runs TcpConnectionManager against a loopback server socket that plays the camera, and checks the
 * line framing. Each sent Message arrives as one JSON line with message and params. Incoming lines
 * are parsed one by one, and the line that is not JSON is skipped. The camera closing the socket
 * reports a disconnect. Listener callbacks are collected in order as strings in events.
 */
package app.tcp;

import static de.melledor.cop.zx1companion.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import de.melledor.cop.zx1companion.Companion;
import de.melledor.cop.zx1companion.messaging.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TcpFramingTest {

    /**
     * The listener writes here, and idleUntil waits until a condition on these entries holds.
     */
    private final List<String> events = new ArrayList<>();

    private final TcpClientListener listener = new TcpClientListener() {
        @Override
        public void onConnectionChanged(boolean isConnected) {
            events.add("connected=" + isConnected);
        }

        @Override
        public void onMessageFailed(Message message) {
            events.add("failed " + message.getMessageId());
        }

        @Override
        public void onMessageReceived(Message message) {
            events.add("received " + message.getMessageId() + " " + message.getParams());
        }

        @Override
        public void onMessageSent(Message message) {
            events.add("sent " + message.getMessageId());
        }
    };

    @Test
    public void sendsOneJsonObjectPerLineAndSkipsLinesThatAreNotJson() throws Exception {
        // Port 0 picks a free port and backlog 1 admits the single connection; the server URL is
        // pointed at that port before the manager is built.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Companion.getInstance().setServerUrl("tcp://127.0.0.1:" + server.getLocalPort());
            TcpConnectionManager manager = new TcpConnectionManager(listener, new Handler(Looper.getMainLooper()));
            assertTrue(manager.connect());

            try (Socket camera = server.accept()) {
                idleUntil(() -> events.contains("connected=true"));
                BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream()));
                PrintWriter out = new PrintWriter(camera.getOutputStream(), true);

                assertTrue(manager.sendMessage(new Message("HELLO", new JSONObject().put("VERSION", 1))));
                // readLine blocks until the manager writes a newline-terminated line.
                JSONObject line = new JSONObject(in.readLine());
                assertEquals("HELLO", line.getString("message"));
                assertEquals(1, line.getJSONObject("params").getInt("VERSION"));
                idleUntil(() -> events.contains("sent HELLO"));

                // Three lines arrive in one write, so the manager has to split them at the
                // newlines.
                out.print("{\"message\":\"HELLO_RESPONSE\",\"params\":{\"CAUSE_CODE\":0}}\nnot json\n"
                        + "{\"message\":\"BATTERY_IND\",\"params\":{\"BATTERY_STATE\":80}}\n");
                out.flush();
                // Four entries are connected=true, sent HELLO and the two received messages; had
                // the non-JSON line added an entry, index 3 would not hold BATTERY_IND.
                idleUntil(() -> events.size() >= 4);
                assertEquals("received HELLO_RESPONSE {\"CAUSE_CODE\":0}", events.get(2));
                assertEquals("received BATTERY_IND {\"BATTERY_STATE\":80}", events.get(3));
            }
            // The camera closing the socket ends the connection.
            idleUntil(() -> events.contains("connected=false"));
            assertTrue(!manager.isConnected());
            manager.release();
        }
    }
}
