/*
 * Shows the second location-pairing screen. onCreateView inflates the layout, binds the same
 * activity-scoped LocationViewModel the first step uses, and wires the navigation, help and finish
 * buttons. Between onResume and onPause, a ProgressDotsAnimator bounces three dots found in the
 * view. A new animator is built on each resume and stopped on each pause.
 */
package onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.settings.HelpActivity;
import de.melledor.cop.zx1companion.settings.MenuActivity;

import databinding.FragmentLocationSecondStepBinding;

public class LocationSecondStepFragment extends Fragment
{
	/**
	 * Created in onResume and stopped in onPause, so onPause relies on onResume having run before it.
	 */
	private ProgressDotsAnimator progressDotsAnimator;

    public LocationSecondStepFragment()
    {
    }

    /**
     * Called from onCreateView while the fragment is attached. The help listener keeps this single
     * intent, carrying the geotagging help topic, and reuses it for every click.
     */
    private Intent createHelpIntent()
    {
        Intent intent = new Intent(requireActivity(), HelpActivity.class);
        intent.putExtra(HelpActivity.HELP_TOPIC_EXTRA, HelpActivity.HelpTopic.GEOTAGGING);
        return intent;
    }

    @Override
    public void onPause()
    {
        // Stops the animator from the most recent onResume call; onResume builds a new one each time it runs.
        progressDotsAnimator.stop();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The dots are looked up in the view returned by requireView(), so they must be present there
        // whenever onResume runs.
        progressDotsAnimator = new ProgressDotsAnimator().setBounceHeight(getResources().getDimension(R.dimen.progress_dot_bounce_height))
                .addDot(requireView().findViewById(R.id.progressDot1))
                .addDot(requireView().findViewById(R.id.progressDot2))
                .addDot(requireView().findViewById(R.id.progressDot3));
        progressDotsAnimator.start();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
		FragmentLocationSecondStepBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_location_second_step, container, false);
        // Because the scope is the activity, this is the same LocationViewModel instance that
        // LocationFirstStepFragment receives, so both steps observe one locationStatus object.
        binding.setViewModel(new ViewModelProvider(requireActivity()).get(LocationViewModel.class));
		// Ties the LiveData-driven bindings to the view's lifecycle, so they stop when the view is
		// destroyed.
		binding.setLifecycleOwner(getViewLifecycleOwner());

        View view = binding.getRoot();
        // This step passes 2, 2, while LocationFirstStepFragment passes 1, 2.
        NavigationHelper.setupProgressDots(view, 2, 2);

        NavigationBinder binder = new NavigationBinder().setFragment(this).setView(view);
        binder.bindClickListener(R.id.backButton, NavigationHelper.createBackClickListener(this))
                .bindClickListener(R.id.menuButton, binder.createActivityClickListener(MenuActivity.class))
                .bindClickListener(R.id.skipLink, NavigationHelper.createSkipClickListener(this))
                .bindClickListener(R.id.helpBtn, binder.createIntentClickListener(createHelpIntent()))
                .bindClickListener(R.id.finishBtn, NavigationHelper.createFinishClickListener(this));

        return view;
    }
}
