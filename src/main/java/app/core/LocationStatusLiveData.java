/*
 * Holds a StatusInfo that starts as DISABLED and only changes while it has active observers. When
 * it becomes active it registers a receiver and reads the last sticky broadcast to seed the
 * current value. It unregisters again when the last observer goes away.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import app.location.BleStartError;
import app.location.LocationError;
import app.location.ServiceState;

/**
 * The geotagging service's state as StatusInfo, from BleLocationService's sticky STATE_CHANGED
 * broadcast, while observed.
 */
public class LocationStatusLiveData extends LiveData<StatusInfo> {
    /**
     * Must match the action the service broadcasts. The receiver and the sticky lookup both use
     * it.
     */
    private static final String ACTION_STATE_CHANGED = "BleLocationService.action.STATE_CHANGED";

    private final LocalBroadcastHelper broadcastHelper;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, so the receiver reacts only to this action.
            if (ACTION_STATE_CHANGED.equals(intent.getAction())) {
                onStateIntent(intent);
            }
        }
    };

    public LocationStatusLiveData(Context context) {
        // The value observers see before they first become active.
        super(new StatusInfo(ServiceState.DISABLED));
        broadcastHelper = LocalBroadcastHelper.getInstance(context);
    }

    private void onStateIntent(Intent intent) {
        // An intent without a STATE extra is ignored, and the previous value stays.
        ServiceState state = (ServiceState) intent.getSerializableExtra(".extra.STATE");
        if (state == null) {
            return;
        }
        BleStartError bluetoothError = (BleStartError) intent.getSerializableExtra(".extra.BLUETOOTH_ERROR");
        LocationError locationError = (LocationError) intent.getSerializableExtra(".extra.LOCATION_ERROR");
        // Missing error extras become NONE. For example, an intent carrying only a state S gives
        // StatusInfo(S, BleStartError.NONE, LocationError.NONE).
        setValue(new StatusInfo(state,
                bluetoothError != null ? bluetoothError : BleStartError.NONE,
                locationError != null ? locationError : LocationError.NONE));
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Registers the receiver and applies the last broadcast at once, so a new observer does
        // not wait for the next state change.
        Intent stickyIntent = broadcastHelper.registerAndGetSticky(stateReceiver, ACTION_STATE_CHANGED);
        if (stickyIntent != null) {
            onStateIntent(stickyIntent);
        } else {
            // With no sticky broadcast, a value left over from an earlier active period is
            // replaced by DISABLED.
            setValue(new StatusInfo(ServiceState.DISABLED));
        }
    }

    @Override
    protected void onInactive() {
        // Unregisters before calling super.onInactive(), so no intent is handled while the
        // LiveData is inactive.
        broadcastHelper.unregister(stateReceiver);
        super.onInactive();
    }
}
