/*
 * Holds an animation target view, together with three durations and an interpolator read once from
 * the view's theme. Subclasses build their animations from these values.
 */
package ui.motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import theme.MotionAttrs;

/**
 * Provides a set of common properties of motion systems for animations.
 */
public abstract class ViewMotionConfig {
    /**
     * The default View that this object is attached to
     */
    protected final View view;

    /**
     * Durations resolved from theme attributes, with fallbacks of 300, 150 and 100 when the
     * attribute cannot be resolved.
     */
    protected final int durationMedium;
    protected final int durationShort;
    protected final int durationFast;

    private final TimeInterpolator interpolator;

    public ViewMotionConfig(View view) {
        this.view = view;

        Context context = view.getContext();
        // The fallback is a cubic Bezier with control points (0,0) and (0,1), which starts steep
        // and flattens out, decelerating toward the end.
        interpolator = MotionResolver.resolveInterpolator(context,
                MotionAttrs.interpolator, PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f));
        durationMedium = MotionResolver.resolveDuration(context,
                MotionAttrs.durationMedium, 300);
        durationShort = MotionResolver.resolveDuration(context,
                MotionAttrs.durationShort, 150);
        durationFast = MotionResolver.resolveDuration(context,
                MotionAttrs.durationFast, 100);
    }
}
