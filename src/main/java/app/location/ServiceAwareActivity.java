/*
 * Activity base that connects to three services through a ServiceClient tied to its lifecycle,
 * with itself as the ready callback. onServiceReady passes each service to a typed hook that does
 * nothing by default, so subclasses override only what they need. FileTransferService, and any
 * other type, has no hook and is ignored here.
 */
package app.location;

import android.app.Service;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.melledor.cop.zx1companion.NsdHelperService;
import de.melledor.cop.zx1companion.common.ServiceClient;
import de.melledor.cop.zx1companion.filetransfer.FileTransferService;
import de.melledor.cop.zx1companion.location.BleLocationService;

import app.core.ServiceCallback;

public abstract class ServiceAwareActivity extends AppCompatActivity implements ServiceCallback {

    protected ServiceClient serviceClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceClient = new ServiceClient(this, getLifecycle(), this,
                BleLocationService.class,
                NsdHelperService.class,
                FileTransferService.class
        );
    }

    @Override
    public void onServiceReady(Service service) {
        // The instanceof checks pick the hook. Types that match neither branch fall through
        // without any action.
        if (service instanceof BleLocationService) {
            onBleLocationService((BleLocationService) service);

        } else if (service instanceof NsdHelperService) {
            onNsdHelperService((NsdHelperService) service);

        }
    }

    protected void onBleLocationService(BleLocationService service) {
    }

    protected void onNsdHelperService(NsdHelperService service) {
    }
}
