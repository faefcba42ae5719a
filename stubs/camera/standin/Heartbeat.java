/*
 * Part of the camera stand-in (stubs/camera): the camera's heartbeat client, written from what the
 * app's NsdHelperService reads. It finds the app's "_http._tcp." registration (under Robolectric in
 * the NSD shadow, which stands for browsing the network) and sends its requests to the port
 * registered there, each with the headers
 *   TimeStamp, AuthKey  the upper-case hex SHA-256 of the scrambled service name + TimeStamp
 *   Status              Alive, Alive_WifiIsHotspot or GoodBye
 * and, when pairing, ServerUrl (the message server), HttpBaseUrl and WifiIsHotspot, or, when alive,
 * Upload-Items "pending=X;total=Y;" from the items held. The app answers an accepted key with 200
 * and leaves any other request unanswered: each call returns the status code, or -1 for none.
 */
package standin;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Heartbeat {
    private static final String SERVICE_TYPE = "_http._tcp";
    private static final int ANSWER_TIMEOUT = 3000; // milliseconds

    private final CameraStandIn camera;
    private final int port;
    private String serviceName;
    private boolean wifiIsHotspot;

    Heartbeat(CameraStandIn camera) {
        this.camera = camera;
        NsdServiceInfo service = findRegistration();
        if (service == null) {
            throw new IllegalStateException("No " + SERVICE_TYPE + " service registered");
        }
        serviceName = service.getServiceName();
        port = service.getPort();
    }

    private static NsdServiceInfo findRegistration() {
        Map<NsdManager.RegistrationListener, NsdServiceInfo> registered =
                ReflectionHelpers.getStaticField(ShadowNsdManager.class, "registeredListeners");
        for (NsdServiceInfo info : registered.values()) {
            if (info.getServiceType() != null && info.getServiceType().startsWith(SERVICE_TYPE)) {
                return info;
            }
        }
        return null;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The name the AuthKey is worked out from; the found registration's name unless set here.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setWifiIsHotspot(boolean wifiIsHotspot) {
        this.wifiIsHotspot = wifiIsHotspot;
    }

    public int pair() throws IOException {
        HttpURLConnection request = open("Alive");
        request.setRequestProperty("ServerUrl", "127.0.0.1:" + camera.messages.getPort());
        request.setRequestProperty("HttpBaseUrl", camera.httpBaseUrl());
        request.setRequestProperty("WifiIsHotspot", String.valueOf(wifiIsHotspot));
        return send(request);
    }

    public int alive() throws IOException {
        HttpURLConnection request = open(wifiIsHotspot ? "Alive_WifiIsHotspot" : "Alive");
        int total = camera.items.list().size();
        request.setRequestProperty("Upload-Items", "pending=" + camera.items.pending() + ";total=" + total + ";");
        return send(request);
    }

    public int goodBye() throws IOException {
        return send(open("GoodBye"));
    }

    private HttpURLConnection open(String status) throws IOException {
        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        request.setRequestProperty("TimeStamp", timeStamp);
        request.setRequestProperty("AuthKey", sha256Hex(scramble(serviceName) + timeStamp));
        request.setRequestProperty("Status", status);
        request.setConnectTimeout(ANSWER_TIMEOUT);
        request.setReadTimeout(ANSWER_TIMEOUT);
        return request;
    }

    private static int send(HttpURLConnection request) throws IOException {
        try {
            return request.getResponseCode();
        } catch (SocketTimeoutException e) {
            return -1;
        } finally {
            request.disconnect();
        }
    }

    /**
     * Swaps the letters pairwise, then the ends of each group of 4, 6 and 8.
     */
    static String scramble(String name) {
        char[] letters = name.toCharArray();
        for (int group = 2; group <= 8; group += 2) {
            for (int i = 0; i + group <= letters.length; i += group) {
                char first = letters[i];
                letters[i] = letters[i + group - 1];
                letters[i + group - 1] = first;
            }
        }
        return new String(letters);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
