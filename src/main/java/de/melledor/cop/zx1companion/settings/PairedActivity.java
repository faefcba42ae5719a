/*
 * Lists Wi-Fi networks in a SelectableTextAdapter and lets the user switch to one or remove it
 * from the list. A tap tries to connect to the saved system configuration with the same SSID. A
 * long press remembers the item and shows a confirmation dialog; its answer comes back through the
 * fragment result API under a fixed request key and either removes the item from the adapter or
 * opens help. WifiViewModel.wifiStatus is observed between onStart and onStop to mark the
 * connected network as selected, and an adapter data observer swaps between the list and an empty
 * hint as items come and go.
 */
package de.melledor.cop.zx1companion.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.DialogResult;
import app.core.DialogUtils;
import app.core.Logger;
import app.core.ResultDialogFragment;
import app.core.WifiUtils;
import app.core.WifiNetwork;
import app.core.WifiState;
import app.core.WifiStatus;
import app.location.ServiceAwareActivity;
import app.pairing.ImmersiveModeHelper;
import app.ui.WifiViewModel;

import de.melledor.cop.zx1companion.R;

import java.util.Collections;
import java.util.List;

import onboarding.NavigationBinder;

public class PairedActivity extends ServiceAwareActivity
{
	private WifiViewModel viewModel;
	private SelectableTextAdapter wifiAdapter;
	private RecyclerView wifiListView;
	private TextView emptyTextView;
	/**
	 * Item from the last long press, waiting for the dialog answer. It is cleared only after a
	 * confirmed removal and is overwritten by the next long press.
	 */
	private WifiNetwork pendingForgetNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.debug("PairedActivity", "onCreate");
		super.onCreate(savedInstanceState);
		DataBindingUtil.setContentView(this, R.layout.activity_paired);
		viewModel = new ViewModelProvider(this).get(WifiViewModel.class);
		new ImmersiveModeHelper(this).toggleImmersiveMode();
		wifiAdapter = new SelectableTextAdapter(this);
		// Registered before the first updateEmptyState, so every later adapter change keeps the
		// empty hint in step.
		wifiAdapter.registerAdapterDataObserver(adapterDataObserver);
		wifiAdapter.setListener(wifiItemClickListener);
		emptyTextView = findViewById(R.id.emptyText);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		// Reverse layout puts adapter position 0 at the bottom of the visible list, with later
		// positions above it.
		layoutManager.setReverseLayout(true);
		wifiListView = findViewById(R.id.wifiList);
		wifiListView.setLayoutManager(layoutManager);
		wifiListView.setAdapter(wifiAdapter);
		updateEmptyState();

		NavigationBinder navigationBinder = new NavigationBinder().setActivity(this);
		navigationBinder
			.bindClickListener(R.id.backButton, navigationBinder.createFinishClickListener())
			.bindClickListener(R.id.menuButton, navigationBinder.createFinishClickListener());

