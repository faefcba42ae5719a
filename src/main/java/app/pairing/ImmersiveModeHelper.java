/*
 * Switches the activity window between normal and immersive full-screen display by flipping a
 * fixed set of system UI flags.
 */
package app.pairing;

import android.app.Activity;
import android.view.View;

public class ImmersiveModeHelper {
    private final Activity activity;

    public ImmersiveModeHelper(Activity activity) {
        this.activity = activity;
    }

    public void toggleImmersiveMode() {
        int visibility = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        // XOR flips each flag, so calling the method twice restores the original visibility, and a
        // flag that was set beforehand gets cleared.
        visibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        visibility ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        visibility ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        visibility ^= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        visibility ^= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        this.activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
}
