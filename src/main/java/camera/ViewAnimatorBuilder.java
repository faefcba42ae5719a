package camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one animation that runs float properties ("alpha", "rotation", "translationX", ...) of
 * several views together. Null views are skipped, so callers may pass views a layout lacks.
 */
public class ViewAnimatorBuilder
{
    private final List<Animator> animators = new ArrayList<>();
    private long duration = -1;
    private long startDelay;
    private Runnable startAction;
    private Runnable endAction;

    /**
     * Animates the named property of each view from one value to the other.
     */
    public ViewAnimatorBuilder property(String name, float from, float to, View... views)
    {
        for (View view : views)
        {
            if (view != null)
            {
                animators.add(ObjectAnimator.ofFloat(view, name, from, to));
            }
        }
        return this;
    }

    /**
     * Milliseconds; the platform's default duration when not set.
     */
    public ViewAnimatorBuilder duration(long millis)
    {
        duration = millis;
        return this;
    }

    public ViewAnimatorBuilder startDelay(long millis)
    {
        startDelay = millis;
        return this;
    }

    /**
     * Runs when the animation starts.
     */
    public ViewAnimatorBuilder withStartAction(Runnable action)
    {
        startAction = action;
        return this;
    }

    /**
     * Runs when the animation ends, also when it is cancelled.
     */
    public ViewAnimatorBuilder withEndAction(Runnable action)
    {
        endAction = action;
        return this;
    }

    public Animator build()
    {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        if (duration >= 0)
        {
            set.setDuration(duration);
        }
        set.setStartDelay(startDelay);
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (startAction != null)
                {
                    startAction.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (endAction != null)
                {
                    endAction.run();
                }
            }
        });
        return set;
    }
}
