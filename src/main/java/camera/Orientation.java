package camera;

import android.content.res.Configuration;
import android.view.Surface;

/**
 * Screen and camera orientation. The live view knows PORTRAIT and LANDSCAPE; the preview also
 * tells the reverse ones apart by the display rotation.
 */
public enum Orientation
{
    PORTRAIT,
    LANDSCAPE,
    REVERSE_PORTRAIT,
    REVERSE_LANDSCAPE;

    /**
     * The camera's ORIENTATION value: a constant's name, in any case. Without allowReverse the
     * reverse ones count as their plain orientation. Null or unknown text gives null.
     */
    public static Orientation fromString(String value, boolean allowReverse)
    {
        if (value == null)
        {
            return null;
        }
        for (Orientation orientation : values())
        {
            if (orientation.name().equalsIgnoreCase(value.trim()))
            {
                return allowReverse ? orientation : orientation.plain();
            }
        }
        return null;
    }

    /**
     * From Configuration.orientation: portrait is PORTRAIT, anything else LANDSCAPE.
     */
    public static Orientation fromConfiguration(int configOrientation)
    {
        return configOrientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT : LANDSCAPE;
    }

    /**
     * From Configuration.orientation and the display rotation (Surface.ROTATION_*). Rotations 180
     * and 270 turn the configured orientation round, whichever way the device's natural
     * orientation lies: a phone at 270 is in reverse landscape, a tablet at 270 in reverse
     * portrait.
     */
    public static Orientation fromOrientation(int configOrientation, int rotation)
    {
        Orientation orientation = fromConfiguration(configOrientation);
        boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        return reverse ? orientation.reverse() : orientation;
    }

    private Orientation plain()
    {
        switch (this)
        {
        case REVERSE_PORTRAIT:
            return PORTRAIT;
        case REVERSE_LANDSCAPE:
            return LANDSCAPE;
        default:
            return this;
        }
    }

    private Orientation reverse()
    {
        return this == PORTRAIT ? REVERSE_PORTRAIT : REVERSE_LANDSCAPE;
    }
}
