package de.melledor.cop.zx1companion.filetransfer;

import android.content.Context;

import de.melledor.cop.zx1companion.R;

import upload.TransferProgress;

public abstract class FileTransferStrings {

    static CharSequence getResultText(Context context, TransferProgress progress) {
        // When uploaded is 0 or 1, the single-file strings are used whatever the total is.
        if (progress.uploaded > 1) {
            // All failed means failed equals uploaded, for example 3 of 3.
            if (progress.failed == progress.uploaded) {
                return context.getString(R.string.file_transfer_result_multiple_all_failed,
                        progress.uploaded);
            }
            else if (progress.failed > 0) {
                return context.getString(R.string.file_transfer_result_multiple_some_failed,
                        progress.total, progress.uploaded, progress.failed);
            }
            else {
                return context.getString(R.string.file_transfer_result_multiple_success,
                        progress.total, progress.uploaded);
            }
        }
        else {
            return context.getString((progress.failed > 0) ?
                    R.string.file_transfer_result_single_failed :
                    R.string.file_transfer_result_single_success);
        }
    }

    static CharSequence getViewFilesLabel(Context context, TransferProgress progress) {
        // With no URIs the label falls back to error_ok.
        return context.getString((progress.uris.length > 1) ?
                R.string.file_transfer_view_files :
                (progress.uris.length == 1) ?
                R.string.file_transfer_view_file :
                R.string.error_ok);
    }

    static CharSequence getProgressText(Context context, TransferProgress progress) {
        if (progress.uploaded > 1) {
            if (progress.failed > 0) {
                // The first argument is total + failed + 1, so with total 4 and failed 1 it passes
                // 6.
                return context.getString(R.string.file_transfer_progress_multiple_with_fails,
                        progress.total + progress.failed + 1,
                        progress.uploaded,
                        progress.failed);
            }
            else {
                // This passes total + 1, so 5 when total is 4.
                return context.getString(R.string.file_transfer_progress_multiple_ok,
                        progress.total + 1, progress.uploaded);
            }
        }
        else {
            return context.getString(R.string.file_transfer_progress_single);
        }
    }
}
