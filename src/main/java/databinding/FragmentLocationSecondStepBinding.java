package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LiveData;

import app.core.StatusInfo;
import app.location.ServiceState;
import de.melledor.cop.zx1companion.R;
import onboarding.LocationViewModel;

/**
 * Binding of fragment_location_second_step (written by hand; no data binding compiler runs here).
 * From viewModel.locationStatus it tells whether the camera is connected and receiving the
 * location, or still awaited.
 */
public class FragmentLocationSecondStepBinding extends SimpleBinding {

    private static final int FIELD_LOCATION_STATUS = 0;

    public final Button backButton;
    public final Button menuButton;
    public final TextView cameraStateText;
    public final Button helpBtn;
    public final TextView skipLink;
    public final Button finishBtn;

    private LocationViewModel viewModel;

    public FragmentLocationSecondStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        backButton = root.findViewById(R.id.backButton);
        menuButton = root.findViewById(R.id.menuButton);
        cameraStateText = root.findViewById(R.id.cameraStateText);
        helpBtn = root.findViewById(R.id.helpBtn);
        skipLink = root.findViewById(R.id.skipLink);
        finishBtn = root.findViewById(R.id.finishBtn);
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
        cameraStateText.setText(info.state == ServiceState.CONNECTED
                ? R.string.location_sending : R.string.home_bt_on_no_camera);
    }
}
