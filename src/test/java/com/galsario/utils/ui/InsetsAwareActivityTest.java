package com.galsario.utils.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InsetsAwareActivityTest {

    public static class Screen extends InsetsAwareActivity {
    }

    @Test
    public void systemBarPaddingKeepsTheTopAndTakesTheBarsAndCutout() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        View content = new View(screen);
        content.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        content.setPadding(0, 7, 0, 0);
        screen.applySystemBarPadding(content);

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);

        assertEquals(30, content.getPaddingLeft());
        assertEquals(7, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }
}
