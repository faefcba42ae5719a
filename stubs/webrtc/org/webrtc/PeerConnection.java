/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 *
 * The answering side of a connection, as the app is to the camera: it takes the remote offer
 * (SDP text), checks it, makes an answer from it (the video sections whose codecs the decoder
 * factory knows are received, all else is rejected), sets both descriptions, gathers one UDP host
 * candidate on loopback and, once a remote UDP candidate is known (from the offer's a=candidate
 * lines or addIceCandidate), reports the connection as connected. No packets are exchanged. All
 * callbacks run on the factory's signaling thread.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * This stub never calls onAddStream or onAddTrack, because it receives no media. WebRTC
         * does report the remote streams and tracks that a remote description brings.
         */
        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public enum BundlePolicy {
        BALANCED,
        MAXBUNDLE,
        MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE,
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA,
        ECDSA
    }

    /** A STUN or TURN server; the stand-in gathers host candidates only. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public Boolean enableDtlsSrtp;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section of the remote offer: its m= line and the lines up to the next one. */
    private static class MediaSection {
        final String mLine;
        final List<String> lines = new ArrayList<>();
        String mid;

        MediaSection(String mLine) {
            this.mLine = mLine;
        }

        String attribute(String name) {
            for (String line : lines) {
                if (line.startsWith("a=" + name + ":")) {
                    return line.substring(name.length() + 3);
                }
            }
            return null;
        }

        boolean has(String line) {
            return lines.contains(line);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String fingerprint;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean disposed;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private final List<String> sessionLines = new ArrayList<>();
    private final List<MediaSection> remoteSections = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private DatagramSocket socket;
    private IceCandidate localCandidate;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        this.fingerprint = makeFingerprint(config.keyType);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * Only a remote offer in the stable state is accepted; any other case goes to onSetFailure.
     * WebRTC also accepts a remote answer or pranswer after its own local offer.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = applyRemoteOffer(sdp);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            changeSignalingState(SignalingState.HAVE_REMOTE_OFFER);
            sdpObserver.onSetSuccess();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    buildAnswer(constraints)));
        });
    }

    /**
     * Only an answer in HAVE_REMOTE_OFFER is accepted, and it must carry this connection's ufrag,
     * meaning createAnswer made it here. WebRTC also sets a local offer in the stable state.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (sdp.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: Called in wrong state: "
                        + signalingState);
                return;
            }
            if (!sdp.description.contains("a=ice-ufrag:" + iceUfrag)) {
                sdpObserver.onSetFailure("Failed to set local answer sdp: not an answer made here");
                return;
            }
            localDescription = sdp;
            changeSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gatherCandidate();
            connectIfReady();
        });
    }

    /**
     * False when no remote description is set yet or the candidate is not a candidate line of one
     * of its media sections.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")
                || candidate.sdp.split(" ").length < 8) {
            return false;
        }
        post(() -> {
            if (findSection(candidate) == null) {
                return;
            }
            remoteCandidates.add(candidate.sdp);
            connectIfReady();
        });
        return true;
    }

    /**
     * Closes the connection; no callback follows.
     */
    public void dispose() {
        // The socket closes and the states change later, on the signaling thread, not within this
        // call. WebRTC's dispose closes the connection and frees its resources before returning.
        disposed = true;
        execute(() -> {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
        });
    }

    /**
     * Runs the task on the signaling thread unless the connection is disposed by then.
     */
    private void post(Runnable task) {
        execute(() -> {
            if (!disposed) {
                task.run();
            }
        });
    }

    private void execute(Runnable task) {
        try {
            factory.signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // the factory is disposed: nothing runs any more
        }
    }

    private void changeSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /**
     * Parses and checks the offer; null when it is taken, else the error text.
     */
    private String applyRemoteOffer(SessionDescription sdp) {
        if (sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
            return "Failed to set remote " + sdp.type + " sdp: Called in wrong state: " + signalingState;
        }
        String[] lines = sdp.description == null ? new String[0] : sdp.description.trim().split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("v=0")) {
            return "Failed to parse SessionDescription. Expect line: v=0";
        }
        List<String> session = new ArrayList<>();
        List<MediaSection> sections = new ArrayList<>();
        List<String> candidates = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                sections.add(new MediaSection(line));
            } else if (!line.isEmpty()) {
                (sections.isEmpty() ? session : sections.get(sections.size() - 1).lines).add(line);
            }
            if (line.startsWith("a=candidate:")) {
                candidates.add(line.substring(2));
            }
        }
        if (sections.isEmpty()) {
            return "Failed to set remote offer sdp: no media section";
        }
        for (MediaSection section : sections) {
            section.mid = section.attribute("mid");
            if (section.mid == null) {
                return "Failed to set remote offer sdp: a=mid missing in " + section.mLine;
            }
            if (section.attribute("ice-ufrag") == null && !hasSessionAttribute(session, "ice-ufrag")
                    || section.attribute("ice-pwd") == null && !hasSessionAttribute(session, "ice-pwd")) {
                return "Failed to set remote offer sdp: ICE ufrag or pwd missing in " + section.mid;
            }
            if (!Boolean.FALSE.equals(config.enableDtlsSrtp) && section.attribute("fingerprint") == null
                    && !hasSessionAttribute(session, "fingerprint")) {
                return "Failed to set remote offer sdp: no DTLS fingerprint in " + section.mid;
            }
            if (config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE && !isRejected(section)
                    && !section.has("a=rtcp-mux")) {
                return "Failed to set remote offer sdp: rtcp-mux must be enabled in " + section.mid;
            }
        }
        sessionLines.clear();
        sessionLines.addAll(session);
        remoteSections.clear();
        remoteSections.addAll(sections);
        remoteCandidates.addAll(candidates);
        remoteDescription = sdp;
        return null;
    }

    private static boolean hasSessionAttribute(List<String> session, String name) {
        for (String line : session) {
            if (line.startsWith("a=" + name + ":")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRejected(MediaSection section) {
        String[] fields = section.mLine.substring(2).split(" ");
        return fields.length < 2 || fields[1].equals("0");
    }

    private String buildAnswer(MediaConstraints constraints) {
        boolean receiveVideo = !"false".equalsIgnoreCase(constraints != null ? constraints.find("OfferToReceiveVideo") : null);
        StringBuilder media = new StringBuilder();
        List<String> acceptedMids = new ArrayList<>();
        for (MediaSection section : remoteSections) {
            String[] fields = section.mLine.substring(2).split(" ");
            List<String> formats = receiveVideo && fields[0].equals("video") && !isRejected(section)
                    ? decodableFormats(section, fields) : new ArrayList<>();
            if (formats.isEmpty()) {
                media.append("m=").append(fields[0]).append(" 0 ").append(fields[2]).append(' ')
                        .append(fields.length > 3 ? fields[3] : "0").append("\r\n");
                media.append("c=IN IP4 0.0.0.0\r\n");
                media.append("a=mid:").append(section.mid).append("\r\n");
                continue;
            }
            acceptedMids.add(section.mid);
            media.append("m=video 9 ").append(fields[2]).append(' ').append(String.join(" ", formats)).append("\r\n");
            media.append("c=IN IP4 0.0.0.0\r\n");
            media.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            media.append("a=ice-pwd:").append(icePwd).append("\r\n");
            media.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            media.append("a=setup:").append("active".equals(section.attribute("setup")) ? "passive" : "active").append("\r\n");
            media.append("a=mid:").append(section.mid).append("\r\n");
            boolean offerReceivesOnly = section.has("a=recvonly") || section.has("a=inactive");
            media.append(offerReceivesOnly ? "a=inactive" : "a=recvonly").append("\r\n");
            if (section.has("a=rtcp-mux")) {
                media.append("a=rtcp-mux\r\n");
            }
            for (String line : section.lines) {
                for (String format : formats) {
                    if (line.startsWith("a=rtpmap:" + format + " ") || line.startsWith("a=fmtp:" + format + " ")
                            || line.startsWith("a=rtcp-fb:" + format + " ")) {
                        media.append(line).append("\r\n");
                    }
                }
            }
        }
        StringBuilder answer = new StringBuilder();
        answer.append("v=0\r\n");
        answer.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        answer.append("s=-\r\n");
        answer.append("t=0 0\r\n");
        if (config.bundlePolicy != BundlePolicy.MAXCOMPAT && hasSessionAttribute(sessionLines, "group")
                && !acceptedMids.isEmpty()) {
            answer.append("a=group:BUNDLE ").append(String.join(" ", acceptedMids)).append("\r\n");
        }
        return answer.append(media).toString();
    }

    /**
     * The section's payload types whose codec the decoder factory knows, with the RTX types that
     * repeat one of them, in the offer's order.
     */
    private List<String> decodableFormats(MediaSection section, String[] fields) {
        List<String> codecs = new ArrayList<>();
        for (int i = 3; i < fields.length; i++) {
            String codec = codecName(section, fields[i]);
            if (codec != null && factory.decoderFactory != null
                    && factory.decoderFactory.supportedCodecs.contains(codec)) {
                codecs.add(fields[i]);
            }
        }
        List<String> formats = new ArrayList<>();
        for (int i = 3; i < fields.length; i++) {
            String fmtp = null;
            for (String line : section.lines) {
                if (line.startsWith("a=fmtp:" + fields[i] + " ")) {
                    fmtp = line;
                }
            }
            if (codecs.contains(fields[i])
                    || "RTX".equals(codecName(section, fields[i])) && fmtp != null
                    && codecs.contains(fmtp.replaceAll(".*apt=(\\d+).*", "$1"))) {
                formats.add(fields[i]);
            }
        }
        return formats;
    }

    private static String codecName(MediaSection section, String payloadType) {
        for (String line : section.lines) {
            if (line.startsWith("a=rtpmap:" + payloadType + " ")) {
                String encoding = line.substring(line.indexOf(' ') + 1);
                return encoding.split("/")[0].toUpperCase(java.util.Locale.ROOT);
            }
        }
        return null;
    }

    private MediaSection findSection(IceCandidate candidate) {
        for (int i = 0; i < remoteSections.size(); i++) {
            MediaSection section = remoteSections.get(i);
            if (candidate.sdpMid != null ? candidate.sdpMid.equals(section.mid) : candidate.sdpMLineIndex == i) {
                return section;
            }
        }
        return null;
    }

    /**
     * One UDP host candidate on loopback, for the first section the answer accepts.
     */
    private void gatherCandidate() {
        // WebRTC gathers on every usable network interface and through the configured STUN or TURN
        // servers. This stub ignores iceServers and opens one loopback socket, for the first
        // section the answer accepts. It reports that socket and never sends or reads a packet on
        // it.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String[] parts = localDescription.description.split("\r\n(?=m=)");
        for (int i = 1; i < parts.length && localCandidate == null; i++) {
            if (parts[i].matches("(?s)m=\\S+ 0 .*")) {
                continue;
            }
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                iceConnectionState = IceConnectionState.FAILED;
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
            String mid = parts[i].replaceAll("(?s).*\r\na=mid:([^\r\n]*).*", "$1");
            String line = "candidate:1 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " "
                    + socket.getLocalPort() + " typ host generation 0 ufrag " + iceUfrag;
            localCandidate = new IceCandidate(mid, i - 1, line);
            observer.onIceCandidate(localCandidate);
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE || localCandidate == null) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    /**
     * Connected once both descriptions are set, a local candidate is gathered and a remote UDP
     * candidate is known. TCP candidates count only when the policy allows them.
     */
    private void connectIfReady() {
        if (iceConnectionState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                || localCandidate == null) {
            return;
        }
        for (String candidate : remoteCandidates) {
            String transport = candidate.split(" ")[2];
            if (transport.equalsIgnoreCase("udp")
                    || transport.equalsIgnoreCase("tcp") && config.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
                // No connectivity checks run. WebRTC reaches CONNECTED only after STUN binding
                // checks succeed on a candidate pair. This stub passes through CHECKING to
                // CONNECTED at once, as soon as one usable remote candidate is listed.
                iceConnectionState = IceConnectionState.CHECKING;
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                iceConnectionState = IceConnectionState.CONNECTED;
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                observer.onIceConnectionReceivingChange(true);
                return;
            }
        }
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    /**
     * The DTLS fingerprint: SHA-256 over the public key of a fresh key of the configured type,
     * upper-case hex pairs joined by colons.
     */
    private static String makeFingerprint(KeyType keyType) {
        // WebRTC's fingerprint is the digest of the self-signed certificate it presents in the
        // DTLS handshake. Here only a fresh public key is hashed, and no certificate or handshake
        // exists, so the value has the form of a fingerprint only.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType == KeyType.RSA ? "RSA" : "EC");
            generator.initialize(keyType == KeyType.RSA ? 2048 : 256);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(generator.generateKeyPair().getPublic().getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No " + keyType + " key generator", e);
        }
    }
}
