/*
 * Client-side entry point for sending telemetry records to a Google Play services telemetry
 * service. The static block registers an Api named "ClientTelemetry.API" with the
 * TelemetryClientBuilder factory and a client key. Each sendTelemetry call wraps the record in a
 * TelemetryRemoteCall and submits it through the GoogleApi base class.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.common.api.internal.TaskApiCall;

import common.TelemetryData;
import common.TelemetryLoggingClient;
import common.TelemetryLoggingOptions;

import features.TelemetryFeatures;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi implements TelemetryLoggingClient {
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder FACTORY;
    private static final Api API;
    public static final int API_VERSION;

    static {
        API_VERSION = 0;
        CLIENT_KEY = new Api.ClientKey();
        FACTORY = new TelemetryClientBuilder();
        API = new Api("ClientTelemetry.API", FACTORY, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions settings) {
        super(context, API, settings, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task sendTelemetry(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.CLIENT_TELEMETRY);
        // Missing features are not auto-resolved, so the call relies on the service already
        // offering CLIENT_TELEMETRY.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRemoteCall(telemetryData));
        return this.doBestEffortWrite(builder.build());
    }
}
