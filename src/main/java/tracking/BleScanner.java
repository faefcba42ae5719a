package tracking;

import android.content.Context;

import app.callback.LocationCallback;
import app.callback.SettingsCallback;
import app.core.Logger;
import app.location.LocationError;
import app.location2.LocationClient;
import app.location2.LocationClientFactory;

/**
 * The phone's location source while geotagging runs: start(callback) creates a location client
 * through LocationClientFactory (Google Play services when present, else the framework's
 * LocationManager) and starts its updates; fixes and errors reach the callback. stop() ends the
 * updates. Settings checks are not run here (LocationSettingsChecker does that), so the client's
 * settings outcomes are only logged.
 */
public class BleScanner {

    private static final String TAG = "BleScanner";

    private final Context context;
    private LocationClient client;

    private final SettingsCallback settingsCallback = new SettingsCallback() {
        @Override
        public void onLocationSettingsOk() {
            Logger.d(TAG, "onLocationSettingsOk()");
        }

        @Override
        public void onLocationSettingsError(LocationError error) {
            Logger.w(TAG, "onLocationSettingsError(" + error + ")");
        }

        @Override
        public void onLocationSettingsResultUnspecified() {
            Logger.d(TAG, "onLocationSettingsResultUnspecified()");
        }
    };

    public BleScanner(Context context) {
        this.context = context;
    }

    /**
     * A second start keeps the client and its callback; the client ignores it while its updates
     * run, and retries them if they failed to start.
     */
    public void start(LocationCallback callback) {
        Logger.d(TAG, "start()");
        if (client == null) {
            client = new LocationClientFactory(context).createClient(callback, settingsCallback);
        }
        client.startUpdates();
    }

    public void stop() {
        if (client != null) {
            Logger.d(TAG, "stop()");
            client.stopUpdates();
            client = null;
        }
    }
}
