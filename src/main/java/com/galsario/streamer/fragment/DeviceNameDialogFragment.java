/*
 * Dialog for editing the device name, with a checkbox that switches the name to the
 * ProviderChain's resolved value (on-premise mode). A FormFieldValidator stores its verdict in
 * valid, and updateOkButton uses that flag to enable OK and choose the error label. A naming
 * policy with RO access disables both controls and marks the title. On OK, the dialog saves the
 * checkbox state, switches the Template, DeploySetting and Manual providers to the opposite of
 * on-premise, and copies the chain value into the field when on-premise is on. It then passes a
 * typed name to the Manual provider and stores and tracks the name if it changed.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.preference.PolicyEntry;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ManualNameSetting;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.service.ValueProvider;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.utils.InputPatterns;
import com.galsario.streamer.utils.Tracker;
import com.galsario.utils.form.FormFieldValidator;

import app.ui.binding.EditScrollBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceNameDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentDeviceName";

    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private EditScrollBinding binding;

    /**
     * The validator's last verdict. It stays false until the validator reports, and updateOkButton
     * reads it.
     */
    private boolean valid;
    private StreamerPreferences prefs;

    private String getText(EditText et) {
        return et.getText()
                .toString()
                .trim();
    }

    /**
     * Uses the cached flag and does not validate again. Before the dialog is shown, the cast or
     * getButton lookup can fail, so that error is swallowed and only the label is updated.
     */
    private void updateOkButton() {
        boolean enable = isValid();

        try {
            AlertDialog alertDialog = (AlertDialog) getDialog();
            alertDialog.getButton(Dialog.BUTTON_POSITIVE)
                    .setEnabled(enable);
        } catch (Exception ignored) {
        }

        // The message separates empty input from a name that fails validation. Example: an input
        // of only spaces trims to empty and shows the empty message.
        if (enable)
            showError(null);
        else {
            if (TextUtils.isEmpty(getText(binding.input))) {
                showError(getString(AppResources.Strings.device_name_empty));
            } else {
                showError(getString(AppResources.Strings.device_name_invalid));
            }
        }
    }

    /**
     * Locked only when a naming policy exists and its access is RO; with no policy the name is
     * editable.
     */
    private boolean isNamingLocked() {
        PolicyEntry naming = prefs.getPolicy(PolicyEntry.PolicyType.POLICY_DEVICE_NAMING);
        return (naming != null && PolicyEntry.PolicyAccess.RO.equals(naming.getAccess()));
    }

    private void showError(String s) {

        // Null or empty text hides the label instead of leaving a blank line.
        if (!TextUtils.isEmpty(s)) {
            binding.label.setVisibility(View.VISIBLE);
            binding.label.setText(s);
        } else {
            binding.label.setVisibility(View.GONE);
        }
    }

    private boolean isValid() {
        return valid;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateDialog, so the dialog and its listeners can rely on prefs
        // being set.
        prefs = new StreamerPreferences(getContext().getApplicationContext());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because the button handlers, updateOkButton and onStart all use it after
        // this method returns.
        binding = EditScrollBinding.inflate(getLayoutInflater());

        binding.hint.setText(getString(AppResources.Strings.device_name_hint, getString(AppResources.Strings.device_name_hint_arg)));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(
                        isNamingLocked()
                                ? (getString(AppResources.Strings.device_name_title) + " " + getString(AppResources.Strings.device_name_locked_suffix))
                                : getString(AppResources.Strings.device_name_title)
                ).setMessage(null)
                .setView(binding.getRoot())
                .setNegativeButton(AppResources.Strings.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(AppResources.Strings.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When locked, the checkbox state is not saved. The toast appears only if
                        // the field differs from the stored name. Without on-premise, nothing else
                        // runs.
                        if (isNamingLocked()) {
                            if (!TextUtils.equals(getText(binding.input), prefs.getDeviceNameOrDefault())) {
                                Toast.makeText(getActivity(), getString(AppResources.Strings.device_name_locked), Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (!prefs.isOnPremiseEnabled()) return;
                        } else {
                            // Saved first, because every later step reads isOnPremiseEnabled from
                            // prefs rather than from the checkbox.
                            prefs.setOnPremiseEnabled(binding.checkBox.isChecked());
                        }


                        // The cast requires the application object to be a StreamerApp.
                        ProviderChain chain = ((StreamerApp) getActivity().getApplicationContext()).getSettings();
                        if (chain != null) {
                            // All three named providers are turned off while on-premise is on and
                            // back on otherwise, the same as in the checkbox listener.
                            ValueProvider valueProvider = chain.getProvider("Template");
                            if (valueProvider != null) {
                                valueProvider.setEnabled(!prefs.isOnPremiseEnabled());
                            }
                            valueProvider = chain.getProvider("DeploySetting");
                            if (valueProvider != null) {
                                valueProvider.setEnabled(!prefs.isOnPremiseEnabled());
                            }
                            valueProvider = chain.getProvider("Manual");
                            if (valueProvider != null) {
                                valueProvider.setEnabled(!prefs.isOnPremiseEnabled());
                            }
                            // In on-premise mode the chain's value replaces the field text, so
                            // that value is the one saved below.
                            if (prefs.isOnPremiseEnabled()) {
                                binding.input.setText(chain.get());
                            }
                        }

                        final String name = getText(binding.input);
                        // The Manual provider receives the name only when on-premise is off, a
                        // chain exists and the name is non-empty. The cast assumes the Manual
                        // entry is a ManualNameSetting.
                        if (!prefs.isOnPremiseEnabled() && null != chain && !TextUtils.isEmpty(name)) {
                            ManualNameSetting manualNameSetting = (ManualNameSetting) chain.getProvider("Manual");
                            if (manualNameSetting != null) {
                                manualNameSetting.setName(name);
                            }
                        }
                        // Saves and tracks only when the name actually changed. Example: if the
                        // field still equals the stored-or-default name, nothing is written and no
                        // event is sent.
                        if (!TextUtils.equals(name, prefs.getDeviceNameOrDefault())) {
                            prefs.setDeviceName(name);
                            Tracker.track(
                                    new EventEntry.EventEntryBuilder()
                                            .setKeyAndValue(2, "Manual")
                                            .setStatus(102)
                                            .setDbName(Build.BRAND)
                                            .setDmName(Build.MODEL)
                                            .build()
                            );

                        }
                    }
                }).create();

        // validate refreshes the button with the previous flag before returning its verdict.
        // onValidityChanged stores the reported verdict and refreshes again. A name is valid when
        // InputPatterns accepts it and it is not blank after trimming.
        new FormFieldValidator<String>(binding.input) {

            @Override
            protected void onValidityChanged(boolean valid) {
                DeviceNameDialogFragment.this.valid = valid;
                updateOkButton();
            }

            @Override
            protected boolean validate(String input) {
                updateOkButton();

                return (InputPatterns.isValidName(input) &&
                        !TextUtils.isEmpty(input.trim()));
            }
        };

        // Releasing Enter clicks OK when the input is valid and otherwise returns focus to the
        // field. Returning false leaves the key event to the default handling as well.
        View.OnKeyListener KeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {

                    if (!isValid()) {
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
        binding.input.setText(prefs.getDeviceNameOrDefault());
        // When locked, both controls are disabled. Otherwise the field can be edited only while
        // on-premise is off.
        if (isNamingLocked()) {
            binding.checkBox.setEnabled(false);
            binding.input.setEnabled(false);
        } else {
            binding.input.setEnabled(!prefs.isOnPremiseEnabled());
        }
        // The checked state is set before the listener is attached, so restoring it neither
        // switches providers nor overwrites the field.
        binding.checkBox.setChecked(prefs.isOnPremiseEnabled());
        // Toggling switches the providers at once, not on OK. The checkbox value itself is saved
        // only when OK is pressed.
        binding.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProviderChain chain = ((StreamerApp) getActivity().getApplicationContext()).getSettings();

                binding.input.setEnabled(!isChecked);

                if (chain != null) {
                    ValueProvider valueProvider = chain.getProvider("Template");
                    if (valueProvider != null) {
                        valueProvider.setEnabled(!isChecked);
                    }
                    valueProvider = chain.getProvider("DeploySetting");
                    if (valueProvider != null) {
                        valueProvider.setEnabled(!isChecked);
                    }
                    valueProvider = chain.getProvider("Manual");
                    if (valueProvider != null) {
                        valueProvider.setEnabled(!isChecked);
                    }
                    // Checking shows the chain's value. Unchecking leaves the last text in the
                    // field.
                    if (isChecked)
                        binding.input.setText(chain.get());
                }
            }
        });
        return alertDialog;
    }

    /**
     * On start, refreshes the OK button and the error label. With on-premise on, it also reloads
     * the input from the provider chain.
     */
    @Override
    public void onStart() {
        super.onStart();
        LOG.trace("");
        updateOkButton();

        if (prefs.isOnPremiseEnabled()) {
            ProviderChain chain = ((StreamerApp) getActivity().getApplicationContext()).getSettings();
            if (chain != null)
                binding.input.setText(chain.get());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.trace("");

    }

}
