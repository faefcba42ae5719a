package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the HotspotFirst step page; see StepBinding.
 */
public class FragmentHotspotFirstStepBinding extends StepBinding {
    public FragmentHotspotFirstStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
