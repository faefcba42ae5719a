/*
 * Shows a camera's live WebRTC stream full-screen and turns touches and volume keys into remote
 * commands for taking pictures, recording video, placing the focus point and setting exposure.
 * Status and replies arrive as local broadcasts handled by streamReceiver, and commands leave
 * through the bound TcpClientService; the peer connection client sends its SDP answer and ICE
 * candidates back through the same service. The view tree is one of four data-bound layouts picked
 * from the orientation and shooting mode held in RemoteControlViewModel, and updateContentView
 * rebuilds views, renderer and listeners whenever that pair changes. Fields such as focusX/focusY,
 * recording, mediaInfo and cameraInForeground carry state between handlers that run at different
 * times. onStart registers the receiver and binds the service, onStop unregisters the listeners,
 * and onDestroy releases the peer connection, EGL context, thumbnail and pending callbacks.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import camera.CameraViewModel;
import camera.FocusState;
import camera.Orientation;
import camera.ShootingMode;
import camera.ValueFormatter;
import camera.ViewAnimatorBuilder;
import camera.VolumeTutorFragment;

import app.core.ConnectionErrorCodes;
import app.core.DialogResult;
import app.core.DialogUtils;
import app.core.DisplayUtils;
import app.core.FileUtils;
import app.core.Logger;
import app.core.MediaInfo;
import core.NetworkUtils;
import app.core.OrientationTracker;
import app.core.ResultDialogFragment;
import app.core.SecondsCountdownTimer;

import databinding.ActivityCameraStreamImageLandBinding;
import databinding.ActivityCameraStreamImagePortBinding;
import databinding.ActivityCameraStreamVideoLandBinding;
import databinding.ActivityCameraStreamVideoPortBinding;

import app.location.ServiceAwareActivity;
import app.pairing.ErrorDialogs;
import app.pairing.ImmersiveModeHelper;
import app.pairing.NsdPairingObserver;

import download.DownloadListener;

import de.hdodenhof.circleimageview.CircleImageView;
import jp.wasabeef.blurry.Blurry;
import de.melledor.cop.zx1companion.Companion;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.messaging.TcpClientService;
import de.melledor.cop.zx1companion.settings.HelpActivity;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;

/**
 * Besides its lifecycle role, the activity receives peer connection events, finished thumbnails
 * and NSD pairing changes through the three interfaces it implements.
 */
public class CameraStreamActivity extends ServiceAwareActivity implements PeerConnectionClient.PeerConnectionEvents, ThumbnailGenerator.ThumbnailCallback, NsdPairingObserver.Listener
{
    /**
     * Shared instance that records whether the hello handshake succeeded and supplies the last
     * stream frame that is blurred behind connection errors.
     */
    private Companion companion;
    /**
     * Main-looper handler that runs hideRunnable, waitTimeoutRunnable and the volume tutor
     * dismissal; onDestroy removes all of its pending callbacks at once.
     */
    private Handler mainHandler;
    /**
     * Guards registration of streamReceiver so that repeated onStart and onStop calls never
     * register or unregister it twice.
     */
    private boolean receiverRegistered = false;
    private AudioManager audioManager;
    /**
     * Created lazily by playSound the first time the ringer is normal, and released in onDestroy
     * only if it was ever created.
     */
    private MediaActionSound sound;
    /**
     * Set by startRecordingTimer and cleared by resetRecordingTimer; it decides whether a shutter
     * action starts or stops recording and which shoot button image is shown.
     */
    private boolean recording = false;

    /**
     * Builds preview thumbnails asynchronously and reports back through onThumbnailReady.
     */
    private ThumbnailGenerator thumbnailGenerator;
    /**
     * Last thumbnail delivered; it is recycled when a newer one replaces it and in onDestroy.
     */
    private Bitmap thumbnailBitmap;

    /**
     * Starts at 0, which matches no layout, so the first updateContentView in each new instance
     * always inflates and treats the mode as changed.
     */
    private int currentLayoutId;
    private RemoteControlViewModel remoteControlViewModel;
    private CameraViewModel cameraViewModel;
    private int cameraMode = 0; // Mode reported by the camera; 1 means taking pictures is not supported

    /**
     * Cleared again in onConfigurationChanged, so further orientation requests from the camera are
     * dropped until the requested rotation has arrived.
     */
    private boolean orientationChanging; // Set while a requested orientation change is in progress

    /**
     * Enabled in register and disabled in onDestroy; its last device angle decides whether opening
     * the preview uses a shared-element transition.
     */
    private OrientationTracker orientationTracker;
    /**
     * Set when the orientation differs from the one before a rebuild; onContentViewUpdated plays
     * the rotate and fade-in animations only while it is set, then clears it.
     */
    private boolean contentViewPending;

    /**
     * View references below are looked up again by findViews after every inflate, because each
     * rebuild replaces the whole view tree.
     */
    private GridLayout paramsLayout;
    private GridLayout indicatorsLayout;
    private GridLayout timerLayout;
    private TextView memoryText;
    private TextView batteryText;
    private ImageView noCameraImage;
    private RelativeLayout buttonsLayout;

    private TextView capturedTimeText;
    private TextView timeLeftText;
    /**
     * Built in setupTimer with the GMT zone, so a Date made from a second count prints as an
     * elapsed duration.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Only one countdown runs at a time: starting or resetting the recording timer cancels the
     * previous one.
     */
    private CountDownTimer countdownTimer;

    private ImageView shootButton;
    private ImageButton exposureButton;
    private CircleImageView previewButton;
    private LinearLayout closeLayout;
    /**
     * Set to null by closeRenderer and looked up again after each inflate; methods that can run
     * between those steps check it for null.
     */
    private CaptureRenderer captureRenderer;

    /**
     * Created once in setupRenderer and kept across layout rebuilds so the stream survives
     * rotation; disconnectPeer closes it and sets it to null.
     */
    private PeerConnectionClient peerConnectionClient;
    /**
     * Most recent captured media. onCreate restores it from DeviceHolder and onDestroy stores it
     * back, so it outlives a recreation of the activity.
     */
    private MediaInfo mediaInfo;
    /**
     * One EGL context created on first use and reused by every renderer initialised after a
     * rebuild; it is released in onDestroy after the renderer.
     */
    private EglBase eglBase;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every use checks
     * it first.
     */
    private TcpClientService tcpService;

    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean serviceBound = false;

    /**
     * True while downloadListener is attached to the service's downloads, so it is added and
     * removed only once each.
     */
    private boolean tcpListenerRegistered = false;

    // Exposure bar
    private RelativeLayout exposureLayout;
    /**
     * Progress runs over the seek bar range set in setupExposureSeekBar; the camera value is
     * progress minus 9.
     */
    private CustomSeekBar exposureSeekBar;

    // Focus point
    private FocusPointView focusPointView;
    /**
     * Focus position as fractions of the camera frame, 0 at one edge and 1 at the other, in camera
     * rather than screen axes.
     */
    private float focusX;
    private float focusY;
    /**
     * Focus marker width as a fraction of the preview width, as reported by the camera; 0 means
     * none reported yet and a default ratio is used.
     */
    private float focusWidthRatio;
    private float focusHeightRatio;

    /**
     * True only while the camera reports a focus state other than NONE with all coordinates
     * present; shouldShowFocusPoint requires it.
     */
    private boolean focusVisible;
    private View blackScreen;
    private ImageView progressSpinner;
    /**
     * Starts true; once the camera reports it is no longer in the foreground the activity finishes
     * as soon as no download is running.
     */
    private boolean cameraInForeground = true;
    /**
     * True from openPreview until the preview returns a result; while set, losing the NSD pairing
     * finishes the activity directly instead of showing a dialog.
     */
    private boolean returningFromPreview;

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The download listener can only be attached once tcpService is set, hence its place after
        // the assignment. An existing peer connection means the handshake was done before, for
        // example after a rebind, so only fresh parameters are needed; otherwise the hello starts
        // the full sequence.
        @Override
        public void onServiceConnected(ComponentName className,
                final IBinder service)
        {
            Logger.debug("CameraStreamActivity", "onServiceConnected");
            TcpClientService.LocalBinder localBinder = (TcpClientService.LocalBinder) service;
            tcpService = localBinder.getService();
            serviceBound = true;
            registerTcpListener();
            if (tcpService.isConnected())
            {
                if (peerConnectionClient != null && peerConnectionClient.hasPeerConnection())
                {
                    tcpService.requestCameraParams();
                }
                else
                {
                    tcpService.sendHello();
                }
            }
        }

