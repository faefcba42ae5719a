package ui.motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

/** Reads motion durations and interpolators from the context's theme. */
final class MotionResolver {

    private MotionResolver() {
    }

    /**
     * Returns the integer the theme attribute resolves to, or defaultDuration when the theme does
     * not define it or it is not an integer.
     */
    static int resolveDuration(Context context, int attrResId, int defaultDuration) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true)
                || value.type < TypedValue.TYPE_FIRST_INT || value.type > TypedValue.TYPE_LAST_INT) {
            return defaultDuration;
        }
        return value.data;
    }

    /**
     * Returns the interpolator resource the theme attribute refers to, or defaultInterpolator when
     * the theme does not define it.
     */
    static TimeInterpolator resolveInterpolator(Context context, int attrResId,
            TimeInterpolator defaultInterpolator) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true) || value.resourceId == 0) {
            return defaultInterpolator;
        }
        return AnimationUtils.loadInterpolator(context, value.resourceId);
    }
}
