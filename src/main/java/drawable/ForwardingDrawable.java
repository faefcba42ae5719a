package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that forwards drawing, bounds, alpha, color filter, opacity and intrinsic size to a
 * child drawable. Subclasses override what they change.
 */
public class ForwardingDrawable extends Drawable {
    private final Drawable child;

    public ForwardingDrawable(Drawable child) {
        this.child = child;
    }

    /** Returns this wrapper as a plain Drawable. */
    public Drawable asDrawable() {
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        child.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        child.setBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        child.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        child.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return child.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return child.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return child.getIntrinsicHeight();
    }
}
