package de.melledor.cop.zx1companion.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.Companion;
import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.R;

import standin.CameraStandIn;
import standin.Heartbeat;

/**
 * Transfer from the home screen: the camera announces its items in the heartbeat and the app
 * moves them into MediaStore, showing progress and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {
    private AppHost host;
    private CameraStandIn camera;
    private Heartbeat heartbeat;
    private Activity home;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        camera = CameraStandIn.start(host.app);
        host.wifiAvailable();
        heartbeat = camera.heartbeat();
        // the app answers once it has taken the camera's addresses; under Robolectric that can
        // take longer than the camera waits, so the pairing itself is what counts here
        heartbeat.pair();
        host.idleUntil(() -> Companion.getInstance().isPaired());
        home = host.start(new Intent(host.app, HomeScreenActivity.class));
        notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        camera.stop();
        host.stop();
    }

    /** The camera takes pictures, then its next heartbeat announces them. */
    private void cameraAnnounces(int pictures) throws Exception {
        for (int i = 1; i <= pictures; i++) {
            camera.items.add(String.format("DSC%05d.JPG", i), new byte[20000 + i]);
        }
        heartbeat.alive();
    }

    /**
     * Runs the app until the camera hears that the first item's upload began: the camera's answer
     * is not handled yet, so the transfer cannot finish before the test goes on.
     */
    private void firstUploadBegun() throws InterruptedException {
        host.stepUntil(() -> "uploadOngoing".equals(camera.items.find("1").status));
    }

    /** Runs the main looper for a second of real time, while the app's other threads go on. */
    private void runForASecond() throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        while (System.nanoTime() < end) {
            Thread.sleep(10);
            host.idle();
        }
    }

    /** The snackbar's text while it is on the home screen (sliding in, shown or sliding out). */
    private String snackbar() {
        TextView text = home.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The name under which a file is in MediaStore. */
    private String displayName(Uri uri) {
        try (Cursor cursor = host.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(uri + " in MediaStore", cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void homeShowsProgressThenTheResultAndViewFilesOpensTheFirst() throws Exception {
        cameraAnnounces(2);
        host.stepUntil(() -> "Transferring file 1 of 2…".equals(snackbar()));
        host.idleUntil(() -> "2 of 2 files transferred".equals(snackbar()));
        assertEquals(0, camera.items.pending());

        TextView viewFiles = home.findViewById(R.id.snackbar_action);
        assertEquals("View files", viewFiles.getText().toString());
        host.click(home, R.id.snackbar_action);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("DSC00001.JPG", displayName(view.getData()));
    }

    @Test
    public void awayFromTheAppNotification4HoldsTheResultAndOpensTheFirstFile() throws Exception {
        cameraAnnounces(3);
        firstUploadBegun();
        host.leave();
        assertNotNull("the ongoing notification", notifications.getNotification(3));

        host.idleUntil(() -> notifications.getNotification(4) != null);
        Notification result = notifications.getNotification(4);
        assertEquals("3 of 3 files transferred", result.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent[] opened = shadowOf(result.contentIntent).getSavedIntents();
        assertEquals(Intent.ACTION_VIEW, opened[opened.length - 1].getAction());
        assertEquals("DSC00001.JPG", displayName(opened[opened.length - 1].getData()));
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void cancelOnTheOngoingNotificationDeletesTheItemsOnTheCamera() throws Exception {
        cameraAnnounces(3);
        firstUploadBegun();
        host.leave();
        Notification ongoing = notifications.getNotification(3);
        assertEquals(host.app.getString(R.string.cancel_btn), ongoing.actions[0].title.toString());

        host.send(ongoing.actions[0].actionIntent);
        host.idleUntil(() -> camera.items.list().isEmpty());
        assertNull(notifications.getNotification(3));
        assertNull(notifications.getNotification(4));
    }

    @Test
    public void countsChangingWhileTheListingIsOnItsWayTransferEachItemOnce() throws Exception {
        camera.items.add("DSC00001.JPG", new byte[20001]);
        camera.items.add("DSC00002.JPG", new byte[20002]);
        FileTransferService transfer = host.service(FileTransferService.class);
        // the camera answers no listing while the test holds its items
        synchronized (camera.items) {
            transfer.onUploadProgress(2, 2);
            transfer.onUploadProgress(2, 3);
            runForASecond();
            transfer.onUploadProgress(2, 3);
        }
        host.idleUntil(() -> "2 of 2 files transferred".equals(snackbar()));
    }

    @Test
    public void aCameraStreamStartingStopsTheTransfer() throws Exception {
        cameraAnnounces(2);
        firstUploadBegun();
        host.click(home, R.id.liveViewButton);

        // while the stream runs, the camera's announcements are left alone
        heartbeat.alive();
        runForASecond();
        host.idleFor(Duration.ofSeconds(1));
        assertNull(snackbar());
        assertEquals(2, camera.items.pending());
    }
}
