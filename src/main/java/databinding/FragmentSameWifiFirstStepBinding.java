package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the SameWifiFirst step page; see StepBinding.
 */
public class FragmentSameWifiFirstStepBinding extends StepBinding {
    public FragmentSameWifiFirstStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
