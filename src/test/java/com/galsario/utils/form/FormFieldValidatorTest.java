package com.galsario.utils.form;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormFieldValidatorTest {

    @Test
    public void typingReportsOnlyChangesOfValidity() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        List<Boolean> changes = new ArrayList<>();
        FormFieldValidator<String> validator = new FormFieldValidator<String>(input) {
            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidityChanged(boolean valid) {
                changes.add(valid);
            }
        };

        input.setText("   ");
        input.setText("admin");
        input.setText("admin2");
        input.setText("");

        assertEquals(List.of(true, false), changes);
        assertEquals("", validator.getValue());
    }
}
