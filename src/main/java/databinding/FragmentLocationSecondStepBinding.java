package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.core.StatusInfo;
import app.location.ServiceState;
import de.melledor.cop.zx1companion.R;

/**
 * Binding of fragment_location_second_step: it tells whether the camera is connected and
 * receiving the location, or still awaited.
 */
public class FragmentLocationSecondStepBinding extends LocationStepBinding {
    private final TextView cameraStateText;

    public FragmentLocationSecondStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        cameraStateText = root.findViewById(R.id.cameraStateText);
    }

    @Override
    protected void show(StatusInfo info) {
        cameraStateText.setText(info.state == ServiceState.CONNECTED
                ? R.string.location_sending : R.string.home_bt_on_no_camera);
    }
}
