package theme;

import android.content.res.Resources;

/**
 * Theme attribute ids for motion durations and the motion interpolator. Neither the served
 * Material library nor the app's resources declare such attributes, so each id is
 * {@link Resources#ID_NULL}, which never resolves and leaves every caller on its fallback.
 */
public final class MotionAttrs {
    public static final int interpolator = Resources.ID_NULL;
    public static final int durationMedium = Resources.ID_NULL;
    public static final int durationShort = Resources.ID_NULL;
    public static final int durationFast = Resources.ID_NULL;

    private MotionAttrs() {
    }
}