		// Registered in every onCreate with this activity as lifecycle owner, so a recreated
		// instance also receives answers sent under this key.
		getSupportFragmentManager()
			.setFragmentResultListener("PairedActivity.confirm_forget_request_key", this, this.fragmentResultListener);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		viewModel.wifiStatus
			.observe(this, connectionObserver);
	}

	@Override
	protected void onStop()
	{
		viewModel.wifiStatus
			.removeObserver(connectionObserver);
		super.onStop();
	}

	/**
	 * Used only by the dialog result log; the other methods pass the literal tag.
	 */
	protected String getLogTag()
	{
		return "PairedActivity";
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			DialogUtils.hideSystemUi(this);
	}

	private CharSequence buildForgetWarningText()
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getString(R.string.error_forget_wifi_more1));

		SpannableString hotspotPart = new SpannableString(getString(R.string.error_forget_wifi_more2));
		// Only the middle part gets the link color, over its full length. The dialog message is
		// made clickable below, and a click on it arrives as DialogResult.MESSAGE, which opens
		// HelpActivity.
		hotspotPart.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.linkTextColor)), 0, hotspotPart.length(), 0);
		builder.append(hotspotPart);

		builder.append(getString(R.string.error_forget_wifi_more3));
		return builder;
	}

	/**
	 * Needs the fine location permission. Every failure is only logged as a warning, and nothing
	 * is reported to the user.
	 */
	private void connectWifiNetwork(String ssid)
	{
		Logger.debug("PairedActivity", "connectWifiNetwork(" + ssid + ")");
		String errorMessage;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			errorMessage = "Missing location permission";
		else
		{
			// Saved configurations and WifiInfo report SSIDs wrapped in double quotes, so the
			// plain name is quoted before comparing; for example, MyCam becomes "MyCam".
			String quotedSsid = "\"" + ssid + "\"";

			WifiInfo currentConnection = WifiUtils.getWifiInfo(this);

			// Returning here when already on this network skips the disconnect and reconnect
			// below.
			if (currentConnection != null && quotedSsid.equals(currentConnection.getSSID()))
			{
				Logger.debug("PairedActivity", "Already connected to " + quotedSsid);
				return;
			}

			var configuredNetwork = findConfiguredNetwork(quotedSsid);
			var wifiManager = getWifiManager();

			if (configuredNetwork == null || wifiManager == null)
				errorMessage = "Could not find configured network: " + quotedSsid;
			else
			{
				// Disconnects, enables the configuration with disableOthers set to true so the
				// system chooses it, then reconnects; the return values of these calls are not
				// checked.
				wifiManager.disconnect();
				wifiManager.enableNetwork(configuredNetwork.networkId, true);
				wifiManager.reconnect();
				return;
			}
		}

		Logger.warn("PairedActivity", errorMessage);
	}

	/**
	 * Returns the first saved configuration whose SSID equals the quoted name exactly, or null
	 * when none matches, including when the list is empty because permission is missing.
	 */
	private WifiConfiguration findConfiguredNetwork(String quotedSsid)
	{
		for (WifiConfiguration configuredNetwork : getConfiguredNetworks())
		{
			String ssid = configuredNetwork.SSID;
			if (ssid != null && ssid.equals(quotedSsid))
				return configuredNetwork;
		}

		return null;
	}

	private void forgetPendingNetwork()
	{
		if (pendingForgetNetwork != null)
		{
			wifiAdapter.remove(pendingForgetNetwork);
			pendingForgetNetwork = null;
		}
	}

	/**
	 * Falls back to an empty list when the permission or the WifiManager is missing, so the loop
	 * in findConfiguredNetwork simply finds nothing.
	 */
	private List<WifiConfiguration> getConfiguredNetworks()
	{
		List<WifiConfiguration> configuredNetworks = null;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			configuredNetworks = Collections.emptyList();
		else
		{
			WifiManager wifiManager = getWifiManager();

			if (wifiManager != null)
				configuredNetworks = wifiManager.getConfiguredNetworks();
			else
				configuredNetworks = Collections.emptyList();
		}

		return configuredNetworks;
	}

	private WifiManager getWifiManager()
	{
		// Obtained from the application context, because a WifiManager taken from an activity
		// context can keep that activity alive on older Android versions.
		return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private void onForgetDialogResult(String requestKey, Bundle result)
	{
		Logger.debug(getLogTag(), "onFragmentResult(" + requestKey + ", " + result + ")");

		if (!"PairedActivity.confirm_forget_request_key".equals(requestKey))
			return;

		DialogResult dialogResult = ResultDialogFragment.getResultCode(result);

		// POSITIVE removes the pending item and MESSAGE opens help. A negative or any other result
		// leaves the list unchanged and keeps pendingForgetNetwork set.
		if (DialogResult.POSITIVE.equals(dialogResult))
			forgetPendingNetwork();
		else if (DialogResult.MESSAGE.equals(dialogResult))
			startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * The answer is routed back by the request key; the fragment tag "confirm_forget" is only the
	 * dialog's name in the fragment manager.
	 */
	private void showForgetConfirmDialog()
	{
		new ResultDialogFragment.ResultDialogBuilder()
			.setRequestKey("PairedActivity.confirm_forget_request_key")
			.setTitle(getString(R.string.error_forget_wifi))
			.setMessage(buildForgetWarningText())
			.setMessageClickable(true)
			.setNegativeButton(getString(R.string.cancel_btn))
			.setPositiveButton(getString(R.string.error_ok))
			.build()
			.show(getSupportFragmentManager(), "confirm_forget");
	}

	private void updateEmptyState()
	{
		if (wifiAdapter.getItemCount() == 0)
		{
			wifiListView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			wifiListView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
		}
	}

	private final FragmentResultListener fragmentResultListener = ((requestKey, result) -> onForgetDialogResult(requestKey, result));

	private final SelectableTextAdapter.ItemListener wifiItemClickListener = new SelectableTextAdapter.ItemListener()
	{
		@Override
		public boolean onItemLongClick(WifiNetwork item)
		{
			Logger.debug("PairedActivity", "onItemLongClick(), ssid=" + item.ssid);
			pendingForgetNetwork = item;
			showForgetConfirmDialog();
			return true;
		}

		@Override
		public void onItemClick(WifiNetwork item)
		{
			Logger.debug("PairedActivity", "onItemClick(), ssid=" + item.ssid);
			connectWifiNetwork(item.ssid);
		}
	};

	private final Observer connectionObserver = new Observer()
	{
		@Override
		public void onChanged(Object status)
		{
			WifiStatus wifiStatus = (WifiStatus) status;
			// Only the CONNECTED state yields a network, built from the reported SSID and BSSID;
			// every other state passes null to the adapter.
			WifiNetwork selectedNetwork = wifiStatus.state == WifiState.CONNECTED ? new WifiNetwork(wifiStatus.ssid, wifiStatus.bssid) : null;
			wifiAdapter.setSelectedItem(selectedNetwork);
		}
	};

	// Keeps the empty hint in sync with the adapter contents
	private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver()
	{
		@Override
		public void onChanged()
		{
			updateEmptyState();
		}

		// Range changes keep the item count but are handled the same way. Moves are not
		// overridden, as they never change the count.
		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
		{
			updateEmptyState();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount)
		{
			updateEmptyState();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount)
		{
			updateEmptyState();
		}
	};
}
