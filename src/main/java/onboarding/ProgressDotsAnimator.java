/*
 * Built by chaining setBounceHeight and addDot, then start() runs one infinite bounce per dot
 * together in an AnimatorSet. stop() cancels the set and puts every dot back at rest.
 */
package onboarding;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounces a row of dots one after the other, over and over, while a page waits for the camera.
 */
public class ProgressDotsAnimator {
    private static final long BOUNCE_DURATION = 600;
    private static final long DOT_DELAY = 150;

    private final List<View> dots = new ArrayList<>();
    private float bounceHeight;
    private AnimatorSet animatorSet;

    /**
     * Read only in start(), so it must be set first; left at 0, the dots don't move.
     */
    public ProgressDotsAnimator setBounceHeight(float bounceHeight) {
        this.bounceHeight = bounceHeight;
        return this;
    }

    public ProgressDotsAnimator addDot(View dot) {
        if (dot != null) {
            dots.add(dot);
        }
        return this;
    }

    public void start() {
        List<Animator> bounces = new ArrayList<>();
        for (int i = 0; i < dots.size(); i++) {
            // A negative translationY moves a dot up, so each bounce rises by bounceHeight and
            // comes back.
            ObjectAnimator bounce = ObjectAnimator.ofFloat(dots.get(i), View.TRANSLATION_Y, 0f, -bounceHeight, 0f);
            bounce.setDuration(BOUNCE_DURATION);
            // With three dots, the bounces begin at 0, 150 and 300 ms. The start delay applies
            // only before the first run, so the repeats keep that offset and form a wave.
            bounce.setStartDelay(i * DOT_DELAY);
            bounce.setRepeatCount(ValueAnimator.INFINITE);
            bounces.add(bounce);
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(bounces);
        animatorSet.start();
    }

    public void stop() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        for (View dot : dots) {
            // Cancelling leaves dots wherever they were mid-bounce, so each one is returned to its
            // rest position.
            dot.setTranslationY(0f);
        }
    }
}
