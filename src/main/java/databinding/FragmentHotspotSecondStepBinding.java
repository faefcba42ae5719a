package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the HotspotSecond step page; see StepBinding.
 */
public class FragmentHotspotSecondStepBinding extends StepBinding {
    public FragmentHotspotSecondStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
