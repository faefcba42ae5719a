/*
 * Checks only that a connectivity service exists, that there is an active network, and that the
 * network declares internet capability. Any missing step gives false.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * An update check needs a network that reaches the internet.
 */
public final class UpdateCheckConditions {
    private UpdateCheckConditions() {
    }

    public static boolean areMet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager == null ? null
                : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Checks the declared INTERNET capability, not whether the network has been validated as
        // working.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
