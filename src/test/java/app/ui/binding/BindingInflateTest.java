package app.ui.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import databinding.CertDetailBinding;

@RunWith(RobolectricTestRunner.class)
public class BindingInflateTest {

    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void mainTabsInflatesItsLayoutAndBindsEveryView() {
        MainTabsBinding binding = MainTabsBinding.inflate(inflater);
        assertSame(binding.coordinator, binding.getRoot());
        assertSame(binding.tabs, binding.getRoot().findViewById(R.id.tabs));
        assertSame(binding.pager.getParent(), binding.container);
    }

    @Test
    public void attachToParentAddsTheRootToTheParent() {
        FrameLayout parent = new FrameLayout(inflater.getContext());
        TwoTextBinding binding = TwoTextBinding.inflate(inflater, parent, true);
        assertSame(parent, binding.getRoot().getParent());
        // TwoTextBinding2 binds the same layout under its other ids
        LinearLayout root = binding.getRoot();
        assertEquals(R.id.primaryText, TwoTextBinding2.bind(root).primaryText.getId());
    }

    @Test
    public void certDetailBindsTheCertificateFields() {
        CertDetailBinding binding = CertDetailBinding.inflate(inflater);
        assertEquals(R.id.fingerprint_sha256, binding.fingerprintSha256.getId());
        assertSame(binding.issuedT.getParent(), binding.issuedTo.getParent());
    }
}
