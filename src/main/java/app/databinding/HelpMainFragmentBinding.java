package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.SimpleBinding;

/**
 * What the data-binding compiler would generate for fragment_help_main, which binds no values.
 */
public class HelpMainFragmentBinding extends SimpleBinding {

    public HelpMainFragmentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    @Override
    protected void bind() {
    }
}
