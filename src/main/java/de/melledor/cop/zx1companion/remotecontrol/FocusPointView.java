/*
 * Extends an image view's drawable state with one custom attribute for the current focus state, so
 * a state-list drawable can pick the matching image. setState stores the new value and refreshes
 * the drawable state only when it changes.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import camera.FocusState;
import de.melledor.cop.zx1companion.R;

public class FocusPointView extends AppCompatImageView
{

    /*
     * Private fields
     */

    private FocusState state = FocusState.NONE;

    /*
     * Private methods
     */

    private static int getStateAttr(FocusState state)
    {
        // Maps each of the four focus states to its custom attribute; any other value throws.
        switch (state) {
            case NONE:
                return R.attr.state_none;
            case IDLE:
                return R.attr.state_idle;
            case OK:
                return R.attr.state_ok;
            case FAIL:
                return R.attr.state_fail;
            default:
                throw new IllegalArgumentException("Unknown state: " + state);
        }
    }

    private FocusState getState()
    {
        // Treats null as NONE so getStateAttr never switches on null, which would throw.
        return (state != null) ? state : FocusState.NONE;
    }

    /*
     * Public methods
     */

    public void setState(FocusState state)
    {
        // Refreshing the drawable state makes the view rebuild it through onCreateDrawableState
        // below.
        if (this.state != state) {
            this.state = state;
            refreshDrawableState();
        }
    }

    /*
     * Constructor and overridden methods
     */

    public FocusPointView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int sizeInc)
    {
        // Asks for one extra slot, which mergeDrawableStates then fills with the focus state
        // attribute.
        final int[] drawableState = super.onCreateDrawableState(sizeInc + 1);
        final int[] stateIncrement = { getStateAttr(getState()) };
        mergeDrawableStates(drawableState, stateIncrement);

        return drawableState;
    }
}
