package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LiveData;

import app.core.StatusInfo;
import app.location.BleStartError;
import app.location.LocationError;
import de.melledor.cop.zx1companion.R;
import onboarding.LocationViewModel;

/**
 * Binding of fragment_location_first_step (written by hand; no data binding compiler runs here).
 * From viewModel.locationStatus it shows, for Bluetooth and for location: the status icon (green
 * when there is no error, red otherwise), the enable button while the problem is one the user can
 * fix, and the error message.
 */
public class FragmentLocationFirstStepBinding extends SimpleBinding {

    private static final int FIELD_LOCATION_STATUS = 0;

    public final Button backButton;
    public final Button menuButton;
    public final ImageView bluetoothStatusIcon;
    public final Button bluetoothEnableButton;
    public final TextView bluetoothMessage;
    public final ImageView locationStatusIcon;
    public final Button locationEnableButton;
    public final TextView locationMessage;
    public final TextView skipLink;
    public final Button nextBtn;

    private LocationViewModel viewModel;

    public FragmentLocationFirstStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        backButton = root.findViewById(R.id.backButton);
        menuButton = root.findViewById(R.id.menuButton);
        bluetoothStatusIcon = root.findViewById(R.id.bluetoothStatusIcon);
        bluetoothEnableButton = root.findViewById(R.id.bluetoothEnableButton);
        bluetoothMessage = root.findViewById(R.id.bluetoothMessage);
        locationStatusIcon = root.findViewById(R.id.locationStatusIcon);
        locationEnableButton = root.findViewById(R.id.locationEnableButton);
        locationMessage = root.findViewById(R.id.locationMessage);
        skipLink = root.findViewById(R.id.skipLink);
        nextBtn = root.findViewById(R.id.nextBtn);
        invalidateAll();
    }

    public void setViewModel(LocationViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    public LocationViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void bind() {
        LiveData<?> status = viewModel != null ? viewModel.locationStatus : null;
        updateLiveDataRegistration(FIELD_LOCATION_STATUS, status);
        StatusInfo info = status != null ? (StatusInfo) status.getValue() : null;
        if (info == null) {
            return;
        }
        bluetoothStatusIcon.setImageResource(info.bluetoothError == BleStartError.NONE
                ? R.drawable.geo_status_ok : R.drawable.geo_status_problem);
        bluetoothEnableButton.setVisibility(info.isBluetoothProblem() ? View.VISIBLE : View.GONE);
        bluetoothMessage.setText(info.getBluetoothMessageRes());
        bluetoothMessage.setVisibility(info.getBluetoothVisibility());
        locationStatusIcon.setImageResource(info.locationError == LocationError.NONE
                ? R.drawable.geo_status_ok : R.drawable.geo_status_problem);
        locationEnableButton.setVisibility(info.isLocationProblem() ? View.VISIBLE : View.GONE);
        locationMessage.setText(info.getLocationMessageRes());
        locationMessage.setVisibility(info.getLocationVisibility());
    }
}
