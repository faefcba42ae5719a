/*
 * Builds the last hotspot onboarding screen. onCreateView inflates the layout, attaches the
 * activity-scoped HotspotViewModel so the layout can observe wifiStatus and nsdState, and wires
 * the navigation, help and finish buttons. onResume then creates a fresh ProgressDotsAnimator over
 * three dots of that view and starts it, and onPause stops it, so the animation runs only while
 * the fragment is resumed.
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

import databinding.FragmentHotspotThirdStepBinding;

public class HotspotThirdStepFragment extends Fragment
{
	/**
	 * Created in onResume and stopped in onPause, so onPause relies on onResume having run before it.
	 */
	private ProgressDotsAnimator progressDotsAnimator;

    public HotspotThirdStepFragment()
    {
    }

    /**
     * Called once from onCreateView, and the help listener captures the result, so every help
     * click reuses this one intent carrying the hotspot help topic. requireActivity() throws if
     * the fragment is not attached.
     */
    private Intent createHelpIntent()
    {
        Intent intent = new Intent(requireActivity(), HelpActivity.class);
        intent.putExtra(HelpActivity.HELP_TOPIC_EXTRA, HelpActivity.HelpTopic.CAMERA_AS_HOTSPOT);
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
		FragmentHotspotThirdStepBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_hotspot_third_step, container, false);
        // The provider is scoped to the activity, so any other fragment of the same activity that
        // asks for HotspotViewModel gets this same instance and its LiveData.
        binding.setViewModel(new ViewModelProvider(requireActivity()).get(HotspotViewModel.class));
		// Using the view lifecycle rather than the fragment's makes LiveData bindings stop
		// updating once the view is destroyed, even while the fragment itself lives on.
		binding.setLifecycleOwner(getViewLifecycleOwner());

        View view = binding.getRoot();
        NavigationHelper.setupProgressDots(view, 3, 3);

        NavigationBinder binder = new NavigationBinder().setFragment(this).setView(view);
        binder.bindClickListener(R.id.backButton, NavigationHelper.createBackClickListener(this))
                .bindClickListener(R.id.menuButton, binder.createActivityClickListener(MenuActivity.class))
                .bindClickListener(R.id.skipLink, NavigationHelper.createSkipClickListener(this))
                .bindClickListener(R.id.helpBtn, binder.createIntentClickListener(createHelpIntent()))
                .bindClickListener(R.id.finishBtn, NavigationHelper.createFinishClickListener(this));

        return view;
    }
}
