package de.melledor.cop.zx1companion.messaging;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.FileReceiver;
import app.core.FileUtils;
import app.core.LocalBroadcastHelper;
import app.core.Logger;
import app.core.MediaInfo;
import app.core.NotificationUtil;
import app.location.ServiceBinder;
import app.tcp.TcpClientListener;
import app.tcp.TcpConnectionManager;
import download.DownloadListener;
import download.DownloadManager;

/**
 * The message link to the camera, bound by the live view and the preview. Commands go out as
 * Messages through TcpConnectionManager (Companion's address and port). Each message from the
 * camera reaches the screens as a local broadcast whose action is the message's name and whose
 * extras are its fields; the MEDIA_INFO field becomes a MediaInfo whose file is the thumbnail that
 * came before it in FILE_CHUNK messages, kept in FileUtils' media cache.
 */
public class TcpClientService extends Service implements TcpClientListener {
    private static final String TAG = "TcpClientService";

    public static final String ACTION_CONNECTION = "TCP_CLIENT_CONNECTION";
    public static final String EXTRA_CONNECTION_STATUS = "TCP_CLIENT_CONNECTION_STATUS";
    public static final String MEDIA_INFO = "MEDIA_INFO";
    private static final String FILE_CHUNK = "FILE_CHUNK";
    /** NotificationUtil's DOWNLOADING */
    private static final int DOWNLOAD_NOTIFICATION_ID = 1;

