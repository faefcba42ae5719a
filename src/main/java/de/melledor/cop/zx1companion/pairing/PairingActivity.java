package de.melledor.cop.zx1companion.pairing;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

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
                ? new StepsPagerAdapter(this, List.of(HotspotFirstStepFragment::new,
                        HotspotSecondStepFragment::new, HotspotThirdStepFragment::new))
                : new PairingPagerAdapter(this));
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
}
