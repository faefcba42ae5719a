/*
 * The camera stand-in (stubs/camera). The camera is a device and can't be had here, so this plain
 * replacement plays its side on loopback, in the test's process: the heartbeat client that pairs
 * with the app's NSD-advertised server, the REST routes and files over HTTP, the TCP message
 * server and the BLE central. It is written from the app's side (what the app sends and reads),
 * holds real state and answers from it. Start it with CameraStandIn.start(context).
 */
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CameraStandIn {
    public final Context context;
    public final CameraItems items = new CameraItems();
    public final HttpServer http;
    public final MessageServer messages;
    public final BleCentral ble;

    private CameraStandIn(Context context) throws IOException {
        this.context = context;
        ble = new BleCentral(context);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        RestRoutes.install(http, items);
        http.start();
        messages = new MessageServer(this);
    }

    public static CameraStandIn start(Context context) throws IOException {
        return new CameraStandIn(context);
    }

    /**
     * The base URL of the REST routes and files, as the heartbeat's HttpBaseUrl gives it.
     */
    public String httpBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * The heartbeat client, for the app's NSD registration as it is now.
     */
    public Heartbeat heartbeat() {
        return new Heartbeat(this);
    }

    public void stop() {
        http.stop(0);
        messages.stop();
    }
}
