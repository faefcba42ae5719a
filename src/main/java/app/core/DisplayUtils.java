/*
 * Reads the current display's pixel size and rotation for an activity. It uses Activity.getDisplay
 * on Android R and later, and the window manager's default display on earlier versions. Rotation
 * is read as a Surface constant and converted to degrees with a switch.
 */
package app.core;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;

import java.util.Objects;

public abstract class DisplayUtils {

    private static Display getDisplay(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // requireNonNull throws NullPointerException when the activity has no display, instead
            // of handing null to callers.
            return Objects.requireNonNull(activity.getDisplay());
        } else {
            @SuppressWarnings("deprecation")
            Display display = activity.getWindowManager().getDefaultDisplay();
            return display;
        }
    }

    public static Size getScreenSize(Activity activity) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getDisplay(activity);
        // Width and height follow the current rotation, so they swap between portrait and
        // landscape. They describe the area available to the app, which can be smaller than the
        // physical panel.
        display.getMetrics(displayMetrics);
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static int getRotationDegrees(Activity activity) {
        int rotation = getRotation(activity);
        return rotationToDegrees(rotation);
    }

    /**
     * Returns the rotation of the screen from its "natural" orientation.
     * The returned value may be
     * {@link Surface#ROTATION_0 Surface.ROTATION_0},
     * {@link Surface#ROTATION_90 Surface.ROTATION_90},
     * {@link Surface#ROTATION_180 Surface.ROTATION_180}, or
     * {@link Surface#ROTATION_270 Surface.ROTATION_270}.
     */
    public static int getRotation(Activity activity) {
        return getDisplay(activity).getRotation();
    }

    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            // Any unrecognized value falls through to 0, the same as ROTATION_0.
            default:
                return 0;
        }
    }
}
