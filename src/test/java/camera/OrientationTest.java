/*
 * Checks how Orientation turns Android's configuration orientation and display rotation into one
 * of four orientations, and how it reads a value by name. The configuration value alone only tells
 * portrait from landscape, so the reverse cases need the rotation as well.
 */
package camera;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.view.Surface;

import org.junit.Test;

public class OrientationTest {

    @Test
    public void rotationTellsTheReverseOrientationsApart() {
        // A phone, upright and turned each way.
        assertEquals(Orientation.PORTRAIT, Orientation.fromOrientation(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_0));
        assertEquals(Orientation.LANDSCAPE, Orientation.fromOrientation(Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_90));
        // Rotation 180 turns portrait into its reverse, which the configuration value alone cannot
        // tell apart from upright.
        assertEquals(Orientation.REVERSE_PORTRAIT, Orientation.fromOrientation(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_180));
        assertEquals(Orientation.REVERSE_LANDSCAPE, Orientation.fromOrientation(Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_270));
        // A tablet, whose natural orientation is landscape.
        assertEquals(Orientation.PORTRAIT, Orientation.fromOrientation(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_90));
        // With the same portrait configuration, 90 gives plain portrait and 270 its reverse, so
        // the result depends on configuration and rotation together, not on rotation alone.
        assertEquals(Orientation.REVERSE_PORTRAIT, Orientation.fromOrientation(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_270));
    }

    @Test
    public void configurationAloneGivesPortraitOrLandscape() {
        assertEquals(Orientation.PORTRAIT, Orientation.fromConfiguration(Configuration.ORIENTATION_PORTRAIT));
        // An undefined configuration value is expected to give LANDSCAPE rather than null.
        assertEquals(Orientation.LANDSCAPE, Orientation.fromConfiguration(Configuration.ORIENTATION_UNDEFINED));
        // The camera's value: reverse counts as plain unless allowed.
        assertEquals(Orientation.LANDSCAPE, Orientation.fromString("reverse_landscape", false));
        // An unknown name gives null, not a default orientation.
        assertEquals(null, Orientation.fromString("sideways", false));
    }
}
