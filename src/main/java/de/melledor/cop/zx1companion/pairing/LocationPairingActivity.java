package de.melledor.cop.zx1companion.pairing;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.core.DialogUtils;
import app.location.BluetoothLocationActivity;
import app.pairing.ImmersiveModeHelper;

import de.melledor.cop.zx1companion.R;

import onboarding.LocationFirstStepFragment;
import onboarding.LocationSecondStepFragment;

/**
 * Geotagging setup: two pages in a ViewPager2 that get the Bluetooth and location permissions and
 * settings that BleLocationService needs.
 */
public class LocationPairingActivity extends BluetoothLocationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        new ImmersiveModeHelper(this).toggleImmersiveMode();

        ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(new LocationPagerAdapter(this));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DialogUtils.hideSystemUi(this);
        }
    }

    @Override
    protected String getPermissionRationale(String permission) {
        return getString(R.string.location_permission_request_rationale_geotagging);
    }

    @Override
    protected String getLogTag() {
        return "LocationPairingActivity";
    }

    private static class LocationPagerAdapter extends FragmentStateAdapter {
        LocationPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public @NonNull Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new LocationFirstStepFragment();
                case 1:
                    return new LocationSecondStepFragment();
                default:
                    throw new IndexOutOfBoundsException(String.valueOf(position));
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
