/*
 * Callback that receives a Service through onServiceReady.
 */
package app.core;

import android.app.Service;

public interface ServiceCallback
{
    void onServiceReady(Service service);
}
