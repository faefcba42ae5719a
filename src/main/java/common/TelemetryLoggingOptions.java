package common;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

/**
 * Options of the telemetry API. They reach the service as the extra arguments of the connection
 * request; an API name, when given, is sent under "api".
 */
public class TelemetryLoggingOptions implements Api.ApiOptions.Optional {
    private final String api;

    public TelemetryLoggingOptions(String api) {
        this.api = api;
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) {
            bundle.putString("api", api);
        }
        return bundle;
    }
}
