/*
 * Remote call run against the connected telemetry client: it fetches the service proxy, hands it
 * the stored TelemetryData, then completes the task with a null result.
 */
package telemetry;

import android.os.RemoteException;

import common.TelemetryData;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryRemoteCall implements RemoteCall {
    public final TelemetryData data;

    public TelemetryRemoteCall(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void accept(Object o, Object taskCompletionSource) throws RemoteException {
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) o;
        TaskCompletionSource completionSource = (TaskCompletionSource) taskCompletionSource;
        ClientTelemetryProxy proxy = (ClientTelemetryProxy) serviceClient.getService();
        proxy.logTelemetryData(data);
        // Reached only if logTelemetryData returns without throwing.
        completionSource.setResult(null);
    }
}
