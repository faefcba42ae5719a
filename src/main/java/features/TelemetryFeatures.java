package features;

import com.google.android.gms.common.Feature;

/** Service features of the client telemetry API. */
public final class TelemetryFeatures {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL_FEATURES = {CLIENT_TELEMETRY};

    private TelemetryFeatures() {
    }
}
