/*
 * Click listener that tells single clicks from double clicks by the time since the previous single
 * click.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.view.View;

abstract class DoubleClickListener implements View.OnClickListener
{
    private long lastClickTime = 0;

    @Override
    public void onClick(View view)
    {
        long clickTime = System.currentTimeMillis();
        // Example: clicks at 1000 and 1250 ms are 250 ms apart, under 300, so the second is a
        // double click; the first still fired onSingleClick, and resetting to 0 makes a third
        // click single again.
        if(clickTime - lastClickTime < 300)
        {
            onDoubleClick(view);
            lastClickTime = 0;
        }
        else
        {
            onSingleClick(view);
            lastClickTime = clickTime;
        }
    }

    abstract void onSingleClick(View v);
    abstract void onDoubleClick(View v);
}
