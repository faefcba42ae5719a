package telemetry;

import common.TelemetryData;

import connection.RemoteCall;

import tasks.TaskCompletionSource;

public final class TelemetryRemoteCall implements RemoteCall {
    public final TelemetryData data;

    public TelemetryRemoteCall(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void execute(Object o, Object taskCompletionSource) {
        TelemetryData data = this.data;
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) o;
        TaskCompletionSource completionSource = (TaskCompletionSource) taskCompletionSource;
        int apiVersion = TelemetryClient.API_VERSION;
        ClientTelemetryProxy proxy = (ClientTelemetryProxy) serviceClient.getService();
        proxy.logTelemetryData(data);
        completionSource.setResult(null);
    }
}
