package com.galsario.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewModelsTest {

    @Test
    public void saveFileCopiesInTheBackgroundAndReportsTheTarget() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File input = new File(dir, "streamer.log");
        Files.write(input.toPath(), "log line\n".getBytes());
        File output = new File(dir, "export/streamer.log");
        SaveFileViewModel model = new SaveFileViewModel();

        model.startSave(input.getPath(), output.getPath());
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (model.state.getValue() == SaveFileViewModel.SaveState.LOADING && System.currentTimeMillis() < end);

        assertEquals(SaveFileViewModel.SaveState.SUCCESS, model.state.getValue());
        assertEquals(output.getAbsolutePath(), model.state.getValue().getMessage());
        assertEquals("log line\n", new String(Files.readAllBytes(output.toPath())));
    }

    @Test
    public void tipsAreFoundAndRemovedByTag() {
        TipsViewModel model = new TipsViewModel();
        Tip storage = new Tip(TipsViewModel.PERMISSION_EXTERNAL_STORAGE_TAG, Tip.PRIORITY_HIGH, "Allow storage");
        Tip update = new Tip(TipsViewModel.NEW_VERSION_TAG, Tip.PRIORITY_LOW, "Update ready");
        model.addTip(storage);
        model.addTip(update);

        assertEquals(List.of(storage), model.findByTag(TipsViewModel.PERMISSION_EXTERNAL_STORAGE_TAG));
        model.removeByTag(TipsViewModel.PERMISSION_EXTERNAL_STORAGE_TAG);
        assertEquals(List.of(update), model.getTips().getValue());
        assertTrue(model.findByTag(TipsViewModel.PERMISSION_EXTERNAL_STORAGE_TAG).isEmpty());
    }
}
