/*
 * Tests FileTransferTask against the camera that CameraStandIn starts. The camera's HTTP base URL
 * is fed to the app's CameraRestApi. An item is added to the camera, listed through that API and
 * handed to a task together with a DownloadManager. The listener records each outcome, a Uri on
 * success or "failed", and transfer waits for exactly one. The tests check four things: the copied
 * bytes, a single MediaStore entry, the item's status on the camera, and that a missing file or a
 * 404 on the status route fails without an entry.
 */
package de.melledor.cop.zx1companion.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.melledor.cop.zx1companion.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import download.DownloadManager;
import standin.CameraItems;
import standin.CameraStandIn;
import upload.BlurErrorCheck;
import upload.CameraRestApi;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in call order: a Uri from onTransferDone or the string "failed" from
     * onTransferFailed.
     */
    private final List<Object> results = new ArrayList<>();
    private final FileTransferTask.TaskListener listener = new FileTransferTask.TaskListener() {
        @Override public void onTransferDone(Uri location) { results.add(location); }
        @Override public void onTransferFailed() { results.add("failed"); }
    };
    private CameraStandIn camera;
    private CameraRestApi api;
    private DownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        camera = CameraStandIn.start(context);
        api = new CameraRestApi();
        api.setBaseUrl(camera.httpBaseUrl());
        downloads = new DownloadManager(context);
    }

    @After
    public void tearDown() {
        downloads.onDestroy();
        camera.stop();
    }

    /** The first item as the service gets it: listed through the app's own REST client. */
    private BlurErrorCheck firstListedItem() throws Exception {
        // Lists the camera's items through the REST client and takes the first, so each test adds
        // only one item.
        return api.fetchItems().execute().body().get(0);
    }

    /** Runs one task on the item and waits for its single result. */
    private Object transfer(BlurErrorCheck item) throws Exception {
        FileTransferTask task = new FileTransferTask(context, downloads, api, item);
        // start reports whether the task began; the tests require it to.
        assertTrue(task.start(listener));
        AppHost.idleUntil(() -> !results.isEmpty());
        // Exactly one outcome: a task reporting twice, or both done and failed, fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private int mediaStoreEntries(String fileName) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{fileName}, null)) {
            // A null cursor counts as no entry.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void movesAnItemIntoMediaStoreAndMarksItDone() throws Exception {
        byte[] picture = new byte[30000];
        for (int i = 0; i < picture.length; i++) {
            // Each byte is i*7 cut to eight bits, for example i=37 gives 259, stored as 3. A
            // shifted or truncated copy then fails the comparison.
            picture[i] = (byte) (i * 7);
        }
        CameraItems.Item item = camera.items.add("DSC0001.JPG", picture);

        Uri uri = (Uri) transfer(firstListedItem());

        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(picture, in.readAllBytes());
        }
        // A finished transfer leaves the camera's item marked uploadDone, with 100 uploaded and
        // allDone set.
        assertEquals("uploadDone", item.status);
        assertEquals(Integer.valueOf(100), item.amountUploaded);
        assertEquals(Boolean.TRUE, item.allDone);
        assertEquals(1, mediaStoreEntries("DSC0001.JPG"));
    }

    @Test
    public void aMissingFileFailsTheTaskAndLeavesNoEntry() throws Exception {
        // The item is listed, but null content gives the camera no file for it.
        CameraItems.Item item = camera.items.add("DSC0002.JPG", null);

        assertEquals("failed", transfer(firstListedItem()));
        assertEquals(0, mediaStoreEntries("DSC0002.JPG"));
        // The camera marked the upload as begun, and it was never marked done.
        assertEquals("uploadOngoing", item.status);
    }

    @Test
    public void anHttpErrorOnTheStatusRouteFailsTheTask() throws Exception {
        CameraItems.Item item = camera.items.add("DSC0003.JPG", new byte[100]);
        BlurErrorCheck listed = firstListedItem();
        // The camera drops the item after listing it, so its status route answers 404.
        camera.items.remove(item);

        // The listing was taken before the removal, so the task gets an item whose status route
        // answers 404 and reports failure.
        assertEquals("failed", transfer(listed));
        assertEquals(0, mediaStoreEntries("DSC0003.JPG"));
    }
}
