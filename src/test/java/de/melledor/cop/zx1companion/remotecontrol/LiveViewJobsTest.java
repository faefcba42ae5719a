/*
 * Exercises the live view screen against a paired CameraStandIn. pair reports Wi-Fi, has the
 * camera's heartbeat pair, waits for Companion and returns the TcpClientService from the host.
 * openLiveView opens home, taps its live view button and waits until the ISO text is filled in.
 * Most tests go through open, which runs these steps in that order. The battery, memory and error
 * tests put files or battery values on the camera before pairing, so the first parameters already
 * include them.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.Companion;
import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.messaging.TcpClientService;
import standin.CameraStandIn;

/**
 * Live view and remote control, from home's live view button, with the camera stand-in paired.
 * The phone is held as the camera reports itself, in landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LiveViewJobsTest {
    private final AppHost host = new AppHost();
    private CameraStandIn camera;
    /**
     * Kept so a test can check that closing the screen disconnected it.
     */
    private TcpClientService tcp;
    private Activity stream;

    /**
     * Pairs the camera; the message link connects once paired.
     */
    static TcpClientService pair(AppHost host, CameraStandIn camera) throws Exception {
        host.wifiAvailable();
        camera.heartbeat().pair();
        host.idleUntil(() -> Companion.getInstance().isPaired());
        return host.provide(TcpClientService.class);
    }

    /**
     * Opens home and its live view, and waits for the camera's parameters.
     */
    static Activity openLiveView(AppHost host) throws Exception {
        Activity home = host.start(new Intent(host.app, HomeScreenActivity.class));
        host.click(home, R.id.liveViewButton);
        Activity stream = host.next(home);
        // The ISO text stays empty until the camera's parameters arrive, so a non-empty value
        // marks the screen as ready.
        host.idleUntil(() -> text(stream, R.id.isoValue).length() > 0);
        return stream;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // dispatchTouchEvent goes through the view's touch listeners as a real touch would, unlike
        // a direct onTouchEvent call; the event is recycled once dispatched.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(AppHost host, Activity screen, int id) {
        View view = screen.findViewById(id);
        // Down then up at (1, 1), just inside the view's top-left corner.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        // Lets the work started by the tap run before the caller checks.
        host.idle();
    }

    private void open() throws Exception {
        camera = CameraStandIn.start(host.app);
        tcp = pair(host, camera);
        stream = openLiveView(host);
    }

    @After
    public void stop() {
        // The host stops before the camera; camera is null when a test fails before starting it.
        host.stop();
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void helloThenTheCameraParametersAreShown() throws Exception {
        open();
        assertEquals("ISO 800", text(stream, R.id.isoValue));
        assertEquals("1/125", text(stream, R.id.shutterValue));
        assertEquals("F2.8", text(stream, R.id.apertureValue));
    }

    @Test
    public void theStreamStartsThroughOfferAndAnswerThenIsReady() throws Exception {
        open();
        // Waits for the camera to see the stream start; a=recvonly is the SDP attribute for a side
        // that only receives media.
        host.idleUntil(() -> camera.messages.isStreaming());
        assertTrue(camera.messages.getAnswer().contains("a=recvonly"));
    }

    @Test
    public void aPictureShowsItsThumbnailOnThePreviewButton() throws Exception {
        open();
        View preview = stream.findViewById(R.id.previewButton);
        tap(host, stream, R.id.shooter);
        host.idleUntil(() -> preview.getVisibility() == View.VISIBLE);
        // Exactly one item on the camera: the tap took one picture.
        assertEquals(1, camera.items.list().size());
        assertNotNull(((ImageView) preview).getDrawable()); // the thumbnail
    }

    @Test
    public void aReleaseThatSendsNoPictureLeavesTheShutterReady() throws Exception {
        open();
        ReflectionHelpers.setField(stream, "cameraMode", 1); // a mode without pictures
        tap(host, stream, R.id.shooter);
        // The shutter must be enabled again straight after the tap, with no reply to wait for.
        assertTrue(stream.findViewById(R.id.shooter).isEnabled());
    }

    @Test
    public void aVideoStartsAndStopsWithTheTimer() throws Exception {
        open();
        camera.messages.setShootingMode("VIDEO");
        // Waits until the screen has a timerLayout, which appears once the switch to video mode
        // reaches it.
        host.idleUntil(() -> stream.findViewById(R.id.timerLayout) != null);
        tap(host, stream, R.id.shooter);
        host.idleUntil(() -> stream.findViewById(R.id.timerLayout).getVisibility() == View.VISIBLE);
        host.idleFor(Duration.ofSeconds(3));
        // Three seconds of idle move the timer to 00:00:03.
        assertEquals("00:00:03", text(stream, R.id.capturedTime));
        tap(host, stream, R.id.shooter);
        host.idleUntil(() -> stream.findViewById(R.id.timerLayout).getVisibility() == View.GONE
                && stream.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE);
        // The item the camera holds is the recorded video.
        assertTrue(camera.items.list().get(0).isVideo());
    }

    @Test
    public void exposureFromTheSeekBarAndFocusFromATapAndADoubleTap() throws Exception {
        open();
        host.click(stream, R.id.exposureBtn);
        CustomSeekBar bar = stream.findViewById(R.id.exposureSeekBar);
        // Down in the middle, then a move to the far right and top, which is the maximum end
        // whether the bar runs horizontally or vertically counting from the bottom.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, 1);
        // The largest exposure shows as ISO 6400 and +3.0.
        host.idleUntil(() -> text(stream, R.id.isoValue).equals("ISO 6400"));
        assertEquals("+3.0", text(stream, R.id.exposureValue));

        host.click(stream, R.id.exposureBtn);
        host.idleFor(Duration.ofSeconds(2)); // the stream start's spinner goes
        View video = stream.findViewById(R.id.remote_video_view);
        // A single tap a quarter of the way across and down should set the focus point's x to
        // about 0.25, within 0.01.
        touch(video, MotionEvent.ACTION_DOWN, video.getWidth() / 4f, video.getHeight() / 4f);
        touch(video, MotionEvent.ACTION_UP, video.getWidth() / 4f, video.getHeight() / 4f);
        host.idleUntil(() -> Math.abs(camera.messages.getFocusPoint()[0] - 0.25f) < 0.01f);
        assertEquals(View.VISIBLE, stream.findViewById(R.id.focusPoint).getVisibility());
        // Two clicks in a row count as a double tap, which puts the focus back at the centre, 0.5
        // by 0.5.
        video.performClick();
        video.performClick();
        host.idleUntil(() -> camera.messages.getFocusPoint()[0] == 0.5f);
        assertEquals(0.5f, camera.messages.getFocusPoint()[1], 0);
    }

    @Test
    public void batteryAndMemoryIndicationsShow() throws Exception {
        camera = CameraStandIn.start(host.app);
        // 4 × 1024 × 1024 − 200 × 1024 is 3,989,504 bytes, put on the camera before pairing so the
        // first report includes it.
        camera.items.add("BIG.MP4", new byte[4 * 1024 * 1024 - 200 * 1024]);
        // The battery is set to 8 with the second argument false, also before pairing.
        camera.messages.setBattery(8, false);
        tcp = pair(host, camera);
        stream = openLiveView(host);
        assertEquals("8%", text(stream, R.id.battery));
        assertEquals(View.VISIBLE, stream.findViewById(R.id.memory).getVisibility());
        assertEquals("Memory: 4%", text(stream, R.id.memory));
    }

    @Test
    public void anErrorCauseShowsItsDialogAndCloseDisconnects() throws Exception {
        camera = CameraStandIn.start(host.app);
        // A file of 4 × 1024 × 1024 = 4,194,304 bytes makes the camera answer the shutter with its
        // not-enough-memory cause.
        camera.items.add("FULL.MP4", new byte[4 * 1024 * 1024]);
        tcp = pair(host, camera);
        stream = openLiveView(host);
        tap(host, stream, R.id.shooter);
        FragmentManager fragments = ((FragmentActivity) stream).getSupportFragmentManager();
        host.idleUntil(() -> fragments.findFragmentByTag("error") != null);
        TextView message = ((DialogFragment) fragments.findFragmentByTag("error")).requireDialog().findViewById(android.R.id.message);
        assertEquals(stream.getString(R.string.cause_not_enough_memory_text), message.getText().toString());

        // Closing finishes the screen and must also disconnect the TCP service.
        host.click(stream, R.id.closeLayout);
        assertTrue(stream.isFinishing());
        assertFalse(tcp.isConnected());
    }

    @Test
    public void aWebRtcErrorFromItsOwnThreadShowsTheNoConnectionDialog() throws Exception {
        open();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // onError is called from a new thread, off the main looper.
        Thread webRtc = new Thread(() -> ((CameraStreamActivity) stream).onError("bad offer"));
        // Any exception thrown on that thread is stored here instead of escaping, and it must stay
        // null.
        webRtc.setUncaughtExceptionHandler((thread, error) -> thrown.set(error));
        webRtc.start();
        webRtc.join();
        // Runs what onError posted to the main thread, including the dialog, before the checks.
        host.idle();
        assertNull(thrown.get());
        DialogFragment error = (DialogFragment) ((FragmentActivity) stream).getSupportFragmentManager().findFragmentByTag("error");
        TextView title = error.requireDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(stream.getString(R.string.error_no_connection), title.getText().toString());
        // The shutter is hidden while the no-connection dialog is shown.
        assertEquals(View.GONE, stream.findViewById(R.id.shooter).getVisibility());
    }
}
