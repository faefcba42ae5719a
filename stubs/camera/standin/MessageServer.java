/*
 * Part of the camera stand-in (stubs/camera): the camera's TCP message server on loopback, written
 * from what the app's TcpClientService sends and its screens read. Wire format as the app's
 * Message: one JSON object a line, {"message": NAME, "params": {...}}. Every answer is worked out
 * from the camera's state and the request:
 *   HELLO              HELLO_RESPONSE (CAUSE_CODE 0, or 2 busy when another link holds the
 *                      camera), then BATTERY_IND and MEMORY_IND
 *   LIST_CAMERA_PARAMS LIST_CAMERA_PARAMS with the parameters
 *   SET_PARAM          EXPOSURE_VALUE -9..9: SET_PARAM, then LIST_CAMERA_PARAMS_IND
 *   FOCUS_POINT        FOCUS_POINT_CENTER_X/_Y 0..1: LIST_CAMERA_PARAMS_IND, else FOCUS_FAILED (3)
 *   START_STREAM       START_STREAM, then STREAM_OFFER (STREAM_OFFER_PARAM, an SDP offer of one H264
 *                      video section with the camera's ICE credentials, DTLS fingerprint and a UDP
 *                      host candidate on loopback); the STREAM_ANSWER's STREAM_ANSWER_PARAM is
 *                      kept, and STREAM_READY after it marks the stream as streaming
 *   PICTURE            a new JPEG item, its thumbnail as FILE_CHUNK messages (FILE_NAME,
 *                      CHUNK_INDEX, CHUNK_COUNT, CHUNK_DATA in Base64), PICTURE with MEDIA_INFO
 *                      (FILE_NAME, URL, PATH, TYPE); 2 while recording, 4 when memory is full
 *   START_VIDEO        START_VIDEO (RECORDED_TIME, MAX_TIME_LEFT_FOR_VIDEO_REC); STOP_VIDEO adds
 *                      the video item and answers as PICTURE does (1 when nothing is recorded)
 *   DELETE             PATH: the item is removed, DELETE_RESPONSE 0, or 1 when not found
 * Taking or deleting an item is followed by MEMORY_IND (MEMORY_STATE free percent, CRITICAL) and a
 * picture or video costs a percent of battery (BATTERY_IND: BATTERY_STATE, CRITICAL,
 * BATTERY_CHARGING). A battery change or a turn of the mode dial (setBattery, setShootingMode) is
 * told to the app holding the link.
 */
package standin;

import de.melledor.cop.zx1companion.messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

public class MessageServer {
    private static final String FOLDER = "/DCIM/100STAND/";
    private static final long MEMORY = 4 * 1024 * 1024; // bytes the camera can hold
    private static final int VIDEO_BYTES_PER_SECOND = 4 * 1024;
    private static final int MAX_VIDEO_SECONDS = 900;
    private static final int CHUNK = 2048;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CameraStandIn camera;
    private final ServerSocket server;

    // The camera's state
    private PrintWriter holder; // the link that said HELLO first
    private int exposure;
    private String shootingMode = "IMAGE";
    private float focusX = 0.5f, focusY = 0.5f;
    private String focusState = "IDLE";
    private int battery = 100;
    private boolean charging;
    private long recordingSince = -1;
    private boolean streamRequested, streaming;
    private DatagramSocket streamSocket; // where the camera sends the stream from
    private String offer, answer;
    private int nextNumber = 1;

    MessageServer(CameraStandIn camera) throws IOException {
        this.camera = camera;
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "standin-messages");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized String getAnswer() {
        return answer;
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    public synchronized float[] getFocusPoint() {
        return new float[]{focusX, focusY};
    }

    /**
     * The camera's mode dial turned (IMAGE or VIDEO), told to the app holding the link.
     */
    public synchronized void setShootingMode(String mode) throws JSONException {
        shootingMode = mode;
        if (holder != null) {
            send(holder, "LIST_CAMERA_PARAMS_IND", cameraParams());
        }
    }

    /**
     * A change of the battery, told to the app holding the link.
     */
    public synchronized void setBattery(int level, boolean charging) {
        battery = level;
        this.charging = charging;
        if (holder != null) {
            sendBattery(holder);
        }
    }

    void stop() {
        try {
            if (streamSocket != null) {
                streamSocket.close();
            }
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "standin-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (Socket s = socket) {
            out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                Message request = new Message(new JSONObject(line));
                handle(out, request.getMessageId(), request.getParams());
            }
        } catch (IOException | JSONException e) {
            // link closed or broken
        } finally {
            synchronized (this) {
                if (holder == out) {
                    holder = null;
                    recordingSince = -1;
                    streamRequested = false;
                    streaming = false;
                }
            }
        }
    }

