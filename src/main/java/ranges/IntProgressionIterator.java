/*
 * Yields an arithmetic sequence from first to last by step; iteration ends when the value equals
 * last, so last must be reachable from first in whole steps.
 */
package ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private boolean hasNext;
    private int next;
    private final int end;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        this.hasNext = step > 0 ? first <= last : first >= last;
        // An empty progression parks next on last with hasNext false, so nextInt throws at once.
        this.next = this.hasNext ? first : last;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // reaching the last element ends the iteration
        if (value == this.end) {
            if (!this.hasNext) throw new NoSuchElementException();
            this.hasNext = false;
        } else {
            this.next += this.step;
        }

        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
}
