package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * What every hand-written binding shares (no data binding compiler runs here): it rebinds as a
 * whole whenever a registered LiveData or observable changes, or invalidateAll is called.
 * Subclasses show their values in bind().
 */
public abstract class SimpleBinding extends ViewDataBinding {
    private boolean dirty = true;

    protected SimpleBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        setRootTag(root);
    }

    protected abstract void bind();

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        bind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            dirty = true;
        }
        return true;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }
}
