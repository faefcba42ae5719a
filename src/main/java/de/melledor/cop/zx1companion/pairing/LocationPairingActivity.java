/*
 * onCreate uses the same pager layout as PairingActivity and gives StepsPagerAdapter two fragment
 * constructors, so each page is built only when the pager first needs it. Permission and settings
 * checks come from BluetoothLocationActivity; this class supplies only the rationale text and the
 * log tag.
 */
package de.melledor.cop.zx1companion.pairing;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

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
        // The list order is the page order: the first step's fragment is position 0.
        pager.setAdapter(new StepsPagerAdapter(this,
                List.of(LocationFirstStepFragment::new, LocationSecondStepFragment::new)));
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
        // The permission argument is ignored, so every permission request shows the same
        // geotagging rationale.
        return getString(R.string.location_permission_request_rationale_geotagging);
    }

    @Override
    protected String getLogTag() {
        return "LocationPairingActivity";
    }
}
