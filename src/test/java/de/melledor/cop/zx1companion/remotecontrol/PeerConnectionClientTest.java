/*
 * Runs PeerConnectionClient through a real WebRTC offer/answer exchange under Robolectric and
 * checks what it reports through its PeerConnectionEvents listener. Each test first calls connect,
 * which initializes the client and requests a peer connection, then drives the session and waits
 * by polling, because the callbacks arrive asynchronously. The recorder listener appends one
 * string per callback to a list and keeps the latest local description in answer, so a test can
 * check both the content and the order of the callbacks. The second test checks that closing and
 * initializing again disposes the old factory and leaves the new session running.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {

    /** The camera's stream offer: one video section to send, VP8 with its RTX, one host candidate. */
    private static final String CAMERA_OFFER = "v=0\r\n"
            + "o=- 7614219274584779017 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=group:BUNDLE 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:Cm3r\r\n"
            + "a=ice-pwd:q8Vn2kY7cXwE4rT1uZ6sP0aL\r\n"
            + "a=fingerprint:sha-256 4F:1C:9A:07:DE:32:88:B5:61:0E:7C:A3:F9:12:5D:C4:"
            + "2B:E8:90:73:16:AF:4D:C2:58:3E:B1:09:D7:64:F0:2A\r\n"
            + "a=setup:actpass\r\n"
            + "a=mid:0\r\n"
            + "a=sendonly\r\n"
            + "a=rtcp-mux\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtcp-fb:96 nack\r\n"
            + "a=rtpmap:97 rtx/90000\r\n"
            + "a=fmtp:97 apt=96\r\n"
            + "a=rtpmap:98 AV1/90000\r\n"
            + "a=candidate:842163049 1 udp 2122260223 127.0.0.1 50312 typ host generation 0\r\n";

    /**
     * One entry per callback, in arrival order. A CopyOnWriteArrayList lets callbacks append while
     * the test thread reads it in waitFor and the asserts.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written by onLocalDescription and read by the test thread, so it is volatile for visibility
     * between threads.
     */
    private volatile SessionDescription answer;

    private final PeerConnectionClient.PeerConnectionEvents listener = recorder(events);

    /**
     * Builds a listener that writes into the given list, so a second session can report into its
     * own list while the first listener keeps its own. Every recorder still writes the shared
     * answer field.
     */
    private PeerConnectionClient.PeerConnectionEvents recorder(List<String> events) {
        return new PeerConnectionClient.PeerConnectionEvents() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // The recorded text is the candidate's SDP line after a "candidate " prefix, for
                // example "candidate candidate:1 1 udp ...", which the regex in the first test
                // matches.
                events.add("candidate " + candidate.sdp);
            }

            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onError(String description) {
                events.add("error " + description);
            }

            @Override
            public void onIceDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onLocalDescription(SessionDescription sdp) {
                // answer is set before "answer" is added, so once the event is visible in the list
                // the field already holds the description.
                answer = sdp;
                events.add("answer");
            }
        };
    }

    /**
     * Polls every 10 ms for up to 10 seconds and then checks once more, so a condition that turns
     * true right at the deadline still passes. A timeout returns false instead of throwing, and
     * callers wrap the result in assertTrue.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Initializes the client and asks for its peer connection at once, as the live view does. */
    private static void connect(PeerConnectionClient client, PeerConnectionClient.PeerConnectionEvents events)
            throws InterruptedException {
        // Each call creates a fresh EglBase context. The peer connection is requested right away
        // with a null sink.
        client.initialize(RuntimeEnvironment.getApplication(), EglBase.create().getEglBaseContext(), events);
        client.createPeerConnectionWithSink(null);
        // Creation completes asynchronously, so the helper blocks until hasPeerConnection turns
        // true.
        assertTrue(waitFor(client::hasPeerConnection));
    }

    @Test
    public void answersTheCameraOfferAndReportsConnected() throws Exception {
        PeerConnectionClient client = new PeerConnectionClient();
        connect(client, listener);

        // As CameraStreamActivity does on STREAM_OFFER.
        client.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, CAMERA_OFFER));
        // The answer is created only after the offer is set as the remote description, so it is
        // negotiated against the camera's video section.
        client.createAnswer();

        // Waiting for "connected" covers the whole exchange. On failure, the message prints the
        // events recorded so far.
        assertTrue("events " + events, waitFor(() -> events.contains("connected")));
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        // Video is received in VP8 with its RTX; AV1 is not decoded, so it is left out.
        assertTrue(answer.description, answer.description.contains("m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n"));
        // recvonly is the matching direction for the offer's sendonly, and setup:active answers
        // the offer's actpass as DTLS requires.
        assertTrue(answer.description, answer.description.contains("a=recvonly\r\na=rtcp-mux\r\n"));
        assertTrue(answer.description, answer.description.contains("a=setup:active\r\n"));
        assertTrue(answer.description, answer.description.contains("a=group:BUNDLE 0\r\n"));
        // The answer goes out before the candidate, and both before the connection.
        assertEquals("answer", events.get(0));
        // Priority and port change on every run, so they are matched as digits. Only a host
        // candidate on loopback is expected.
        assertTrue(events.get(1), events.get(1).matches("candidate candidate:1 1 udp \\d+ 127\\.0\\.0\\.1 \\d+ typ host.*"));
        // Exactly answer, one candidate and connected: any error or disconnect event would raise
        // the count.
        assertEquals(3, events.size());

        client.close();
        // close is reported as "closed" to the listener that was registered at the time.
        assertTrue(waitFor(() -> events.contains("closed")));
    }

    @Test
    public void closeThenInitializeDisposesTheOldSessionAndKeepsTheNewOne() throws Exception {
        PeerConnectionClient client = new PeerConnectionClient();
        connect(client, listener);
        // The factory is read through reflection before close, so it can be probed once it has
        // been disposed.
        PeerConnectionFactory old = ReflectionHelpers.getField(client, "peerConnectionFactory");

        List<String> second = new CopyOnWriteArrayList<>();
        client.close();
        connect(client, recorder(second));
        // The "closed" from the first session goes to the first list, not to the new recorder.
        assertTrue(waitFor(() -> events.contains("closed")));
        assertTrue(waitFor(client::hasPeerConnection));
        // Without an offer the new session reports nothing, so its list stays empty.
        assertEquals(List.of(), second);
        assertNull("the old factory is disposed", old.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), null));
    }
}
