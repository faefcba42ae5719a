package de.melledor.cop.zx1companion.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.FileUtils;
import app.core.MediaInfo;
import de.melledor.cop.zx1companion.Companion;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class TcpClientServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private CameraStandIn camera;
    private ServiceController<TcpClientService> service;

    @After
    public void stop() {
        service.destroy();
        camera.stop();
    }

    /**
     * Polls for up to 10 s: it checks everything received so far, sleeps 10 ms so the service's
     * socket work can go on, then runs the main looper so queued local broadcasts reach the
     * receiver. On timeout it fails and lists what did arrive.
     */
    private Intent await(String action) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError(action + " not received, got " + received);
    }

    @Test
    public void aPicturesReplyArrivesAsItsBroadcastWithItsMediaInfo() throws Exception {
        camera = CameraStandIn.start(context);
        // Set before the service is built, so the service connects to this camera's port.
        Companion.getInstance().setServerUrl("127.0.0.1:" + camera.messages.getPort());
        IntentFilter filter = new IntentFilter(TcpClientService.ACTION_CONNECTION);
        filter.addAction("PICTURE");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        service = Robolectric.buildService(TcpClientService.class).create();
        // The default is false, so a missing status extra fails just as a false one does.
        assertTrue(await("TCP_CLIENT_CONNECTION").getBooleanExtra("TCP_CLIENT_CONNECTION_STATUS", false));
        service.get().takePicture();

        Intent picture = await("PICTURE");
        // With -1 as the default, a missing CAUSE_CODE fails instead of passing as 0.
        assertEquals(0, picture.getIntExtra("CAUSE_CODE", -1));
        // as it reaches the preview screen: parcelled
        Parcel parcel = Parcel.obtain();
        ((MediaInfo) picture.getParcelableExtra("MEDIA_INFO")).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        MediaInfo info = MediaInfo.CREATOR.createFromParcel(parcel);
        assertEquals(MediaInfo.MediaType.IMAGE, info.getType());
        // The file name at the end of the path must match an item the camera holds.
        assertNotNull(camera.items.findByName(new File(info.getPath()).getName()));
        File thumbnail = info.getFile();
        assertEquals(FileUtils.getMediaCacheDirPath(context), thumbnail.getParent());
        assertTrue(thumbnail.length() > 0);
    }
}
