package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks for the screens that talk to the camera.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True while the phone has a connected network; the screens call it on CONNECTIVITY_ACTION.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
