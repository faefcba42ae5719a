/*
 * Checks that NsdRegistrar keeps working after a failed unregistration. A shadow NsdManager
 * rejects the first unregister call, and a later register must still reach the manager.
 */
package app.pairing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NsdRegistrarTest.ShadowNsdManagerFailingOnce.class)
public class NsdRegistrarTest {

    /**
     * Replaces Robolectric's NsdManager shadow for this test class. The first unregisterService
     * reports FAILURE_INTERNAL_ERROR to the listener instead of unregistering, and later calls
     * behave normally.
     */
    @Implements(NsdManager.class)
    public static class ShadowNsdManagerFailingOnce extends ShadowNsdManager {
        private boolean failed;

        @Implementation
        @Override
        protected void unregisterService(NsdManager.RegistrationListener listener) {
            if (failed) {
                super.unregisterService(listener);
            } else {
                failed = true;
                // The failure is reported synchronously within the call, with the service info the
                // listener was registered for.
                listener.onUnregistrationFailed(getRegisteredServiceInfo(listener), NsdManager.FAILURE_INTERNAL_ERROR);
            }
        }
    }

    @Test
    public void aFailedUnregistrationLeavesLaterRequestsWorking() {
        Context context = RuntimeEnvironment.getApplication();
        NsdRegistrar registrar = new NsdRegistrar(context);
        registrar.register(service("first"));
        shadowOf(Looper.getMainLooper()).idle();
        // This unregister is the one that fails.
        registrar.unregister();
        shadowOf(Looper.getMainLooper()).idle();

        NsdServiceInfo second = service("second");
        registrar.register(second);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
        // A listener registered for the second service shows that register reached the manager
        // despite the earlier failure.
        assertNotNull(nsd.getRegistrationListener(second));
    }

    /**
     * Builds a minimal service description; only the name differs between calls.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_http._tcp.");
        info.setPort(8080);
        return info;
    }
}
