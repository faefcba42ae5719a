/*
 * Exposes the latest NSD state broadcast as an NsdData value. It listens for the state-changed
 * action through LocalBroadcastHelper only while it has active observers. On activation it replays
 * the sticky broadcast if there is one, so observers start from the current state instead of
 * waiting for the next change.
 */
package app.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import app.core.LocalBroadcastHelper;
import app.core.Logger;

import de.melledor.cop.zx1companion.NsdHelperService;

public class NsdLiveData extends LiveData {
    private final LocalBroadcastHelper broadcastHelper;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions reaching this receiver are ignored.
            if (NsdHelperService.ACTION_NSD_STATE_CHANGED.equals(intent.getAction())) {
                NsdLiveData.this.onStateIntent(intent);
            }

        }
    };

    public NsdLiveData(Context context) {
        // Observers see an idle, unpaired value until a broadcast arrives.
        super(new NsdData(NsdState.IDLE));
        this.broadcastHelper = LocalBroadcastHelper.getInstance(context);
    }

    private void onStateIntent(Intent intent) {
        NsdState state = (NsdState) intent.getSerializableExtra(".extra.STATE");
        Logger.log("NsdLiveData", "handleActionStateChanged(): " + state);
        // An intent without a state extra leaves the current value unchanged.
        if (state != null) {
            switch (state) {
                case STARTED:
                    // Only STARTED carries the paired and hotspot flags, each false when absent;
                    // IDLE resets both to false.
                    boolean paired = intent.getBooleanExtra(".extra.PAIRED", false);
                    boolean wifiIsHotspot = intent.getBooleanExtra(".extra.WIFI_IS_HOTSPOT", false);
                    this.setValue(new NsdData(state, paired, wifiIsHotspot));
                    break;
                case IDLE:
                    this.setValue(new NsdData(state));
                    break;
                default:
                    // Any NsdState constant other than STARTED and IDLE throws here.
                    throw new IllegalStateException("Unknown state: " + state);
            }
        }

    }

    private Intent registerStateReceiver(String action) {
        return this.broadcastHelper.registerAndGetSticky(this.stateReceiver, action);
    }

    private void unregisterStateReceiver() {
        this.broadcastHelper.unregister(this.stateReceiver);
    }

    @Override
    protected void onActive() {
        super.onActive();
        Intent stickyIntent = this.registerStateReceiver(NsdHelperService.ACTION_NSD_STATE_CHANGED);
        if (stickyIntent != null) {
            this.onStateIntent(stickyIntent);
        } else {
            // Without a sticky broadcast, the value is reset to idle so a value from an earlier
            // active period is not kept.
            this.setValue(new NsdData(NsdState.IDLE));
        }

    }

    @Override
    protected void onInactive() {
        // Unregistering stops updates while no observer is active; onActive registers the receiver
        // again.
        this.unregisterStateReceiver();
        super.onInactive();
    }

    @Override
    public NsdData getValue() {
        return (NsdData) super.getValue();
    }
}
