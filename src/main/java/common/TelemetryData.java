package common;

import android.os.Parcelable;

/**
 * A telemetry record sent to the telemetry service. It travels over the binder as a Parcelable;
 * subclasses write their own fields.
 */
public abstract class TelemetryData implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
