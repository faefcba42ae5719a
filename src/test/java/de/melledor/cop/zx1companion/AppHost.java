package de.melledor.cop.zx1companion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import de.melledor.cop.zx1companion.filetransfer.FileTransferService;
import de.melledor.cop.zx1companion.location.BleLocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper that does what Android does for the app under Robolectric: it creates the app's
 * services and hands their binders to the screens that bind them, starts the screens that the app
 * starts, and reports the phone's Wi-Fi network.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    /**
     * Creates the services that every screen binds, in the order they bind one another.
     */
    public AppHost() {
        // Android has one Application per process, Robolectric one per test: drop the view-model
        // factory that the previous test's Application is cached in
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        provide(NsdHelperService.class);
        provide(BleLocationService.class);
        provide(FileTransferService.class);
    }

    public <T extends Service> T provide(Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        services.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * The running service of the given class, as the screens that bind it get it.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        for (ServiceController<?> service : services) {
            if (serviceClass.isInstance(service.get())) {
                return serviceClass.cast(service.get());
            }
        }
        throw new IllegalArgumentException(serviceClass + " not provided");
    }

    public void wifiAvailable() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
    }

    /**
     * Starts the screen an intent names, as far as a visible, focused window.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            controller.windowFocusChanged(true);
            screens.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the screen that the given one started last.
     */
    public Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started from " + from.getClass().getSimpleName(), intent != null);
        return start(intent);
    }

    public void click(Activity screen, int viewId) {
        click(screen.findViewById(viewId));
    }

    /**
     * Clicks a view as a user can: only a shown, enabled one.
     */
    public void click(View view) {
        assertTrue(view.isShown() && view.isEnabled() && view.performClick());
        idle();
    }

    /**
     * The user leaves the app: its screens close, which unbinds the services, and Android calls
     * each service's onUnbind once its last client has gone.
     */
    public void leave() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (ServiceController<?> service : services) {
            service.unbind();
        }
        idle();
    }

    /**
     * Sends a service's PendingIntent (a notification's action) as Android does: the service that
     * it names gets it in onStartCommand.
     */
    public void send(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        for (ServiceController<?> service : services) {
            if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no service for " + intent);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the main looper until the condition holds, while the app's other threads go on; fails
     * after 10 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper one message at a time until the condition holds, so that the test
     * stops at the first such state while the app's other threads go on. It waits up to 30 s,
     * as the first network calls load many classes under Robolectric.
     */
    public void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            if (main.isIdle()) {
                Thread.sleep(1);
            } else {
                main.runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    public void stop() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }
}
