/*
 * Turns an error-case string, an optional action string and a shooting mode into a configured
 * result dialog. Builder collects these values. In build() it passes its single
 * ResultDialogBuilder to showErrorDialog, which sets the title, message and buttons, and then
 * attaches the case and action as extra result data. showErrorDialog works in two steps: a string
 * switch maps each known case name to a small index, and a switch on that index picks the
 * resources. Names that map to no handled index leave the dialog without title, message or
 * buttons.
 */
package app.pairing;

import android.content.res.Resources;
import android.os.Bundle;

import app.core.ResultDialogFragment;
import camera.ShootingMode;

import de.melledor.cop.zx1companion.R;

public abstract class ErrorDialogs {
    /**
     * 撮影モードに応じた失敗タイトルのリソースIDを返す。
     *
     * @param mediaType is an instance of enumeration {@link ShootingMode}
     * @return 失敗タイトルの文字列リソースID
     */
    private static int getCauseResId(ShootingMode mediaType) {
        return ShootingMode.VIDEO.equals(mediaType) ? R.string.cause_video_recording_failed : R.string.image_shoot_failed_text;
    }

    private static void addBusyAction(ResultDialogFragment.ResultDialogBuilder dialogBuilder, Resources resources, String errorAction, ShootingMode mediaType) {
        // The busy dialog gets a failure title only when the action is not "START_STREAM" and a
        // shooting mode is known; otherwise it has a message and buttons but no title set here.
        if (!"START_STREAM".equals(errorAction) && mediaType != null) {
            dialogBuilder = dialogBuilder.setTitle(resources.getString(getCauseResId(mediaType)));
        }

        // The busy message and Cancel button are added in every busy case, whether or not a title
        // was set.
        dialogBuilder.setMessage(resources.getString(R.string.cause_camera_is_busy_text)).setNegativeButton(resources.getString(R.string.cancel_btn));
    }

