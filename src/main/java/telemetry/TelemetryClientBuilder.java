/*
 * Supplies the client factory for the telemetry API. From the framework's context, looper,
 * settings and options it builds a TelemetryServiceClient, casting the untyped options to
 * TelemetryLoggingOptions.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import common.TelemetryLoggingOptions;

/** Builds the {@link TelemetryServiceClient} for {@link TelemetryClient}'s API. */
final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks callbacks, OnConnectionFailedListener connectionFailedListener) {
        // Options of any type other than TelemetryLoggingOptions throw ClassCastException at this
        // cast, while null passes through it.
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryLoggingOptions) options, callbacks, connectionFailedListener);
    }
}
