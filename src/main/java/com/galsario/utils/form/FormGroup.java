/*
 * Tracks whether every added field is valid, using one BitSet bit per field at that field's index.
 * Fields report each flip through onFieldValidityChanged. The group compares its overall state
 * before and after and calls its own listener, with a null field, only when that overall state
 * flips. Setting the group listener does not call it.
 */
package com.galsario.utils.form;

import java.util.ArrayList;
import java.util.BitSet;

public class FormGroup {
    private final BitSet validity = new BitSet();
    private final ArrayList<FormElement<?>> fields = new ArrayList<>();
    private ValidityListener<?> listener;

    public FormGroup() {
    }

    public void addField(FormElement<?> field) {
        fields.add(field);
        // Field indices start at 1
        final int index = fields.size();
        field.attach(this, index);
        // Bit 0 is never used, because the first field gets index 1. Adding the same field twice
        // gives it the newer index, and its first bit keeps its old value.
        validity.set(index, field.isValid());
    }

    /**
     * With no fields the check is 0 == 0, so an empty group counts as valid.
     */
    public boolean isAllValid() {
        // Every field has its own bit, so all are valid when all bits are set
        return validity.cardinality() == fields.size();
    }

    public void onFieldValidityChanged(FormElement<?> field, boolean valid) {
        boolean oldValid = isAllValid();
        validity.set(field.getIndex(), valid);
        boolean currentValid = isAllValid();
        // Example: three fields with bits 1 and 2 set. When field 3 turns valid, cardinality goes
        // from 2 to 3, so the listener gets true.
        if (oldValid != currentValid) {
            ValidityListener<?> l = listener;
            if (l != null) {
                l.onValidityChanged(this, null, currentValid);
            }
        }
    }

    public void setListener(ValidityListener<?> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("WeakerAccess")
    public interface FormElement<V> {
        void attach(FormGroup group, int index);

        int getIndex();

        void setListener(ValidityListener<V> listener);

        boolean isValid();

        V getValue();
    }

    @SuppressWarnings("WeakerAccess")
    public interface ValidityListener<V> {
        void onValidityChanged(FormGroup group, FormElement<V> field, boolean isValid);
    }
}
