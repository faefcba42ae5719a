/*
 * Base activity that wraps EasyPermissions. It requests permissions under request code 1 and
 * forwards system results back to the library, which then calls onPermissionsGranted or
 * onPermissionsDenied. It also tracks whether a request is pending, when it started and whether
 * the activity paused meanwhile, so subclasses can ask isDeniedAfterDelay. When permissions are
 * denied, it opens the app-settings dialog for the first one judged permanently denied.
 */
package app.location;

import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.core.Logger;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class PermissionAwareActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set when a request starts. Cleared by the result and by both grant and denial callbacks.
     */
    private boolean awaitingPermissionResult;

    /**
     * Only meaningful for the current request. It is reset at the start of every request.
     */
    private boolean pausedDuringRequest;

    /**
     * Stays 0 until the first request, which makes isDeniedAfterDelay false before any request.
     */
    private long requestStartTime = 0;

    /**
     * Joins with a comma and space, and skips the separator before the first item. An empty array
     * gives an empty result. Used only for debug logs.
     */
    protected static String joinPermissionArray(String[] permissions) {
        StringBuilder result = new StringBuilder();
        for (String s : permissions) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(s);
        }
        return result.toString();
    }

    protected static String joinPermissionList(List<String> permissions) {
        StringBuilder result = new StringBuilder();
        for (String s : permissions) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(s);
        }
        return result.toString();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getLogTag(), "onPermissionsGranted(" + joinPermissionList(permissions) + ")");
        }
        awaitingPermissionResult = false;
    }

    protected boolean hasPermissions(String... permissions) {
        return EasyPermissions.hasPermissions(this, permissions);
    }

    protected void requestPermissionsWithRationale(String rationale, String... permissions) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getLogTag(), "requestPermissions(" + joinPermissionArray(permissions) + ")");
        }

        // Both flags are reset before the request, so a pause during an earlier request cannot
        // carry over to this one.
        pausedDuringRequest = false;
        awaitingPermissionResult = true;

        // The elapsed-realtime clock is monotonic, so the 500 ms check in isDeniedAfterDelay is
        // not affected by wall-clock changes.
        requestStartTime = SystemClock.elapsedRealtime();

        EasyPermissions.requestPermissions(this, rationale, 1, permissions);
    }

    protected boolean isPermanentlyDenied(String permission) {
        return EasyPermissions.permissionPermanentlyDenied(this, permission);
    }

    // true if the activity was paused while a request was pending and more than 500 ms have passed
    protected boolean isDeniedAfterDelay() {
        // Example: paused during the request and checked 800 ms after it began gives true. The
        // same pause checked at 300 ms gives false.
        return pausedDuringRequest && requestStartTime > 0
                && SystemClock.elapsedRealtime() - requestStartTime > 500L;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause counts only while a request is pending. Ordinary pauses leave the flag alone.
        if (awaitingPermissionResult) {
            pausedDuringRequest = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pending flag is cleared before the library dispatches its callbacks, which may start
        // a new request.
        awaitingPermissionResult = false;

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getLogTag(), "onPermissionsDenied(" + joinPermissionList(permissions) + ")");
        }

        awaitingPermissionResult = false;

        // Only the first permanently denied permission gets a dialog. The break keeps several
        // dialogs from stacking up.
        for (String p : permissions) {
            if (isPermanentlyDenied(p)) {
                new AppSettingsDialog.Builder(this).setRationale(getPermissionRationale(p)).build().show();
                break;
            }
        }
    }

    protected abstract String getPermissionRationale(String permission);

    protected abstract String getLogTag();
}
