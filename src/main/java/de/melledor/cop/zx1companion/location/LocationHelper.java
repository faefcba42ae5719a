/*
 * start() reads the current location state from LocationUtils and then registers a receiver for
 * provider and mode change broadcasts. The receiver reads the state again and calls the listener
 * only when it differs from the last value seen, so a burst of broadcasts with no real change is
 * dropped. stop() unregisters the receiver and drops the listener.
 */
package de.melledor.cop.zx1companion.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import app.location.LocationUtils;

/**
 * Watches location services turning on and off and tells its listener of each change.
 */
public class LocationHelper {

    public interface StateListener {
        void onStateChanged(boolean enabled);
    }

    private final Context context;
    private StateListener listener;
    /**
     * Last state reported or read, so onReceive can tell a real change from a repeated broadcast.
     */
    private boolean enabled;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the state through the helper's own context, not the one the broadcast passes
            // in.
            boolean nowEnabled = LocationUtils.isLocationEnabled(LocationHelper.this.context);
            if (nowEnabled != enabled) {
                enabled = nowEnabled;
                if (listener != null) {
                    listener.onStateChanged(nowEnabled);
                }
            }
        }
    };

    public LocationHelper(Context context) {
        this.context = context;
    }

    public void start(StateListener listener) {
        this.listener = listener;
        // Seeded before registering so the first broadcast is compared against the real state
        // rather than false.
        enabled = LocationUtils.isLocationEnabled(context);
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void stop() {
        // A set listener marks the receiver as registered, so stop() before start() or twice in a
        // row never calls unregisterReceiver on a receiver that isn't registered, which Android
        // rejects with an exception.
        if (listener != null) {
            listener = null;
            context.unregisterReceiver(receiver);
        }
    }
}
