/*
 * Inflates the help topic list through data binding and wires its buttons. Back finishes the host,
 * menu opens MenuActivity, and each of the four topic rows asks the host HelpActivity to swap in
 * the matching topic page. The fragment keeps no state of its own: every action goes through
 * getActivity or getContext and does nothing when the fragment is detached.
 */
package de.melledor.cop.zx1companion.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import app.databinding.HelpMainFragmentBinding;

import de.melledor.cop.zx1companion.R;

public class HelpMainFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		HelpMainFragmentBinding binding =
			DataBindingUtil.inflate(inflater, R.layout.fragment_help_main, container, false);
		// Binding to the view lifecycle stops LiveData updates to the layout once this fragment's
		// view is destroyed, even if the fragment itself lives on.
		binding.setLifecycleOwner(getViewLifecycleOwner());

		View rootView = binding.getRoot();
		setupClickListeners(rootView);

		return rootView;
	}

	private void setupClickListeners(View view)
	{
		view.findViewById(R.id.backButton)
			.setOnClickListener(v -> onBackClicked(v));

		view.findViewById(R.id.menuButton)
			.setOnClickListener(v -> onMenuClicked(v));

		view.findViewById(R.id.wifi_connection_help)
			.setOnClickListener(v -> onWifiConnectionHelpClicked(v));

		view.findViewById(R.id.hotspot_help)
			.setOnClickListener(v -> onHotspotHelpClicked(v));

		view.findViewById(R.id.bluetooth_help)
			.setOnClickListener(v -> onBluetoothHelpClicked(v));

		view.findViewById(R.id.remote_control_help)
			.setOnClickListener(v -> onRemoteControlHelpClicked(v));
	}

	private void onBackClicked(View v)
	{
		closeHostActivity();
	}

	private void closeHostActivity()
	{
		Activity activity = getActivity();
		if (activity != null)
			activity.finish();
	}

	private void onMenuClicked(View v)
	{
		openMenu();
	}

	private void onWifiConnectionHelpClicked(View v)
	{
		openHelpTopic(HelpActivity.HelpTopic.WIFI_CONNECTION);
	}

	private void onHotspotHelpClicked(View v)
	{
		openHelpTopic(HelpActivity.HelpTopic.CAMERA_AS_HOTSPOT);
	}

	private void onBluetoothHelpClicked(View v)
	{
		// The bluetooth_help row opens the GEOTAGGING topic.
		openHelpTopic(HelpActivity.HelpTopic.GEOTAGGING);
	}

	private void onRemoteControlHelpClicked(View v)
	{
		openHelpTopic(HelpActivity.HelpTopic.REMOTE_CONTROL);
	}

	/**
	 * Only a HelpActivity host can show topics. With any other host, or when detached and
	 * getActivity is null, the click is ignored.
	 */
	private void openHelpTopic(HelpActivity.HelpTopic topic)
	{
		var host = getActivity();
		if (host instanceof HelpActivity)
			((HelpActivity) host).showTopic(topic);
	}

	private void openMenu()
	{
		Context context = getContext();
		if (context != null)
		{
			Intent intent = new Intent(context, MenuActivity.class);
			// CLEAR_TOP brings an existing MenuActivity in this task forward and finishes the
			// activities above it, such as this help screen; if there is none, a new menu is
			// started.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
}
