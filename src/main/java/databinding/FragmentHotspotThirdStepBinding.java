package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the HotspotThird step page; see StepBinding.
 */
public class FragmentHotspotThirdStepBinding extends StepBinding {
    public FragmentHotspotThirdStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
