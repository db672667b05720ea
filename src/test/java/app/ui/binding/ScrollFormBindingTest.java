package app.ui.binding;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import androidx.appcompat.view.ContextThemeWrapper;

import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollFormBindingTest {

    @Test
    public void deployFormClicksCarryTheIdsTheDeployScreenCompares() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        ScrollFormBinding binding = ScrollFormBinding.inflate(inflater);
        // PortalDeployFragment's click listener tells the deploy button from the help link by these ids
        assertEquals(R.id.button, binding.button.getId());
        assertEquals(R.id.second_text_view, binding.secondTextView.getId());
    }
}
