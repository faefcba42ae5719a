/*
 * One process-wide instance holds the camera endpoint and session state. setServerUrl keeps the
 * raw URL and parses the address and port from it under the instance lock, which the getters
 * share. The paired and connected flags are volatile and are read and written without the lock.
 * The last live-view frame is stored and returned under the lock.
 */
package de.melledor.cop.zx1companion;

import android.graphics.Bitmap;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import app.core.Logger;

/**
 * Process-wide pairing store: the camera's ServerUrl with the address and port taken from it, the
 * paired and connected flags, and the last live-view frame.
 */
public class Companion {
    private static final Companion INSTANCE = new Companion();

    private String serverUrl;
    private InetAddress address;
    private int port;
    /**
     * volatile, so a write on one thread is seen by isPaired on another without synchronization.
     */
    private volatile boolean paired;
    private volatile boolean connected;
    private Bitmap lastFrame;

    public static Companion getInstance() {
        return INSTANCE;
    }

    /**
     * Takes "scheme://host:port" or "host:port"; the host is an IP address.
     */
    public synchronized void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        try {
            URI uri = URI.create(serverUrl.contains("://") ? serverUrl : "tcp://" + serverUrl);
            address = InetAddress.getByName(uri.getHost());
            port = Math.max(uri.getPort(), 0);
        } catch (IllegalArgumentException | UnknownHostException e) {
            Logger.warn("Companion", "Invalid ServerUrl: " + serverUrl, e);
            // After a parse failure, the raw serverUrl stays stored, but getAddress returns null
            // and getPort returns 0.
            address = null;
            port = 0;
        }
    }

    public synchronized InetAddress getAddress() {
        return address;
    }

    public synchronized int getPort() {
        return port;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized void setFrame(Bitmap frame) {
        lastFrame = frame;
    }

    public synchronized Bitmap getLastFrame() {
        return lastFrame;
    }
}
