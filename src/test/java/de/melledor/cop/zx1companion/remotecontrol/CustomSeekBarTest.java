/*
 * Checks how CustomSeekBar turns touch positions into progress in both orientations. seekBar
 * builds a 190 by 190 bar with no padding and a max of 18, so each pixel is worth 18/190 of a
 * step, and it records every listener call in calls. Touches go straight to onTouchEvent.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSeekBarTest {

    private final List<String> calls = new ArrayList<>();

    private CustomSeekBar seekBar(String orientation) {
        CustomSeekBar bar = new CustomSeekBar(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, orientation).build());
        bar.setMax(18);
        // Padding is cleared so the whole 190 px track maps onto 0 to 18 with no offset.
        bar.setPadding(0, 0, 0, 0);
        bar.layout(0, 0, 190, 190);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calls.add("progress " + progress + " " + fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                calls.add("start");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                calls.add("stop");
            }
        });
        return bar;
    }

    private static void touch(CustomSeekBar bar, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragSetsTheProgressUnderTheFinger() {
        CustomSeekBar bar = seekBar("horizontal");
        touch(bar, MotionEvent.ACTION_DOWN, 10, 20);
        touch(bar, MotionEvent.ACTION_MOVE, 127, 20); // 127 of 190 is 12 of 18
        touch(bar, MotionEvent.ACTION_UP, 127, 20);

        assertEquals(12, bar.getProgress());
        // Exactly one progress call, coming from the move with fromUser true; the down itself
        // records only start.
        assertEquals(List.of("start", "progress 12 true", "stop"), calls);
    }

    @Test
    public void verticalBarCountsFromTheBottom() {
        // A move with no down before it still sets the progress.
        CustomSeekBar bar = seekBar("vertical");
        touch(bar, MotionEvent.ACTION_MOVE, 20, 32); // 32 from the top is 158 of 190 from the bottom: 15

        // 158 × 18 / 190 is about 14.97, so the expected 15 means the value is rounded to the
        // nearest step, not cut down.
        assertEquals(15, bar.getProgress());
        touch(bar, MotionEvent.ACTION_MOVE, 20, -5); // above the bar: the top end
        // A position past the end is clamped to the max.
        assertEquals(18, bar.getProgress());
    }
}
