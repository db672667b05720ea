/*
 * Dialog with a text field and a checkbox. OK clears the stored value through
 * prefs.setVideoResolution when the box is checked, and otherwise stores the trimmed field text
 * there. The field is prefilled from getVideoResolution. A validator based on
 * InputPatterns.isValidPassword sets codeRequired, which together with the checkbox decides
 * whether OK is enabled and which of two labels shows. Checking the box disables and empties the
 * field.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.utils.InputPatterns;
import com.galsario.utils.form.FormFieldValidator;

import app.ui.binding.FormScrollBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityCodeDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentSecurityCode";

    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private FormScrollBinding binding;

    /**
     * Holds the validator's last verdict on the field text and stays false until the validator
     * reports.
     */
    private boolean codeRequired;
    private StreamerPreferences prefs;

    private String getText(EditText et) {
        return et.getText()
                .toString()
                .trim();
    }

    private void updateOkButton() {
        // OK is always enabled while the box is checked, and otherwise only with valid text.
        // Example: box unchecked and text invalid turns OK off, shows label1 and hides label2.
        boolean enable = binding.checkBox.isChecked() ? true : isCodeRequired();

        try {
            AlertDialog alertDialog = (AlertDialog) getDialog();
            alertDialog.getButton(Dialog.BUTTON_POSITIVE)
                    .setEnabled(enable);
        } catch (Exception ignored) {
        }

        // Exactly one of the two labels is visible, following the enabled state.
        binding.label2.setVisibility(enable ? View.VISIBLE : View.GONE);
        binding.label1.setVisibility(!enable ? View.VISIBLE : View.GONE);
    }

    private boolean isCodeRequired() {
        return codeRequired;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new StreamerPreferences(getContext().getApplicationContext());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        binding = FormScrollBinding.inflate(getLayoutInflater());

        binding.input1.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.Strings.security_code_title)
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
                        // When checked, null is stored instead of the field text, which the
                        // checkbox listener has already emptied.
                        if (binding.checkBox.isChecked()) {
                            prefs.setVideoResolution(null);
                        } else {
                            final String code = getText(binding.input1);
                            prefs.setVideoResolution(code);
                        }
                    }
                }).create();

        new FormFieldValidator<String>(binding.input1) {
            @Override
            protected void onValidityChanged(boolean valid) {
                codeRequired = valid;

                updateOkButton();
            }

            @Override
            protected boolean validate(String input) {
                // Refreshes using the previous verdict before returning the new one;
                // onValidityChanged refreshes again afterwards.
                updateOkButton();

                return InputPatterns.isValidPassword(input);
            }
        };

        View.OnKeyListener KeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {

                    // Invalid text sends focus back to the field. The else branch runs only with
                    // valid text, and the checkbox is not consulted here.
                    if (!codeRequired) {
                        binding.input1.requestFocus();
                    } else if (isCodeRequired()) {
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

        binding.input1.setOnKeyListener(KeyListener);
        binding.input1.setText(prefs.getVideoResolution());
        // The checked state is not restored from prefs here, so the box starts in its layout
        // default. Unchecking re-enables the field but does not bring back the cleared text.
        binding.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    binding.input1.setEnabled(false);
                    binding.input1.setText("");
                } else {
                    binding.input1.setEnabled(true);
                }
            }
        });
        return alertDialog;
    }

    /**
     * On start, refreshes OK and the labels for the restored checkbox and field state.
     */
    @Override
    public void onStart() {
        super.onStart();
        LOG.trace("");
        updateOkButton();

    }
}
