package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.melledor.cop.zx1companion.R;

/**
 * What the data-binding compiler would generate for activity_web_view: the page title.
 */
public class WebViewBinding extends ViewDataBinding {
    private String title;
    private boolean dirty = true;

    public WebViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        ((TextView) getRoot().findViewById(R.id.title)).setText(title);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
