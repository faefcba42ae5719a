/*
 * Shows a splash screen whose animations run as a chain, each step starting the next from its end
 * action: the start text fades in, the logo and text fade out, then the connection image slides up
 * and fades. The chain begins on the first window focus rather than in onCreate, and it ends by
 * opening the home screen in remote mode or connection setup otherwise.
 */
package de.melledor.cop.zx1companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import camera.ViewAnimatorBuilder;

import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;

import app.core.DialogUtils;
import app.core.FileUtils;
import app.core.RemoteSettings;

import app.pairing.ImmersiveModeHelper;

public class SplashActivity extends AppCompatActivity {
    private boolean animationStarted;

    private void openNextScreen() {
        // finish removes the splash from the back stack, so Back does not return to it.
        Intent nextOpenScreen = new RemoteSettings(this).isRemote() ? new Intent(this, HomeScreenActivity.class) : new Intent(this, ConnectionSetupActivity.class);
        startActivity(nextOpenScreen);
        overridePendingTransition(R.anim.anim_fade_in, 0);
        finish();
    }

    private void fadeInLetsGetStartedText() {
        View letsGetStartedText = findViewById(R.id.letsGetStartedText);
        new ViewAnimatorBuilder().property("alpha", 0.0f, 1.0f, letsGetStartedText)
                .startDelay(1000).duration(500).withEndAction(this::fadeOutLogo).build().start();
    }

    private void fadeOutLogo() {
        View logoText =  findViewById(R.id.logoText);
        View letsGetStartedText = findViewById(R.id.letsGetStartedText);

        new ViewAnimatorBuilder().property("alpha", 1.0f, 0.0f, logoText, letsGetStartedText)
                .startDelay(2000).duration(500).withEndAction(this::slideConnectionImage).build().start();
    }

    private void slideConnectionImage() {
        View connectionImage =  findViewById(R.id.connectionImage);

        // Translating by -getY() moves the image up by its current offset, so it ends at its
        // parent's top edge while fading out.
        new ViewAnimatorBuilder().property("alpha", 1.0f, 0.0f, connectionImage)
                .property("translationY", 0.0f, -connectionImage.getY(), connectionImage)
                .startDelay(0).duration(1000).withEndAction(this::openNextScreen).build().start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new ImmersiveModeHelper(this).toggleImmersiveMode();
        // The cache directory is cleared on every creation of the splash screen.
        FileUtils.clearCacheDir(getApplicationContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DialogUtils.hideSystemUi(this);
            // The flag keeps later focus gains, for example after a dialog, from restarting the
            // chain, while hideSystemUi still runs on each one.
            if (!animationStarted) {
                animationStarted = true;
                fadeInLetsGetStartedText();
            }
        }
    }

}
