/*
 * Checks that DrawableUtil.tint hands the given color state list to the drawable's setTintList.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawableUtilTest {

    @Test
    public void tintAppliesTheColor() {
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        List<ColorStateList> tints = new ArrayList<>();
        // The anonymous subclass records each setTintList call instead of tinting, so the
        // assertion sees exactly which lists were passed and how many times.
        ColorDrawable drawable = new ColorDrawable(Color.BLUE) {
            @Override
            public void setTintList(ColorStateList tint) {
                tints.add(tint);
            }
        };
        DrawableUtil.tint(drawable, red, PorterDuff.Mode.SRC_IN);
        assertEquals(List.of(red), tints);
    }
}
