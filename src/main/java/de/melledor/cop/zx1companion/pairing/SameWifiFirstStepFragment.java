/*
 * Builds the first of two same-Wi-Fi pairing steps. It inflates its data-bound layout, binds the
 * activity-scoped HotspotViewModel that the other pairing steps also use, and shows step 1 of 2 in
 * the indicator. Six buttons are wired through a NavigationBinder, and the Wi-Fi enable button
 * calls back into the host only when it is a PairingActivity.
 */
package de.melledor.cop.zx1companion.pairing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import onboarding.HotspotViewModel;
import onboarding.NavigationBinder;
import onboarding.NavigationHelper;

import databinding.FragmentSameWifiFirstStepBinding;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.settings.MenuActivity;

public class SameWifiFirstStepFragment extends Fragment
{
    private View.OnClickListener createWifiNameEnableClickListener()
    {
        return this::onWifiNameEnableClick;
    }

    /**
     * Silently ignored when the fragment is detached, since a null activity fails the instanceof
     * check, or when it is hosted by a different activity.
     */
    private void onWifiNameEnableClick(View view)
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof PairingActivity) {
            PairingActivity pairingActivity = (PairingActivity) activity;
            pairingActivity.onWifiNameButtonClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentSameWifiFirstStepBinding binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_same_wifi_first_step, container, false);
        // Using requireActivity as the owner shares one view model across the pairing fragments;
        // requireActivity throws if the fragment is not attached.
        HotspotViewModel vm = new ViewModelProvider(requireActivity()).get(HotspotViewModel.class);
        binding.setViewModel(vm);
        // The view's lifecycle, not the fragment's, bounds the binding's LiveData observers.
        binding.setLifecycleOwner(getViewLifecycleOwner());

        View view = binding.getRoot();
        NavigationHelper.setStepIndicator(view, 1, 2);

        NavigationBinder navigator = new NavigationBinder()
            .setFragment(this)
            .setView(view);

        // The menu and Wi-Fi link listeners come from the navigator itself, so it has to be built
        // and assigned before these bindings run.
        navigator
            .bindClickListener(R.id.backButton, NavigationHelper.createBackClickListener(this))
            .bindClickListener(R.id.menuButton, navigator.createActivityClickListener(MenuActivity.class))
            .bindClickListener(R.id.wifiNameLink, navigator.createActionClickListener("android.net.wifi.PICK_WIFI_NETWORK"))
            .bindClickListener(R.id.wifiNameEnableButton, createWifiNameEnableClickListener())
            .bindClickListener(R.id.skipLink, NavigationHelper.createSkipClickListener(this))
            .bindClickListener(R.id.nextBtn, NavigationHelper.createNextClickListener(this));

        return view;
    }
}
