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

import onboarding.HotspotFirstStepFragment;
import onboarding.HotspotThirdStepFragment;

/**
 * Hosts the pairing pages in a ViewPager2: two for the same Wi-Fi, three with the camera as
 * hotspot. Its pages ask it to make the Wi-Fi name readable, which takes the location permission
 * and location services.
 */
public class PairingActivity extends BluetoothLocationActivity {
    public static final String EXTRA_HOTSPOT = "PairingActivity.extra.HOTSPOT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        new ImmersiveModeHelper(this).toggleImmersiveMode();

        ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(getIntent().getBooleanExtra(EXTRA_HOTSPOT, false)
                ? new HotspotPagerAdapter(this) : new PairingPagerAdapter(this));
    }

    public void onWifiNameButtonClicked() {
        checkLocationPermissionsAndSettings(true);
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
        return getString(R.string.location_permission_request_rationale_network_name);
    }

    @Override
    protected String getLogTag() {
        return "PairingActivity";
    }

    private static class HotspotPagerAdapter extends FragmentStateAdapter {
        HotspotPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public @NonNull Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new HotspotFirstStepFragment();
                case 1:
                    return new HotspotSecondStepFragment();
                case 2:
                    return new HotspotThirdStepFragment();
                default:
                    throw new IndexOutOfBoundsException(String.valueOf(position));
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }
}
