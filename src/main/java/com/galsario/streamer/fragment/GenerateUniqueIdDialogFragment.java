/*
 * Confirmation dialog that calls one listener when the user accepts generating a unique id; the
 * dialog itself changes nothing. The listener is set through setListener, and the negative button
 * only dismisses. The listener is a plain field, so a recreated instance has none and its OK
 * button only dismisses.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.AppResources;

import app.ui.binding.TwoTextBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateUniqueIdDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentGenerateUniqueId";
    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public interface GenerateListener {
        void onGenerate();
    }

    private GenerateListener listener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept local: the layout is only displayed, and none of its views is read back.
        TwoTextBinding binding = TwoTextBinding.inflate(getLayoutInflater());

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.Strings.generate_unique_id_title)
                .setMessage(null)
                .setView(binding.getRoot())
                .setNegativeButton(AppResources.Strings.generate_unique_id_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(AppResources.Strings.generate_unique_id_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no listener, OK only dismisses the dialog.
                        if (listener != null) {
                            listener.onGenerate();
                        }
                    }
                })
                .create();
        return alertDialog;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public GenerateUniqueIdDialogFragment setListener(GenerateListener listener) {
        this.listener = listener;
        return this;
    }
}
