/*
 * Shows download progress in an alert dialog that back presses and outside touches can't close, so
 * the cancel button is the only way out; it asks the hosting PreviewActivity to cancel. The
 * activity passes new values through setProgress. The value is kept in the progress field, written
 * into the views by showProgress once they exist, and kept across recreation in the saved state,
 * which takes precedence over the creation arguments.
 */
package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.remotecontrol.PreviewActivity;

/**
 * The preview's download progress dialog. Its cancel button cancels the download through
 * PreviewActivity.cancelDownload.
 */
public class DownloadFragment extends DialogFragment
{
    /**
     * Bundle keys; ARG_PROGRESS serves both the creation arguments and the saved instance state.
     */
    private static final String ARG_IS_IMAGE = "is_image";
    private static final String ARG_PROGRESS = "progress";

    /**
     * Null until onCreateDialog inflates the layout; showProgress and setProgress check
     * progressBar for that, so progress set earlier is only stored.
     */
    private ProgressBar progressBar;
    private TextView percentText;
    private int progress;

    public static DownloadFragment newInstance(boolean isImage, int progress)
    {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_IMAGE, isImage);
        args.putInt(ARG_PROGRESS, progress);
        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the progress, 0..100. withVibrationFeedback gives a haptic tick when the download
     * reaches 100; it is false when progress is only restored.
     */
    public void setProgress(int progress, boolean withVibrationFeedback)
    {
        // Only the step across 100 counts as completion: with 99 stored, a call with 100 ticks
        // once, and a repeated 100 finds this.progress already at 100 and stays silent.
        boolean completed = progress >= 100 && this.progress < 100;
        this.progress = progress;
        showProgress();
        if (withVibrationFeedback && completed && progressBar != null)
        {
            progressBar.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = requireArguments();
        // After recreation the saved value wins over the creation argument, so progress made since
        // newInstance is kept.
        progress = savedInstanceState != null
                ? savedInstanceState.getInt(ARG_PROGRESS)
                : args.getInt(ARG_PROGRESS);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_download, null);
        progressBar = view.findViewById(R.id.downloadProgress);
        percentText = view.findViewById(R.id.downloadPercent);
        showProgress();
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getBoolean(ARG_IS_IMAGE) ? R.string.download_title : R.string.download_title_video)
                .setView(view)
                .setNegativeButton(R.string.cancel_btn, this::onCancelClicked)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_PROGRESS, progress);
    }

    private void onCancelClicked(DialogInterface dialog, int which)
    {
        FragmentActivity activity = getActivity();
        // The instanceof check also covers a detached fragment, where getActivity returns null and
        // nothing is cancelled.
        if (activity instanceof PreviewActivity)
        {
            ((PreviewActivity) activity).cancelDownload();
        }
    }

    private void showProgress()
    {
        if (progressBar != null)
        {
            progressBar.setProgress(progress);
            percentText.setText(getString(R.string.download_percent, progress));
        }
    }
}
