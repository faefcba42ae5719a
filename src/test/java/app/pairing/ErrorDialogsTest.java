/*
 * Shows ErrorDialogs fragments in a Robolectric activity and checks what they display and report
 * through the fragment result API. The title, message and button texts follow the error case. The
 * result bundle carries the result code and the case under ErrorCase, even for a case that has no
 * text.
 */
package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.core.ConnectionErrorCodes;
import app.core.DialogResult;
import app.core.ResultDialogFragment;
import camera.ShootingMode;
import de.melledor.cop.zx1companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsTest {

    /**
     * The last result bundle delivered for the request key; null until the listener fires.
     */
    private Bundle result;

    private AlertDialog show(String errorCase) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // The listener is tied to the activity's lifecycle, which setup has already moved to
        // resumed, so results arrive while the test runs.
        activity.getSupportFragmentManager().setFragmentResultListener("key", activity, (key, bundle) -> result = bundle);
        DialogFragment fragment = new ErrorDialogs.Builder(activity.getResources())
                .setRequestKey("key")
                .setErrorCase(errorCase)
                .setMediaType(ShootingMode.IMAGE)
                .build();
        fragment.show(activity.getSupportFragmentManager(), "error");
        // show commits the fragment asynchronously; idling the main looper creates the dialog, so
        // getDialog no longer returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    private static CharSequence text(AlertDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view counts as showing text only if it exists, is shown and is not empty; otherwise
        // the result is null, so a hidden title and an empty message are asserted the same way.
        return view != null && view.isShown() && view.length() > 0 ? view.getText() : null;
    }

    @Test
    public void connectionLostOffersHelpAndReportsItsCase() {
        AlertDialog dialog = show("CONNECTION_LOST");

        assertEquals(dialog.getContext().getString(R.string.error_no_connection),
                text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(dialog.getContext().getString(R.string.error_no_connect_more), text(dialog, android.R.id.message));
        assertEquals(dialog.getContext().getString(R.string.help), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The neutral Help button yields NEUTRAL, and the reported case is one that
        // ConnectionErrorCodes classes as a connection error.
        assertEquals(DialogResult.NEUTRAL, ResultDialogFragment.getResultCode(result));
        String errorCase = ((Bundle) ResultDialogFragment.getAdditionalResultData(result)).getString("ErrorCase");
        assertTrue(ConnectionErrorCodes.isConnectionError(errorCase));
    }

    @Test
    public void unknownCauseShowsNoTextButStillReportsItsCase() {
        AlertDialog dialog = show("CAUSE_SOMETHING_NEW");

        assertNull(text(dialog, androidx.appcompat.R.id.alertTitle));
        assertNull(text(dialog, android.R.id.message));
        // With no text for this case, no negative button is shown.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Cancelling instead of clicking yields DISMISSED, and the case is still reported
        // unchanged.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DialogResult.DISMISSED, ResultDialogFragment.getResultCode(result));
        assertEquals("CAUSE_SOMETHING_NEW",
                ((Bundle) ResultDialogFragment.getAdditionalResultData(result)).getString("ErrorCase"));
    }
}
