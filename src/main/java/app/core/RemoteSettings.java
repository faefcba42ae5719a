/*
 * Stores a few values in the private shared preferences file named remote: a remote flag, an NSD
 * service name, and the time and result of the last update check. Writes use apply, so they reach
 * disk asynchronously but are visible to reads at once. Update results are stored as integer codes
 * and mapped back through UpdateStatus.fromCode.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class RemoteSettings {
    private final SharedPreferences prefs;

    public RemoteSettings(Context context) {
        prefs = context.getSharedPreferences("remote", Context.MODE_PRIVATE);
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private long readLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private String readString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private void writeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void writeString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * An absent key or an unrecognized code both come back as UNKNOWN.
     */
    public UpdateStatus getLastUpdateResult() {
        return UpdateStatus.fromCode(
            readInt("last_update_check_result", UpdateStatus.UNKNOWN.getCode()));
    }

    public long getLastUpdateTimestamp() {
        // A value of 0 means no check has been saved.
        return readLong("last_update_check_timestamp", 0L);
    }

    public String getNsdServiceName() {
        return readString("nsd_service_name", null);
    }

    public boolean isRemote() {
        return readBoolean("remote", false);
    }

    /**
     * Only ever sets the flag to true; no method of this class clears it.
     */
    public void setRemote() {
        writeBoolean("remote", true);
    }

    public void saveUpdateCheck(long timestamp, UpdateStatus status) {
        // Both values go through one editor, so they are stored together and cannot disagree.
        prefs.edit()
            .putLong("last_update_check_timestamp", timestamp)
            .putInt("last_update_check_result", status.getCode())
            .apply();
    }

    public void setNsdServiceName(String serviceName) {
        writeString("nsd_service_name", serviceName);
    }
}
