/*
 * Closed int range with step 1 built on Kotlin's IntProgression, adding membership, emptiness and
 * value equality. Empty means first greater than last, and all empty ranges compare and hash
 * alike.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    public static final Companion COMPANION = new Companion(null);
    private static final IntRange EMPTY = new IntRange(1, 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        // Empty ranges are equal whatever their bounds, e.g. 5..2 equals 1..0.
        if (isEmpty() && ((IntRange) other).isEmpty()) {
            return true;
        }
        return getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast();
    }

    public boolean contains(int value) {
        return this.getFirst() <= value && value <= this.getLast();
    }

    @Override
    public int hashCode() {
        // Empty ranges all hash to -1 to stay consistent with equals; otherwise 2..3 hashes to
        // 2*31+3 = 65.
        return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
    }

    @Override
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        return this.getFirst() + ".." + this.getLast();
    }
}
