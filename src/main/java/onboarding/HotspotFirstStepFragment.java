/*
 * Inflates the first hotspot onboarding screen through data binding and wires its back, menu, skip
 * and next buttons. It binds no view model and runs no dot animation, unlike the later steps.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.settings.MenuActivity;

import databinding.FragmentHotspotFirstStepBinding;

public class HotspotFirstStepFragment extends Fragment
{
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        FragmentHotspotFirstStepBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_hotspot_first_step, container, false);

        View view = binding.getRoot();
        NavigationHelper.setupProgressDots(view, 1, 3);

        // Ids are looked up in the inflated view rather than in the activity, because the view is
        // inflated with attachToRoot false and is not yet part of the activity's hierarchy.
        NavigationBinder binder = new NavigationBinder().setFragment(this).setView(view);
        binder.bindClickListener(R.id.backButton, NavigationHelper.createBackClickListener(this))
                .bindClickListener(R.id.menuButton, binder.createActivityClickListener(MenuActivity.class))
                .bindClickListener(R.id.skipLink, NavigationHelper.createSkipClickListener(this))
                .bindClickListener(R.id.nextBtn, NavigationHelper.createNextClickListener(this));

        return view;
    }
}
