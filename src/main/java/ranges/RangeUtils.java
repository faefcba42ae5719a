/*
 * Static int and long min/max helpers plus a builder for a descending progression with step -1.
 */
package ranges;

import kotlin.ranges.IntProgression;

abstract class RangeUtils extends RangeBase {
    public static int max(int a, int b) {
        return a < b ? b : a;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    public static long minLong(long a, long b) {
        return a > b ? b : a;
    }

    /**
     * downTo(5, 2) yields 5, 4, 3, 2; an end above start gives an empty progression.
     */
    public static IntProgression downTo(int start, int end) {
        return IntProgression.Companion.fromClosedRange(start, end, -1);
    }
}
