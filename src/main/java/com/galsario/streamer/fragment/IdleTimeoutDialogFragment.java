/*
 * Dialog for editing the idle session timeout as a whole number. The field is prefilled from
 * prefs.getIdleTimeoutSeconds(). A validator accepts only parseable longs from MIN_TIMEOUT to
 * MAX_TIMEOUT and drives the OK button through the valid flag. OK, or Enter with valid input,
 * stores the value through setIdleSessionTimeout. Cancel stores nothing.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.utils.form.FormFieldValidator;

import app.ui.binding.InputScrollBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleTimeoutDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentIdleTimeout";

    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private InputScrollBinding binding;

    private boolean valid;
    private StreamerPreferences prefs;

    /**
     * Inclusive bounds checked in validate. Example: 0 and 9999 pass, while -1 and 10000 fail.
     */
    private static final long MAX_TIMEOUT = 9999L;
    private static final long MIN_TIMEOUT = 0;

    /**
     * The dialog or its button may not exist yet, so the failure is ignored and the button keeps
     * its previous state.
     */
    private void updateOkButton() {
        try {
            AlertDialog alertDialog = (AlertDialog) getDialog();
            alertDialog.getButton(Dialog.BUTTON_POSITIVE)
                    .setEnabled(valid);

        } catch (Exception ignored) {

        }
    }

    /**
     * Trimmed so surrounding spaces do not make parsing fail.
     */
    private Long readTimeout() {
        String strTimeout = binding.input.getText().toString().trim();
        return parseTimeout(strTimeout);
    }

    /**
     * Returns null for anything Long.parseLong rejects: empty text, decimals, letters, or values
     * outside the long range. Example: 12.5 gives null and +30 gives 30.
     */
    private Long parseTimeout(String timeout) {
        Long timeoutLong;

        try {
            timeoutLong = Long.parseLong(timeout);
        } catch (Exception ignored) {
            timeoutLong = null;
        }
        return timeoutLong;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new StreamerPreferences(getContext().getApplicationContext());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        binding =
                InputScrollBinding.inflate(getLayoutInflater());

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.Strings.idle_timeout_title)
                .setMessage(null)
                .setView(binding.getRoot())
                .setNegativeButton(AppResources.Strings.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(AppResources.Strings.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field again. Unparseable text skips saving, and this handler
                        // does not check the range.
                        Long timeout = readTimeout();
                        if (timeout != null) {
                            prefs.setIdleSessionTimeout(timeout);
                        }
                    }
                }).create();

        new FormFieldValidator<String>(binding.input) {
            @Override
            protected void onValidityChanged(boolean valid) {
                IdleTimeoutDialogFragment.this.valid = valid;
                updateOkButton();
            }

            @Override
            protected boolean validate(String input) {
                Long timeout = parseTimeout(input);
                // Example: an empty field parses to null and is invalid, and 0 is valid because
                // the lower bound is inclusive.
                return timeout != null && timeout <= MAX_TIMEOUT && timeout >= MIN_TIMEOUT;
            }
        };

        // Releasing Enter clicks OK when the input is valid and otherwise refocuses the field.
        // Returning false leaves the default key handling in place.
        View.OnKeyListener KeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {

                    if (!valid) {
                        binding.input.requestFocus();
                    } else {
                        try {
                            AlertDialog alertDialog = (AlertDialog) getDialog();
                            Button b = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                            b.performClick();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return false;
            }
        };

        binding.input.setOnKeyListener(KeyListener);
        // Prefilled from the stored timeout, after the validator has been attached.
        binding.input.setText(String.valueOf(prefs.getIdleTimeoutSeconds()));

        return alertDialog;
    }
}
