/*
 * Builds the second of three hotspot pairing steps. It inflates a data-bound layout and binds it
 * to a HotspotViewModel scoped to the host activity, so every fragment of that activity sees the
 * same instance. It then marks the step indicator as 2 of 3 and attaches six click listeners
 * through a NavigationBinder. The Wi-Fi enable button is passed on to the host activity only when
 * that activity is a PairingActivity.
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

import databinding.FragmentHotspotSecondStepBinding;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.settings.MenuActivity;

public class HotspotSecondStepFragment extends Fragment
{
    private View.OnClickListener createWifiNameEnableClickListener()
    {
        return this::onWifiNameEnableClick;
    }

    /**
     * Does nothing when the fragment is not attached, because getActivity then returns null and
     * instanceof is false for null. It also does nothing when the host is some other activity.
     */
    private void onWifiNameEnableClick(View view)
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof PairingActivity) {
            PairingActivity pairingActivity = (PairingActivity)activity;
            pairingActivity.onWifiNameButtonClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentHotspotSecondStepBinding binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_hotspot_second_step, container, false);
        // The provider is keyed to the activity rather than the fragment, so state entered on one
        // pairing step is still there on the next.
        HotspotViewModel vm = new ViewModelProvider(requireActivity()).get(HotspotViewModel.class);
        binding.setViewModel(vm);
        // Binding expressions that read LiveData follow the view's lifecycle, so their observers
        // stop when this view is destroyed even if the fragment instance is kept.
        binding.setLifecycleOwner(getViewLifecycleOwner());

        View view = binding.getRoot();
        NavigationHelper.setStepIndicator(view, 2, 3);

        NavigationBinder navigator = new NavigationBinder()
            .setFragment(this)
            .setView(view);

        // The navigator must already be assigned here because the menu and Wi-Fi link listeners
        // are created from it, which is why the chain is split from the construction above.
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
