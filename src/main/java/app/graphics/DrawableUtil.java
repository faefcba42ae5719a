/*
 * Drawable helpers for layering one drawable centered over another, tinting, adding the checked
 * state to a state set, setting an outline from a path, and building a tint color filter.
 * combineSized takes the overlay size from explicit values or from intrinsic sizes and shrinks it
 * to fit the base while keeping its aspect ratio. From API 23 (M) it then centers the overlay with
 * LayerDrawable layer size and gravity; below that it uses a SizedDrawable with equal insets.
 * Several methods branch on the platform version to use newer APIs where they exist.
 */
package app.graphics;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public abstract class DrawableUtil
{
    /**
     * Combines two drawables into one, the second one centered on top of the first
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static Drawable combine(Drawable baseDrawable, Drawable addDrawable)
    {
        return combineSized(baseDrawable, addDrawable, -1, -1);
    }

    /**
     * Combines two drawables into one, the second one centered on top of the first,
     * desired size of the second drawable can be specified (-1 uses its intrinsic size)
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static Drawable combineSized(Drawable baseDrawable, Drawable addDrawable, int width, int height)
    {
        // A null on either side returns the other drawable unchanged, with no layering or sizing.
        if (baseDrawable == null)
            return addDrawable;
        else if (addDrawable == null)
            return baseDrawable;

        // -1 means the size comes from the overlay, or from the base if the overlay has no
        // intrinsic size.
        if (width == -1)
            width = chooseWidth(baseDrawable, addDrawable);
        if (height == -1)
            height = chooseHeight(baseDrawable, addDrawable);

        // Only an overlay larger than the base in either dimension is resized; a smaller one keeps
        // its size.
        if (width > baseDrawable.getIntrinsicWidth() || height > baseDrawable.getIntrinsicHeight())
        {
            // keep aspect ratio
            float addAspectRatio = (float)width / (float)height;
            float baseAspectRatio = (float)baseDrawable.getIntrinsicWidth() / (float)baseDrawable.getIntrinsicHeight();
            // A ratio at least as wide as the base's pins the width to the base: a 48x48 base and
            // a 96x48 overlay give ratio 2, which is at least 1, so the overlay becomes 48x24.
            if (addAspectRatio >= baseAspectRatio)
            {
                width = baseDrawable.getIntrinsicWidth();
                height = (int)(width / addAspectRatio);
            }
            else
            {
                height = baseDrawable.getIntrinsicHeight();
                width = (int)(height * addAspectRatio);
            }
        }

        LayerDrawable layers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            layers = new LayerDrawable(new Drawable[]{baseDrawable, addDrawable});
            layers.setLayerSize(1, width, height);
            layers.setLayerGravity(1, Gravity.CENTER);
        }
        else
        {
            // no layer size available: wrap with the desired size and center via insets
            Drawable sizedDrawable = new SizedDrawable(addDrawable, width, height).asDrawable();
            layers = new LayerDrawable(new Drawable[]{baseDrawable, sizedDrawable});
            int padX = (Math.max((baseDrawable.getIntrinsicWidth() - width) / 2, 0));
            int padY = (Math.max((baseDrawable.getIntrinsicHeight() - height) / 2, 0));
            // Equal insets on both sides center the overlay: a base width of 48 and an overlay
            // width of 24 give padX 12; an overlay wider than the base gets 0.
            layers.setLayerInset(1, padX, padY, padX, padY);
        }
        return layers;
    }

    /**
     * Wraps the drawable for tinting and applies the tint color and mode.
     */
    public static Drawable tint(Drawable drawable, ColorStateList color, PorterDuff.Mode tintMode)
    {
        // Below M the drawable is also mutated when no tint color is given.
        return applyTint(drawable, color, tintMode, Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    private static Drawable applyTint(Drawable drawable, ColorStateList color, PorterDuff.Mode tintMode, boolean clone)
    {
        Drawable res = drawable;
        if (drawable == null)
            return null;

        if (color != null)
        {
            // mutate gives the wrapped drawable its own state, so the tint does not spread to
            // other drawables that share its constant state.
            res = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTintList(res, color);

            if (tintMode != null)
                DrawableCompat.setTintMode(res, tintMode);
        } else if(clone)
        {
            res.mutate();
        }
        return res;
    }

    public static int[] addCheckedState(final int[] stateSet)
    {
        // The set may be padded with zeros; the first zero slot is reused before the array is
        // grown.
        final int len = stateSet.length;
        for(int i = 0; i < len; i++)
        {
            final int state = stateSet[i];
            if(state == android.R.attr.state_checked)
                return stateSet;
            else if(state == 0)
            {
                // Add the state to the array at the empty position
                final int[] newStateSet = stateSet.clone();
                // Example: {a, 0} becomes {a, checked}, and the caller's array is left unchanged
                // because the clone is modified.
                newStateSet[i] = android.R.attr.state_checked;
                return newStateSet;
            }
        }

        // Add the state to the new array
        int[] newSet = Arrays.copyOf(stateSet, len + 1);
        // With no free slot, {a} becomes {a, checked}.
        newSet[len] = android.R.attr.state_checked;
        return newSet;
    }

    private static int chooseHeight(Drawable baseDrawable, Drawable addDrawable)
    {
        // Falling back to the base keeps -1 from being used as a real size, unless the base has no
        // intrinsic size either.
        int height = addDrawable.getIntrinsicHeight();
        if (height == -1) // not specified
            height = baseDrawable.getIntrinsicHeight();
        return height;
    }

    private static int chooseWidth(Drawable baseDrawable, Drawable addDrawable)
    {
        int width = addDrawable.getIntrinsicWidth();
        if (width == -1) // not specified
            width = baseDrawable.getIntrinsicWidth();
        return width;
    }

    public static void setOutlinePath(Outline outline, Path path)
    {
        // Outline.setPath accepts any path from API 30 (R). On Q, setConvexPath is tried directly;
        // below Q, a path that isConvex rejects is skipped and the outline stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            outline.setPath(path);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try
            {
                // If the path is rejected here, the exception is swallowed and the outline stays
                // as it was.
                outline.setConvexPath(path);
            }
            catch (IllegalArgumentException e)
            {
                // ignore
            }
        }
        else if (path.isConvex())
            outline.setConvexPath(path);
    }

    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode)
    {
        if (tintList != null && tintMode != null)
        {
            // Uses the color for the drawable's current state, or 0 (fully transparent) if the
            // list has no entry for that state.
            final int color = tintList.getColorForState(drawable.getState(), 0);
            return new PorterDuffColorFilter(color, tintMode);
        }
        // A missing tint list or mode yields no filter.
        return null;
    }

}
