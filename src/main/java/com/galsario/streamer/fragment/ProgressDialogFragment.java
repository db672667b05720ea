/*
 * Non-cancelable progress dialog whose title and message come from optional arguments under
 * KEY_TITLE and KEY_MESSAGE. Pressing its cancel button posts a fragment result under KEY_PROGRESS
 * to the parent fragment manager, carrying the clicked button id under KEY_RESULT. The host
 * therefore listens for KEY_PROGRESS instead of passing a callback in.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentProgress";

    public static final String KEY_PROGRESS = "progress";

    public static final String KEY_RESULT = "result";

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";

    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss it, which leaves the cancel button as
        // the user's way out.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments give a null title and a null message.
        String title = (getArguments() != null ? getArguments().getString(KEY_TITLE):null);
        String message = (getArguments() != null ? getArguments().getString(KEY_MESSAGE):null);
        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        LOG.trace("which:{}", which);

                        Bundle args = new Bundle();
                        // which is DialogInterface.BUTTON_NEGATIVE, because this listener is
                        // attached only to that button.
                        args.putInt(KEY_RESULT, which);
                        getParentFragmentManager()
                                .setFragmentResult(KEY_PROGRESS, args);
                    }
                });

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
