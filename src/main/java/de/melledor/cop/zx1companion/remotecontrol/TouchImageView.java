/*
 * What is drawn is baseMatrix, the fit-and-centre transform built by resetZoom, followed by
 * userMatrix, which collects the pinch, double-tap and drag changes. Each gesture changes
 * userMatrix and scale and then calls applyMatrix. applyMatrix joins the two matrices, shifts the
 * result so the image stays in view, and sets it as the image matrix. A new drawable or a new view
 * size throws the user's zoom away and fits the image again.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The preview's image: fitted into the view, zoomed by pinch (up to 4x) or double tap, and moved
 * by dragging while zoomed. A disabled view takes no touches.
 */
public class TouchImageView extends AppCompatImageView
{
    private static final float MAX_SCALE = 4f;

    private Matrix baseMatrix;
    private Matrix userMatrix;
    /**
     * Total user zoom, kept in 1..MAX_SCALE. It tracks the scale part of userMatrix and decides
     * whether drag and double tap act.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        baseMatrix = new Matrix();
        userMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (scale > 1f)
                {
                    // GestureDetector gives distance as previous minus current position, so it is
                    // negated to make the image follow the finger.
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Double tap toggles: any zoom returns to the fit, and the unzoomed image doubles
                // around the tapped point.
                if (scale > 1f)
                {
                    resetZoom();
                }
                else
                {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }
        });
        // Usually returns early here, because the view has no size until layout; onSizeChanged
        // runs it again.
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY)
    {
        // Clamps the total rather than the step. For example, scale 3 and factor 2 give min(4, 6)
        // = 4, so the matrix is scaled by 4/3; at scale 4, pinching out further gives a ratio of 1
        // and nothing changes.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Scaling about the focus point keeps the spot under the fingers or tap in place.
        userMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        applyMatrix();
    }

    /**
     * Fits the drawable centred into the view, unzoomed. Also runs from the superclass
     * constructor, before the matrices exist.
     */
    private void resetZoom()
    {
        Drawable drawable = getDrawable();
        // Skips until the view is laid out and the drawable has a positive intrinsic size;
        // drawables without one report -1.
        if (baseMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            return;
        }
        // Example: a 1080x1920 view and a 4000x3000 image give min(0.27, 0.64) = 0.27, which draws
        // the image at 1080x810, shifted down (1920 - 810) / 2 = 555.
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        baseMatrix.setScale(fit, fit);
        baseMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        userMatrix.reset();
        scale = 1f;
        applyMatrix();
    }

    /**
     * Keeps the image on screen: a side smaller than the view is centred, a larger one may not
     * leave a gap at either edge.
     */
    private void applyMatrix()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return;
        }
        Matrix matrix = new Matrix(baseMatrix);
        // postConcat applies userMatrix after baseMatrix, so gestures act in view coordinates on
        // the already-fitted image.
        matrix.postConcat(userMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = shift(rect.left, rect.right, getWidth());
        float dy = shift(rect.top, rect.bottom, getHeight());
        // The correction is stored in userMatrix too, so the next gesture starts from the clamped
        // position instead of an offset that piles up past the edges.
        userMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size)
    {
        // Fits: start 100, end 600, size 1080 gives (1080 - 500) / 2 - 100 = 190, moving the image
        // to 290..790. Too large: start 50 gives -50; start -500, end 900 gives 180, bringing the
        // far edge to 1080.
        if (end - start <= size)
        {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0)
        {
            return -start;
        }
        if (end < size)
        {
            return size - end;
        }
        return 0f;
    }
}
