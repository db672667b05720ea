/*
 * Base class for one form input. Subclasses supply validate, pass raw input through update, and
 * store a separate typed value with setValue. The field keeps its last validity. Only when update
 * flips that validity does it tell its own listener first, then the FormGroup given to attach,
 * which tracks the field by its index.
 */
package com.galsario.utils.form;

public abstract class FormField<V, R> implements FormGroup.FormElement<V> {
    private FormGroup.ValidityListener<V> listener;
    private FormGroup group;
    private boolean valid;
    private int index;
    private V value;

    public FormField(boolean valid) {
        this.valid = valid;
    }

    @SuppressWarnings("unchecked")
    protected void notifyListener(boolean isValid) {
        FormGroup.ValidityListener<V> l = listener;
        if (l != null) {
            l.onValidityChanged(group, this, isValid);
        }
    }

    @SuppressWarnings("unchecked")
    protected void update(R raw) {
        boolean originalValid = isValid();
        boolean currentValid = validate(raw);
        valid = currentValid;
        // A result that matches the old one is still stored but sends no notification, so repeated
        // valid input stays quiet.
        if (currentValid == originalValid) {
            return;
        }
        notifyListener(currentValid);
        FormGroup group = this.group;
        if (group != null) {
            group.onFieldValidityChanged(this, valid);
        }
    }

    protected abstract boolean validate(R raw);

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setListener(FormGroup.ValidityListener<V> listener) {
        this.listener = listener;
        if (listener != null) {
            // Fires at once with the current state, and passes a null group if attach has not run
            // yet.
            listener.onValidityChanged(group, this, isValid());
        }
    }

    @Override
    public void attach(FormGroup group, int index) {
        this.group = group;
        this.index = index;
    }

    protected void setValue(V value) {
        this.value = value;
    }

    @Override
    public V getValue() {
        return this.value;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
