/*
 * Tells a listener when the observed NSD data goes from paired to unpaired, tracking the previous
 * paired flag between updates.
 */
package app.pairing;

import androidx.lifecycle.Observer;

import app.core.Logger;

public class NsdPairingObserver implements Observer {
    private final Listener listener;
    private boolean wasPaired;

    public NsdPairingObserver(Listener listener) {
        this.listener = listener;
    }

    public void onNsdStateChanged(NsdData data) {
        Logger.log("NsdPairingObserver", "NSD state change: " + data);
        // The first update cannot fire, because wasPaired starts false; only a true-to-false
        // change calls onUnpaired.
        if (this.wasPaired && !data.paired) {
            this.listener.onUnpaired();
        }

        this.wasPaired = data.paired;
    }

    @Override
    public void onChanged(Object value) {
        this.onNsdStateChanged((NsdData) value);
    }

    public interface Listener {
        void onUnpaired();
    }
}
