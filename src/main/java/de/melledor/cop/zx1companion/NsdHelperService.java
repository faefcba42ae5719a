/*
 * Runs a small HTTP server on Wi-Fi networks, advertises it through network service discovery and
 * tracks pairing with a peer that keeps calling it. A network callback starts the server and
 * registration when a matching network appears, and tears both down when a network is lost; these
 * callbacks are reposted to the handler created in onCreate. Each GET on "/" is checked against a
 * SHA-256 key built from the scrambled device name and the sender's timestamp. Authorized requests
 * mark the device paired, may store a server URL and restart a ten-second alive timer. When the
 * timer fires or a GoodBye status arrives, pairing is cleared, a sticky state intent is broadcast,
 * and a bound client gets URL, upload and stream callbacks through ServiceListener.
 */
package de.melledor.cop.zx1companion;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.StringTokenizer;

import app.location.ServiceBinder;

import app.pairing.DeviceNameProvider;
import app.pairing.NsdRegistrar;
import app.pairing.NsdState;

import app.core.Logger;
import app.core.LocalBroadcastHelper;
import app.core.WifiUtils;
import app.core.WifiNetwork;
import app.core.WifiNetworkList;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public class NsdHelperService extends Service {
    private static final String TAG = "NsdHelperService";

    /**
     * Every authorized request pushes the alive timer this far ahead, so the peer must call again
     * within ten seconds to stay paired.
     */
    private static final int TIMEOUT = 10 * 1000; // milliseconds

    /**
     * Returned from onBind, so a bound component gets the running service itself and can call
     * setListener and setCameraStreamOngoing directly.
     */
    public class LocalBinder extends ServiceBinder {
        @Override
        public NsdHelperService getService() {
            return NsdHelperService.this;
        }
    }

    /**
     * Service type passed to registerService; the trailing dot is part of the type string.
     */
    private static final String SERVICE_TYPE = "_http._tcp.";

    /**
     * Bare suffix keys used by broadcastState; receivers of ACTION_NSD_STATE_CHANGED must read the
     * extras with these same strings.
     */
    private static final String EXTRA_STATE = ".extra.STATE";
    private static final String EXTRA_PAIRED = ".extra.PAIRED";
    private static final String EXTRA_WIFI_IS_HOTSPOT = ".extra.WIFI_IS_HOTSPOT";

    public final static String ACTION_NSD_STATE_CHANGED = "NsdHelperService.action.STATE_CHANGED";
    public final static String ACTION_ALIVE_TIMEOUT = "NsdHelperService.action.ALIVE_TIMEOUT";

    /**
     * Callbacks for a single client set through setListener; the listener may be null, and every
     * call site checks for that before calling.
     */
    public interface ServiceListener {
        void onHttpBaseUrl(String httpBaseUrl);

        void onUploadProgress(int pending, int total);

        void onStreamStateChanged(boolean started);
    }

    private final IBinder binder = new LocalBinder();

    private LocalBroadcastHelper broadcastManager;
    private Handler handler;
    private NsdRegistrar nsdRegistrar;

    private ServiceListener listener;

    /**
     * The HTTP server listens on its own AsyncServer; port holds the system-chosen port from
     * startServer and stays 0 until a listen succeeds.
     */
    private final AsyncHttpServer server = new AsyncHttpServer();
    private final AsyncServer asyncServer = new AsyncServer();
    private int port;
    private String serviceName;
    private String scrambledId = "";

    /**
     * Shared Companion instance holding the paired flag and server URL; within this class the
     * paired flag is written only through setPaired.
     */
    private final Companion pairingStore = Companion.getInstance();
    private boolean wifiIsHotspot;
    private NsdState state;

    /**
     * Set once the peer is in alive mode, so only the first Alive status after it was cleared sets
     * the hotspot flag; a ServerUrl request or GoodBye clears it.
     */
    private boolean alive = false;

    /**
     * wifiNetwork is the most recent network reported available; pairedNetwork copies it when
     * pairing turns on, so onNetworkLost can tell whether the lost network is the paired one.
     */
    private Network wifiNetwork = null;
    private Network pairedNetwork = null;

    private boolean cameraStreamOngoing;

    /**
     * Runs TIMEOUT after the last authorized request; it sends ACTION_ALIVE_TIMEOUT on every
     * expiry, but broadcasts state only if pairing was actually switched off.
     */
    private final Runnable aliveTimer = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "Alive timer expired");
            broadcastManager.sendIntent(new Intent(ACTION_ALIVE_TIMEOUT));
            if (setPaired(false)) {
                broadcastState();
            }
        }
    };

    /**
     * The system delivers these on a ConnectivityManager thread; posting them to handler puts
     * network changes in one queue with the alive timer.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        private void handleAvailable(Network network) {
            onNetworkAvailable(network);
        }

        private void handleLost(Network network) {
            onNetworkLost(network);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            handler.post(() -> handleAvailable(network));
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            handler.post(() -> handleLost(network));
        }
    };

    /**
     * Applies the state, then each flag that is not null. The non-short-circuit |= makes every
     * setter run even after an earlier change; for example, with state already STARTED, paired
     * going false to true and a null hotspot flag, the result is false | true = true.
     */
    private boolean updateStateAndFlags(NsdState newState, Boolean paired, Boolean wifiIsHotspot) {
        boolean changed = setState(newState);
        if (paired != null) {
            changed |= setPaired(paired);
        }
        if (wifiIsHotspot != null) {
            changed |= setWifiIsHotspot(wifiIsHotspot);
        }
        return changed;
    }

    /**
     * Returns whether the value changed, so callers broadcast only on a transition.
     */
    private boolean setWifiIsHotspot(boolean wifiIsHotspot) {
        boolean changed = this.wifiIsHotspot != wifiIsHotspot;
        this.wifiIsHotspot = wifiIsHotspot;
        return changed;
    }

    private void startServer() {
        Logger.debug(TAG, "startServer()");

        server.get("/", this::onRequest);

        // Start server with random select port (_, 0)
        AsyncServerSocket serverSocket = server.listen(asyncServer, 0);
        // listen returns null if binding fails; port then keeps its previous value, and
        // registerService advertises that value.
        if (serverSocket != null) {
            port = serverSocket.getLocalPort();
            Logger.debug(TAG, "startServer with port: " + port);
        }
    }

    /**
     * Runs on network loss and in onDestroy; the next startServer listens again on a new random
     * port.
     */
    private void stopServer() {
        Logger.debug(TAG, "stopServer()");
        server.stop();
    }

    /**
     * Synchronized like resetAliveTimer, so a cancel and a reschedule from different threads
     * cannot interleave.
     */
    private synchronized void cancelAliveTimer() {
        handler.removeCallbacks(aliveTimer);
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
    }

    private void unregisterService() {
        Logger.debug(TAG, "unregisterService()");
        nsdRegistrar.unregister();
    }

    /**
     * Sent sticky so a receiver registered later still gets the last state; the paired and hotspot
     * extras are added only in STARTED.
     */
    private void broadcastState() {
        final NsdState state = getState();
        final Intent intent = new Intent(ACTION_NSD_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        if (NsdState.STARTED.equals(state)) {
            intent.putExtra(EXTRA_PAIRED, pairingStore.isPaired());
            intent.putExtra(EXTRA_WIFI_IS_HOTSPOT, wifiIsHotspot);
        }
        broadcastManager.sendSticky(intent);
    }

    /**
     * Produces two upper-case digits per byte. For byte 0x0A, val is 10, 0x100 + 10 = 266 prints
     * as "10a", substring(1) gives "0a" and the result is "0A".
     */
    private String toHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte element : bytes) {
            int val = element & 0xFF;

            // We can't just use Integer.toHexString() function because if the number is a
            // single digit then Java won't add an implicit leading zero.
            String hex = Integer.toString(0x0100 + val, 16);
            sb.append(hex.substring(1).toUpperCase(Locale.ROOT));
        }

        return sb.toString();
    }

    /**
     * For id "ab" and timestamp "123", the digest covers "ab123". A null timestamp is concatenated
     * as the text "null". If SHA-256 is unavailable, the error is logged and an empty string is
     * returned.
     */
    private String getAuthKey(String id, String timeStamp) {
        // SHA-256 hash of the concatenated strings as upper-case hex
        String idTimestamp = id + timeStamp;

        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(idTimestamp.getBytes(StandardCharsets.UTF_8));
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Error while getting authkey: ", e);
            return "";
        }
    }

    private synchronized NsdState getState() {
        return state;
    }

    private synchronized boolean isCameraStreamOngoing() {
        return cameraStreamOngoing;
    }

    private void onRequest(AsyncHttpServerRequest req, AsyncHttpServerResponse res) {

        // Once the state has left STARTED, requests are dropped before any header is read.
        if (!NsdState.STARTED.equals(this.getState())) {
            Logger.debug(TAG, "onRequest() when already stopped, ignoring request");
            return;
        }

        final String serverUrl = req.getHeaders().get("ServerUrl");
        final String authKey = req.getHeaders().get("AuthKey");
        // The expected key is the hash of scrambledId followed by the TimeStamp header, and it
        // must equal the AuthKey header exactly.
        final String expectedAuthKey = getAuthKey(scrambledId, req.getHeaders().get("TimeStamp"));
        final String status = req.getHeaders().get("Status");
        // A missing or empty header yields null, so the hotspot flag stays as it is; "true" in any
        // case gives true and any other text gives false.
        final Boolean wifiIsHotspot = parseOptionalBoolean(req.getHeaders().get("WifiIsHotspot"));
        final boolean authorized = expectedAuthKey.equals(authKey);

        // A non-empty ServerUrl is stored and alive mode is left, so the next Alive status sets
        // the hotspot flag again.
        if (authorized && !TextUtils.isEmpty(serverUrl)) {
            Logger.debug(TAG, "onRequest received ServerUrl: " + serverUrl);
            pairingStore.setServerUrl(serverUrl);

            // Only use HttpBaseUrl if we receive a ServerUrl for now backwards compatible
            String headerHttpBaseUrl = req.getHeaders().get("HttpBaseUrl");
            Logger.debug(TAG, "onRequest received HttpBaseUrl: " + headerHttpBaseUrl);

            // HttpBaseUrl is passed on only together with a ServerUrl, and only while a listener
            // is set.
            if (!TextUtils.isEmpty(headerHttpBaseUrl) && listener != null) {
                listener.onHttpBaseUrl(headerHttpBaseUrl);
            }
            alive = false;
        }

        if (authorized) {
            // Every authorized request counts as a heartbeat: the state becomes STARTED and paired
            // becomes true, while the hotspot flag changes only if its header was present.
            final boolean changed = updateStateAndFlags(NsdState.STARTED, /* paired */ Boolean.TRUE, /* wifiIsHotspot */ wifiIsHotspot);
            if (changed) {
                // we want alive mode now if we receive wifiIsHotspot (old apps do not send wifiIsHotspot)
                // in this case we would not reset the alive mode and still wait forever
                if (wifiIsHotspot != null) {
                    // Entering alive mode here keeps a later Alive status from overriding the
                    // hotspot flag just taken from the header.
                    alive = true;
                }
                broadcastState();
            }
            // The empty 200 reply is written before the status header is looked at, and the timer
            // restarts on every authorized request.
            res.code(200);
            res.send("");
            resetAliveTimer();
        }
        // GoodBye ends pairing at once, repeating the timer's actions, then cancels the pending
        // timer so it does not fire a second time.
        if (authorized && "GoodBye".equals(status)) {
            Logger.debug(TAG, "onRequest received Status GoodBye");

            // We want to pretend the timeout occurred, make sure the UI
            // invalidates
            broadcastManager.sendIntent(new Intent(ACTION_ALIVE_TIMEOUT));

            // This should cause the UI to update
            final boolean changed = setPaired(false);
            if (changed)
                broadcastState();

            // Cancel the timer since we are already handling the timout
            cancelAliveTimer();
            alive = false;

        } else if (authorized && ("Alive".equals(status) || "Alive_WifiIsHotspot".equals(status))) {
            if (!alive) {
                // First Alive status: take the hotspot flag from it
                alive = true;
                if (setWifiIsHotspot(status.equals("Alive_WifiIsHotspot"))) {
                    broadcastState();
                }
            }

            // Everything is ok, reset the alive timer
            resetAliveTimer();

            // Current upload status, sent with the alive header: pending=X;total=Y;
            String uploadItems = req.getHeaders().get("Upload-Items");
            if (!TextUtils.isEmpty(uploadItems)) {
                if (isCameraStreamOngoing()) {
                    Logger.debug(TAG, "Camera stream ongoing, ignore Upload-Items: " + uploadItems);
                } else {
                    Pair<Integer, Integer> uploadProgress = parseUploadItems(uploadItems);
                    if (uploadProgress != null && listener != null) {
                        listener.onUploadProgress(uploadProgress.first, uploadProgress.second);
                    }
                }
            }
        }
    }

    /**
     * Each newly available matching network starts the server on a fresh random port and registers
     * the service with that port.
     */
    private void onNetworkAvailable(Network network) {
        Logger.debug(TAG, "onNetworkAvailable(" + network + ")");
        this.wifiNetwork = network;
        startServer();
        registerService();
    }

    /**
     * Clears wifiNetwork whichever network was lost; pairing is dropped only when the lost network
     * is the one recorded when pairing turned on.
     */
    private void onNetworkLost(Network network) {
        Logger.debug(TAG, "onNetworkLost(" + network + ")");
        this.wifiNetwork = null;
        stopServer();
        unregisterService();
        if (pairingStore.isPaired()) {
            if (network.equals(this.pairedNetwork)) {
                // When connection is closed -> something went wrong between devices?
                if (setPaired(false)) {
                    broadcastState();
                }
            }
        }
    }

    /**
     * parseBoolean returns true only for "true" in any letter case.
     */
    private static Boolean parseOptionalBoolean(String value) {
        return TextUtils.isEmpty(value) ? null : Boolean.parseBoolean(value);
    }

    /**
     * Needs exactly two parts around "=": "pending=3" gives ("pending", 3), while "pending="
     * (split drops the trailing empty part) and "a=b=c" give null. A non-numeric value is logged
     * and also gives null.
     */
    private static Pair<String, Integer> parseKeyValuePair(String keyValue) {
        if (!TextUtils.isEmpty(keyValue)) {
            String[] split = keyValue.split("=");
            if (split.length == 2) {
                try {
                    int value = Integer.parseInt(split[1]);
                    return new Pair<>(split[0], value);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "Failed to parse key-value pair: " + keyValue, e);
                }
            }
        }
        return null;
    }

    /**
     * Tokens split on ";" are trimmed, keys match case-insensitively, unknown keys and bad tokens
     * are skipped, and a repeated key keeps its last value. Both values are required: "pending=2"
     * alone gives null and an info log.
     */
    private static Pair<Integer, Integer> parseUploadItems(String uploadItems) {
        if (!TextUtils.isEmpty(uploadItems)) {
            StringTokenizer tokenizer = new StringTokenizer(uploadItems, ";");
            Integer pending = null;
            Integer total = null;
            while (tokenizer.hasMoreElements()) {
                Pair<String, Integer> keyValue = parseKeyValuePair(tokenizer.nextToken().trim());
                if (keyValue != null) {
                    if ("pending".equalsIgnoreCase(keyValue.first)) {
                        pending = keyValue.second;
                    } else if ("total".equalsIgnoreCase(keyValue.first)) {
                        total = keyValue.second;
                    }
                }
            }
            if (pending != null && total != null) {
                return new Pair<>(pending, total);
            }
        }
        Logger.info(TAG, "Failed to parse Upload-Items value: " + uploadItems);
        return null;
    }

    /**
     * Removing INTERNET from the default request lets Wi-Fi networks without internet access match
     * as well as those with it.
     */
    private void registerNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            manager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Advertises the plain device name with the current port; scrambledId is not put into the
     * service info.
     */
    private void registerService() {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);
        Logger.debug(TAG, "registerService(): " + serviceInfo);
        nsdRegistrar.register(serviceInfo);
    }

    /**
     * Cancelling first leaves at most one timer pending at a time.
     */
    private synchronized void resetAliveTimer() {
        cancelAliveTimer();
        handler.postDelayed(aliveTimer, TIMEOUT);
    }

    /**
     * Adds the current Wi-Fi network to a WifiNetworkList; if the Wi-Fi info or the network cannot
     * be read, nothing happens.
     */
    private void sendWifiDetails() {
        WifiInfo wifiInfo = WifiUtils.getWifiInfo(this);
        if (wifiInfo != null) {
            WifiNetwork wifiNetwork = WifiUtils.getWifiNetwork(wifiInfo);
            if (wifiNetwork != null) {

                WifiNetworkList wifiNetworkList = new WifiNetworkList(this);
                wifiNetworkList.add(wifiNetwork);
            }
        }
    }

    /**
     * Four passes swap characters at distances 1, 3, 5 and 7 within blocks of 2, 4, 6 and 8, and a
     * pass does nothing when the name is not longer than its distance. For "ABCDEFGH" the passes
     * give BADCFEHG, CADBGEHF, EADBGCHF and finally FADBGCHE.
     */
    private String scrambleServiceName(String serviceName) {
        char[] letterArray = serviceName.toCharArray();

        Logger.debug(TAG, "scrambleServiceName Start: " + new String(letterArray));
        char letter;

        for (int i = 0; i < letterArray.length - 1; i += 2) {
            letter = letterArray[i];
            letterArray[i] = letterArray[i + 1];
            letterArray[i + 1] = letter;
        }

        for (int i = 0; i < letterArray.length - 3; i += 4) {
            letter = letterArray[i];
            letterArray[i] = letterArray[i + 3];
            letterArray[i + 3] = letter;
        }

        for (int i = 0; i < letterArray.length - 5; i += 6) {
            letter = letterArray[i];
            letterArray[i] = letterArray[i + 5];
            letterArray[i + 5] = letter;
        }

        for (int i = 0; i < letterArray.length - 7; i += 8) {
            letter = letterArray[i];
            letterArray[i] = letterArray[i + 7];
            letterArray[i + 7] = letter;
        }

        Logger.debug(TAG, "scrambleServiceName end: " + new String(letterArray));

        return new String(letterArray);
    }

    /**
     * Writes the shared flag only when it changes. Turning pairing on records wifiNetwork as
     * pairedNetwork and calls sendWifiDetails, and turning it off forgets the network.
     */
    private boolean setPaired(boolean paired) {
        boolean changed = pairingStore.isPaired() != paired;
        if (changed) {
            Logger.debug(TAG, "setPaired(): " + pairingStore.isPaired() + " -> " + paired);
            pairingStore.setPaired(paired);
            // Start sending wifi infos out on paired requests
            if (paired) {
                sendWifiDetails();
                this.pairedNetwork = this.wifiNetwork;
            } else {
                this.pairedNetwork = null;
            }
        }
        return changed;
    }

    /**
     * Leaving STARTED also clears pairing and the hotspot flag; those changes are not added to the
     * result, but broadcastState leaves both extras out for other states anyway.
     */
    private synchronized boolean setState(NsdState state) {
        boolean changed = !state.equals(this.state);
        if (changed) {
            Logger.debug(TAG, "setState(): " + this.state + " -> " + state);
            this.state = state;
            // Clear no longer valid flags
            if (!state.equals(NsdState.STARTED)) {
                setPaired(false);
                setWifiIsHotspot(false);
            }
        }
        return changed;
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    /**
     * While this flag is set, onRequest ignores Upload-Items headers.
     */
    public synchronized void setCameraStreamOngoing(boolean ongoing) {
        if (this.cameraStreamOngoing != ongoing) {
            Logger.debug(TAG, "setCameraStreamOngoing(" + ongoing + ")");
            this.cameraStreamOngoing = ongoing;
            // Currently we only care if stream is ongoing
            if (ongoing && listener != null) {
                listener.onStreamStateChanged(false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        broadcastManager = LocalBroadcastHelper.getInstance(this);

        handler = new Handler();

        nsdRegistrar = new NsdRegistrar(this);

        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        serviceName = new DeviceNameProvider(this).getDeviceName();
        // Computed before registerNetworkCallback, because the server, and so onRequest, starts
        // only from a network callback.
        scrambledId = scrambleServiceName(serviceName);
        Logger.debug(TAG, "id: " + id + " scramble id: " + scrambledId);

        // We register to network updates so we know when the network info changes
        registerNetworkCallback();

        // Set paired/connected to false as long as we start/discover network services.
        if (updateStateAndFlags(NsdState.STARTED, false, false)) {
            // state starts as null, so this first call always reports a change and a sticky
            // STARTED intent goes out before any network is found.
            broadcastState();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy unregister nsd service");
        // Drops the pending alive timer and any queued network posts so none of them run after
        // teardown.
        handler.removeCallbacksAndMessages(null);
        unregisterNetworkCallback();
        stopServer();
        unregisterService();
        // Moving to IDLE also clears pairing and the hotspot flag through setState.
        if (setState(NsdState.IDLE)) {
            broadcastState();
        }
        super.onDestroy();
    }
}
