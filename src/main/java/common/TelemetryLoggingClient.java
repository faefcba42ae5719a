package common;

import com.google.android.gms.tasks.Task;

/** Client that sends telemetry records to the telemetry service. */
public interface TelemetryLoggingClient {
    Task sendTelemetry(TelemetryData telemetryData);
}
