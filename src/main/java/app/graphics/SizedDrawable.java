/*
 * Wraps a drawable and reports a fixed width and height as its intrinsic size, which combineSized
 * relies on to center an overlay with insets below API 23.
 */
package app.graphics;

import android.graphics.drawable.Drawable;

import drawable.ForwardingDrawable;

/**
 * Wrap drawable with specified size
 */
public class SizedDrawable extends ForwardingDrawable
{
    private final int width, height;

    public SizedDrawable(Drawable child, int width, int height)
    {
        super(child);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return height;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return width;
    }

}
