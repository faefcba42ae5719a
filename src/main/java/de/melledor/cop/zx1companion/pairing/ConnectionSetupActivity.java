/*
 * onCreate shows the setup layout in immersive mode and wires three buttons through one
 * NavigationBinder. The menu button opens MenuActivity. The two pairing buttons start
 * PairingActivity and differ only in the boolean EXTRA_HOTSPOT, which decides which set of pages
 * it shows. The system bars are hidden again each time the window gets focus back.
 */
package de.melledor.cop.zx1companion.pairing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.DialogUtils;
import app.pairing.ImmersiveModeHelper;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.settings.MenuActivity;

import onboarding.NavigationBinder;

/**
 * Connection setup: the user chooses how the camera joins the phone, on the same Wi-Fi or with
 * the camera as hotspot, and the matching pages follow in PairingActivity.
 */
public class ConnectionSetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_setup);
        new ImmersiveModeHelper(this).toggleImmersiveMode();

        NavigationBinder navigationBinder = new NavigationBinder().setActivity(this);
        navigationBinder
                .bindClickListener(R.id.menuButton, navigationBinder.createActivityClickListener(MenuActivity.class))
                .bindClickListener(R.id.sameWifiButton, navigationBinder.createIntentClickListener(createPairingIntent(false)))
                .bindClickListener(R.id.hotspotButton, navigationBinder.createIntentClickListener(createPairingIntent(true)));
    }

    /**
     * Both intents are built once in onCreate. True means the camera acts as hotspot; false means
     * the same Wi-Fi.
     */
    private Intent createPairingIntent(boolean cameraAsHotspot) {
        return new Intent(this, PairingActivity.class).putExtra(PairingActivity.EXTRA_HOTSPOT, cameraAsHotspot);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after a dialog or another app covered the window, so the system UI is
        // hidden again then.
        if (hasFocus) {
            DialogUtils.hideSystemUi(this);
        }
    }
}
