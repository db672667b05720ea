/*
 * Shows an AppCompat alert dialog whose content comes from a serializable Builder stored in the
 * fragment's arguments. Builder.build creates the fragment and puts the Builder under "DATA".
 * onCreateDialog reads the Builder back and applies each text and flag. The fragment registers
 * itself as the click listener for both buttons and forwards positive and negative clicks to the
 * listeners given through setPositiveListener and setNegativeListener.
 */
package com.galsario.utils.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Held in plain fields rather than in the arguments bundle; while a listener is null, onClick
     * skips forwarding for that button.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public static Builder createBuilder() {
        return new Builder();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Expects the fragment to come from Builder.build, which stores the Builder under this
        // same "DATA" key.
        Builder data = (Builder) args.getSerializable("DATA");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext()).setCancelable(data.cancelable);

        // For the title, the message and both buttons, a non-null string wins over a resource id,
        // and an id of 0 counts as unset. For example, title "Hi" with titleResId also set shows
        // "Hi", and neither set leaves the dialog without a title.
        if (data.title != null) {
            dialogBuilder.setTitle(data.title);
        } else if (data.titleResId != 0) {
            dialogBuilder.setTitle(data.titleResId);
        }

        if (data.message != null) {
            dialogBuilder.setMessage(data.message);
        } else if (data.messageResId != 0) {
            dialogBuilder.setMessage(data.messageResId);
        }

        if (data.positiveButtonText != null) {
            // Passing this routes the click to onClick, which forwards it to the listener stored
            // for that button.
            dialogBuilder.setPositiveButton(data.positiveButtonText, this);
        } else if (data.positiveButtonResId != 0) {
            dialogBuilder.setPositiveButton(data.positiveButtonResId, this);
        }

        if (data.negativeButtonText != null) {
            dialogBuilder.setNegativeButton(data.negativeButtonText, this);
        } else if (data.negativeButtonResId != 0) {
            dialogBuilder.setNegativeButton(data.negativeButtonResId, this);
        }

        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(data.canceledOnTouchOutside);

        return dialog;
    }

    final public void setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    final public void setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicks with any other which value, such as a neutral button, are ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
                break;
        }
    }

    /**
     * Serialized whole into the fragment arguments, so every field must stay serializable.
     * canceledOnTouchOutside, positiveButtonText and negativeButtonText have no setters, so
     * callers assign these public fields directly.
     */
    public static class Builder implements Serializable {
        public int titleResId;
        public String title;

        /**
         * Both flags start false, so without setCancelable(true) the back action does not cancel
         * the dialog.
         */
        public boolean cancelable;
        public boolean canceledOnTouchOutside;

        public int messageResId;
        public String message;
        public int positiveButtonResId;
        public int negativeButtonResId;

        public Builder() {
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessageResId(int msgResId) {
            this.messageResId = msgResId;
            return this;
        }

        public Builder setMessage(String msg) {
            message = msg;
            return this;
        }

        public Builder setPositiveButtonResId(int buttonResId) {
            this.positiveButtonResId = buttonResId;
            return this;
        }

        public Builder setNegativeButtonResId(int buttonResId) {
            this.negativeButtonResId = buttonResId;
            return this;
        }

        public Builder setTitleResId(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public String positiveButtonText;
        public String negativeButtonText;

        public AlertDialogFragment build() {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle bundle = new Bundle();
            // Stores this Builder instance itself; each build call makes a new fragment.
            bundle.putSerializable("DATA", this);
            frag.setArguments(bundle);
            return frag;
        }
    }
}
