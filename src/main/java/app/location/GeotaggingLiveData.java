/*
 * A process-wide boolean flag, shown as a lazily created LiveData singleton that starts at false.
 * Callers read and write it through static methods and can observe changes tied to a lifecycle.
 */
package app.location;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.core.Logger;

public class GeotaggingLiveData extends LiveData<Boolean> {

    /**
     * volatile is needed for the double-checked locking in getInstance. Without it, another thread
     * could see a partly built instance.
     */
    private static volatile GeotaggingLiveData instance;

    private GeotaggingLiveData() {
        super(Boolean.FALSE);
    }

    public static void observeEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        getInstance().observe(owner, observer);
    }

    private static GeotaggingLiveData getInstance() {
        if (null == instance) {
            synchronized (GeotaggingLiveData.class) {
                if (null == instance) {
                    instance = new GeotaggingLiveData();
                }
            }
        }
        return instance;
    }

    public static boolean isEnabled() {
        return getInstance().readEnabled();
    }

    private boolean readEnabled() {
        Boolean value = getInstance().getValue();
        // A null value counts as disabled, so readers always get a plain boolean.
        return null != value && value;
    }

    public static void setEnabled(boolean enabled) {
        GeotaggingLiveData instance = getInstance();
        // Observers are notified only on an actual change. Writing the current value again
        // dispatches nothing. setValue must be called on the main thread.
        if (enabled != instance.readEnabled()) {
            Logger.debug("GeotaggingLiveData", "setEnabled(" + enabled + ")");
            instance.setValue(enabled);
        }
    }
}