    public class LocalBinder extends ServiceBinder {
        @Override
        public TcpClientService getService() {
            return TcpClientService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private LocalBroadcastHelper broadcastManager;
    private TcpConnectionManager connection;
    private DownloadManager downloads;

    // Thumbnails being received and received, by the file name they belong to
    private final Map<String, FileReceiver> receivers = new HashMap<>();
    private final Map<String, File> thumbnails = new HashMap<>();
    // The notifications of the downloads that downloadFile started, by download id
    private final Map<Integer, NotificationCompat.Builder> downloadNotifications = new HashMap<>();

    private final DownloadListener downloadNotifier = new DownloadListener() {
        @Override
        public void onCompleted(int id, Uri uri) {
            removeDownloadNotification(id);
        }

        @Override
        public void onCanceled(int id) {
            removeDownloadNotification(id);
        }

        @Override
        public void onError(int id, int errorCode) {
            removeDownloadNotification(id);
        }

        @Override
        public void onProgress(int id, int progress) {
            NotificationCompat.Builder notification = downloadNotifications.get(id);
            if (notification != null) {
                NotificationUtil.postNotification(TcpClientService.this, DOWNLOAD_NOTIFICATION_ID, notification.setProgress(100, progress, false).build());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastHelper.getInstance(this);
        downloads = new DownloadManager(this);
        downloads.addListener(downloadNotifier);
        connection = new TcpConnectionManager(this, new Handler(Looper.getMainLooper()));
        connection.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Have onRebind called, so a screen binding again reconnects a link it disconnected
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        connection.connect();
    }

    @Override
    public void onDestroy() {
        connection.release();
        downloads.onDestroy();
        // The downloads end with the service, but their events no longer reach downloadNotifier
        if (!downloadNotifications.isEmpty()) {
            NotificationUtil.cancelNotification(this, DOWNLOAD_NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public DownloadManager getDownloads() {
        return downloads;
    }

    /**
     * Starts a download through getDownloads() and shows the notification while it runs.
     *
     * @return the download's id
     */
    public int downloadFile(URL url, String dir, String fileName, NotificationCompat.Builder notification) {
        int id = downloads.startDownload(url, dir, fileName);
        downloadNotifications.put(id, notification);
        NotificationUtil.postNotification(this, DOWNLOAD_NOTIFICATION_ID, notification.build());
        return id;
    }

    private void removeDownloadNotification(int id) {
        if (downloadNotifications.remove(id) != null) {
            NotificationUtil.cancelNotification(this, DOWNLOAD_NOTIFICATION_ID);
        }
    }

    public void sendHello() {
        send("HELLO", new JSONObject());
    }

    public void requestCameraParams() {
        send("LIST_CAMERA_PARAMS", new JSONObject());
    }

    public void requestStream() {
        send("START_STREAM", new JSONObject());
    }

    public void sendStreamReady() {
        send("STREAM_READY", new JSONObject());
    }

    public void sendAnswer(String sdp) {
        send("STREAM_ANSWER", params("STREAM_ANSWER_PARAM", sdp));
    }

    public void sendIceCandidate(IceCandidate candidate) {
        JSONObject params = params("ICE_CANDIDATE_ID", candidate.sdpMid);
        try {
            params.put("ICE_CANDIDATE_LABEL", candidate.sdpMLineIndex).put("ICE_CANDIDATE_CANDIDATE", candidate.sdp);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to build ICE_CANDIDATE", e);
        }
        send("ICE_CANDIDATE", params);
    }

    public void takePicture() {
        send("PICTURE", new JSONObject());
    }

    public void startVideo() {
        send("START_VIDEO", new JSONObject());
    }

    public void stopVideo() {
        send("STOP_VIDEO", new JSONObject());
    }

    /**
     * @param value exposure compensation, -9..9
     */
    public void sendExposure(int value) {
        send("SET_PARAM", params("EXPOSURE_VALUE", String.valueOf(value)));
    }

    /**
     * @param x, y the focus point as fractions (0..1) of the camera frame
     */
    public void sendFocusPoint(float x, float y) {
        JSONObject params = params("FOCUS_POINT_CENTER_X", String.valueOf(x));
        try {
            params.put("FOCUS_POINT_CENTER_Y", String.valueOf(y));
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to build focus point", e);
        }
        send("FOCUS_POINT", params);
    }

    /**
     * @param path the item's path on the camera (MediaInfo.getPath())
     */
    public void requestDelete(String path) {
        send("DELETE", params("PATH", path));
    }

    private static JSONObject params(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to build " + key, e);
            return new JSONObject();
        }
    }

    private boolean send(String name, JSONObject params) {
        return connection.sendMessage(new Message(name, params));
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        Logger.debug(TAG, "onConnectionChanged(" + isConnected + ")");
        Intent intent = new Intent(ACTION_CONNECTION);
        intent.putExtra(EXTRA_CONNECTION_STATUS, isConnected);
        broadcastManager.sendIntent(intent);
    }

    @Override
    public void onMessageFailed(Message message) {
        Logger.warn(TAG, "Failed to send " + message.getMessageId());
    }

    @Override
    public void onMessageSent(Message message) {
        Logger.debug(TAG, "Sent " + message.getMessageId());
    }

    @Override
    public void onMessageReceived(Message message) {
        JSONObject params = message.getParams();
        if (FILE_CHUNK.equals(message.getMessageId())) {
            onFileChunk(params);
            return;
        }
        Intent intent = new Intent(message.getMessageId());
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = params.opt(key);
            if (MEDIA_INFO.equals(key) && value instanceof JSONObject) {
                intent.putExtra(key, toMediaInfo((JSONObject) value));
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        broadcastManager.sendIntent(intent);
    }

    /**
     * One piece of a thumbnail: FILE_NAME (the item it belongs to), CHUNK_INDEX, CHUNK_COUNT and
     * CHUNK_DATA (Base64).
     */
    private void onFileChunk(JSONObject params) {
        String fileName = params.optString("FILE_NAME");
        FileReceiver receiver = receivers.get(fileName);
        if (receiver == null) {
            receiver = new FileReceiver(fileName, ".jpg", FileUtils.ensureCacheDir(this));
            receivers.put(fileName, receiver);
        }
        byte[] data = Base64.decode(params.optString("CHUNK_DATA"), Base64.DEFAULT);
        FileReceiver.ChunkResult result = receiver.onChunk(params.optInt("CHUNK_INDEX"), params.optInt("CHUNK_COUNT"), data);
        if (result.status != FileReceiver.ChunkStatus.PROGRESS) {
            receivers.remove(fileName);
        }
        if (result.status == FileReceiver.ChunkStatus.COMPLETED) {
            thumbnails.put(fileName, result.file);
        }
    }

    /**
     * FILE_NAME, URL (where the camera serves it), PATH (where the camera keeps it) and TYPE
     * (IMAGE or VIDEO).
     */
    private MediaInfo toMediaInfo(JSONObject json) {
        String fileName = json.optString("FILE_NAME");
        return new MediaInfo(fileName, thumbnails.remove(fileName), json.optString("URL"), json.optString("PATH"),
                MediaInfo.MediaType.valueOf(json.optString("TYPE")));
    }
}
