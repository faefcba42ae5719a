/*
 * Shared base of the four live-view bindings. The constructor looks up the six views once and
 * requests a rebind. setViewModel swaps the CameraViewModel and requests another. Each bind()
 * registers the model's six observable fields in the slots named by the constants, so a change to
 * any of them marks the binding dirty. It then copies all six current values into the views, not
 * just the one that changed.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import camera.CameraViewModel;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.remotecontrol.CustomSeekBar;

/**
 * What the four live view bindings share (written by hand; no data binding compiler runs here).
 * From the CameraViewModel it shows the exposure, ISO, shutter speed and aperture texts, the
 * exposure bar's position and the RAW+JPG mark while dual mode is on, and follows each change.
 */
public abstract class CameraStreamBinding extends SimpleBinding {

    /**
     * Slot indices for updateRegistration; they must stay between 0 and 5 because the constructor
     * reserves 6 slots.
     */
    private static final int FIELD_EXPOSURE_PROGRESS = 0;
    private static final int FIELD_EXPOSURE = 1;
    private static final int FIELD_ISO = 2;
    private static final int FIELD_SHUTTER_SPEED = 3;
    private static final int FIELD_APERTURE = 4;
    private static final int FIELD_DUAL_MODE_RAW_JPG = 5;

    public final TextView exposureValue;
    public final TextView isoValue;
    public final TextView shutterValue;
    public final TextView apertureValue;
    public final TextView rawJpgLabel;
    public final CustomSeekBar exposureSeekBar;

    private CameraViewModel viewModel;

    protected CameraStreamBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 6);
        exposureValue = root.findViewById(R.id.exposureValue);
        isoValue = root.findViewById(R.id.isoValue);
        shutterValue = root.findViewById(R.id.shutterValue);
        apertureValue = root.findViewById(R.id.apertureValue);
        rawJpgLabel = root.findViewById(R.id.rawJpgLabel);
        exposureSeekBar = root.findViewById(R.id.exposureSeekBar);
        // No model is set yet, so this first bind returns early and the views keep their layout
        // content until setViewModel is called.
        invalidateAll();
    }

    public void setViewModel(CameraViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    @Override
    protected void bind() {
        CameraViewModel model;
        // The field is read once into a local, so the rest of bind works on a single model even if
        // setViewModel replaces it meanwhile.
        synchronized (this) {
            model = viewModel;
        }
        if (model == null) {
            return;
        }
        updateRegistration(FIELD_EXPOSURE_PROGRESS, model.exposureProgress);
        updateRegistration(FIELD_EXPOSURE, model.exposure);
        updateRegistration(FIELD_ISO, model.iso);
        updateRegistration(FIELD_SHUTTER_SPEED, model.shutterSpeed);
        updateRegistration(FIELD_APERTURE, model.aperture);
        updateRegistration(FIELD_DUAL_MODE_RAW_JPG, model.dualModeRawJpg);
        exposureValue.setText(model.exposure.get());
        isoValue.setText(model.iso.get());
        shutterValue.setText(model.shutterSpeed.get());
        apertureValue.setText(model.aperture.get());
        // With dual mode off the label is GONE, so it takes no space in the layout.
        rawJpgLabel.setVisibility(model.dualModeRawJpg.get() ? View.VISIBLE : View.GONE);
        // The bar position comes from exposureProgress, a separate field from the exposure text,
        // so the two are kept apart in the model.
        exposureSeekBar.setProgress(model.exposureProgress.get());
    }
}
