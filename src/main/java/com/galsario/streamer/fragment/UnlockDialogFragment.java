/*
 * Shows a modal unlock prompt with a username field and a password field, and hands the entered
 * pair to the parent fragment manager as a fragment result under EVENT_UNLOCK. Two validators
 * record whether each field holds non-blank text. Their flags gate the positive button, which is
 * refreshed whenever either flag changes and again once the dialog is shown. Pressing Enter in
 * either field focuses the first invalid field or, when both are valid, clicks the positive
 * button. Optional arguments prefill the username and show an error line.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.AppResources.StringIds;
import com.galsario.utils.form.FormFieldValidator;

import app.ui.binding.ScrollViewBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnlockDialogFragment extends DialogFragment {
    private final static Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * KEY_USERNAME and KEY_PASSWORD name the values in the unlock result, and KEY_ERROR names the
     * optional error text read from the arguments.
     */
    public final static String KEY_USERNAME = "usr";
    public final static String KEY_PASSWORD = "pwd";
    public final static String KEY_ERROR = "err";

    /**
     * Argument key for the username to prefill; it holds the same string as KEY_USERNAME.
     */
    public final static String KEY_USERNAME_ALIAS = "usr";
    public final static String EVENT_UNLOCK = "unlock";

    public final static String TAG = "DialogFragmentUnlock";

    private ScrollViewBinding mUiBinding;

    /**
     * Both flags start false and are set only by the validators, so the positive button stays
     * disabled until each field has been reported valid.
     */
    private boolean mUsernameInputValid;
    private boolean mPasswordInputValid;

    /**
     * During onCreateDialog getDialog() is still null, and the button may not exist yet. The
     * resulting exception is swallowed, so early calls do nothing and the onShow listener applies
     * the state later.
     */
    private void updateOkButton() {
        try {
            AlertDialog dlg = (AlertDialog) getDialog();
            Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(isInputValid());
        } catch (Exception e) {

        }
    }

    private boolean isInputValid() {
        return mUsernameInputValid && mPasswordInputValid;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace("");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because the button and key listeners read the inputs after this method
        // returns.
        mUiBinding = ScrollViewBinding.inflate(getLayoutInflater());

        try {
            mUiBinding.secondInput.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            mUiBinding.secondInput.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        } catch (Exception e) {
            // ignore
        }

        Dialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.dialog_unlock_title)
                .setMessage(null)
                .setView(mUiBinding.getRoot())
                .setNegativeButton(StringIds.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.trace("which:{}", which);
                        UnlockDialogFragment.this.dismiss();
                    }
                })
                .setPositiveButton(StringIds.dialog_button_unlock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.trace("which:{}", which);
                        final Bundle b = new Bundle();
                        // The username is trimmed before sending; the password is sent exactly as
                        // typed, including surrounding spaces.
                        b.putString(KEY_USERNAME, mUiBinding.firstInput.getText().toString().trim());
                        b.putString(KEY_PASSWORD, mUiBinding.secondInput.getText().toString());
                        // Delivers the credentials to the listener registered for EVENT_UNLOCK on
                        // the parent fragment manager; the AlertDialog closes itself after this
                        // click.
                        getParentFragmentManager().setFragmentResult(EVENT_UNLOCK, b);
                    }
                })
                .create();
        // The positive button exists only once the dialog is shown, so its enabled state is
        // applied here as well.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LOG.trace("");
                updateOkButton();
            }
        });

        final FormFieldValidator<String> usernameFormValidator = new FormFieldValidator<String>(mUiBinding.firstInput) {
            @Override
            protected boolean validate(String in) {
                // Whitespace-only input counts as empty: "   " is invalid, while " a " is valid.
                return in.trim().length() > 0;
            }

            @Override
            protected void onValidityChanged(boolean isValid) {
                mUsernameInputValid = isValid;
                updateOkButton();
            }
        };

        final FormFieldValidator<String> passwordFormValidator = new FormFieldValidator<String>(mUiBinding.secondInput) {
            @Override
            protected boolean validate(String in) {
                return in.trim().length() > 0;
            }

            @Override
            protected void onValidityChanged(boolean isValid) {
                mPasswordInputValid = isValid;
                updateOkButton();
            }
        };

        final View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so one Enter press triggers one action.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!mUsernameInputValid) {
                        mUiBinding.firstInput.requestFocus();
                    } else if (!mPasswordInputValid) {
                        mUiBinding.secondInput.requestFocus();
                    } else if (isInputValid()) {
                        try {
                            AlertDialog dlg = (AlertDialog) getDialog();
                            Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.performClick();
                        } catch (Exception e) {
                        }
                    }
                }
                // Returning false leaves the key event to the field's normal handling too.
                return false;
            }
        };
        mUiBinding.firstInput.setOnKeyListener(keyListener);
        mUiBinding.secondInput.setOnKeyListener(keyListener);

        // Arguments are optional, and a null or empty username or error leaves the field blank and
        // the status line hidden.
        Bundle arg = getArguments();
        if (arg != null) {
            String username = arg.getString(KEY_USERNAME_ALIAS);
            String err = arg.getString(KEY_ERROR);

            if (!TextUtils.isEmpty(username)) {
                mUiBinding.firstInput.setText(username);
            }
            if (!TextUtils.isEmpty(err)) {
                mUiBinding.statusText.setVisibility(View.VISIBLE);
                mUiBinding.statusText.setText(err);
            }
        }

        return dlg;
    }
}
