package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the SameWifiSecond step page; see StepBinding.
 */
public class FragmentSameWifiSecondStepBinding extends StepBinding {
    public FragmentSameWifiSecondStepBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
