/*
 * Static helpers for an activity's support fragment manager and window: finding, checking and
 * dismissing dialog fragments by tag, mapping numeric cause codes to their string names, and
 * putting the window into sticky immersive mode. Every fragment helper does nothing, or returns
 * null or false, when the activity is not a FragmentActivity. hideSystemUi installs a visibility
 * listener that calls keepImmersive, so the bars are hidden again whenever the system shows them.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public abstract class DialogUtils {
    private static final String logTag = "l";

    public static void dismissDialogFragment(Activity activity, String fragmentTag) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            // Dismissing after the state is saved would commit a fragment transaction after state
            // loss and throw IllegalStateException. The call is therefore only logged, and the
            // dialog stays up.
            if (fragmentManager.isStateSaved()) {
                Logger.w(logTag, "FragmentManager's state saved, ignore dismiss: " + fragmentTag);
                return;
            }
            // Lookup goes through findDialogFragment, so a tag that belongs to a non-dialog
            // fragment is ignored here.
            DialogFragment dialogFragment = findDialogFragment(activity, fragmentTag);
            if (dialogFragment != null) {
                Logger.d(logTag, "dismissDialogFragment(" + fragmentTag + ")");
                dialogFragment.dismiss();
            }
        }
    }

    public static DialogFragment findDialogFragment(Activity activity, String fragmentTag) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            // instanceof is also false for null, so a missing tag and a non-dialog fragment both
            // return null.
            if (fragment instanceof DialogFragment) {
                return (DialogFragment)fragment;
            }
        }
        return null;
    }

    /**
     * Maps 0 through 16 to fixed names; any other value, including negatives, gives null, so
     * callers must handle a missing name. Example: 9 returns CAUSE_CONNECTION_FAIL, which
     * ConnectionErrorCodes.isConnectionError accepts.
     */
    public static String getCauseMessage(int cause) {
        switch (cause) {
            case 0:
                return "CAUSE_OK";
            case 1:
                return "CAUSE_FILE_NOT_FOUND";
            case 2:
                return "CAUSE_CAMERA_BUSY";
            case 3:
                return "FOCUS_FAILED";
            case 4:
                return "CAUSE_NOT_ENOUGH_MEM";
            case 5:
                return "CAUSE_DEL_FAIL";
            case 6:
                return "CAUSE_VID_TIME_LIMIT";
            case 7:
                return "CAUSE_FILE_READ";
            case 8:
                return "CAUSE_SEND_CANCELLED";
            case 9:
                return "CAUSE_CONNECTION_FAIL";
            case 10:
                return "CAUSE_SOCKET_CLOSED";
            case 11:
                return "CAUSE_NO_RESPONSE_FROM_CAMERA_ON_TIME";
            case 12:
                return "CAUSE_REC_STOPPED_MODE_CHANGE";
            case 13:
                return "CAUSE_STORAGE_FULL";
            case 14:
                return "CAUSE_DOWNLOAD_ONGOING";
            case 15:
                return "CAUSE_DOWNLOAD_VERSION_ERROR";
            case 16:
                return "CAUSE_DOWNLOAD_ONGOING_PREVIEW";
            default:
                return null;
        }
    }

    /**
     * The flag set applied here must match the one in keepImmersive, which reapplies the same six
     * flags. Calling this again replaces the listener previously set on the decor view.
     */
    public static void hideSystemUi(Activity activity) {
        // Sticky immersive fullscreen with hidden status and navigation bars
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Keep immersive
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            visibility -> keepImmersive(activity, visibility));
    }

    /**
     * Scans only fragments added directly to this manager, not child fragments. It returns at the
     * first dialog fragment whose Dialog exists and is visible.
     */
    public static boolean isAnyDialogShowing(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment)fragment).getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A dialog fragment whose Dialog has not been created yet counts as not showing.
     */
    public static boolean isDialogShowing(Activity activity, String fragmentTag) {
        DialogFragment dialogFragment = findDialogFragment(activity, fragmentTag);
        if (dialogFragment != null) {
            Dialog dialog = dialogFragment.getDialog();
            if (dialog != null) {
                return dialog.isShowing();
            }
        }
        return false;
    }

    private static void keepImmersive(Activity activity, int visibility) {
        // A visible bar clears its flag in visibility. Example: a swipe that reveals only the
        // status bar clears SYSTEM_UI_FLAG_FULLSCREEN, so the first test is true and the flags are
        // reapplied even though navigation stays hidden.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
            (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            // Hide the bars again as soon as the status or navigation bar shows up
            activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
