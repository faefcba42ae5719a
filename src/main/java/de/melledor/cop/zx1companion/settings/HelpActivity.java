/*
 * Hosts the help screens in one fragment container. An intent extra picks either a topic page or,
 * when absent, the topic list; HelpMainFragment later calls showTopic to swap in a page. No
 * transaction is added to the back stack, so backCallback decides back navigation by checking
 * which fragment is shown: from the list it finishes the activity, otherwise it swaps the list
 * back in. A footer link opens the support page in an external viewer.
 */
package de.melledor.cop.zx1companion.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import app.core.DialogUtils;
import app.core.Logger;
import app.location.ServiceAwareActivity;
import app.pairing.ImmersiveModeHelper;
import app.ui.HelpTopicFragment;

import de.melledor.cop.zx1companion.R;

public class HelpActivity extends ServiceAwareActivity
{
	/**
	 * Key under which callers put a HelpTopic as a serializable extra; it is read once in
	 * onCreate.
	 */
	public static final String HELP_TOPIC_EXTRA = "HelpActivity.extra.TOPIC";

	public enum HelpTopic {WIFI_CONNECTION, CAMERA_AS_HOTSPOT, GEOTAGGING, REMOTE_CONTROL}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.debug("HelpActivity", "onCreate");
		setContentView(R.layout.activity_help);
		// backCallback is a field initialised at construction, so it already exists here.
		// Registering it with this activity as lifecycle owner removes it again when the activity
		// is destroyed.
		getOnBackPressedDispatcher().addCallback(this, backCallback);
		new ImmersiveModeHelper(this).toggleImmersiveMode();

		// getSerializableExtra gives null when no topic was passed, which selects the topic list.
		HelpTopic topic = (HelpTopic) getIntent().getSerializableExtra(HELP_TOPIC_EXTRA);
		Fragment fragment = topic != null ? createTopicFragment(topic) : new HelpMainFragment();

		// After a recreation the fragment manager restores the shown fragment itself
		if (savedInstanceState == null)
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_container_view, fragment)
				.commit();

		bindSupportLink();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			DialogUtils.hideSystemUi(this);
	}

	// Back closes the activity from the topic list, otherwise it returns to the topic list
	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
	{
		@Override
		public void handleOnBackPressed()
		{
			if (handleBackPress(HelpActivity.this))
				finish();
			else
				showMainFragment();
		}
	};

	/**
	 * Returns true, meaning the activity should finish, only when the topic list is in the
	 * container; a topic page or an empty container yields false.
	 */
	static boolean handleBackPress(HelpActivity activity)
	{
		return activity.isMainFragmentShown();
	}

	private void bindSupportLink()
	{
		findViewById(R.id.melledor_support)
			.setOnClickListener(v -> openSupportPage(v));
	}

	/**
	 * Maps each topic to its title string and its question and answer arrays; an enum value
	 * without a case throws IllegalStateException. Example: GEOTAGGING gives geotagging_questions,
	 * geotagging_answers and the geotagging title.
	 */
	private Fragment createTopicFragment(HelpTopic topic)
	{
		int questionsRes;
		int answersRes;
		int titleRes;

		switch (topic)
		{
			case WIFI_CONNECTION:
				questionsRes = R.array.wifi_questions;
				answersRes = R.array.wifi_answers;
				titleRes = R.string.wifi_connection_help;
				break;

			case CAMERA_AS_HOTSPOT:
				questionsRes = R.array.hotspot_questions;
				answersRes = R.array.hotspot_answers;
				titleRes = R.string.hotspot_help;
				break;

			case GEOTAGGING:
				questionsRes = R.array.geotagging_questions;
				answersRes = R.array.geotagging_answers;
				titleRes = R.string.geotagging;
				break;

			case REMOTE_CONTROL:
				questionsRes = R.array.remote_control_questions;
				answersRes = R.array.remote_control_answers;
				titleRes = R.string.remote_control;
				break;

			default:
				throw new IllegalStateException("Unknown topic: " + topic);
		}

		return HelpTopicFragment.newInstance(titleRes, questionsRes, answersRes);
	}

	private boolean isMainFragmentShown()
	{
		return getSupportFragmentManager()
			.findFragmentById(R.id.fragment_container_view) instanceof HelpMainFragment;
	}

	/**
	 * Opens the address held in the melledor_support_page string with ACTION_VIEW, leaving the
	 * choice of app to the system.
	 */
	private void openSupportPage(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.melledor_support_page)));
		startActivity(intent);
	}

	/**
	 * Slides the topic page in with the left animations. Because nothing is added to the back
	 * stack, a later back press is handled only by backCallback.
	 */
	public void showTopic(HelpTopic topic)
	{
		getSupportFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.anim_left_in, R.anim.anim_left_out)
			.replace(R.id.fragment_container_view, createTopicFragment(topic))
			.commit();
	}

	/**
	 * Reached from back on a topic page; builds a fresh list fragment and slides it in with the
	 * right animations.
	 */
	public void showMainFragment()
	{
		getSupportFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.anim_right_in, R.anim.anim_right_out)
			.replace(R.id.fragment_container_view, new HelpMainFragment())
			.commit();
	}
}
