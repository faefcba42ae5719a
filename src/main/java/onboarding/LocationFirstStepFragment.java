/*
 * Inflates the first location-pairing screen, binds the activity-scoped LocationViewModel to it,
 * and wires navigation plus two pairs of Bluetooth and location controls. Each of those controls
 * calls back into the host activity, as a LocationPairingActivity, to check permissions and
 * settings. Beyond the two listener objects, the fragment keeps no state of its own.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.pairing.LocationPairingActivity;
import de.melledor.cop.zx1companion.settings.MenuActivity;

import databinding.FragmentLocationFirstStepBinding;

public class LocationFirstStepFragment extends Fragment
{
    public LocationFirstStepFragment()
    {
    }

    /**
     * Returns quietly when the fragment has no activity, for example after it is detached.
     * Otherwise it casts with no type check, so it relies on the host being a
     * LocationPairingActivity.
     */
    private void onBluetoothClick(View view)
    {
        FragmentActivity activity = getActivity();
        if(activity != null)
            ((LocationPairingActivity)activity).checkBluetoothPermissionsAndSettings();
    }

    /**
     * One listener instance is shared by the Bluetooth status icon and the enable button, so a tap
     * on either takes the same path.
     */
    private final View.OnClickListener onBluetoothClickListener = view -> onBluetoothClick(view);

    /**
     * Unlike the Bluetooth handler, this one checks the host type, so it does nothing when the
     * activity is not a LocationPairingActivity. It passes false to the location check.
     */
    private void onLocationClick(View view)
    {
        FragmentActivity activity = getActivity();
        if(activity instanceof LocationPairingActivity)
            ((LocationPairingActivity)activity).checkLocationPermissionsAndSettings(false);
    }

	private final View.OnClickListener onLocationClickListener = view -> onLocationClick(view);

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        FragmentLocationFirstStepBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_location_first_step, container, false);
        binding.setViewModel(new ViewModelProvider(requireActivity()).get(LocationViewModel.class));
        binding.setLifecycleOwner(getViewLifecycleOwner());

        View view = binding.getRoot();
        NavigationHelper.setupProgressDots(view, 1, 2);

        NavigationBinder binder = new NavigationBinder().setFragment(this).setView(view);
        binder.bindClickListener(R.id.backButton, NavigationHelper.createBackClickListener(this))
                .bindClickListener(R.id.menuButton, binder.createActivityClickListener(MenuActivity.class))
                .bindClickListener(R.id.skipLink, NavigationHelper.createSkipClickListener(this))
                .bindClickListener(R.id.nextBtn, NavigationHelper.createNextClickListener(this))
                .bindClickListener(R.id.bluetoothStatusIcon, onBluetoothClickListener)
                .bindClickListener(R.id.bluetoothEnableButton, onBluetoothClickListener)
                .bindClickListener(R.id.locationStatusIcon, onLocationClickListener)
                .bindClickListener(R.id.locationEnableButton, onLocationClickListener);

        return view;
    }
}
