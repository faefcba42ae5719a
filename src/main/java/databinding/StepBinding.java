/*
 * Shared bind logic for five pairing pages whose layouts hold different subsets of four views.
 * Every rebind looks each view up again and skips any the page lacks. The Wi-Fi views follow
 * wifiStatus and the pairing views follow nsdState, both registered so a change to either reruns
 * bind.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.core.WifiState;
import app.core.WifiStatus;
import app.pairing.NsdData;

import de.melledor.cop.zx1companion.R;

import onboarding.HotspotViewModel;

/**
 * What the data-binding compiler would generate for the pairing pages: each page shows its
 * HotspotViewModel's Wi-Fi status (wifiName, wifiNameEnableButton) and pairing state
 * (pairingStatus, finishBtn) in whichever of these views its layout has.
 */
public abstract class StepBinding extends SimpleBinding {
    private HotspotViewModel viewModel;

    protected StepBinding(DataBindingComponent bindingComponent, View root) {
        // 2 slots: wifiStatus in slot 0, nsdState in slot 1.
        super(bindingComponent, root, 2);
    }

    public void setViewModel(HotspotViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    @Override
    protected void bind() {
        if (viewModel == null) {
            return;
        }
        updateLiveDataRegistration(0, viewModel.wifiStatus);
        updateLiveDataRegistration(1, viewModel.nsdState);
        View root = getRoot();

        WifiStatus wifi = viewModel.wifiStatus.getValue();
        TextView wifiName = root.findViewById(R.id.wifiName);
        // A null wifiStatus leaves the name untouched. CONNECTED shows the SSID; any other state
        // shows the text from getMessageResId.
        if (wifi != null && wifiName != null) {
            wifiName.setText(wifi.state == WifiState.CONNECTED ? wifi.ssid : root.getContext().getString(wifi.getMessageResId()));
        }
        View enableButton = root.findViewById(R.id.wifiNameEnableButton);
        if (wifi != null && enableButton != null) {
            // The enable button appears only in CONNECTED_TO_UNKNOWN and is gone in every other
            // state.
            enableButton.setVisibility(wifi.state == WifiState.CONNECTED_TO_UNKNOWN ? View.VISIBLE : View.GONE);
        }

        NsdData nsd = (NsdData) viewModel.nsdState.getValue();
        // A null nsdState counts as unpaired, so the page shows the waiting text and a disabled
        // finish button.
        boolean paired = nsd != null && nsd.paired;
        TextView pairingStatus = root.findViewById(R.id.pairingStatus);
        if (pairingStatus != null) {
            pairingStatus.setText(paired ? R.string.pairing_camera_paired : R.string.pairing_waiting_for_camera);
        }
        View finishButton = root.findViewById(R.id.finishBtn);
        if (finishButton != null) {
            finishButton.setEnabled(paired);
        }
    }
}