    private static void showErrorDialog(Resources resources, String errorCase, String errorAction, ShootingMode mediaType, ResultDialogFragment.ResultDialogBuilder dialogBuilder) {
        byte caseIndex;
        // Switching on a null errorCase throws NullPointerException, so build() fails if
        // setErrorCase was never called. Any unlisted name maps to -1.
        switch (errorCase) {
            case "CAUSE_REC_STOPPED_MODE_CHANGE":
                caseIndex = 15;
                break;
            case "CAUSE_SOCKET_CLOSED":
                caseIndex = 13;
                break;
            case "CONNECTION_LOST":
                caseIndex = 0;
                break;
            case "CAUSE_NO_RESPONSE_FROM_CAMERA_ON_TIME":
                caseIndex = 14;
                break;
            case "CAUSE_CAMERA_BUSY":
                caseIndex = 5;
                break;
            case "CAUSE_FILE_READ":
                caseIndex = 10;
                break;
            case "CAUSE_NOT_ENOUGH_MEM":
                caseIndex = 7;
                break;
            case "CAUSE_DEL_FAIL":
                caseIndex = 8;
                break;
            case "CAUSE_CONNECTION_FAIL":
                caseIndex = 12;
                break;
            case "CAUSE_DOWNLOAD_ONGOING":
                caseIndex = 16;
                break;
            case "CAUSE_OK":
                caseIndex = 18;
                break;
            case "CAUSE_SEND_CANCELLED":
                caseIndex = 11;
                break;
            case "CAUSE_FILE_NOT_FOUND":
                caseIndex = 4;
                break;
            case "FOCUS_FAILED":
                caseIndex = 6;
                break;
            case "CAUSE_DOWNLOAD_VERSION_ERROR":
                caseIndex = 2;
                break;
            case "CAUSE_VID_TIME_LIMIT":
                caseIndex = 9;
                break;
            case "CAUSE_STORAGE_FULL":
                caseIndex = 3;
                break;
            case "CAUSE_DOWNLOAD_ONGOING_PREVIEW":
                caseIndex = 17;
                break;
            case "WIFI_LOST":
                caseIndex = 1;
                break;
            default:
                caseIndex = -1;
                break;
        }

        ResultDialogFragment.ResultDialogBuilder titledBuilder;
        String message;
        ResultDialogFragment.ResultDialogBuilder builder;
        // Only cases 0 and 1 break out of this switch, and they fall through to the shared last
        // statement. Every other case finishes its own dialog and returns.
        switch (caseIndex) {
            case 0:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.error_no_connection));
                message = resources.getString(R.string.error_no_connect_more);
                break;
            case 1:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.error_no_wifi));
                message = resources.getString(R.string.error_no_wifi_more);
                break;
            case 2:
                builder = dialogBuilder.setTitle(resources.getString(R.string.error_version_error));
                message = resources.getString(R.string.error_version_error_more);
                // Cases 2, 3, 14, 15, 16 and 17 end with an OK positive button; cases 4 through 13
                // end with a Cancel negative button.
                builder.setMessage(message).setPositiveButton(resources.getString(R.string.error_ok));
                return;
            case 3:
                builder = dialogBuilder.setTitle(resources.getString(R.string.media_file_download_failed_text));
                message = resources.getString(R.string.download_failed_because_of_file_will_not_fit_to_memory_text);
                builder.setMessage(message).setPositiveButton(resources.getString(R.string.error_ok));
                return;
            case 4:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.general_error_text));
                message = resources.getString(R.string.cause_file_not_found_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 5:
                // The camera-busy text depends on the action and the shooting mode, so
                // addBusyAction builds it.
                addBusyAction(dialogBuilder, resources, errorAction, mediaType);
                return;
            case 6:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.image_shoot_failed_text));
                message = resources.getString(R.string.cause_focus_failed_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 7:
                // A null or non-video mode gives the image-shoot failure title here, because
                // getCauseResId picks the video title only for VIDEO.
                titledBuilder = dialogBuilder.setTitle(resources.getString(getCauseResId(mediaType)));
                message = resources.getString(R.string.cause_not_enough_memory_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 8:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.media_file_deletion_text));
                message = resources.getString(R.string.cause_file_deletion_failed_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 9:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.cause_video_recording_stopped));
                message = resources.getString(R.string.cause_video_rec_time_limit_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 10:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.media_file_download_failed_text));
                message = resources.getString(R.string.download_failed_because_of_file_does_not_exist);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 11:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.media_file_download_failed_text));
                message = resources.getString(R.string.download_failed_please_retry_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 12:
            // A connection failure and a closed socket share one protocol-error dialog.
            case 13:
                titledBuilder = dialogBuilder.setTitle(resources.getString(R.string.protocol_error_text));
                message = resources.getString(R.string.download_failed_please_retry_text);
                titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn));
                return;
            case 14:
                builder = dialogBuilder.setTitle(resources.getString(R.string.general_error_text));
                message = resources.getString(R.string.cause_no_response_from_camera_text);
                builder.setMessage(message).setPositiveButton(resources.getString(R.string.error_ok));
                return;
            case 15:
                builder = dialogBuilder.setTitle(resources.getString(R.string.cause_video_recording_stopped));
                message = resources.getString(R.string.cause_camera_mode_changed_text);
                builder.setMessage(message).setPositiveButton(resources.getString(R.string.error_ok));
                return;
            case 16:
                builder = dialogBuilder.setTitle(resources.getString(getCauseResId(mediaType)));
                message = resources.getString(R.string.dl_is_ongoing_please_wait_or_cancel);
                builder.setMessage(message).setPositiveButton(resources.getString(R.string.error_ok));
                return;
            // This preview variant sets no title, unlike case 16, which titles by shooting mode.
            case 17:
                message = resources.getString(R.string.dl_is_ongoing_please_wait_or_cancel);
                builder = dialogBuilder.setMessage(message);
                message = resources.getString(R.string.error_ok);
                builder.setPositiveButton(message);
                return;
            // Reached for -1 from unknown names and also for 18 from "CAUSE_OK", which has no case
            // of its own, so nothing is set on the dialog.
            default:
                return;
        }

        // Reached only from cases 0 and 1. For example, "WIFI_LOST" maps to 1 and gives the
        // no-Wi-Fi title and message, then Cancel and Help buttons.
        titledBuilder.setMessage(message).setNegativeButton(resources.getString(R.string.cancel_btn)).setNeutralButton(resources.getString(R.string.help));
    }

    /**
     * Collects the inputs for one dialog. The case, action and mode are applied only in build(),
     * so their setters can be called in any order, while setRequestKey goes straight to the dialog
     * builder. The ResultDialogBuilder is created once per Builder, so a second build() reapplies
     * the settings to the same dialog builder.
     */
    public static class Builder {
        private final Resources resources;
        private final ResultDialogFragment.ResultDialogBuilder dialogBuilder = new ResultDialogFragment.ResultDialogBuilder();
        private String errorCase;
        private String errorAction;
        private ShootingMode mediaType;

        public Builder(Resources resources) {
            this.resources = resources;
        }

        public Builder setErrorAction(String errorAction) {
            this.errorAction = errorAction;
            return this;
        }

        /**
         * The dialog is configured before it is built. The case and action strings are also put
         * into a Bundle under "ErrorCase" and "ErrorAction" so the dialog result carries them
         * back; an unset action is stored as null.
         */
        public ResultDialogFragment build() {
            ErrorDialogs.showErrorDialog(this.resources, this.errorCase, this.errorAction, this.mediaType, this.dialogBuilder);
            Bundle resultData = new Bundle();
            resultData.putString("ErrorCase", this.errorCase);
            resultData.putString("ErrorAction", this.errorAction);
            this.dialogBuilder.setAdditionalResultData(resultData);
            return this.dialogBuilder.build();
        }

        public Builder setErrorCase(String errorCase) {
            this.errorCase = errorCase;
            return this;
        }

        public Builder setMediaType(ShootingMode mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setRequestKey(String requestKey) {
            this.dialogBuilder.setRequestKey(requestKey);
            return this;
        }
    }
}
