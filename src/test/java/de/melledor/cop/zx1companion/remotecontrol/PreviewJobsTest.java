/*
 * Covers the preview screen that opens from the live view's preview button after a picture is
 * taken, against a camera started by CameraStandIn. Before each test, the camera is paired with
 * LiveViewJobsTest's helpers, the live view is opened, the shutter is tapped, and the preview
 * button is clicked once it becomes visible. The started intent and the preview activity are then
 * kept for the tests. The tests check the thumbnail shown at first, a download into MediaStore
 * with its progress dialog and notification, a confirmed and a failed delete, and the item being
 * handed back to the live view on back. All tests run in landscape.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.time.Duration;

import app.core.MediaInfo;
import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.R;
import standin.CameraStandIn;

/**
 * The preview of the last picture, opened from the live view's preview button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PreviewJobsTest {
    private final AppHost host = new AppHost();
    private CameraStandIn camera;
    private Activity stream;
    private Intent previewIntent;
    private Activity preview;

    /**
     * Screens get their own contexts, on the display, as on a phone (the preview sizes the
     * picture to the display).
     */
    @BeforeClass
    public static void screensOnTheDisplay() {
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @AfterClass
    public static void plainScreens() {
        // Cleared after the class, so later test classes in the same run get Robolectric's default
        // contexts.
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Before
    public void openPreviewOfAPicture() throws Exception {
        camera = CameraStandIn.start(host.app);
        LiveViewJobsTest.pair(host, camera);
        stream = LiveViewJobsTest.openLiveView(host);
        LiveViewJobsTest.tap(host, stream, R.id.shooter);
        // The preview button appears only once the shot has produced an item, so the test waits
        // for it before clicking.
        host.idleUntil(() -> stream.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE);
        host.click(stream, R.id.previewButton);
        // peekNextStartedActivity reads the intent without removing it from the queue, so
        // host.next can still take it and start the preview.
        previewIntent = shadowOf(stream).peekNextStartedActivity();
        preview = host.next(stream);
    }

    @After
    public void stop() {
        // The app is stopped before the camera it talks to.
        host.stop();
        camera.stop();
    }

    private int shownWidth() {
        // Takes the width of the bitmap in previewImage. The cast fails if the image holds
        // anything but a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImage)).getDrawable()).getBitmap().getWidth();
    }

    private DialogFragment dialog(String tag) {
        // Returns null when no fragment with that tag is attached, which the tests use to check
        // that a dialog has gone.
        return (DialogFragment) ((FragmentActivity) preview).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void back() {
        ((ComponentActivity) preview).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void showsTheItem() {
        assertEquals(160, shownWidth()); // the thumbnail, until the picture is downloaded
        assertEquals(View.VISIBLE, preview.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void downloadPutsItIntoMediaStoreWithTheProgressDialogAndNotification() throws Exception {
        ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        preview.findViewById(R.id.download).performClick();
        // One main looper task at a time, to see the notification before the download ends
        host.stepUntil(() -> notifications.getNotification(1) != null
                && notifications.getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS) == 100);
        // While the notification shows full progress, the download dialog is still shown.
        assertNotNull(dialog("download"));
        host.idleUntil(() -> shownWidth() == 640); // the downloaded picture
        // Gives the dialog and the notification time to be removed after the downloaded picture
        // appears.
        host.idleFor(Duration.ofMillis(500));
        assertNull(dialog("download"));
        assertNull(notifications.getNotification(1));

        back();
        // The result intent carries the MediaInfo, whose local Uri must point into MediaStore.
        Uri saved = ((MediaInfo) shadowOf(preview).getResultIntent().getParcelableExtra("MEDIA_INFO")).getLocalUri();
        assertTrue(saved.toString(), saved.toString().startsWith("content://media/"));
        try (InputStream in = host.app.getContentResolver().openInputStream(saved)) {
            // The saved bytes must equal the camera's first item exactly.
            assertArrayEquals(camera.items.list().get(0).data, in.readAllBytes());
        }
    }

    @Test
    public void deleteConfirmedRemovesItOnTheCamera() throws Exception {
        host.click(preview, R.id.delete);
        ((AlertDialog) dialog("delete").requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idleUntil(() -> camera.items.list().isEmpty());
    }

    @Test
    public void aFailedDeleteLeavesItToDeleteAgain() throws Exception {
        // Emptying the camera's items makes the delete fail, so an error dialog is expected.
        camera.items.clear(); // the camera no longer finds it
        host.click(preview, R.id.delete);
        ((AlertDialog) dialog("delete").requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idleUntil(() -> dialog("error") != null);
        dialog("error").dismiss();
        host.idle();
        // After the error is dismissed, the delete button must accept taps again.
        assertTrue(preview.findViewById(R.id.delete).isClickable());
    }

    @Test
    public void backReturnsTheItemToTheStreamScreen() throws Exception {
        MediaInfo shown = previewIntent.getParcelableExtra("MEDIA_INFO");
        back();
        // Feeds the preview's result back to the live view, as the system would when the preview
        // returns.
        shadowOf(stream).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        host.idle();

        host.click(stream, R.id.previewButton);
        MediaInfo again = shadowOf(stream).getNextStartedActivity().getParcelableExtra("MEDIA_INFO");
        // Opening the preview again shows the item with the same path.
        assertEquals(shown.getPath(), again.getPath());
    }
}
