/*
 * Binder that gives bound clients the Service instance itself.
 */
package app.location;

import android.app.Service;
import android.os.Binder;

public abstract class ServiceBinder extends Binder {
    public abstract Service getService();
}