    private synchronized void handle(PrintWriter out, String name, JSONObject params) throws JSONException, IOException {
        switch (name) {
            case "HELLO":
                if (holder == null) {
                    holder = out;
                }
                send(out, "HELLO_RESPONSE", cause(holder == out ? 0 : 2));
                if (holder == out) {
                    sendBattery(out);
                    sendMemory(out);
                }
                break;
            case "LIST_CAMERA_PARAMS":
                send(out, "LIST_CAMERA_PARAMS", cameraParams());
                break;
            case "SET_PARAM":
                if (params.has("EXPOSURE_VALUE")) {
                    exposure = Math.max(-9, Math.min(9, Integer.parseInt(params.getString("EXPOSURE_VALUE"))));
                }
                send(out, "SET_PARAM", cause(0));
                send(out, "LIST_CAMERA_PARAMS_IND", cameraParams());
                break;
            case "FOCUS_POINT":
                float x = Float.parseFloat(params.getString("FOCUS_POINT_CENTER_X"));
                float y = Float.parseFloat(params.getString("FOCUS_POINT_CENTER_Y"));
                if (x < 0 || x > 1 || y < 0 || y > 1) {
                    focusState = "FAIL";
                    send(out, "FOCUS_FAILED", cause(3));
                } else {
                    focusX = x;
                    focusY = y;
                    focusState = "OK";
                    send(out, "LIST_CAMERA_PARAMS_IND", cameraParams());
                }
                break;
            case "START_STREAM":
                streamRequested = true;
                streaming = false;
                send(out, "START_STREAM", cause(0));
                if (streamSocket == null) {
                    streamSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                }
                offer = "v=0\r\no=- " + nextNumber + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
                        + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n"
                        + "a=ice-ufrag:" + token(4) + "\r\na=ice-pwd:" + token(24) + "\r\n"
                        + "a=fingerprint:sha-256 " + fingerprint() + "\r\na=setup:actpass\r\n"
                        + "a=mid:0\r\na=sendonly\r\na=rtcp-mux\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=candidate:1 1 udp 2122260223 " + streamSocket.getLocalAddress().getHostAddress() + " "
                        + streamSocket.getLocalPort() + " typ host generation 0\r\n";
                answer = null;
                send(out, "STREAM_OFFER", cause(0).put("STREAM_OFFER_PARAM", offer));
                break;
            case "STREAM_READY":
                streaming = streamRequested && answer != null;
                break;
            case "STREAM_ANSWER":
                answer = params.optString("STREAM_ANSWER_PARAM");
                break;
            case "PICTURE":
                shootingMode = "IMAGE";
                if (recordingSince >= 0) {
                    send(out, "PICTURE", cause(2));
                } else {
                    byte[] picture = jpeg(640, 480);
                    addItem(out, "PICTURE", String.format("DSC%05d.JPG", nextNumber++), picture, "IMAGE");
                }
                break;
            case "START_VIDEO":
                shootingMode = "VIDEO";
                if (recordingSince >= 0) {
                    send(out, "START_VIDEO", cause(2));
                } else if (freeBytes() < VIDEO_BYTES_PER_SECOND) {
                    send(out, "START_VIDEO", cause(4));
                } else {
                    recordingSince = System.currentTimeMillis();
                    long secondsLeft = Math.min(MAX_VIDEO_SECONDS, freeBytes() / VIDEO_BYTES_PER_SECOND);
                    send(out, "START_VIDEO", cause(0).put("RECORDED_TIME", 0).put("MAX_TIME_LEFT_FOR_VIDEO_REC", (int) secondsLeft));
                }
                break;
            case "STOP_VIDEO":
                if (recordingSince < 0) {
                    send(out, "STOP_VIDEO", cause(1));
                } else {
                    long seconds = (System.currentTimeMillis() - recordingSince) / 1000 + 1;
                    recordingSince = -1;
                    // an MP4 file type box, then the recorded bytes
                    byte[] video = Arrays.copyOf(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0},
                            16 + (int) Math.min(seconds * VIDEO_BYTES_PER_SECOND, freeBytes()));
                    addItem(out, "STOP_VIDEO", String.format("MAH%05d.MP4", nextNumber++), video, "VIDEO");
                }
                break;
            case "DELETE":
                String path = params.optString("PATH");
                CameraItems.Item item = path.startsWith(FOLDER) ? camera.items.findByName(path.substring(FOLDER.length())) : null;
                if (item != null && camera.items.remove(item)) {
                    send(out, "DELETE_RESPONSE", cause(0));
                    sendMemory(out);
                } else {
                    send(out, "DELETE_RESPONSE", cause(1));
                }
                break;
            default:
                break;
        }
    }

    private void addItem(PrintWriter out, String reply, String fileName, byte[] data, String type) throws JSONException, IOException {
        if (data.length > freeBytes()) {
            send(out, reply, cause(4));
            return;
        }
        CameraItems.Item item = camera.items.add(fileName, data);
        byte[] thumbnail = jpeg(160, 120);
        int count = (thumbnail.length + CHUNK - 1) / CHUNK;
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(thumbnail, i * CHUNK, Math.min(thumbnail.length, (i + 1) * CHUNK));
            send(out, "FILE_CHUNK", new JSONObject().put("FILE_NAME", fileName).put("CHUNK_INDEX", i)
                    .put("CHUNK_COUNT", count).put("CHUNK_DATA", Base64.getEncoder().encodeToString(chunk)));
        }
        JSONObject mediaInfo = new JSONObject().put("FILE_NAME", fileName)
                .put("URL", camera.httpBaseUrl() + "files/" + item.id + "/" + fileName)
                .put("PATH", FOLDER + fileName).put("TYPE", type);
        send(out, reply, cause(0).put("MEDIA_INFO", mediaInfo));
        battery = Math.max(0, battery - 1);
        sendBattery(out);
        sendMemory(out);
    }

    private JSONObject cameraParams() throws JSONException {
        // ISO doubles with each full stop (3 steps) of exposure, from ISO 100 at -9
        int iso = 100 << ((exposure + 9) / 3);
        return cause(0).put("EXPOSURE_VALUE", String.valueOf(exposure))
                .put("ISO_VALUE", String.valueOf(iso))
                .put("SHUTTER_SPEED_VALUE", "1/125")
                .put("APERTURE_VALUE", "2.8")
                .put("SHOOTING_MODE", shootingMode)
                .put("FOCUS_POINT_CENTER_X", String.valueOf(focusX))
                .put("FOCUS_POINT_CENTER_Y", String.valueOf(focusY))
                .put("FOCUS_POINT_WIDTH", "0.1")
                .put("FOCUS_POINT_HEIGHT", "0.1")
                .put("FOCUS_POINT_STATE", focusState)
                .put("EXTRA_MODE_T_SELECTED", "0")
                .put("ORIENTATION", "LANDSCAPE")
                .put("DUAL_MODE_RAW_JPG", "false");
    }

    private long freeBytes() {
        long used = 0;
        for (CameraItems.Item item : camera.items.list()) {
            used += item.data != null ? item.data.length : 0;
        }
        return MEMORY - used;
    }

    private void sendMemory(PrintWriter out) throws JSONException {
        long percent = freeBytes() * 100 / MEMORY;
        send(out, "MEMORY_IND", new JSONObject().put("MEMORY_STATE", String.valueOf(percent)).put("CRITICAL", percent < 10));
    }

    private void sendBattery(PrintWriter out) {
        try {
            send(out, "BATTERY_IND", new JSONObject().put("BATTERY_STATE", battery)
                    .put("CRITICAL", battery <= 10).put("BATTERY_CHARGING", charging));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    /**
     * The DTLS fingerprint of a fresh EC key: SHA-256 of its public key, hex pairs joined by colons.
     */
    private static String fingerprint() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(generator.generateKeyPair().getPublic().getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject cause(int code) throws JSONException {
        return new JSONObject().put("CAUSE_CODE", code);
    }

    private static void send(PrintWriter out, String name, JSONObject params) {
        out.println(new Message(name, params).toJson());
    }

    /**
     * A picture as the sensor sees it: brighter with more exposure.
     */
    private byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int level = 128 + exposure * 12;
        g.setColor(new Color(level, level, level));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }
}
