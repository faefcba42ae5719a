package app.pairing;

import de.melledor.cop.zx1companion.R;

/**
 * The app's styleable attribute arrays, by the names the views use.
 */
public final class StyleableAttrs
{
    /**
     * CustomSeekBar's attributes: index 0 the dot drawable, index 1 the int-array of dot
     * positions.
     */
    public static final int[] CUSTOM_SEEK_BAR = R.styleable.CustomSeekBar;

    private StyleableAttrs()
    {
    }
}
