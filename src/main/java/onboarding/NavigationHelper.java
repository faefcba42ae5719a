/*
 * Static helpers that page fragments call while building their views. Each listener looks up the
 * pager only when clicked, through the fragment's current activity, and does nothing when the
 * fragment has no activity. Back on the first page, or with no pager, finishes the activity. Skip
 * and finish both open the home screen as a fresh task.
 */
package onboarding;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.R;

/**
 * Step indicators and the navigation of the onboarding pages. The pages sit in their activity's
 * ViewPager2 (id pager): back and next move through it, skip and finish leave the setup for the
 * home screen.
 */
public final class NavigationHelper {

    /**
     * Only static helpers, so no instances.
     */
    private NavigationHelper() {
    }

    /**
     * Shows "step of total" in the page's stepIndicator text.
     */
    public static void setStepIndicator(View view, int step, int total) {
        TextView indicator = view.findViewById(R.id.stepIndicator);
        if (indicator != null) {
            // Step and total are passed as the format arguments of step_indicator, in that order.
            indicator.setText(view.getContext().getString(R.string.step_indicator, step, total));
        }
    }

    /**
     * Fills the page's stepDots row with one dot a page, the current one selected.
     */
    public static void setupProgressDots(View view, int step, int total) {
        ViewGroup dots = view.findViewById(R.id.stepDots);
        if (dots == null) {
            return;
        }
        // Clearing first lets a page call this again without doubling the dots.
        dots.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // step is 1-based: step 2 of 3 selects the second of three dots, and a step outside
        // 1..total selects none.
        for (int i = 1; i <= total; i++) {
            // Inflated against the row but not attached, so the dot gets the row's layout params
            // before addView adds it.
            View dot = inflater.inflate(R.layout.step_dot, dots, false);
            dot.setSelected(i == step);
            dots.addView(dot);
        }
    }

    public static View.OnClickListener createBackClickListener(Fragment fragment) {
        return view -> {
            ViewPager2 pager = findPager(fragment);
            if (pager != null && pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else if (fragment.getActivity() != null) {
                // On the first page, back leaves the flow by closing its activity.
                fragment.getActivity().finish();
            }
        };
    }

    public static View.OnClickListener createNextClickListener(Fragment fragment) {
        return view -> {
            ViewPager2 pager = findPager(fragment);
            if (pager != null) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        };
    }

    public static View.OnClickListener createSkipClickListener(Fragment fragment) {
        return view -> goHome(fragment);
    }

    public static View.OnClickListener createFinishClickListener(Fragment fragment) {
        return view -> goHome(fragment);
    }

    private static ViewPager2 findPager(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return activity != null ? activity.findViewById(R.id.pager) : null;
    }

    private static void goHome(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // CLEAR_TASK with NEW_TASK empties the task, so back from the home screen can't return
            // to the setup pages.
            activity.startActivity(new Intent(activity, HomeScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        }
    }
}
