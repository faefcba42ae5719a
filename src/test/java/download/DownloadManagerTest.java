/*
 * Serves a 20,000-byte JPEG body from a real loopback HTTP server and checks that DownloadManager
 * saves it into MediaStore and reports progress and completion to a listener. The test polls by
 * sleeping and idling Robolectric's main looper, so work posted there runs. Polling stops on a
 * saved URI, a cancel event or a ten-second deadline.
 */
package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] picture = new byte[20000];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < picture.length; i++) {
            // The cast wraps every 256 bytes, giving a repeating 0..255 pattern (index 300 holds
            // 44), so a reordered or truncated copy fails the final comparison.
            picture[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/DSC0001.JPG", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            // Passing the exact length sends a fixed Content-Length of 20000 rather than chunked
            // encoding.
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(picture);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsAFileIntoMediaStore() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        List<String> events = new ArrayList<>();
        List<Uri> saved = new ArrayList<>();
        manager.addListener(new DownloadListener() {
            @Override public void onCompleted(int id, Uri uri) { events.add("completed"); saved.add(uri); }
            @Override public void onCanceled(int id) { events.add("canceled"); }
            @Override public void onError(int id, int error) { events.add("error " + error); }
            @Override public void onProgress(int id, int progress) { events.add("progress " + progress); }
        });

        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/DSC0001.JPG");
        int id = manager.startDownload(url, "Camera", "DSC0001.JPG");
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // An error event does not end the loop. The wait then runs to the deadline, and the event
        // assertion below shows the error.
        while (saved.isEmpty() && !events.contains("canceled") && System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one progress event, at 100, and then completion are expected, with nothing else.
        assertEquals(List.of("progress 100", "completed"), events);
        assertEquals(DownloadResult.Status.COMPLETED, manager.getStatus(id).getStatus());
        Uri uri = saved.get(0);
        assertNotNull(uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            assertArrayEquals(picture, bytes.toByteArray());
        }
        assertTrue(uri.toString().startsWith("content://media/"));
    }
}
