/*
 * Shows the settings menu as a RecyclerView list built once in onCreate and launches the screen
 * for each tapped item. The Live View item's enabled state follows the pairing flag in
 * ConnectionViewModel.nsdData: onStart sets it from the current value, then tracks it with an
 * observer that onStop removes. Choosing Live View also tells the bound NsdHelperService that a
 * camera stream is ongoing before CameraStreamActivity starts. Some destinations finish the menu,
 * others leave it underneath to return to.
 */
package de.melledor.cop.zx1companion.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.core.DialogUtils;
import app.location.ServiceAwareActivity;
import app.pairing.ImmersiveModeHelper;
import app.pairing.NsdData;
import app.ui.ConnectionViewModel;

import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.NsdHelperService;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;
import de.melledor.cop.zx1companion.remotecontrol.CameraStreamActivity;

import java.util.ArrayList;
import java.util.List;

import onboarding.NavigationBinder;

public class MenuActivity extends ServiceAwareActivity
{
	private ConnectionViewModel viewModel;

	/**
	 * Built once in onCreate and passed to MenuAdapter; findMenuItem searches this list to change
	 * an item's enabled state.
	 */
	private List<SettingsMenuItem> menuItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new ImmersiveModeHelper(this).toggleImmersiveMode();
		// The items must exist before the adapter below is created and before onStart updates Live
		// View.
		menuItems = createMenuItems();
		viewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);

		setContentView(R.layout.activity_menu);

		NavigationBinder navigationBinder = new NavigationBinder().setActivity(this);

		navigationBinder
			.bindClickListener(R.id.closeBtn, navigationBinder.createFinishClickListener())
			.bindClickListener(R.id.visitMelledorLink, navigationBinder.createIntentClickListener(createMelledorHomeIntent()));

		MenuAdapter menuAdapter = new MenuAdapter(menuItems);
		menuAdapter.setListener(itemClickListener);
		RecyclerView recyclerView = findViewById(R.id.menuItemList);
		recyclerView.setAdapter(menuAdapter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Sets Live View from the value already held before the observer is attached; a missing
		// value counts as not paired.
		updateMenuItemState(SettingsMenuItem.MenuDestination.LIVE_VIEW, isLiveViewConnected());
		viewModel.nsdData
			.observe(this, connectionObserver);
	}

	@Override
	protected void onStop()
	{
		viewModel.nsdData
			.removeObserver(connectionObserver);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			DialogUtils.hideSystemUi(this);
	}

	/**
	 * PAIRED_WIFI is only added below Android 10 (API 29), so the list has seven entries on older
	 * devices and six on newer ones.
	 */
	private static List<SettingsMenuItem> createMenuItems()
	{
		List<SettingsMenuItem> menuItems = new ArrayList<>();

		menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.HOME, R.string.home));
		menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.CONNECTIONS, R.string.connections));
		menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.LIVE_VIEW, R.string.live_view));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.PAIRED_WIFI, R.string.paired_wifi));

		menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.HELP, R.string.help));
		menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.DATA_PROTECTION, R.string.data_protection_notice));
		menuItems.add(new SettingsMenuItem(SettingsMenuItem.MenuDestination.ABOUT, R.string.about));

		return menuItems;
	}

	/**
	 * The cases differ in what they leave in the task. HOME clears the whole task and starts the
	 * home screen as its root. CONNECTIONS and LIVE_VIEW start their target and finish the menu.
	 * PAIRED_WIFI, HELP, DATA_PROTECTION and ABOUT start on top and keep the menu to return to.
	 */
	private void navigateTo(SettingsMenuItem.MenuDestination destination)
	{
		Intent launchIntent;

		switch (destination)
		{
			case HOME:
				launchIntent = new Intent(MenuActivity.this, HomeScreenActivity.class);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				break;

			case CONNECTIONS:
				launchIntent = new Intent(MenuActivity.this, ConnectionSetupActivity.class);
				// CLEAR_TOP together with SINGLE_TOP reuses an existing ConnectionSetupActivity in
				// the task and hands it this intent through onNewIntent instead of creating it
				// again.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(launchIntent);
				finish();
				return;

			case LIVE_VIEW:
				// Runs before the stream activity is started, so the service is already marked as
				// streaming when it opens.
				setNsdServiceLiveView(true);
				launchIntent = new Intent(MenuActivity.this, CameraStreamActivity.class);
				startActivity(launchIntent);
				finish();
				return;

			case PAIRED_WIFI:
				launchIntent = new Intent(MenuActivity.this, PairedActivity.class);
				break;

			case HELP:
				launchIntent = new Intent(MenuActivity.this, HelpActivity.class);
				break;

			case DATA_PROTECTION:
				launchIntent = new Intent(MenuActivity.this, WebViewActivity.class);
				launchIntent.putExtra("extra_title", getString(R.string.data_protection_notice));
				launchIntent.putExtra("extra_url", "file:///android_asset/" + getString(R.string.data_protection_notice_filename));
				break;

			case ABOUT:
				launchIntent = new Intent(MenuActivity.this, AboutActivity.class);
				break;

			default:
				throw new IllegalArgumentException("Unknown id: " + destination);
		}

		startActivity(launchIntent);
	}

	private void onConnectionChanged(NsdData nsdData)
	{
		// Every new NsdData replaces the Live View state with its paired flag.
		updateMenuItemState(SettingsMenuItem.MenuDestination.LIVE_VIEW, nsdData.paired);
	}

	private Intent createMelledorHomeIntent()
	{
		return new Intent(Intent.ACTION_VIEW)
		.setData(Uri.parse(getString(R.string.melledor_home_url)));
	}

	/**
	 * Initialised at construction, so it exists when onCreate hands it to the adapter.
	 */
	private final MenuAdapter.MenuItemClickListener itemClickListener = this::navigateTo;

	/**
	 * A raw Observer, so the value is cast to NsdData. Keeping one instance lets onStop remove
	 * exactly the observer that onStart added.
	 */
	private final Observer connectionObserver = nsdData -> onConnectionChanged((NsdData) nsdData);

	/**
	 * Linear search that returns the first item whose target matches, or null when the destination
	 * is not in the list, such as PAIRED_WIFI on Android 10 and later.
	 */
	private SettingsMenuItem findMenuItem(SettingsMenuItem.MenuDestination destination)
	{
		SettingsMenuItem menuItem = null;

		for (var element : this.menuItems)
		{
			if (element.target == destination)
			{
				menuItem = element;
				break;
			}
		}

		return menuItem;
	}

	void updateMenuItemState(SettingsMenuItem.MenuDestination destination, boolean enabled)
	{
		SettingsMenuItem menuItem = findMenuItem(destination);

		if (menuItem != null)
			menuItem.setEnabled(enabled);
	}

	private boolean isLiveViewConnected()
	{
		// Null until the view model holds a value, which is treated as not paired.
		NsdData nsdData = (NsdData) viewModel.nsdData.getValue();
		return nsdData != null && nsdData.paired;
	}

	private void setNsdServiceLiveView(boolean ongoing)
	{
		// serviceClient comes from ServiceAwareActivity. When the lookup yields null, nothing is
		// set and the stream activity is still launched.
		NsdHelperService nsdHelperService = (NsdHelperService) serviceClient.findService(NsdHelperService.class);
		if (nsdHelperService != null)
			nsdHelperService.setCameraStreamOngoing(ongoing);
	}
}
