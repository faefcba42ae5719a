/*
 * Shows an AlertDialog configured entirely from the fragment's argument Bundle, which
 * ResultDialogBuilder fills. It reports what closed the dialog through the parent
 * FragmentManager's fragment result API. Each click handler sends one DialogResult under the
 * caller's request key and then dismisses. onDismiss sends DISMISSED only if nothing was sent
 * before, so a listener gets one result per close. Receivers read the result Bundle with
 * getResultCode and getAdditionalResultData; the Bundle also carries back any Parcelable the
 * caller attached when building.
 */
package app.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Simple alert dialog that sends results via fragment result api
 */
public class ResultDialogFragment extends DialogFragment
{
    private DialogResult sentResult = null;

    public static Parcelable getAdditionalResultData(Bundle result)
    {
        // Returns null when the caller attached no additional data, because sendResult then stores
        // null under this key.
        return (Parcelable)result.get("additional_result_data");
    }

    public static DialogResult getResultCode(Bundle result)
    {
        // Casts back the enum that sendResult stored as a Serializable under result_code.
        return (DialogResult)result.get("result_code");
    }

    private boolean isMessageClickable()
    {
        Bundle args = getArguments();
        // Defaults to false when there are no arguments or the flag was never set.
        return (args != null && args.getBoolean("message_clickable", false));
    }

    /**
     * sendResult sets sentResult first, which later keeps onDismiss from reporting DISMISSED.
     */
    private void onPositiveClick(DialogInterface dialog, int which)
    {
        sendResult(DialogResult.POSITIVE);
        dismiss();
    }

    private void onNegativeClick(DialogInterface dialog, int which)
    {
        sendResult(DialogResult.NEGATIVE);
        dismiss();
    }

    private void onNeutralClick(DialogInterface dialog, int which)
    {
        sendResult(DialogResult.NEUTRAL);
        dismiss();
    }

    private void onMessageClick(View view)
    {
        sendResult(DialogResult.MESSAGE);
        dismiss();
    }

    /**
     * Without arguments or a non-empty request key, nothing is sent and sentResult stays null.
     */
    private void sendResult(DialogResult result)
    {
        Bundle args = getArguments();
        if (args == null)
            return;
        String requestKey = args.getString("request_key");
        if (TextUtils.isEmpty(requestKey))
            return;
        Bundle data = new Bundle();
        data.putSerializable("result_code", result);
        data.putParcelable("additional_result_data", args.getParcelable("additional_result_data"));
        getParentFragmentManager().setFragmentResult(requestKey, data);
        // Recorded only after a successful send, so onDismiss can tell whether a result has
        // already gone out.
        sentResult = result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The message view exists only once the dialog is shown, so the click listener is attached
        // here rather than in onCreateDialog.
        if (isMessageClickable())
        {
            Dialog dialog = getDialog();
            if (dialog != null)
            {
                View messageView = dialog.findViewById(android.R.id.message);
                if (messageView != null)
                    messageView.setOnClickListener(this::onMessageClick);
            }
        }
        //noinspection DataFlowIssue
        requireDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        Bundle args = getArguments();
        if (args != null)
        {
            builder.setTitle(args.getCharSequence("title"));
            builder.setMessage(args.getCharSequence("message"));
            CharSequence positive = args.getCharSequence("positive_button");
            // A null or empty label leaves that button out entirely, so the dialog can have
            // anywhere from zero to three buttons.
            if (!TextUtils.isEmpty(positive))
                builder.setPositiveButton(positive, this::onPositiveClick);
            CharSequence negative = args.getCharSequence("negative_button");
            if (!TextUtils.isEmpty(negative))
                builder.setNegativeButton(negative, this::onNegativeClick);
            CharSequence neutral = args.getCharSequence("neutral_button");
            if (!TextUtils.isEmpty(neutral))
                builder.setNeutralButton(neutral, this::onNeutralClick);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        // This also runs after every button click, since each handler calls dismiss; the
        // sentResult check stops a second result there. Without a request key, sendResult sends
        // nothing on either call.
        if (sentResult == null)
            sendResult(DialogResult.DISMISSED);
        super.onDismiss(dialog);
    }

    public static class ResultDialogBuilder
    {
        /**
         * Shared by all setters and handed to the fragment in build; its keys match those read by
         * onCreateDialog, isMessageClickable and sendResult.
         */
        private final Bundle arguments = new Bundle();

        public ResultDialogBuilder setAdditionalResultData(Parcelable data)
        {
            arguments.putParcelable("additional_result_data", data);
            return this;
        }

        public ResultDialogFragment build()
        {
            ResultDialogFragment fragment = new ResultDialogFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        public ResultDialogBuilder setMessage(CharSequence message)
        {
            arguments.putCharSequence("message", message);
            return this;
        }

        public ResultDialogBuilder setMessageClickable(boolean clickable)
        {
            arguments.putBoolean("message_clickable", clickable);
            return this;
        }

        public ResultDialogBuilder setNegativeButton(CharSequence text)
        {
            arguments.putCharSequence("negative_button", text);
            return this;
        }

        public ResultDialogBuilder setNeutralButton(CharSequence text)
        {
            arguments.putCharSequence("neutral_button", text);
            return this;
        }

        public ResultDialogBuilder setPositiveButton(CharSequence text)
        {
            arguments.putCharSequence("positive_button", text);
            return this;
        }

        public ResultDialogBuilder setRequestKey(String requestKey)
        {
            // Without a non-empty request key the dialog still shows, but it never sends a result.
            arguments.putString("request_key", requestKey);
            return this;
        }

        public ResultDialogBuilder setTitle(CharSequence text)
        {
            arguments.putCharSequence("title", text);
            return this;
        }
    }
}
