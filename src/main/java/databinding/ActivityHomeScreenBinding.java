/*
 * Shows the home screen's pairing and geotagging state from a PairingViewModel. setViewModel
 * stores the model and requests a full rebind; each bind() registers the model's nsdState and
 * locationStatus LiveData so that a change to either reaches onFieldChange and reruns the whole
 * binding. It then reads both current values and sets the icons, texts and button visibility.
 * Until a view model is set, the views keep what the layout gives them.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.core.StatusInfo;
import app.location.ServiceState;
import app.pairing.NsdData;
import app.pairing.PairingViewModel;

import de.melledor.cop.zx1companion.R;

/**
 * What the data-binding compiler would generate for activity_home_screen: the remote-control
 * views follow nsdState, the geotagging views follow locationStatus.
 */
public class ActivityHomeScreenBinding extends SimpleBinding {
    private PairingViewModel viewModel;

    public ActivityHomeScreenBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 reserves one observed-field slot each for nsdState (0) and locationStatus (1); a
        // new observed field needs a higher count.
        super(bindingComponent, root, 2);
    }

    public void setViewModel(PairingViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    @Override
    protected void bind() {
        if (viewModel == null) {
            return;
        }
        updateLiveDataRegistration(0, viewModel.nsdState);
        updateLiveDataRegistration(1, viewModel.locationStatus);
        View root = getRoot();

        NsdData nsd = (NsdData) viewModel.nsdState.getValue();
        // A null nsdState counts as not paired, so before the first value arrives the screen shows
        // the unpaired text and the activate button.
        boolean paired = nsd != null && nsd.paired;
        root.findViewById(R.id.remoteControlStatusIcon).setActivated(paired);
        ((TextView) root.findViewById(R.id.remoteControlStatusText))
                .setText(paired ? R.string.home_camera_paired : R.string.home_camera_not_paired);
        root.findViewById(R.id.remoteControlActivateButton).setVisibility(paired ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.liveViewButton).setActivated(paired);
        TextView connectionType = root.findViewById(R.id.wifiConnectionTypeLink);
        connectionType.setVisibility(paired ? View.VISIBLE : View.GONE);
        // wifiIsHotspot picks the link text even when unpaired, though the link is then hidden.
        connectionType.setText(nsd != null && nsd.wifiIsHotspot ? R.string.connection_camera_as_hotspot : R.string.connection_same_wifi);

        StatusInfo status = (StatusInfo) viewModel.locationStatus.getValue();
        // A null status is treated as DISABLED, which shows "off" and only the activate button.
        ServiceState state = status != null ? status.state : ServiceState.DISABLED;
        // Every state but DISABLED, including STARTED and ERROR, counts as on and shows the
        // deactivate button; the icon is lit only in CONNECTED.
        boolean on = state != ServiceState.DISABLED;
        root.findViewById(R.id.geotaggingStatusIcon).setActivated(state == ServiceState.CONNECTED);
        root.findViewById(R.id.geotaggingActivateButton).setVisibility(on ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.geotaggingDeactivateButton).setVisibility(on ? View.VISIBLE : View.GONE);
        TextView geotaggingText = root.findViewById(R.id.geotaggingStatusText);
        switch (state) {
            case CONNECTED:
                geotaggingText.setText(R.string.location_sending);
                break;
            case STARTED:
                geotaggingText.setText(R.string.home_bt_on_no_camera);
                break;
            case ERROR:
                // status cannot be null here, since a null status maps to DISABLED. The Bluetooth
                // message wins while its view would be visible; otherwise the location message is
                // shown.
                int message = status.getBluetoothVisibility() == View.VISIBLE
                        ? status.getBluetoothMessageRes() : status.getLocationMessageRes();
                geotaggingText.setText(message);
                break;
            default:
                geotaggingText.setText(R.string.home_geotagging_off);
                break;
        }
    }
}
