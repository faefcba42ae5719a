/*
 * Fills the Bluetooth and location rows of the first geotagging step. LocationStepBinding calls
 * show only with a non-null StatusInfo, each time locationStatus changes. Both rows follow the
 * same pattern: an icon from the error value, an enable button from the problem check, and a
 * message with its own visibility.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.core.StatusInfo;
import app.location.BleStartError;
import app.location.LocationError;
import de.melledor.cop.zx1companion.R;

/**
 * Binding of fragment_location_first_step: for Bluetooth and for location it shows the status
 * icon (green when there is no error, red otherwise), the enable button while the problem is one
 * the user can fix, and the error message.
 */
public class FragmentLocationFirstStepBinding extends LocationStepBinding {
    /**
     * These views are looked up once in the constructor; show dereferences all six, so the layout
     * must contain every id.
     */
    private final ImageView bluetoothStatusIcon;
    private final View bluetoothEnableButton;
    private final TextView bluetoothMessage;
    private final ImageView locationStatusIcon;
    private final View locationEnableButton;
    private final TextView locationMessage;

    public FragmentLocationFirstStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        bluetoothStatusIcon = root.findViewById(R.id.bluetoothStatusIcon);
        bluetoothEnableButton = root.findViewById(R.id.bluetoothEnableButton);
        bluetoothMessage = root.findViewById(R.id.bluetoothMessage);
        locationStatusIcon = root.findViewById(R.id.locationStatusIcon);
        locationEnableButton = root.findViewById(R.id.locationEnableButton);
        locationMessage = root.findViewById(R.id.locationMessage);
    }

    @Override
    protected void show(StatusInfo info) {
        // The icon turns red for any bluetoothError other than NONE, while the button follows
        // isBluetoothProblem. So an error can show a red icon with no enable button.
        bluetoothStatusIcon.setImageResource(info.bluetoothError == BleStartError.NONE
                ? R.drawable.geo_status_ok : R.drawable.geo_status_problem);
        bluetoothEnableButton.setVisibility(info.isBluetoothProblem() ? View.VISIBLE : View.GONE);
        bluetoothMessage.setText(info.getBluetoothMessageRes());
        // The text is set on every call, even when this visibility then hides it.
        bluetoothMessage.setVisibility(info.getBluetoothVisibility());
        locationStatusIcon.setImageResource(info.locationError == LocationError.NONE
                ? R.drawable.geo_status_ok : R.drawable.geo_status_problem);
        locationEnableButton.setVisibility(info.isLocationProblem() ? View.VISIBLE : View.GONE);
        locationMessage.setText(info.getLocationMessageRes());
        locationMessage.setVisibility(info.getLocationVisibility());
    }
}
