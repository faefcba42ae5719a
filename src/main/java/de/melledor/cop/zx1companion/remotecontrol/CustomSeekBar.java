/*
 * Provides a seek bar that runs horizontally or vertically and draws marker dots at chosen
 * progress values under the track. In vertical mode, measure specs and sizes are swapped and the
 * canvas is rotated, so the superclass draws as if it were horizontal, while touches map from Y to
 * progress. Touch input is handled entirely here and reported to the listener kept in
 * changeListener. The dot that matches the current progress is hidden so the thumb does not sit on
 * top of it.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSeekBar;

import de.melledor.cop.zx1companion.R;

public class CustomSeekBar extends AppCompatSeekBar
{

    /*
     * Private fields
     */

    private int[] dotPositions = null;
    private Bitmap dotBitmap = null;
    /**
     * Progress value whose dot is not drawn; -1 means every dot is drawn.
     */
    private int hiddenDot = -1;
    private OnSeekBarChangeListener changeListener;
    /**
     * Read once in the constructor from android:orientation; false means vertical.
     */
    private boolean horizontal;

    /*
     * Private methods
     */

    private static boolean containsValue(int[] array, int value)
    {
        if (array != null) {
            for (int element : array) {
                if (element == value) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Dot x offset for progress i. For example, with max 100, i 50, a span of 400, no padding, a
     * thumb 40 wide and a dot 10 wide: the span left for the thumb is 360, progress 180, and the
     * result is 20 + 180 - 5 = 195.
     */
    private int getDotOffset(int i)
    {
        final float offset = 1.0f / getMax() * i;

        Size dotSize = getDotSize();
        Size thumbSize = getThumbSize();

        final int totalWidth =
            (isHorizontal() ? getWidth() : getHeight()) - getPaddingLeft() - getPaddingRight() - thumbSize.getWidth();
        final int progressWidth = (int)(offset * totalWidth + 0.5f);

        return thumbSize.getWidth() / 2 + progressWidth - dotSize.getWidth() / 2;
    }

    /**
     * Positions outside the padded area clamp to 0 or max. For example, with width 300, padding 10
     * on each side and max 100, x = 160 gives 150 / 280 = 0.536, which rounds to 54.
     */
    private int getProgressFromX(MotionEvent event)
    {
        float percentage;

        int x = Math.round(event.getX());
        int actualWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        if (x < getPaddingLeft()) {
            percentage = 0;
        }
        else if (x > getWidth() - getPaddingRight()) {
            percentage = 1;
        }
        else {
            percentage = (float) (x - getPaddingLeft()) / (float) actualWidth;
        }

        int max = getMax();
        return Math.round(percentage * max);
    }

    private int getProgressFromY(MotionEvent event)
    {
        float percentage;

        int y = Math.round(event.getY());
        int actualHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Top means max and bottom means 0. With height 300, padding 10 at top and bottom, y = 160
        // and max 100, the result is (300 - 160 - 10) / 280 = 0.464, which rounds to 46.
        if (y < getPaddingTop()) {
            percentage = 1;
        }
        else if (y > getHeight() - getPaddingBottom()) {
            percentage = 0;
        }
        else {
            percentage = (float) (getHeight() - y - getPaddingTop()) / (float) actualHeight;
        }

        int max = getMax();
        return Math.round(percentage * max);
    }

    private void loadAttributes(AttributeSet attrs)
    {
        TypedArray theAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSeekBar,
            0, 0);

        // Indices refer to positions in R.styleable.CustomSeekBar. A missing resource leaves
        // the field null.
        int dotsId = theAttrs.getResourceId(R.styleable.CustomSeekBar_dotPositions, 0);
        // A missing attribute leaves dotPositions null, and onDraw then draws no dots.
        if (dotsId != 0) {
            dotPositions = getResources().getIntArray(dotsId);
        }

        int dotId = theAttrs.getResourceId(R.styleable.CustomSeekBar_dotDrawable, 0);
        if (dotId != 0) {
            dotBitmap = BitmapFactory.decodeResource(getResources(), dotId);
        }

        theAttrs.recycle();
        // Orientation comes from a second TypedArray because it is a platform attribute rather
        // than part of CustomSeekBar's styleable.
        horizontal = readOrientation(attrs);
    }

    private boolean readOrientation(AttributeSet attrs)
    {
        TypedArray theAttrs = getContext().obtainStyledAttributes(attrs,
                new int[] { android.R.attr.orientation });
        int orientation = theAttrs.getInt(0, -1);
        theAttrs.recycle();

        // Only an explicit vertical value makes the bar vertical; a missing attribute yields -1,
        // which means horizontal.
        return orientation != LinearLayout.VERTICAL;
    }

    /*
     * Public methods
     */

    public void centerDot()
    {
        // Hides the dot at the midpoint, for example 5 when max is 10, using integer division.
        int center = getMax() / 2;
        setHiddenDot(center);

        invalidate();
    }

    public boolean isHorizontal()
    {
        return horizontal;
    }

    /**
     * Shows every dot again and replaces any bitmap from the dotDrawable attribute with the
     * default slider_dot drawable.
     */
    public void resetDot()
    {
        setHiddenDot(-1);
        dotBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.slider_dot);

        invalidate();
    }

    /*
     * Constructor
     */

    public CustomSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(attrs);
    }

    /*
     * Private methods
     */

    private Size getDotSize()
    {
        // A missing bitmap counts as zero size, so getDotOffset still returns a value.
        Size dotSize = (dotBitmap != null)
            ? new Size(dotBitmap.getWidth(), dotBitmap.getHeight())
            : new Size(0, 0);

        return dotSize;
    }

    private Size getThumbSize()
    {
        // Uses the thumb's intrinsic size; no thumb counts as 0x0.
        Drawable thumbDrawable = getThumb();
        Size thumbSize = (thumbDrawable != null)
            ? new Size(thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight())
            : new Size(0, 0);

        return thumbSize;
    }

    private void setHiddenDot(int dot)
    {
        if (dot != hiddenDot) {
            hiddenDot = dot;
        }
    }

    /*
     * Overriden methods
     */

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        if (!isHorizontal()) {
            // Rotating by -90 and then shifting by the height maps x = 0 to the bottom edge, so
            // the horizontal drawing below runs from bottom to top.
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }

        // Dots are drawn before super.onDraw, so the track and thumb paint over them.
        if (dotPositions != null && dotPositions.length != 0 && dotBitmap != null) {
            for (int dot : dotPositions) {
                if (hiddenDot != dot) {
                    int offset = getDotOffset(dot);
                    // The offset is measured inside the padding, so the left padding is added
                    // here; every dot is drawn at y = 0.
                    canvas.drawBitmap(dotBitmap, offset+getPaddingLeft(), 0f, null);
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isHorizontal()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            // Measures with the specs swapped, then swaps the measured result back, so the
            // superclass sizes the track along the long side.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (isHorizontal()){
            super.onSizeChanged(w, h, oldw, oldh);
        }
        else{
            // Swapped for the same reason as in onMeasure, so the superclass sees the vertical bar
            // as a horizontal one.
            super.onSizeChanged(h, w, oldh, oldw);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves the event unconsumed when the bar is disabled.
        if (!isEnabled()){
            return false;
        }

        // getAction is compared unmasked, and the method returns true for every action not listed
        // here, so such events are also consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Progress is computed from the touch position, so a drag jumps the thumb to the
                // finger rather than moving it relative to the start point.
                int progress = isHorizontal() ? getProgressFromX(event) : getProgressFromY(event);
                setProgress(progress);

                if (changeListener != null) {
                    changeListener.onProgressChanged(this, progress, true);
                }

                onSizeChanged(getWidth(), getHeight(), 0, 0);

                // Hides the dot exactly under the new progress, or none when the progress is not a
                // dot position.
                int hiddenProgress = containsValue(dotPositions, progress) ? progress : -1;
                setHiddenDot(hiddenProgress);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }

        return true;
    }

    /*
     * Public methods
     */

    public void setDots(int[] dotPositions)
    {
        this.dotPositions = dotPositions;
        invalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
    {
        // The listener is kept only here and not passed to the superclass, so its callbacks come
        // from onTouchEvent and not from AppCompatSeekBar.
        changeListener = l;
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);

        // Hidden-dot tracking on a progress set from code happens only when a listener is set;
        // without one, the previous hidden dot stays.
        if (changeListener != null) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);

            int hiddenProgress = containsValue(dotPositions, progress) ? progress : -1;
            setHiddenDot(hiddenProgress);
        }
    }
}
