package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.core.StatusInfo;

import onboarding.LocationViewModel;

/**
 * What the two geotagging step bindings share (written by hand; no data binding compiler runs
 * here): they follow viewModel.locationStatus and show each StatusInfo it holds.
 */
public abstract class LocationStepBinding extends SimpleBinding {
    private LocationViewModel viewModel;

    protected LocationStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
    }

    public void setViewModel(LocationViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    protected abstract void show(StatusInfo info);

    @Override
    protected void bind() {
        if (viewModel == null) {
            return;
        }
        updateLiveDataRegistration(0, viewModel.locationStatus);
        StatusInfo info = (StatusInfo) viewModel.locationStatus.getValue();
        if (info != null) {
            show(info);
        }
    }
}
