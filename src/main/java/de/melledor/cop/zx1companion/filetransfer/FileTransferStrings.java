/*
 * Builds the user-facing texts for a file transfer from one TransferProgress: a result summary,
 * the label for the button shown afterwards, and the line shown while the transfer runs. Each
 * method picks a string resource from the counts in the progress and fills its format arguments
 * from fileCount, transferred and failed. None of the methods changes the progress it reads.
 */
package de.melledor.cop.zx1companion.filetransfer;

import android.content.Context;

import de.melledor.cop.zx1companion.R;

import upload.TransferProgress;

/**
 * Abstract, with only static package-private helpers, so callers use it without an instance.
 */
public abstract class FileTransferStrings {

    static CharSequence getResultText(Context context, TransferProgress progress) {
        // When fileCount is 0 or 1, the single-file strings are used whatever the other counts are.
        if (progress.fileCount > 1) {
            // All failed means failed equals fileCount, for example 3 of 3.
            if (progress.failed == progress.fileCount) {
                return context.getString(R.string.file_transfer_result_multiple_all_failed,
                        progress.fileCount);
            }
            else if (progress.failed > 0) {
                // Partial failure passes transferred, total and failed, so 3 transferred and 2
                // failed of 5 gives the arguments 3, 5, 2.
                return context.getString(R.string.file_transfer_result_multiple_some_failed,
                        progress.transferred, progress.fileCount, progress.failed);
            }
            else {
                // With no failures only transferred and fileCount are passed, for example 5 and 5.
                return context.getString(R.string.file_transfer_result_multiple_success,
                        progress.transferred, progress.fileCount);
            }
        }
        else {
            // The single-file strings take no format arguments; any failure picks the failed text.
            return context.getString((progress.failed > 0) ?
                    R.string.file_transfer_result_single_failed :
                    R.string.file_transfer_result_single_success);
        }
    }

    static CharSequence getViewFilesLabel(Context context, TransferProgress progress) {
        // The label follows the number of result URIs, not fileCount: two or more gives the plural
        // label, exactly one the singular, and none falls back to the OK label.
        return context.getString((progress.uris.length > 1) ?
                R.string.file_transfer_view_files :
                (progress.uris.length == 1) ?
                R.string.file_transfer_view_file :
                R.string.error_ok);
    }

    static CharSequence getProgressText(Context context, TransferProgress progress) {
        if (progress.fileCount > 1) {
            if (progress.failed > 0) {
                // The first argument is transferred + failed + 1, so with 4 transferred and 1
                // failed it passes 6.
                return context.getString(R.string.file_transfer_progress_multiple_with_fails,
                        progress.transferred + progress.failed + 1,
                        progress.fileCount,
                        progress.failed);
            }
            else {
                // This passes transferred + 1, so 5 when 4 were transferred.
                return context.getString(R.string.file_transfer_progress_multiple_ok,
                        progress.transferred + 1, progress.fileCount);
            }
        }
        else {
            // The single-file progress text takes no counts.
            return context.getString(R.string.file_transfer_progress_single);
        }
    }
}
