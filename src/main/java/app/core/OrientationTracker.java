/*
 * Snaps raw orientation sensor degrees to the nearest multiple of 90 with hysteresis. A new
 * snapped value is taken only when a reading is at least 50 degrees away from the last one,
 * measured the short way around the circle. getLastOrientation returns ORIENTATION_UNKNOWN before
 * the first reading and again after disable.
 */
package app.core;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationTracker extends OrientationEventListener {
    private int lastOrientation = ORIENTATION_UNKNOWN;

    public OrientationTracker(Context context) {
        super(context);
    }

    private static int roundOrientation(int orientation, int lastRounded) {
        boolean change = true;
        if (lastRounded != ORIENTATION_UNKNOWN) {
            int diff = Math.abs(orientation - lastRounded);
            change = Math.min(diff, 360 - diff) >= 50;
        }

        if (change) {
            // Example: last 0, reading 50 gives diff 50, so it changes, and (50+45)/90*90 is 90.
            // From 0, a reading of 315 gives min(315, 45) = 45 and keeps 0. A reading of 310 gives
            // 50 and snaps: 355/90*90 % 360 is 270.
            return (orientation + 45) / 90 * 90 % 360;
        }
        return lastRounded;
    }

    public int getLastOrientation() {
        return lastOrientation;
    }

    @Override
    public void disable() {
        super.disable();
        lastOrientation = ORIENTATION_UNKNOWN;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        lastOrientation = roundOrientation(orientation, lastOrientation);
    }
}
