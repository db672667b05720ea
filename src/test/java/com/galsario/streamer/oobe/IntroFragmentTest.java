package com.galsario.streamer.oobe;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroFragmentTest {

    /**
     * The intro page's two lines, each with the highlighted phrase set in. FirstOOBEActivity's
     * redirect stays as written, so the page is hosted in a plain activity (as TermsFragmentTest does).
     */
    @Test
    public void introPageShowsBothLinesWithTheHighlight() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FirstOOBEActivity.IntroFragment()).commitNow();

        String highlight = host.getString(AppResources.StringIds.introHighlight);
        assertEquals(host.getString(AppResources.StringIds.introPrimary, highlight),
                ((TextView) host.findViewById(R.id.primaryText)).getText().toString());
        assertEquals(host.getString(AppResources.StringIds.introSecondary, highlight),
                ((TextView) host.findViewById(R.id.secondaryText)).getText().toString());
    }
}
