/*
 * Binder-level client for the telemetry service, which GmsClient reaches through the start action
 * and descriptor given here. It turns the service binder into a ClientTelemetryProxy, advertises
 * the telemetry features, and sends the TelemetryLoggingOptions as extra arguments on the service
 * request.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import common.TelemetryLoggingOptions;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;

import features.TelemetryFeatures;

public final class TelemetryServiceClient extends GmsClient {
    /**
     * Turned into the bundle returned by getGetServiceRequestExtraArgs.
     */
    private final TelemetryLoggingOptions telemetryOptions;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions telemetryOptions, ConnectionCallbacks callbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, callbacks, connectionFailedListener);
        this.telemetryOptions = telemetryOptions;
    }

    @Override
    protected final String getServiceDescriptor() {
        // The descriptor must match the one passed to queryLocalInterface in
        // createServiceInterface.
        return ClientTelemetryProxy.DESCRIPTOR;
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    protected final boolean requiresAutoConnect() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        ClientTelemetryProxy proxy;
        // A null binder yields a null proxy rather than an exception.
        if (binder == null) {
            proxy = null;
        } else {
            // In the same process the binder returns its local ClientTelemetryProxy, which is
            // reused; across processes the binder is wrapped in a new proxy.
            IInterface iface = binder.queryLocalInterface(ClientTelemetryProxy.DESCRIPTOR);
            proxy = iface instanceof ClientTelemetryProxy ? (ClientTelemetryProxy) iface : new ClientTelemetryProxy(binder);
        }

        return proxy;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL_FEATURES;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return telemetryOptions.toBundle();
    }
}