        // Detaches the download listener while tcpService is still set, because
        // unregisterTcpListener needs the service to remove it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Logger.debug("CameraStreamActivity", "onServiceDisconnected");
            unregisterTcpListener();
            tcpService = null;
            serviceBound = false;
        }
    };

    /**
     * Any download that ends, however it ends, may have been the last thing keeping the activity
     * open after the camera left the foreground, so each end checks finishIfNeeded again.
     */
    private final DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void onCompleted(int downloadId, Uri uri)
        {
            finishIfNeeded();
        }

        @Override
        public void onError(int downloadId, int errorCode)
        {
            finishIfNeeded();
        }

        @Override
        public void onCanceled(int downloadId)
        {
            finishIfNeeded();
        }

        @Override
        public void onProgress(int downloadId, int value)
        {
        }
    };

    /**
     * Volume keys act as the shutter. Volume up fires on release; volume down is only logged. Both
     * keys return true for every action, so the system volume never changes while this screen has
     * focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            // In image mode an ongoing download blocks the picture and shows an error instead; in
            // video mode toggleVideoRecording makes the same check only before starting.
            if (action == KeyEvent.ACTION_UP)
            {
                Logger.debug("CameraStreamActivity", "VOLUME UP");
                ShootingMode mode = remoteControlViewModel.requireMode();
                switch (mode)
                {
                case IMAGE:
                    if (isDownloadOngoing())
                    {
                        Logger.debug("CameraStreamActivity",
                                "Download ongoing -> prevent taking pictures");
                        showErrorDialogForMode("CAUSE_DOWNLOAD_ONGOING", mode);
                    }
                    else
                    {
                        takePicture();
                    }
                    break;
                case VIDEO:
                    toggleVideoRecording();
                    break;
                default:
                    throw new IllegalStateException("Unknown mode: " + mode);
                }
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (action == KeyEvent.ACTION_DOWN)
            {
                Logger.debug("CameraStreamActivity", "VOLUME DOWN");
            }
            return true;
        default:
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Drives the session from camera messages. The usual order is connection, hello, camera
     * parameters, a stream request while no peer connection exists, START_STREAM, which creates
     * the peer connection, then the SDP offer, whose answer leaves through onLocalDescription, and
     * ICE candidates in both directions.
     */
    private final BroadcastReceiver streamReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Messages that arrive while finishing are dropped, so no dialog or view update runs
            // on a closing activity.
            if (CameraStreamActivity.this.isFinishing())
            {
                Logger.debug("CameraStreamActivity",
                        "Already finishing, ignore received message: " + action);
                return;
            }
            Logger.debug("CameraStreamActivity", "message received: " + action);
            if (action != null)
            {
                switch (action)
                {
                // A true status with a bound service restarts the handshake; a false status, or a
                // true one without a service, tears down the peer connection and reports the lost
                // connection.
                case "TCP_CLIENT_CONNECTION":
                    boolean connected =
                            intent.getBooleanExtra("TCP_CLIENT_CONNECTION_STATUS", false);
                    Logger.debug("CameraStreamActivity", "TCP client connection state: " + connected);
                    if (connected && tcpService != null)
                    {
                        tcpService.sendHello();
                    }
                    else
                    {
                        Logger.debug("CameraStreamActivity", "TCP disconnected");
                        disconnectPeer();
                        showErrorDialogForMode("CONNECTION_LOST", null);
                    }
                    break;
                // A missing CAUSE_CODE reads as -1 and is treated like any other failure; only 0
                // counts as connected.
                case "HELLO_RESPONSE":
                    int causeCode = intent.getIntExtra("CAUSE_CODE", -1);
                    companion.setConnected(causeCode == 0);
                    if (causeCode == 0)
                    {
                        Logger.debug("CameraStreamActivity", "HELLO_RESPONSE OK");
                        if (tcpService != null)
                        {
                            tcpService.requestCameraParams();
                        }
                    }
                    else
                    {
                        String errorMessage = DialogUtils.getCauseMessage(causeCode);
                        Logger.error("CameraStreamActivity",
                                "HELLO_RESPONSE failed with reason: " + errorMessage);
                        if (tcpService != null)
                        {
                            tcpService.disconnect();
                        }
                        showErrorDialog(errorMessage);
                    }
                    break;
                // A full parameter set sent in reply to requestCameraParams; besides updating the
                // displayed values it may request the stream and change orientation or mode.
                case "LIST_CAMERA_PARAMS":
                    int paramsCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String errorMessage;
                    if (paramsCauseCode == 0)
                    {
                        // Example: "-3" becomes progress 6, and onStopTrackingTouch subtracts 9
                        // again before sending, so the same value goes back to the camera.
                        String expValStr = intent.getStringExtra("EXPOSURE_VALUE");
                        if (expValStr != null && !expValStr.isEmpty())
                        {
                            int progress = Integer.parseInt(expValStr) + 9; // +9 shifts negative exposure
                            // values into the non-negative progress range
                            cameraViewModel.setExposureProgress(progress);
                        }
                        // Each value replaces the displayed one only when the formatted text is
                        // non-empty, so parameters missing from a message keep their previous
                        // values.
                        String iso = getIsoText(intent);
                        if (!TextUtils.isEmpty(iso))
                        {
                            cameraViewModel.iso.set(iso);
                        }
                        String shutterSpeed = getShutterSpeedText(intent);
                        if (!TextUtils.isEmpty(shutterSpeed))
                        {
                            cameraViewModel.shutterSpeed.set(shutterSpeed);
                        }
                        String aperture = getApertureText(intent);
                        if (!TextUtils.isEmpty(aperture))
                        {
                            cameraViewModel.aperture.set(aperture);
                        }
                        // The flag returned by setMode decides below whether the layout is rebuilt
                        // for the new mode.
                        boolean modeChange = false;
                        ShootingMode shootingMode =
                                ShootingMode.fromString(intent.getStringExtra("SHOOTING_MODE"));
                        if (shootingMode != null)
                        {
                            modeChange = remoteControlViewModel.setMode(shootingMode);
                        }
                        // The focus point is applied before any layout change, so a rebuild starts
                        // with the new focus values.
                        applyFocusPoint(intent.getStringExtra("FOCUS_POINT_CENTER_X"),
                                intent.getStringExtra("FOCUS_POINT_CENTER_Y"),
                                intent.getStringExtra("FOCUS_POINT_WIDTH"),
                                intent.getStringExtra("FOCUS_POINT_HEIGHT"),
                                intent.getStringExtra("FOCUS_POINT_STATE"));
                        // Integer.parseInt throws on a value that is not a whole number, and that
                        // exception leaves onReceive.
                        String modeValue = intent.getStringExtra("EXTRA_MODE_T_SELECTED");
                        if (modeValue != null && !modeValue.isEmpty())
                        {
                            cameraMode = Integer.parseInt(modeValue);
                        }
                        // Only an orientation that is present and differs from the view model's
                        // current one starts a rotation.
                        Orientation orientation =
                                Orientation.fromString(intent.getStringExtra("ORIENTATION"), false);
                        boolean orientationChanged = false;
                        if (orientation != null && orientation != remoteControlViewModel.getOrientation())
                        {
                            orientationChanged = true;
                        }

                        // A missing extra counts as false, and Boolean.parseBoolean gives true
                        // only for "true" in any letter case.
                        String dualModeRawJpgValue = intent.getStringExtra("DUAL_MODE_RAW_JPG");
                        boolean dualModeRawJpg = false;
                        Logger.debug("CameraStreamActivity", "LIST_CAMERA_PARAMS stringExtra DUAL_MODE_RAW_JPG " + dualModeRawJpgValue);
                        if (dualModeRawJpgValue != null)
                        {
                            dualModeRawJpg = Boolean.parseBoolean(dualModeRawJpgValue);
                        }
                        cameraViewModel.dualModeRawJpg.set(dualModeRawJpg);
                        updateShootButtonImage();

                        // The stream is requested only while a client exists without a connection,
                        // so a repeated parameter reply does not request a second stream.
                        if (peerConnectionClient != null && !peerConnectionClient.hasPeerConnection())
                        {
                            tcpService.requestStream();
                        }
                        // A rotation takes priority because it rebuilds the layout through
                        // onConfigurationChanged, which then uses the mode already stored; only a
                        // mode change without rotation rebuilds here.
                        if (orientationChanged)
                        {
                            startOrientationChange(orientation);
                        }
                        else if (modeChange)
                        {
                            updateContentView();
                        }
                        Logger.debug("CameraStreamActivity", "LIST PARAMS received");
                    }
                    else
                    {
                        errorMessage = DialogUtils.getCauseMessage(paramsCauseCode);
                        Logger.debug("CameraStreamActivity",
                                "LIST_CAMERA_PARAMS fail with reason: " + errorMessage);
                        showErrorDialog(errorMessage);
                    }
                    break;
                // A failed parameter change is logged only; the displayed values are corrected by
                // the next parameter message.
                case "SET_PARAM":
                    int setParamCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    if (setParamCauseCode != 0)
                    {
                        String error = DialogUtils.getCauseMessage(setParamCauseCode);
                        Logger.debug("CameraStreamActivity", "SET_PARAM fail with reason: " + error);
                    }
                    else
                    {
                        Logger.debug("CameraStreamActivity", "SET_PARAM status OK");
                    }
                    break;
                // The black screen with spinner shows for 2000 ms either way.
                case "START_STREAM":
                    showSpinner(true, 2000);
                    int streamCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String status = DialogUtils.getCauseMessage(streamCauseCode);
                    if (streamCauseCode == 0)
                    {
                        // The renderer becomes the sink at creation, so frames appear as soon as
                        // the connection carries video.
                        if (peerConnectionClient != null)
                        {
                            runOnUiThread(() ->
                            {
                                peerConnectionClient.createPeerConnectionWithSink(captureRenderer);
                            });
                        }
                        Logger.debug("CameraStreamActivity", "START_STREAM with status: " + status);
                    }
                    else
                    {
                        Logger.debug("CameraStreamActivity",
                                "START_STREAM fail with reason: " + status);
                        // Passing START_STREAM as the action makes fragmentResultListener finish
                        // the activity when the dialog is answered.
                        showErrorFragment(status, action, remoteControlViewModel.getMode());
                    }
                    break;
                // stopWaitTimer re-enables the shutter and scheduleHideRunnable hides the spinner
                // at once, before the result is checked.
                case "PICTURE":
                    stopWaitTimer();
                    scheduleHideRunnable();
                    int pictureCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String pictureError = DialogUtils.getCauseMessage(pictureCauseCode);
                    if (pictureCauseCode != 0)
                    {
                        Logger.debug("CameraStreamActivity", "PICTURE fail with reason: " + pictureError);
                        showErrorDialogForMode(pictureError, ShootingMode.IMAGE);
                    }
                    else
                    {
                        Logger.debug("CameraStreamActivity", "PICTURE");
                        MediaInfo mediaInfo = intent.getParcelableExtra("MEDIA_INFO");
                        Objects.requireNonNull(mediaInfo);
                        Logger.debug("CameraStreamActivity", "mDualModeRawJpg " + cameraViewModel.dualModeRawJpg.get()
                                + " Filename: " + mediaInfo.getFileName());
                        // In RAW+JPG mode a file ending in dng, in any letter case, is skipped and
                        // mediaInfo stays as takePicture left it, so only the other file becomes
                        // the preview.
                        if (cameraViewModel.dualModeRawJpg.get() && mediaInfo.getFileName().toLowerCase().endsWith("dng"))
                            break;
                        CameraStreamActivity.this.mediaInfo = mediaInfo;
                        processThumbnail(CameraStreamActivity.this.mediaInfo.getFile());
                    }
                    break;
                // Both messages run the same start handling; onVideoStarted plays the start sound
                // only for a recording that begins at zero seconds.
                case "START_VIDEO_IND":
                case "START_VIDEO":
                    stopWaitTimer();
                    onVideoStarted(intent);
                    break;
                // The offer is parsed before the client check so the cause message is ready for
                // the error path.
                case "STREAM_OFFER":
                    Logger.debug("CameraStreamActivity", "STREAM_OFFER");
                    String offerSdp = intent.getStringExtra("STREAM_OFFER_PARAM");
                    final SessionDescription sdp =
                            new SessionDescription(SessionDescription.Type.OFFER, offerSdp);
                    int offerCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String offerError = DialogUtils.getCauseMessage(offerCauseCode);
                    if (peerConnectionClient == null)
                    {
                        Logger.error("CameraStreamActivity",
                                "Received remote description for non-initialized peerconnection");
                        showErrorDialog(offerError);
                    }
                    else
                    {
                        // WebRTC needs the remote offer set before an answer can be created, so
                        // the two calls stay in this order; the answer goes out through
                        // onLocalDescription.
                        runOnUiThread(() ->
                        {
                            peerConnectionClient.setRemoteDescription(sdp);
                            Logger.debug("CameraStreamActivity",
                                    "Got remote description offer, create answer");
                            peerConnectionClient.createAnswer();
                        });
                    }
                    break;
                // The label is the media line index, 0 when absent. A candidate that arrives while
                // no client exists is dropped.
                case "ICE_CANDIDATE":
                    String id = intent.getStringExtra("ICE_CANDIDATE_ID");
                    int label = intent.getIntExtra("ICE_CANDIDATE_LABEL", 0);
                    String candidateStr = intent.getStringExtra("ICE_CANDIDATE_CANDIDATE");
                    final IceCandidate receivedIceCandidate =
                            new IceCandidate(id, label, candidateStr);
                    if (peerConnectionClient != null)
                    {
                        runOnUiThread(() -> peerConnectionClient
                                .addRemoteIceCandidate(receivedIceCandidate));
                    }
                    Logger.debug("CameraStreamActivity", action);
                    break;
                // The battery line is shown only while the level is critical or charging; the
                // charging icon is used whenever charging is reported, even if the level is also
                // critical.
                case "BATTERY_IND":
                    int batteryState = intent.getIntExtra("BATTERY_STATE", 0);
                    boolean isCritical = intent.getBooleanExtra("CRITICAL", false);
                    boolean isBatteryCharging = intent.getBooleanExtra("BATTERY_CHARGING", false);
                    if (isCritical || isBatteryCharging)
                    {
                        String msgBattery =
                                batteryState + CameraStreamActivity.this.getString(R.string.batteryUnit);
                        int resourceBatteryId =
                                isBatteryCharging ? R.drawable.o_battery_charging : R.drawable.o_battery_low;
                        batteryText.setCompoundDrawablesRelativeWithIntrinsicBounds(resourceBatteryId,
                                0, 0, 0);
                        batteryText.setText(msgBattery);
                        // The indicator row is made visible here but hidden by neither indicator
                        // handler, so once shown it stays visible.
                        indicatorsLayout.setVisibility(View.VISIBLE);
                        batteryText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        batteryText.setVisibility(View.GONE);
                    }
                    Logger.debug("CameraStreamActivity", "BATTERY_IND: " + batteryState);
                    break;
                case "MEMORY_IND":
                    String memoryState = intent.getStringExtra("MEMORY_STATE");
                    boolean isCriticalMemory = intent.getBooleanExtra("CRITICAL", false);
                    if (isCriticalMemory)
                    {
                        memoryText.setText(CameraStreamActivity.this.getString(R.string.memoryMark, memoryState));
                        indicatorsLayout.setVisibility(View.VISIBLE);
                        memoryText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        memoryText.setVisibility(View.GONE);
                    }
                    Logger.debug("CameraStreamActivity", "MEMORY_IND: " + memoryState);
                    break;
                // Only a loss of network is acted on; a regained network is ignored. With
                // LocalBroadcastManager this action arrives only if something in the app sends it
                // through that manager.
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (!NetworkUtils.isNetworkAvailable(context))
                    {
                        Logger.debug("CameraStreamActivity", "Network lost");
                        showErrorDialogForMode("WIFI_LOST", null);
                    }
                    break;
                // A missing extra reads as false, which lets the activity finish once no download
                // is running.
                case "CAMERA_SET_TO_FOREGROUND":
                    cameraInForeground = intent
                            .getBooleanExtra("EXTRA_CAMERA_APP_IN_FOREGROUND", false);
                    Logger.debug("CameraStreamActivity",
                            "CAMERA_SET_TO_FOREGROUND " + cameraInForeground);
                    finishIfNeeded();
                    break;
                // A failed focus request is logged only and does not change the marker.
                case "FOCUS_FAILED":
                    int focusCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String focusError = DialogUtils.getCauseMessage(focusCauseCode);
                    Logger.debug("CameraStreamActivity", "Focus resp failed " + focusError);
                    break;
                // The recording UI is reset whatever the cause, so the button always returns to
                // the record image.
                case "STOP_VIDEO":
                    stopWaitTimer();
                    if (timerLayout != null)
                    {
                        timerLayout.clearAnimation();
                        timerLayout.setVisibility(View.GONE);
                    }
                    int stopVideoCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String stopVideoError = DialogUtils.getCauseMessage(stopVideoCauseCode);
                    shootButton.clearColorFilter();
                    shootButton.setImageResource(R.drawable.record);
                    resetRecordingTimer();
                    if (stopVideoCauseCode != 0)
                    {
                        Logger.debug("CameraStreamActivity",
                                "STOP_VIDEO fail with reason: " + stopVideoError);
                        // These two cause codes still come with a media file, so its thumbnail is
                        // built before the error is shown.
                        if (stopVideoCauseCode == 6 || stopVideoCauseCode == 12)
                        {
                            MediaInfo mediaInfo = intent.getParcelableExtra("MEDIA_INFO");
                            Objects.requireNonNull(mediaInfo);
                            CameraStreamActivity.this.mediaInfo = mediaInfo;
                            processThumbnail(CameraStreamActivity.this.mediaInfo.getFile());
                        }
                        showErrorDialogForMode(stopVideoError, ShootingMode.VIDEO);
                    }
                    else
                    {
                        Logger.debug("CameraStreamActivity", "STOP_VIDEO");
                        MediaInfo mediaInfo = intent.getParcelableExtra("MEDIA_INFO");
                        Objects.requireNonNull(mediaInfo);
                        CameraStreamActivity.this.mediaInfo = mediaInfo;
                        processThumbnail(CameraStreamActivity.this.mediaInfo.getFile());
                    }
                    break;
                // Unsolicited parameter updates; unlike the reply above, a mode change also
                // cancels the response wait and the recording timer, and no stream is requested
                // here.
                case "LIST_CAMERA_PARAMS_IND":
                    int paramsIndCauseCode = intent.getIntExtra("CAUSE_CODE", -1);
                    String errorMessageInd;
                    if (paramsIndCauseCode == 0)
                    {
                        String expValStr = intent.getStringExtra("EXPOSURE_VALUE");
                        if (expValStr != null && !expValStr.isEmpty())
                        {
                            int progress = Integer.parseInt(expValStr) + 9; // +9 shifts negative exposure
                            // values into the non-negative progress range
                            cameraViewModel.setExposureProgress(progress);
                        }

                        String iso = getIsoText(intent);
                        if (!TextUtils.isEmpty(iso))
                        {
                            cameraViewModel.iso.set(iso);
                        }
                        String shutterSpeed = getShutterSpeedText(intent);
                        if (!TextUtils.isEmpty(shutterSpeed))
                        {
                            cameraViewModel.shutterSpeed.set(shutterSpeed);
                        }
                        String aperture = getApertureText(intent);
                        if (!TextUtils.isEmpty(aperture))
                        {
                            cameraViewModel.aperture.set(aperture);
                        }
                        boolean modeChange = false;
                        ShootingMode shootingMode =
                                ShootingMode.fromString(intent.getStringExtra("SHOOTING_MODE"));
                        if (shootingMode != null)
                        {
                            modeChange = remoteControlViewModel.setMode(shootingMode);
                        }
                        // A mode switch on the camera ends any pending capture or recording, so
                        // their timers are cleared before the layout changes.
                        if (modeChange)
                        {
                            stopWaitTimer();
                            resetRecordingTimer();
                        }
                        applyFocusPoint(intent.getStringExtra("FOCUS_POINT_CENTER_X"),
                                intent.getStringExtra("FOCUS_POINT_CENTER_Y"),
                                intent.getStringExtra("FOCUS_POINT_WIDTH"),
                                intent.getStringExtra("FOCUS_POINT_HEIGHT"),
                                intent.getStringExtra("FOCUS_POINT_STATE"));
                        String modeValue = intent.getStringExtra("EXTRA_MODE_T_SELECTED");
                        if (modeValue != null && !modeValue.isEmpty())
                        {
                            cameraMode = Integer.parseInt(modeValue);
                        }
                        Orientation orientation =
                                Orientation.fromString(intent.getStringExtra("ORIENTATION"), false);
                        boolean orientationChanged = false;
                        if (orientation != null && orientation != remoteControlViewModel.getOrientation())
                        {
                            orientationChanged = true;
                        }
                        String dualModeRawJpgValue = intent.getStringExtra("DUAL_MODE_RAW_JPG");
                        boolean dualModeRawJpg = false;
                        Logger.debug("CameraStreamActivity", "LIST_CAMERA_PARAMS_IND stringExtra DUAL_MODE_RAW_JPG " + dualModeRawJpgValue);
                        if (dualModeRawJpgValue != null)
                        {
                            dualModeRawJpg = Boolean.parseBoolean(dualModeRawJpgValue);
                        }
                        cameraViewModel.dualModeRawJpg.set(dualModeRawJpg);
                        updateShootButtonImage();

                        if (orientationChanged)
                        {
                            startOrientationChange(orientation);
                        }
                        else if (modeChange)
                        {
                            updateContentView();
                        }
                        Logger.debug("CameraStreamActivity", "LIST PARAMS_IND received");
                    }
                    else
                    {
                        errorMessageInd = DialogUtils.getCauseMessage(paramsIndCauseCode);
                        Logger.debug("CameraStreamActivity",
                                "LIST_CAMERA_PARAMS_IND fail with reason: " + errorMessageInd);
                        showErrorDialog(errorMessageInd);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Any orientation other than PORTRAIT selects a landscape layout, and any mode other than
     * VIDEO selects an image layout; for example PORTRAIT with VIDEO gives
     * activity_camera_stream_video_port.
     */
    private static int layoutIdFor(Orientation orientation, ShootingMode mode)
    {
        if (orientation == Orientation.PORTRAIT)
        {
            return mode == ShootingMode.VIDEO
                    ? R.layout.activity_camera_stream_video_port
                    : R.layout.activity_camera_stream_image_port;
        }
        return mode == ShootingMode.VIDEO
                ? R.layout.activity_camera_stream_video_land
                : R.layout.activity_camera_stream_image_land;
    }

    /**
     * Reverse of layoutIdFor; the initial id 0 maps to null, so the first comparison in
     * updateContentView always reports a mode change.
     */
    private static ShootingMode modeForLayout(int layoutId)
    {
        if (layoutId == R.layout.activity_camera_stream_image_land
                || layoutId == R.layout.activity_camera_stream_image_port)
        {
            return ShootingMode.IMAGE;
        }
        if (layoutId == R.layout.activity_camera_stream_video_land
                || layoutId == R.layout.activity_camera_stream_video_port)
        {
            return ShootingMode.VIDEO;
        }
        return null;
    }

    /**
     * Does nothing when the orientation and mode still map to the displayed layout, so repeated
     * parameter messages cause no rebuild.
     */
    private void updateContentView()
    {
        int newLayoutId =
                layoutIdFor(remoteControlViewModel.requireOrientation(), remoteControlViewModel.requireMode());
        if (newLayoutId != currentLayoutId)
        {
            // Computed before currentLayoutId is overwritten; a rotation alone leaves the mode
            // unchanged and skips the spinner in setupRenderer.
            boolean hasModeChanged = modeForLayout(newLayoutId) != modeForLayout(currentLayoutId);
            currentLayoutId = newLayoutId;
            // The old renderer is released before inflating, since the new tree brings its own
            // renderer that must be initialised with the same EGL context.
            closeRenderer();
            inflateContentView(newLayoutId);
            // The one-shot listener is added before the setup calls, so onContentViewUpdated runs
            // after the first layout pass of the new tree, when view sizes are known.
            View mainFrame = findViewById(R.id.mainFrame);
            mainFrame.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {

                        @Override
                        public void onGlobalLayout()
                        {
                            mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            onContentViewUpdated();
                        }
                    });
            // All later setup relies on the fields pointing into the new tree, so findViews must
            // come first.
            findViews();
            setupRenderer(hasModeChanged);
            setupLayout();
            setupShootButton();
            updateFocusPointVisibility();
            updateFocusPoint();
        }
    }

    /**
     * Callers check timerLayout, capturedTimeText and timeLeftText for null, and setupSwipeArea
     * checks swipeLayout.
     */
    private void findViews()
    {
        captureRenderer = findViewById(R.id.remote_video_view);
        blackScreen = findViewById(R.id.blackScreen);
        progressSpinner = findViewById(R.id.progressSpinner);
        focusPointView = findViewById(R.id.focusPoint);

        paramsLayout = findViewById(R.id.paramsLayout);
        indicatorsLayout = findViewById(R.id.indicatorsLayout);
        timerLayout = findViewById(R.id.timerLayout);
        memoryText = findViewById(R.id.memory);
        batteryText = findViewById(R.id.battery);

        noCameraImage = findViewById(R.id.noCamera);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        shootButton = findViewById(R.id.shooter);
        capturedTimeText = findViewById(R.id.capturedTime);
        timeLeftText = findViewById(R.id.timeLeft);

        exposureLayout = findViewById(R.id.exposureLayout);
        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        previewButton = findViewById(R.id.previewButton);
        exposureButton = findViewById(R.id.exposureBtn);
        closeLayout = findViewById(R.id.closeLayout);

    }

    /**
     * In image mode the picture is taken on release, and once it is sent the shutter stays
     * disabled until the response or the 75 s timeout. While a download runs nothing is
     * highlighted, and every touch event shows the error. Other actions, such as moves, are
     * consumed without a redraw.
     */
    private boolean onShootTouch(View view, MotionEvent motionEvent)
    {
        // The mode is read on every event, so a mode switch during a press uses the new mode's
        // branch.
        ShootingMode mode = remoteControlViewModel.requireMode();
        if (ShootingMode.IMAGE == mode)
        {
            if (isDownloadOngoing())
            {
                Logger.debug("CameraStreamActivity", "Download ongoing -> prevent taking pictures");
                // This check runs for every touch event, and showErrorFragment skips the dialog
                // when one is already showing, so repeated events do not stack dialogs.
                showErrorDialogForMode("CAUSE_DOWNLOAD_ONGOING", mode);
                return true;
            }
            else
            {
                switch (motionEvent.getAction())
                {
                case MotionEvent.ACTION_DOWN: // Highlight button
                    shootButton.setColorFilter(getResources().getColor(R.color.color_light_gray));
                    break;
                case MotionEvent.ACTION_UP: // Take picture and remove highlight from button
                    shootButton.clearColorFilter();
                    // Only a sent command waits for its response
                    if (takePicture())
                    {
                        // The shutter is disabled until the PICTURE reply or waitTimeoutRunnable
                        // re-enables it.
                        startWaitTimer();
                        shootButton.setEnabled(false);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL: // Remove highlight from button
                    shootButton.clearColorFilter();
                    break;
                default:
                    return true;
                }
            }
        }
        else
        {
            // In video mode the download check happens inside toggleVideoRecording, so a press can
            // still stop a running recording during a download.
            switch (motionEvent.getAction())
            {
            case MotionEvent.ACTION_DOWN: // Highlight button
                shootButton.setColorFilter(getResources().getColor(R.color.color_light_gray));
                break;
            case MotionEvent.ACTION_UP: // Remove highlight from button
                shootButton.clearColorFilter();
                toggleVideoRecording();
                return true;
            case MotionEvent.ACTION_CANCEL: // Remove highlight from button
                shootButton.clearColorFilter();
                break;
            default:
                return true;
            }
        }
        // Only DOWN and CANCEL reach this point, after changing the color filter; UP and other
        // actions have already returned.
        view.invalidate();
        return true;
    }

    /**
     * These setup methods are called from updateButtons after every rebuild, because the buttons
     * are new views each time.
     */
    private void setupCloseButton()
    {
        closeLayout.setOnClickListener(this::onCloseClicked);
    }

    /**
     * The TCP connection is dropped before finishing, so closing ends the camera session rather
     * than only this screen.
     */
    private void onCloseClicked(View v)
    {
        Logger.debug("CameraStreamActivity", "Close button clicked");
        if (tcpService != null)
        {
            tcpService.disconnect();
        }
        finish();
    }

    private void setupPreviewButton()
    {
        previewButton.setOnClickListener(this::onPreviewClicked);
    }

    /**
     * A preview is refused while a download for a different file is running; see
     * isPreviewAvailable.
     */
    private void onPreviewClicked(View v)
    {
        if (isPreviewAvailable())
        {
            Logger.debug("CameraStreamActivity", "Preview clicked");
            openPreview();
        }
        else
        {
            Logger.debug("CameraStreamActivity", "Preview clicked: not available");
            showErrorDialogForMode("CAUSE_DOWNLOAD_ONGOING_PREVIEW",
                    remoteControlViewModel.requireMode());
        }
    }

    private void setupExposureButton()
    {
        exposureButton.setOnClickListener(this::onExposureClicked);
    }

    /**
     * Toggles on the seek bar's own visibility, which is the same state shouldShowFocusPoint uses.
     */
    private void onExposureClicked(View v)
    {
        Logger.debug("CameraStreamActivity", "clicked mExposureBtn");
        if (exposureSeekBar.getVisibility() != View.VISIBLE)
        {
            showExposureBar();
        }
        else
        {
            hideExposureBar();
        }
    }

    /**
     * The focus marker is hidden while the bar is open, and the busy flag in the view model lets
     * setupExposureSeekBar reopen the bar after a rebuild.
     */
    private void showExposureBar()
    {
        exposureSeekBar.setVisibility(View.VISIBLE);
        exposureLayout.setVisibility(View.VISIBLE);
        exposureButton.setBackgroundResource(R.drawable.tool_active);
        focusPointView.setVisibility(View.GONE);
        remoteControlViewModel.setBusy(true);
    }

    /**
     * updateFocusPointVisibility shows the marker again only if the camera reports focus and the
     * spinner is hidden.
     */
    private void hideExposureBar()
    {
        exposureSeekBar.setVisibility(View.GONE);
        exposureLayout.clearAnimation();
        exposureLayout.setVisibility(View.GONE);
        exposureButton.setBackgroundResource(0);
        updateFocusPointVisibility();
        remoteControlViewModel.setBusy(false);
    }

    /**
     * Runs after each rebuild because the shoot button is a new view.
     */
    private void setupShootButton()
    {
        shootButton.setOnTouchListener(this::onShootTouch);
        updateButtons();
        updateShootButtonImage();
    }

    /**
     * The video image depends on recording, so calling this after a rebuild restores the stop
     * image during a recording.
     */
    private void updateShootButtonImage()
    {
        ShootingMode mode = remoteControlViewModel.requireMode();
        Logger.debug("CameraStreamActivity", "MODE IS: " + mode);
        switch (mode)
        {
        case IMAGE:
            shootButton.setImageResource(R.drawable.remotecontrol_button_shutterkey);
            break;
        case VIDEO:
            shootButton.setImageResource(
                    recording ? R.drawable.remotecontrol_button_shutterkey_stop : R.drawable.record);
            break;
        default:
            throw new IllegalStateException("Unknown mode: " + mode);
        }
    }

    /**
     * The receiver is registered first so no reply to commands sent below is missed. bindService
     * connects asynchronously, so registerTcpListener acts here only when the service is already
     * bound, for example on a later onStart; otherwise onServiceConnected attaches the listener.
     */
    private void register()
    {
        registerReceiver();
        bindTcpService();
        registerTcpListener();
        orientationTracker.enable();
        // Tells the camera the stream is ready again when an existing connection survived the
        // stop.
        sendStreamRequestIfReady();
    }

    /**
     * Called on every onStart but binds only once; the binding is kept through onStop and released
     * in onDestroy.
     */
    private void bindTcpService()
    {
        if (!serviceBound)
        {
            serviceBound = bindService(new Intent(this, TcpClientService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindTcpService()
    {
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Lists every action handled in streamReceiver; an action missing here never reaches its case.
     */
    private void registerReceiver()
    {
        if (!receiverRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("TCP_CLIENT_CONNECTION");
            intentFilter.addAction("HELLO_RESPONSE");
            intentFilter.addAction("LIST_CAMERA_PARAMS_IND");
            intentFilter.addAction("LIST_CAMERA_PARAMS");
            intentFilter.addAction("SET_PARAM");
            intentFilter.addAction("START_STREAM");
            intentFilter.addAction("STREAM_OFFER");
            intentFilter.addAction("ICE_CANDIDATE");
            intentFilter.addAction("PICTURE");
            intentFilter.addAction("START_VIDEO");
            intentFilter.addAction("START_VIDEO_IND");
            intentFilter.addAction("STOP_VIDEO");
            intentFilter.addAction("BATTERY_IND");
            intentFilter.addAction("MEMORY_IND");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("CAMERA_SET_TO_FOREGROUND");
            LocalBroadcastManager.getInstance(this).registerReceiver(streamReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver()
    {
        if (receiverRegistered)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(streamReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * No-op until the service is bound; onServiceConnected calls it again at that point.
     */
    private void registerTcpListener()
    {
        if (!tcpListenerRegistered && tcpService != null)
        {
            tcpService.getDownloads().addListener(downloadListener);
            tcpListenerRegistered = true;
        }
    }

    /**
     * Also needs the service, so onServiceDisconnected calls it before clearing tcpService.
     */
    private void unregisterTcpListener()
    {
        if (tcpListenerRegistered && tcpService != null)
        {
            tcpService.getDownloads().removeListener(downloadListener);
            tcpListenerRegistered = false;
        }
    }

    /**
     * Restores the state saved in the view models after a rebuild: a running recording shows the
     * timer, and a hidden button bar is hidden again and shifted by the bar height, on X in
     * landscape and on Y in portrait, matching where onSwipe leaves it.
     */
    private void setupLayout()
    {
        if (timerLayout != null && recording)
        {
            timerLayout.setVisibility(View.VISIBLE);
        }
        if (!remoteControlViewModel.isVisible())
        {
            buttonsLayout.setVisibility(View.GONE);
            moveViewsForOrientation(getResources().getDimension(R.dimen.live_btn_bar_height),
                    shootButton, buttonsLayout, timerLayout);
        }
        setupTimer();
        setupExposureSeekBar();
        setupSwipeArea();
        updateShootButtonImage();
    }

    /**
     * A new formatter per rebuild; updateTimerText(0, 900) shows "00:00:00" elapsed and "00:15:00"
     * left. The GMT zone keeps any local offset out of these durations.
     */
    private void setupTimer()
    {
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        updateTimerText(0, 900);
    }

    /**
     * Image mode reserves the button bar height and assumes a 3:2 frame; video reserves nothing
     * and assumes 16:9 until real frames arrive.
     */
    private void setupRenderer(boolean showProgressSpinner)
    {
        if (eglBase == null)
        {
            eglBase = EglBase.create();
        }
        captureRenderer.init(eglBase.getEglBaseContext());
        captureRenderer.setEnableHardwareScaler(false);
        float defaultAspectRatio;
        int reservedSize;
        if (remoteControlViewModel.requireMode() == ShootingMode.IMAGE)
        {
            defaultAspectRatio = 3f / 2f;
            reservedSize = (int) getResources().getDimension(R.dimen.live_btn_bar_height);
        }
        else
        {
            defaultAspectRatio = 16f / 9f;
            reservedSize = 0;
        }
        captureRenderer.setReservedSize(reservedSize);
        captureRenderer.setDefaultAspectRatio(defaultAspectRatio);
        if (showProgressSpinner)
        {
            showSpinner(true, 2000);
        }
        updateVideoView();
        // The first call creates the client; later rebuilds move an existing connection's output
        // to the new renderer. A client without a connection gets its sink when START_STREAM
        // creates the connection.
        if (peerConnectionClient == null)
        {
            peerConnectionClient = new PeerConnectionClient();
            peerConnectionClient.initialize(getApplicationContext(), eglBase.getEglBaseContext(), this);
        }
        else if (peerConnectionClient.hasPeerConnection())
        {
            peerConnectionClient.setRemoteSink(captureRenderer);
        }
        // The touch listener returns false, so the double-click listener still receives the same
        // events.
        captureRenderer.setOnTouchListener(this::onPreviewTouch);
        captureRenderer.setOnClickListener(new DoubleClickListener()
        {
            @Override
            void onSingleClick(View v)
            {
            }
            @Override
            void onDoubleClick(View v)
            {
                // A double tap recentres the marker in the view and sends 0.5, 0.5 as the focus
                // position.
                Size focusPointSize = getFocusPointSize();
                focusPointView.animate()
                        .x(v.getWidth() / 2f - focusPointSize.getWidth() / 2f)
                        .y(v.getHeight() / 2f - focusPointSize.getHeight() / 2f)
                        .setDuration(0).start();
                focusX = 0.5f;
                focusY = 0.5f;
                if (tcpService != null)
                {
                    tcpService.sendFocusPoint(focusX, focusY);
                }
            }
        });
        captureRenderer.addOnLayoutChangeListener(this::onLayoutChange);
    }

    /**
     * Closes the client before the renderer; an exception is logged and thrown on to the caller.
     */
    private void disconnectPeer()
    {
        try
        {
            if (peerConnectionClient != null)
            {
                Logger.debug("CameraStreamActivity", "Close peer connection client");
                peerConnectionClient.close();
                peerConnectionClient = null;
            }
            closeRenderer();
        }
        catch (Exception e)
        {
            Logger.exception("CameraStreamActivity", "Failed to disconnect: ", e);
            throw e;
        }
    }

    /**
     * Release is called only for an initialised renderer; setting the field to null makes later
     * calls skip it.
     */
    private void closeRenderer()
    {
        if (captureRenderer != null)
        {
            Logger.debug("CameraStreamActivity", "Close renderer");
            if (captureRenderer.isInitialized())
            {
                captureRenderer.clearImage();
                captureRenderer.release();
            }
            captureRenderer = null;
        }
    }

    /**
     * Frames are fitted without cropping; in portrait they are rotated 90 degrees, and in
     * landscape no rotation is set here.
     */
    private void updateVideoView()
    {
        Logger.debug("CameraStreamActivity", "updateVideoView");
        captureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        captureRenderer.setMirror(false);
        if (remoteControlViewModel.getOrientation() == Orientation.PORTRAIT)
        {
            captureRenderer.setForcedRotation(90);
        }
        captureRenderer.requestLayout();
    }

    /**
     * Sends only when a service is bound and a peer connection exists; called from register and
     * when the connection comes up.
     */
    private void sendStreamRequestIfReady()
    {
        if (tcpService != null && peerConnectionClient != null
                && peerConnectionClient.hasPeerConnection())
        {
            tcpService.sendStreamReady();
        }
    }

    // --- PeerConnectionEvents interface implementation ---

    @Override
    public void onLocalDescription(SessionDescription sessionDescription)
    {
        // Only the SDP text goes to the camera as the answer to its offer.
        Logger.debug("CameraStreamActivity", "OnLocalDescription");
        if (tcpService != null)
        {
            tcpService.sendAnswer(sessionDescription.description);
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate)
    {
        // Each local candidate is forwarded as found; without a bound service it is not sent.
        Logger.debug("CameraStreamActivity", "onIceCandidate");
        if (tcpService != null)
        {
            tcpService.sendIceCandidate(iceCandidate);
        }
    }

    @Override
    public void onIceDisconnected()
    {
        Logger.debug("CameraStreamActivity", "onIceDisconnected");
        // Posted to the UI thread because onConnectionLost changes views and shows a dialog.
        runOnUiThread(this::onConnectionLost);
    }

    @Override
    public void onConnected()
    {
        Logger.debug("CameraStreamActivity", "onIceConnected");
        // The readiness signal goes out as soon as the connection is up; the view update then runs
        // on the UI thread.
        sendStreamRequestIfReady();
        runOnUiThread(this::onCallConnected);
    }

    @Override
    public void onClosed()
    {
        Logger.debug("CameraStreamActivity", "onPeerConnectionClosed");
    }

    @Override
    public void onError(String description)
    {
        // Any peer connection error is shown as a lost connection.
        Logger.error("CameraStreamActivity", "onPeerConnectionError: " + description);
        runOnUiThread(() -> showErrorDialog("CONNECTION_LOST"));
    }

    private void onCallConnected()
    {
        Logger.info("CameraStreamActivity", "Call connected");
        // The client may have been closed between the event and this run on the UI thread; in that
        // case nothing is updated.
        if (peerConnectionClient == null)
        {
            Logger.warn("CameraStreamActivity", "Call is connected in closed or error state");
            return;
        }
        updateVideoView();
    }

    private void onConnectionLost()
    {
        disconnectPeer();
        showErrorDialog("CONNECTION_LOST");
    }

    /**
     * Called with 0 and 900 by setup and reset and by SecondsCountdownTimer while recording;
     * seconds are turned into milliseconds for Date, so 75 prints as 00:01:15.
     */
    private void updateTimerText(int secondsStart, int secondsEnd) {
        if (capturedTimeText == null || timeLeftText == null) return;

        capturedTimeText.setText(timeFormat.format(new Date(secondsStart * 1000L)));

        timeLeftText.setText(timeFormat.format(new Date(secondsEnd * 1000L)));
    }

    /**
     * Ignored while finishing; this keeps a late pairing event from showing a dialog on a closing
     * activity.
     */
    @Override
    public void onUnpaired() {
        if (isFinishing()) {
            return;
        }
        if (returningFromPreview) {
            Logger.debug("CameraStreamActivity", "NSD pairing lost -> finish");
            finish();
        } else {
            Logger.debug("CameraStreamActivity", "NSD pairing lost -> show dialog");
            showErrorDialog("CONNECTION_LOST");
        }
    }

    /**
     * Orientation and mode live in the view model, which survives recreation, so comparing the
     * stored orientation with the current one shows whether a rotation led here and the animations
     * should play.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug("CameraStreamActivity", "onCreate");
        // Immersive mode and the jump-cut rotation are set before any content view is inflated.
        new ImmersiveModeHelper(CameraStreamActivity.this).toggleImmersiveMode();
        setupWindowAnimation();
        returningFromPreview = false;
        mainHandler = new Handler(Looper.getMainLooper());
        thumbnailGenerator = new ThumbnailGenerator(this, this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        companion = Companion.getInstance();
        orientationTracker = new OrientationTracker(this);
        cameraViewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        Orientation currentOrientation = currentOrientation();
        remoteControlViewModel = new ViewModelProvider(this)
                .get(RemoteControlViewModel.class);
        Orientation oldOrientation = remoteControlViewModel.getOrientation();
        if (oldOrientation != null && oldOrientation != currentOrientation)
        {
            contentViewPending = true;
        }
        remoteControlViewModel.setOrientation(currentOrientation);
        // A fresh start without a camera report defaults to image mode so the first layout can be
        // chosen.
        if (remoteControlViewModel.getMode() == null)
        {
            remoteControlViewModel.setMode(ShootingMode.IMAGE);
        }
        // Always inflates here because currentLayoutId is still 0 in a new instance.
        updateContentView();
        FragmentManager fm = getSupportFragmentManager();
        fm.setFragmentResultListener(CameraStreamActivity.ERROR_REQUEST_KEY, this, fragmentResultListener);
        // The observer reports pairing changes back through this activity's Listener methods such
        // as onUnpaired.
        remoteControlViewModel.connectionState.observe(this,
                new NsdPairingObserver(this));
        // Rebuilds the preview thumbnail from the media kept by the previous instance.
        DeviceHolder deviceHolder = DeviceHolder.getInstance();
        mediaInfo = deviceHolder.getDevice();
        if (mediaInfo != null)
        {
            processThumbnail(mediaInfo.getFile());
        }
    }

    /**
     * Handles answers to the error dialogs: the neutral button opens help and finishes, a
     * START_STREAM or connection error finishes once answered, and other errors leave the stream
     * running.
     */
    private final FragmentResultListener fragmentResultListener = new FragmentResultListener()
    {

        @Override
        public void onFragmentResult(String requestKey, Bundle result)
        {
            Logger.debug(getLogTag(), "onFragmentResult(" + requestKey + ", " + result + ")");
            if (!CameraStreamActivity.ERROR_REQUEST_KEY.equals(requestKey))
            {
                return;
            }
            DialogResult dialogResult = ResultDialogFragment.getResultCode(result);
            if (DialogResult.NEUTRAL.equals(dialogResult))
            {
                Intent open = new Intent(CameraStreamActivity.this, HelpActivity.class);
                startActivity(open);
                finish();
            }
            else
            {
                // Results without a Bundle of extra data carry no error details and are ignored.
                Parcelable errorResult = ResultDialogFragment.getAdditionalResultData(result);
                if (!(errorResult instanceof Bundle))
                {
                    return;
                }
                Bundle args = (Bundle) errorResult;
                if ("START_STREAM".equals(getErrorAction(args)) || ConnectionErrorCodes
                        .isConnectionError(getErrorCase(args)))
                {
                    finish();
                }
            }
        }

        private String getErrorAction(Bundle args)
        {
            return (args != null) ? args.getString("ErrorAction") : null;
        }

        private String getErrorCase(Bundle args)
        {
            return (args != null) ? args.getString("ErrorCase") : null;
        }
    };

    /**
     * The media is stored first so a new instance can restore it. The peer connection and renderer
     * are closed before the EGL context they use is released.
     */
    @Override
    public void onDestroy()
    {
        DeviceHolder deviceHolder = DeviceHolder.getInstance();
        deviceHolder.setDevice(mediaInfo);
        orientationTracker.disable();
        unbindTcpService();
        disconnectPeer();
        if (eglBase != null)
        {
            eglBase.release();
            eglBase = null;
        }
        recycleThumbnail();
        DialogUtils.dismissDialogFragment(CameraStreamActivity.this, "error");
        thumbnailGenerator.release();
        if (sound != null)
        {
            sound.release();
        }
        // Clears any pending spinner hide, response timeout or tutor dismissal so none runs after
        // destruction.
        mainHandler.removeCallbacksAndMessages(null);
        resetRecordingTimer();
        super.onDestroy();
    }

    /**
     * A running recording is stopped before the screen is left, and the wait timer and timer
     * display are cleared, so a returning user sees an idle record button.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Logger.debug("CameraStreamActivity", "onPause");
        scheduleHideRunnable();
        // Without a bound service the recording flag stays set, since no stop command can be sent.
        if (recording && tcpService != null)
        {
            tcpService.stopVideo();
            shootButton.setImageResource(R.drawable.record);
            resetRecordingTimer();
        }
        stopWaitTimer();
        if (timerLayout != null)
        {
            timerLayout.clearAnimation();
            timerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.debug("CameraStreamActivity", "onResume");
        showVolumeTutorIfFirst();
    }

    /**
     * The renderer exists here only on a restart; on the first start it is set up later.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Logger.debug("CameraStreamActivity", "onStart");
        DialogUtils.hideSystemUi(CameraStreamActivity.this);
        if (captureRenderer != null)
        {
            captureRenderer.disableFpsReduction();
        }
        register();
    }

    /**
     * Video is paused and broadcasts stop, but the service stays bound until onDestroy.
     */
    @Override
    public void onStop()
    {
        Logger.debug("CameraStreamActivity", "onStop");
        if (captureRenderer != null)
        {
            captureRenderer.pauseVideo();
        }
        unregisterTcpListener();
        unregisterReceiver();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        DialogUtils.hideSystemUi(CameraStreamActivity.this);
    }

    protected String getLogTag()
    {
        return "CameraStreamActivity";
    }

    /**
     * The rotation requested by applyOrientation ends here, so the in-progress flag is cleared
     * first; the layout is rebuilt only when setOrientation reports a change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Logger.debug("CameraStreamActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        orientationChanging = false;
        final Orientation orientation = Orientation.fromConfiguration(newConfig.orientation);
        if (remoteControlViewModel.setOrientation(orientation))
        {
            Logger.debug("CameraStreamActivity", "Orientation changed: " + orientation);
            contentViewPending = true;
            updateContentView();
        }
    }

    /**
     * Views that are null in the current layout are skipped.
     */
    private void moveViewsForOrientation(float value, View ... views)
    {
        Orientation orientation = currentOrientation();
        for (View view : views)
        {
            if (view != null)
            {
                if (orientation == Orientation.LANDSCAPE)
                {
                    view.setTranslationX(value);
                }
                else
                {
                    view.setTranslationY(value);
                }
            }
        }
    }

    private Orientation currentOrientation()
    {
        return Orientation.fromConfiguration(getResources().getConfiguration().orientation);
    }

    /**
     * Each layout has its own generated binding class, so the layout id picks the class; all four
     * get cameraViewModel so the bound exposure, ISO, shutter and aperture fields appear. An
     * unknown id throws.
     */
    private void inflateContentView(int layoutId)
    {
        if (layoutId == R.layout.activity_camera_stream_video_port)
        {
            ActivityCameraStreamVideoPortBinding binding = DataBindingUtil.setContentView(this, layoutId);
            binding.setViewModel(cameraViewModel);
        }
        else if (layoutId == R.layout.activity_camera_stream_image_port)
        {
            ActivityCameraStreamImagePortBinding binding = DataBindingUtil.setContentView(this, layoutId);
            binding.setViewModel(cameraViewModel);
        }
        else if (layoutId == R.layout.activity_camera_stream_video_land)
        {
            ActivityCameraStreamVideoLandBinding binding = DataBindingUtil.setContentView(this, layoutId);
            binding.setViewModel(cameraViewModel);
        }
        else if (layoutId == R.layout.activity_camera_stream_image_land)
        {
            ActivityCameraStreamImageLandBinding binding = DataBindingUtil.setContentView(this, layoutId);
            binding.setViewModel(cameraViewModel);
        }
        else
        {
            throw new IllegalArgumentException("Unknown content view: " + layoutId);
        }
    }

    /**
     * Silent and vibrate ringer modes skip every camera sound.
     */
    private void playSound(int soundId)
    {
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {
            if (sound == null)
            {
                sound = new MediaActionSound();
            }
            sound.play(soundId);
        }
    }

    /**
     * Does nothing and returns false without a service or while cameraMode is 1. The previous
     * capture's file is deleted before the new capture, so the preview button never offers it.
     * showSpinner(false, 0) keeps the spinner until the PICTURE handler hides it.
     */
    private boolean takePicture()
    {
        // Checked before the mode test, so without a service nothing happens and false is
        // returned.
        if (tcpService != null)
        {
            if (cameraMode == 1)
            {
                Logger.debug("CameraStreamActivity", "Camera in not supported mode.");
                return false;
            }
            previewButton.setVisibility(View.GONE);
            if (mediaInfo != null)
            {
                FileUtils.deleteFileIfExists(mediaInfo.getFile());
                mediaInfo = null;
            }
            Logger.debug("CameraStreamActivity", "Focus on position:  X=" + focusX + " Y=" + focusY);
            tcpService.takePicture();
            playSound(MediaActionSound.SHUTTER_CLICK);
            // No hide delay is passed, so the spinner stays up until the PICTURE handler or the
            // timeout hides it.
            showSpinner(false, 0);
            return true;
        }
        return false;
    }

    /**
     * Starting only sends the command and starts the response wait; recording becomes true and the
     * start sound plays once START_VIDEO arrives. Stopping plays its sound at once and disables
     * the shutter until STOP_VIDEO or the timeout.
     */
    private void toggleVideoRecording()
    {
        if (!recording)
        {
            if (isDownloadOngoing())
            {
                Logger.debug("CameraStreamActivity", "Download ongoing -> prevent video recording");
                showErrorDialogForMode("CAUSE_DOWNLOAD_ONGOING", ShootingMode.VIDEO);
            }
            else if (tcpService != null)
            {
                tcpService.startVideo();
                startWaitTimer();
            }
        }
        else
        {
            playSound(MediaActionSound.STOP_VIDEO_RECORDING);
            if (tcpService != null)
            {
                tcpService.stopVideo();
                showSpinner(false, 0);
                // The previous file is removed along with the preview, because STOP_VIDEO brings
                // the new recording.
                shootButton.setEnabled(false);
                previewButton.setVisibility(View.GONE);
                if (mediaInfo != null)
                {
                    FileUtils.deleteFileIfExists(mediaInfo.getFile());
                    mediaInfo = null;
                }
                startWaitTimer();
            }
        }
    }

    /**
     * The window switches orientation without the system crossfade; onContentViewUpdated supplies
     * the rotation and fade animations instead.
     */
    private void setupWindowAnimation()
    {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        window.setAttributes(params);
    }

    /**
     * Turns a touch into camera focus fractions. Positions closer to an edge than half the marker
     * size snap to 0 or 1. Example in portrait with w=1080, h=1920 and a 295x190 marker: a touch
     * at (270, 960) gives focusX 960/1920 = 0.5 and focusY (1080-270)/1080 = 0.75.
     */
    private boolean onPreviewTouch(View view, MotionEvent motionEvent)
    {
        if (captureRenderer != null)
        {
            Size focusPointSize = getFocusPointSize();
            float halfFocusWidth = focusPointSize.getWidth() / 2f;
            float halfFocusHeight = focusPointSize.getHeight() / 2f;
            int touchX = Math.round(motionEvent.getX());
            int touchY = Math.round(motionEvent.getY());
            int w = captureRenderer.getWidth();
            int h = captureRenderer.getHeight();
            // In landscape the screen axes match the camera axes.
            if (currentOrientation() == Orientation.LANDSCAPE)
            {
                if (touchX < halfFocusWidth)
                {
                    focusX = 0f;
                }
                else if (touchX > w - halfFocusWidth)
                {
                    focusX = 1f;
                }
                else
                {
                    focusX = touchX / (float) w;
                }
                if (touchY < halfFocusHeight)
                {
                    focusY = 0f;
                }
                else if (touchY > h - halfFocusHeight)
                {
                    focusY = 1f;
                }
                else
                {
                    focusY = touchY / (float) h;
                }
            }
            else
            {
                // In portrait the frame is rotated, so camera X follows screen Y and camera Y runs
                // from right to left across screen X.
                if (touchY < halfFocusWidth)
                {
                    focusX = 0f;
                }
                else if (touchY > h - halfFocusWidth)
                {
                    focusX = 1f;
                }
                else
                {
                    focusX = touchY / (float) h;
                }
                if (touchX < halfFocusHeight)
                {
                    focusY = 1f;
                }
                else if (touchX > w - halfFocusHeight)
                {
                    focusY = 0f;
                }
                else
                {
                    focusY = (w - touchX) / (float) w;
                }
            }
            updateFocusPoint();
            // Every move updates the marker, but only the release sends the focus point to the
            // camera.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && tcpService != null)
            {
                tcpService.sendFocusPoint(focusX, focusY);
            }
        }
        // Returning false lets the double-click listener see the same touches.
        return false;
    }

    /**
     * Converts a fraction to a pixel center along one side and keeps the marker fully inside; e.g.
     * v=0.02, half=100, size=1000 gives 20, raised to 100.
     */
    private float clampFocus(float v, float half, float size)
    {
        float value = v * size;
        if (value < half)
        {
            value = half;
        }
        else if (value > size - half)
        {
            value = size - half;
        }
        return value;
    }

    /**
     * Skipped until the renderer has a size. Continuing the portrait example with left 0, right
     * 1080: estX 960 and estY 810 place the 190 x 295 marker at x = 1080 - 905 = 175 and y = top +
     * 812.5, centered on the touch.
     */
    private void updateFocusPoint()
    {
        Size previewSize = getPreviewSize();
        if (previewSize != null)
        {
            Size focusPointSize = getFocusPointSize();
            float halfFocusPointSizeWidth = focusPointSize.getWidth() / 2f;
            float halfFocusPointSizeHeight = focusPointSize.getHeight() / 2f;
            float estX = clampFocus(focusX, halfFocusPointSizeWidth, previewSize.getWidth());
            float estY = clampFocus(focusY, halfFocusPointSizeHeight, previewSize.getHeight());
            float x;
            float y;
            if (currentOrientation() == Orientation.LANDSCAPE)
            {
                x = captureRenderer.getLeft() + (estX - halfFocusPointSizeWidth);
                y = captureRenderer.getTop() + (estY - halfFocusPointSizeHeight);
            }
            else
            {
                x = captureRenderer.getRight() - (estY + halfFocusPointSizeHeight);
                y = captureRenderer.getTop() + (estX - halfFocusPointSizeWidth);
            }
            focusPointView.animate().x(x).y(y).setDuration(0).start();
        }
    }

    /**
     * Runs once per rebuild, after the first layout pass. The controls rotate from a quarter turn
     * to 0 so they seem to turn from the old orientation, and the overlay faded out by
     * startOrientationChange fades back in.
     */
    private void onContentViewUpdated()
    {
        Logger.debug("CameraStreamActivity", "onContentViewUpdated()");
        if (contentViewPending)
        {
            Orientation orientation = remoteControlViewModel.requireOrientation();
            ViewAnimatorBuilder fadeIn;
            switch (orientation)
            {
            case PORTRAIT:
                new ViewAnimatorBuilder()
                        .property("rotation", 90f, 0f, previewButton, exposureButton, closeLayout,
                                exposureLayout)
                        .duration(500)
                        .build()
                        .start();
                fadeIn = new ViewAnimatorBuilder()
                        .property("alpha", 0f, 1f, paramsLayout, indicatorsLayout, noCameraImage,
                                timerLayout);
                break;
            case LANDSCAPE:
                new ViewAnimatorBuilder()
                        .property("rotation", -90f, 0f, previewButton, exposureButton, closeLayout,
                                exposureLayout)
                        .duration(500)
                        .build()
                        .start();
                fadeIn = new ViewAnimatorBuilder()
                        .property("alpha", 0f, 1f, paramsLayout, indicatorsLayout, noCameraImage,
                                timerLayout);
                break;
            default:
                throw new IllegalStateException("Unknown orientation: " + orientation);
            }
            fadeIn.build().start();
        }
        // Cleared even without a rotation, so a later mode-only rebuild does not animate.
        contentViewPending = false;
        showVolumeTutorIfFirst();
    }

    /**
     * A renderer size change rescales and repositions the marker, but only while it is visible.
     */
    private void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (focusPointView != null && focusPointView.getVisibility() == View.VISIBLE)
        {
            updateFocusPointSize();
            updateFocusPoint();
        }
    }

    /**
     * Null until the renderer has been measured. In portrait width and height are swapped, so the
     * returned width always runs along the camera's X axis.
     */
    private Size getPreviewSize()
    {
        if (captureRenderer == null || captureRenderer.getWidth() == 0
                || captureRenderer.getHeight() == 0)
        {
            return null;
        }
        return currentOrientation() == Orientation.LANDSCAPE
                ? new Size(captureRenderer.getWidth(), captureRenderer.getHeight())
                : new Size(captureRenderer.getHeight(), captureRenderer.getWidth());
    }

    /**
     * The marker view is rotated with the frame in portrait, so its layout width and height are
     * swapped there.
     */
    private void updateFocusPointSize()
    {
        Size size = getFocusPointSize();
        ViewGroup.LayoutParams layoutParams = focusPointView.getLayoutParams();
        if (currentOrientation() == Orientation.LANDSCAPE)
        {
            layoutParams.width = size.getWidth();
            layoutParams.height = size.getHeight();
        }
        else
        {
            // Note: width and height swapped
            layoutParams.width = size.getHeight();
            layoutParams.height = size.getWidth();
        }
        focusPointView.setLayoutParams(layoutParams);
    }

    /**
     * Before the renderer is measured the fixed dimension resources are used. Otherwise the width
     * comes from the camera's ratio, or 0.154 of the preview width when no ratio was reported;
     * e.g. 1920 gives 295.
     */
    private Size getFocusPointSize()
    {
        Size previewSize = getPreviewSize();
        int width;
        int height;
        if (previewSize == null)
        {
            width = (int) getResources().getDimension(R.dimen.live_focus_point_width);
            height = (int) getResources().getDimension(R.dimen.live_focus_point_height);
        }
        else
        {
            if (focusWidthRatio == 0 || focusHeightRatio == 0)
            {
                // Default values
                width = (int) (previewSize.getWidth() * 0.154);
            }
            else
            {
                width = (int) (previewSize.getWidth() * focusWidthRatio);
            }
            // The height always follows the width at 0.647 of it, so a width of 295 gives 190.
            height = (int) (width * 0.647);
        }
        return new Size(width, height);
    }

    private static final String ERROR_REQUEST_KEY = "CameraStreamActivity.error_request_key";

    /**
     * Skipped when an error dialog is already showing, when there is no message, or after the
     * state is saved, since committing a fragment then throws.
     */
    private void showErrorFragment(String error, String action, ShootingMode mode)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (DialogUtils.isDialogShowing(this, "error")
                || error == null || fm.isStateSaved())
        {
            return;
        }
        ErrorDialogs.Builder builder = new ErrorDialogs.Builder(getResources())
                .setRequestKey(ERROR_REQUEST_KEY)
                .setErrorCase(error)
                .setErrorAction(action)
                .setMediaType(mode);
        DialogFragment fragment = builder.build();
        // Connection errors also blur the last frame behind the dialog and hide the shutter,
        // exposure bar and focus marker, because the stream can no longer be controlled.
        if (!ConnectionErrorCodes.isConnectionError(error))
        {
            fragment.show(fm, "error");
        }
        else
        {
            setBlurBitmap(companion.getLastFrame());
            fragment.show(fm, "error");
            noCameraImage.setVisibility(View.VISIBLE);
            if (timerLayout != null)
            {
                timerLayout.setVisibility(View.GONE);
            }
            shootButton.setVisibility(View.GONE);

            exposureSeekBar.setVisibility(View.GONE);
            exposureLayout.clearAnimation();
            exposureLayout.setVisibility(View.GONE);
            exposureButton.setBackgroundResource(0);
            focusPointView.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay fades out first and the orientation is requested only when the fade ends;
     * onConfigurationChanged then rebuilds the layout and clears the flag. A request for the
     * orientation already shown does nothing.
     */
    private void startOrientationChange(final Orientation orientation)
    {
        if (!orientationChanging)
        {
            if (orientation != currentOrientation())
            {
                orientationChanging = true;
                new ViewAnimatorBuilder()
                        .property("alpha", 1f, 0f, paramsLayout, indicatorsLayout, noCameraImage,
                                timerLayout)
                        .withEndAction(() -> applyOrientation(orientation))
                        .build()
                        .start();
            }
        }
        else
        {
            Logger.debug("CameraStreamActivity",
                    "startOrientationChange(" + orientation + ") ignored, previous change not done"
                            + " yet");
        }
    }

    /**
     * The activity is fixed to the camera's orientation rather than following the device sensor.
     */
    private void applyOrientation(Orientation orientation)
    {
        setRequestedOrientation(orientation == Orientation.LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Runs after each rebuild because the seek bar is a new view.
     */
    private void setupExposureSeekBar()
    {
        // Dots every 3 steps from 0 to 18 match camera exposures -9 to +9 after the shift of 9.
        exposureSeekBar.setDots(new int[] {0, 3, 6, 9, 12, 15, 18});
        exposureSeekBar.resetDot();
        exposureSeekBar.centerDot();
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Every change, including ones made in code, updates the view model so the bound
                // value follows the thumb.
                cameraViewModel.setExposureProgress(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (tcpService != null)
                {
                    // Sent once on release; e.g. progress 12 becomes +3.
                    int progress = cameraViewModel.exposureProgress.get();
                    progress -= 9;
                    tcpService.sendExposure(progress);
                }
            }
        });
        // Reopens the bar after a rebuild when it was open before, since the busy flag is kept in
        // the view model.
        if (remoteControlViewModel.isBusy() && exposureLayout.getVisibility() == View.GONE)
        {
            showExposureBar();
        }
    }

    /**
     * No media means no preview. During a download the preview is allowed only when no active URL
     * is known or that URL is the media's own.
     */
    private boolean isPreviewAvailable()
    {
        if (mediaInfo == null)
        {
            return false;
        }
        if (isDownloadOngoing())
        {
            String fileUrl = mediaInfo.getUrl();
            String downloadUrl = getDownloadUrl();
            if (downloadUrl != null && !downloadUrl.equals(fileUrl))
            {
                Logger.debug("CameraStreamActivity",
                        "Preview not available: " + "media=" + fileUrl + ", downloading="
                                + downloadUrl);
                return false;
            }
        }
        return true;
    }

    /**
     * True when any download is queued or running on the bound service; false without a service.
     */
    private boolean isDownloadOngoing()
    {
        return tcpService != null && tcpService.getDownloads().hasDownloads();
    }

    /**
     * Null without a service or without an active download.
     */
    private String getDownloadUrl()
    {
        URL url = tcpService != null ? tcpService.getDownloads().getActiveUrl() : null;
        return url != null ? url.toString() : null;
    }

    private void showErrorDialogForMode(String err, ShootingMode mode)
    {
        showErrorFragment(err, /*action=*/ null, mode);
    }

    private void showErrorDialog(String errorId)
    {
        showErrorFragment(errorId, /*action=*/ null, /*mode=*/ null);
    }

    /**
     * The focus marker is hidden and any pending hide is cancelled. With a hideDelay of 0 the
     * spinner stays until scheduleHideRunnable or a later delayed hide.
     */
    private void showSpinner(boolean showBlackScreen, int hideDelay)
    {
        if (focusPointView != null)
        {
            focusPointView.setVisibility(View.GONE);
        }
        mainHandler.removeCallbacks(hideRunnable);
        progressSpinner.setVisibility(View.VISIBLE);
        blackScreen.setVisibility(showBlackScreen
                ? View.VISIBLE
                : View.GONE);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new LinearInterpolator());
        progressSpinner.startAnimation(rotation);
        if (hideDelay > 0)
        {
            postHideRunnable(hideDelay);
        }
    }

    /**
     * Undoes showSpinner and lets the focus marker return if the other conditions allow it.
     */
    private final Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            progressSpinner.clearAnimation();
            progressSpinner.setVisibility(View.GONE);
            blackScreen.setVisibility(View.GONE);
            updateFocusPointVisibility();
        }
    };

    /**
     * The size is refreshed only when the marker is shown.
     */
    private void updateFocusPointVisibility()
    {
        focusPointView.setVisibility(shouldShowFocusPoint()
                ? View.VISIBLE
                : View.GONE);
        if (shouldShowFocusPoint())
        {
            updateFocusPointSize();
        }
    }

    /**
     * The marker shows only when the exposure bar is not visible, the spinner is not visible and
     * the camera reports a focus point; missing views count as not visible.
     */
    private boolean shouldShowFocusPoint()
    {
        return (exposureSeekBar == null
                || exposureSeekBar.getVisibility() != View.VISIBLE)
                        && (progressSpinner == null
                                || progressSpinner.getVisibility() != View.VISIBLE)
                        && focusVisible;
    }

    /**
     * The 75 000 ms wait is restarted on every call, so only the latest capture or recording
     * command is timed.
     */
    private void startWaitTimer()
    {
        Logger.debug("CameraStreamActivity", "startWaitTimerForImageOrVideoResponse");
        mainHandler.removeCallbacks(waitTimeoutRunnable);
        mainHandler.postDelayed(waitTimeoutRunnable, 75 * 1000);
    }

    /**
     * Also re-enables the shutter that onShootTouch or toggleVideoRecording disabled.
     */
    private void stopWaitTimer() {
        Logger.debug("CameraStreamActivity", "stopWaitTimerForImageOrVideoResponse");
        mainHandler.removeCallbacks(waitTimeoutRunnable);
        shootButton.setEnabled(true);
    }

    /**
     * When no reply arrives in time the spinner is hidden, the cause message for code 11 is shown
     * for the current mode and the shutter is enabled again.
     */
    private final Runnable waitTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.debug("CameraStreamActivity", "Wait timer for image or video response expired");
            scheduleHideRunnable();
            String waitTimeout = DialogUtils.getCauseMessage(11);
            showErrorDialogForMode(waitTimeout, remoteControlViewModel.requireMode());
            shootButton.setEnabled(true);
        }
    };

    /**
     * The bar state is stored in the view model so setupLayout can restore it after a rebuild.
     */
    private void hideButtons()
    {
        buttonsLayout.setVisibility(View.GONE);
        remoteControlViewModel.setVisible(false);
    }

    private void showButtons()
    {
        buttonsLayout.setVisibility(View.VISIBLE);
        remoteControlViewModel.setVisible(true);
    }

    /**
     * Returns null when the device and display rotations disagree, and the preview then opens
     * without a shared-element transition.
     */
    private ActivityOptionsCompat getTransitionOptions()
    {
        ActivityOptionsCompat transition = null;
        if (isCameraRotationAligned())
        {
            View previewButton = findViewById(R.id.previewButton);
            View btnBarLayout = findViewById(R.id.buttonsLayout);
            String previewTransitionName = "activity_image_transition";
            previewButton.setTransitionName(previewTransitionName);
            String buttonsLayoutTransitionName = "activity_buttonslayout_transition";
            btnBarLayout.setTransitionName(buttonsLayoutTransitionName);
            transition = ActivityOptionsCompat.makeSceneTransitionAnimation(CameraStreamActivity.this,
                    Pair.create(previewButton, previewTransitionName),
                    Pair.create(btnBarLayout, buttonsLayoutTransitionName));
        }
        return transition;
    }

    /**
     * Aligned when the device angle and display rotation differ by 0 or 180; e.g. 180 and 0 give
     * 180 and true, 90 and 0 give 90 and false. An unknown device angle counts as not aligned.
     */
    private boolean isCameraRotationAligned()
    {
        int rotation = orientationTracker.getLastOrientation();
        if (rotation != OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            rotation = Math.abs(rotation - DisplayUtils.getRotationDegrees(this));
            if (rotation == 0 || rotation == 180)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults apply when the camera omits the extra: 900 seconds left and 0 recorded.
     */
    private int getMaxTimeLeft(Intent intent) {
        return intent.getIntExtra("MAX_TIME_LEFT_FOR_VIDEO_REC", 900);
    }

    private int getRecordedTime(Intent intent) {
        return intent.getIntExtra("RECORDED_TIME", 0);
    }

    /**
     * These helpers hand the raw extras to ValueFormatter; callers treat an empty result as
     * nothing to update.
     */
    private String getIsoText(Intent intent) {
        return ValueFormatter.formatIso(this, intent.getStringExtra("ISO_VALUE"));
    }

    private String getShutterSpeedText(Intent intent) {
        return ValueFormatter.formatShutterSpeed(this, intent.getStringExtra("SHUTTER_SPEED_VALUE"));
    }

    private String getApertureText(Intent intent) {
        return ValueFormatter.formatAperture(this, intent.getStringExtra("APERTURE_VALUE"));
    }

    /**
     * Reached for the reply to startVideo and for indications of a recording already running.
     */
    private void onVideoStarted(Intent intent)
    {
        int causeCode = intent.getIntExtra("CAUSE_CODE", -1);
        String causeMessage = DialogUtils.getCauseMessage(causeCode);
        shootButton.clearColorFilter();
        if (causeCode == 0)
        {
            Logger.debug("CameraStreamActivity", "Video started: " + intent.getAction());
            shootButton.setImageResource(R.drawable.remotecontrol_button_shutterkey_stop);
            if (timerLayout != null)
            {
                timerLayout.setVisibility(View.VISIBLE);
            }

            int maxTimeLeftSeconds = getMaxTimeLeft(intent);
            int capturedTimeSeconds = getRecordedTime(intent);
            // Only the default 900-second limit is reduced by the time already recorded; e.g. 120
            // recorded gives 780 left, while a limit of 600 with 120 recorded is kept as 600.
            if (capturedTimeSeconds > 0 && maxTimeLeftSeconds == 900
                    && capturedTimeSeconds < maxTimeLeftSeconds)
            {
                // To show properly time left in countdown
                maxTimeLeftSeconds = maxTimeLeftSeconds - capturedTimeSeconds;
            }

            // The start sound plays only for a new recording, not when an indication reports one
            // that is already running.
            if (!recording && capturedTimeSeconds == 0)
            {
                playSound(MediaActionSound.START_VIDEO_RECORDING);
            }
            startRecordingTimer(capturedTimeSeconds, maxTimeLeftSeconds);
        }
        else
        {
            Logger.warn("CameraStreamActivity", intent.getAction() + " fail with reason: "
                    + causeMessage);
            showErrorDialogForMode(causeMessage, ShootingMode.VIDEO);
        }
    }

    /**
     * The previous countdown is cancelled and the display updated before the new timer starts, so
     * the times never pause between them.
     */
    private void startRecordingTimer(int capturedTimeSeconds, int timeLeftSeconds)
    {
        recording = true;
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
        }
        updateTimerText(capturedTimeSeconds, timeLeftSeconds);
        countdownTimer = new SecondsCountdownTimer(this::updateTimerText, capturedTimeSeconds, timeLeftSeconds);
        countdownTimer.start();
    }

    /**
     * Also shows the idle times "00:00:00" and "00:15:00".
     */
    private void resetRecordingTimer()
    {
        recording = false;
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
        }
        updateTimerText(0, 900);
    }

    /**
     * The marker is hidden when the state is NONE, the renderer is gone or any value is missing.
     * Values are parsed with Float.parseFloat, which throws on text that is not a number.
     */
    private void applyFocusPoint(String valueX, String valueY,
            String valueWidth, String valueHeight, String valueFocusState)
    {
        FocusState focusState = FocusState.fromString(valueFocusState);
        if (focusState == FocusState.NONE
                || captureRenderer == null
                || TextUtils.isEmpty(valueX)
                || TextUtils.isEmpty(valueY)
                || TextUtils.isEmpty(valueWidth)
                || TextUtils.isEmpty(valueHeight))
        {
            focusVisible = false;
            focusPointView.setVisibility(View.GONE);
        }
        else
        {
            Logger.debug("CameraStreamActivity", "Focus state: " + focusState);
            Logger.debug("CameraStreamActivity", "Focus X: " + valueX);
            Logger.debug("CameraStreamActivity", "Focus Y: " + valueY);
            focusX = Float.parseFloat(valueX);
            focusY = Float.parseFloat(valueY);
            focusWidthRatio = Float.parseFloat(valueWidth);
            focusHeightRatio = Float.parseFloat(valueHeight);
            focusPointView.setState(focusState);
            focusVisible = true;
            updateFocusPointVisibility();
            updateFocusPoint();
        }
    }

    /**
     * Called from onResume and after each rebuild; the tag lookup keeps a second tutor from being
     * added. The shown flag is written only at dismissal, so if the activity is destroyed within
     * the 5 seconds the tutor shows again next time.
     */
    private void showVolumeTutorIfFirst()
    {
        FragmentManager fm = getSupportFragmentManager();
        final SharedPreferences preferences =
                getSharedPreferences("first_stream", MODE_PRIVATE);
        if (preferences.getBoolean("first_stream", true))
        {
            if (fm.findFragmentByTag("volume_tutor") == null)
            {
                Logger.debug("CameraStreamActivity", "Show volume tutor fragment");
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragmentContainer, new VolumeTutorFragment(),
                                "volume_tutor")
                        .commit();
                mainHandler.postDelayed(
                        () -> dismissVolumeTutor(preferences),
                        5000);
            }
        }
    }

    /**
     * The flag is saved even when removeFragment skipped the removal because the state was saved.
     */
    private void dismissVolumeTutor(SharedPreferences preferences)
    {
        removeFragment("volume_tutor");
        preferences.edit().putBoolean("first_stream", false).apply();
    }

    /**
     * Removing a fragment after the state is saved would throw, so the removal is skipped and
     * logged instead.
     */
    private void removeFragment(String tag)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved())
        {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null)
            {
                Logger.debug("CameraStreamActivity", "removeFragment(" + tag + ")");
                fm.beginTransaction()
                        .remove(fragment)
                        .commit();
            }
        }
        else
        {
            Logger.warn("CameraStreamActivity",
                    "FragmentManager's state saved, ignore remove: " + tag);
        }
    }

    private void setBlurBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            showBlurImage(bitmap);
        }
        else
        {
            Logger.debug("CameraStreamActivity", "Bitmap is null");
        }
    }

    /**
     * Blurs the frame asynchronously with radius 11 and sampling 1 into the blur view and makes
     * that view visible.
     */
    private void showBlurImage(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            ImageView blurImage = findViewById(R.id.blurImage);
            Blurry.with(this).async()
                    .radius(11)
                    .sampling(1)
                    .from(bitmap)
                    .into(blurImage);
            blurImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null thumbnail hides the preview button. The old bitmap is recycled only after the button
     * shows the new image, so the view never draws a recycled bitmap.
     */
    @Override
    public void onThumbnailReady(Bitmap thumbnail)
    {
        if (thumbnail != null)
        {
            Logger.debug("CameraStreamActivity", "Update thumbnail");
            previewButton.setImageBitmap(thumbnail);
            previewButton.setVisibility(View.VISIBLE);
        }
        else
        {
            Logger.warn("CameraStreamActivity", "Failed to process thumbnail");
            previewButton.setImageResource(android.R.color.transparent);
            previewButton.setVisibility(View.GONE);
        }
        if (thumbnailBitmap != null)
        {
            thumbnailBitmap.recycle();
        }
        thumbnailBitmap = thumbnail;
    }

    /**
     * The spinner is hidden first. If the request cannot start, the button is hidden and
     * onThumbnailReady is not expected.
     */
    private void processThumbnail(File file)
    {
        scheduleHideRunnable();
        if (thumbnailGenerator.request(file))
        {
            Logger.debug("CameraStreamActivity", "Process thumbnail: " + file.getAbsolutePath());
        }
        else
        {
            Logger.warn("CameraStreamActivity",
                    "Failed to start processing thumbnail: " + file.getAbsolutePath());
            previewButton.setVisibility(View.GONE);
        }
    }

    private void scheduleHideRunnable()
    {
        postHideRunnable(0);
    }

    /**
     * Removing first keeps at most one hide pending, and a new delay replaces the old one.
     */
    private void postHideRunnable(int delayMillis)
    {
        mainHandler.removeCallbacks(hideRunnable);
        mainHandler.postDelayed(hideRunnable, delayMillis);
    }

    /**
     * Also sets the field to null, so a later onThumbnailReady does not recycle the bitmap a
     * second time.
     */
    private void recycleThumbnail()
    {
        if (thumbnailBitmap != null)
        {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }
    }

    private void finishIfNeeded()
    {
        if (shouldFinish())
        {
            finish();
        }
    }

    /**
     * The activity stays open while the camera is in the foreground or while any download runs.
     */
    private boolean shouldFinish()
    {
        return !cameraInForeground && !isDownloadOngoing();
    }

    /**
     * Layouts without a swipe area get no swipe handling, and the button bar cannot then be slid
     * in or out.
     */
    private void setupSwipeArea()
    {
        View swipeLayout = findViewById(R.id.swipeLayout);
        if (swipeLayout != null)
        {
            new SwipeTouchListener(swipeLayout,
                    this::onSwipe);
        }
    }

    /**
     * Opens the preview with the current media; the flag is set after launching and cleared in
     * onActivityResult.
     */
    private void openPreview() {
        Intent intent = new Intent(CameraStreamActivity.this, PreviewActivity.class);
        intent.putExtra("MEDIA_INFO", mediaInfo);
        activityResultLauncher.launch(intent, getTransitionOptions());
        returningFromPreview = true;
    }

    /**
     * Declared before the launcher because field initializers run in order, and registration must
     * happen before the activity starts, which field initialization satisfies.
     */
    private final ActivityResultCallback<ActivityResult> activityResultCallback =
            this::onActivityResult;
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResultCallback);

    /**
     * Accepts RESULT_OK and 1 as result codes. An empty ErrorCase finishes if nothing keeps the
     * activity open, otherwise takes the preview's media, which may be null or deleted and then
     * hides the button. A connection error finishes; other errors are only logged.
     */
    private void onActivityResult(ActivityResult result)
    {
        returningFromPreview = false;
        if (isFinishing())
        {
            return;
        }
        int resultCode = result.getResultCode();
        Intent resultData = result.getData();
        Logger.debug("CameraStreamActivity", "onActivityResult(resultCode=" + resultCode + ")");
        if (resultData == null || resultCode != RESULT_OK && resultCode != 1) {
            return;
        }

        if (resultData.hasExtra("EXTRA_CAMERA_APP_IN_FOREGROUND"))
        {
            cameraInForeground = resultData
                    .getBooleanExtra("EXTRA_CAMERA_APP_IN_FOREGROUND", false);
        }

        String errorId = resultData.getStringExtra("ErrorCase");
        if (TextUtils.isEmpty(errorId))
        {
            if (shouldFinish())
            {
                finish();
                return;
            }
            mediaInfo = resultData.getParcelableExtra("MEDIA_INFO");
            updateButtons();
        }
        else if (ConnectionErrorCodes.isConnectionError(errorId))
        {
            Logger.debug("CameraStreamActivity", "Blur error detected: " + errorId);
            finish();
        }
        else
        {
            Logger.debug("CameraStreamActivity", "Error detected: " + errorId);
        }
    }

    /**
     * Listeners are set again on every call because rebuilds replace the buttons. The preview
     * button shows only with media that is present, not deleted and has a thumbnail.
     */
    private void updateButtons()
    {
        Logger.debug("CameraStreamActivity", "update buttons");
        setupPreviewButton();
        setupExposureButton();
        setupCloseButton();

        if (mediaInfo == null || mediaInfo.isDeleted()
                || thumbnailBitmap == null)
        {
            previewButton.setVisibility(View.GONE);
            return;
        }

        previewButton.setImageBitmap(thumbnailBitmap);
        previewButton.setVisibility(View.VISIBLE);
    }

    // Slides the button bar in or out depending on orientation and swipe direction
    private void onSwipe(View view, SwipeTouchListener.Direction swipeDirection) {
        // Only four cases animate: landscape right to left or portrait bottom to top while the bar
        // is hidden, and the reverse swipes while it is visible. Showing sets the visible flag at
        // the start of the slide; hiding closes the exposure bar at the start and clears the flag
        // at the end.
        Orientation orientation = currentOrientation();
        float barHeight = getResources().getDimension(R.dimen.live_btn_bar_height);
        ViewAnimatorBuilder animator;
        if (orientation == Orientation.LANDSCAPE
                && swipeDirection == SwipeTouchListener.Direction.RIGHT_TO_LEFT
                && buttonsLayout.getVisibility() == View.GONE)
        {
            animator = new ViewAnimatorBuilder()
                    .property("translationX", barHeight, 0f, buttonsLayout, shootButton, timerLayout)
                    .withStartAction(this::showButtons);
        }
        else if (orientation == Orientation.LANDSCAPE
                && swipeDirection == SwipeTouchListener.Direction.LEFT_TO_RIGHT
                && buttonsLayout.getVisibility() == View.VISIBLE)
        {
            animator = new ViewAnimatorBuilder()
                    .property("translationX", 0f, barHeight, buttonsLayout, shootButton, timerLayout)
                    .withStartAction(this::hideExposureIfVisible)
                    .withEndAction(this::hideButtons);
        }
        else if (orientation == Orientation.PORTRAIT
                && swipeDirection == SwipeTouchListener.Direction.TOP_TO_BOTTOM
                && buttonsLayout.getVisibility() == View.VISIBLE)
        {
            animator = new ViewAnimatorBuilder()
                    .property("translationY", 0f, barHeight, buttonsLayout, shootButton, timerLayout)
                    .withStartAction(this::hideExposureIfVisible)
                    .withEndAction(this::hideButtons);
        }
        else if (orientation == Orientation.PORTRAIT
                && swipeDirection == SwipeTouchListener.Direction.BOTTOM_TO_TOP
                && buttonsLayout.getVisibility() == View.GONE)
        {
            animator = new ViewAnimatorBuilder()
                    .property("translationY", barHeight, 0f, buttonsLayout, shootButton, timerLayout)
                    .withStartAction(this::showButtons);
        }
        else
        {
            return;
        }
        animator.build().start();
    }

    /**
     * Closing the exposure bar also clears the busy flag and may show the focus marker again.
     */
    private void hideExposureIfVisible() {
        if(exposureSeekBar.getVisibility() == View.VISIBLE) {
            hideExposureBar();
        }
    }
}
