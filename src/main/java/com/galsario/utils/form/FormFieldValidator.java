package com.galsario.utils.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * A form field bound to a TextView: each text change is validated, and onValidityChanged is called
 * only when the result flips. The field starts invalid, so the first valid text is reported.
 */
public abstract class FormFieldValidator<V> extends FormField<V, V> {

    @SuppressWarnings("unchecked")
    public FormFieldValidator(TextView view) {
        super(false);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                V value = (V) s.toString();
                setValue(value);
                update(value);
            }
        });
    }

    @Override
    protected void notifyListener(boolean isValid) {
        super.notifyListener(isValid);
        onValidityChanged(isValid);
    }

    protected abstract void onValidityChanged(boolean valid);
}
