/*
 * Keeps a page title and writes it into the root's R.id.title TextView whenever the binding runs.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import databinding.SimpleBinding;

import de.melledor.cop.zx1companion.R;

/**
 * What the data-binding compiler would generate for activity_web_view: the page title.
 */
public class WebViewBinding extends SimpleBinding {
    private String title;

    public WebViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    public void setTitle(String title) {
        this.title = title;
        // Asks the binding to run bind() again, so the new title reaches the view.
        invalidateAll();
    }

    /**
     * Before setTitle is called the title is null, which leaves the TextView empty.
     */
    @Override
    protected void bind() {
        ((TextView) getRoot().findViewById(R.id.title)).setText(title);
    }
}
