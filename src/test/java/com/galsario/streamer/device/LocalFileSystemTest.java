package com.galsario.streamer.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalFileSystemTest {

    /** The engine's file calls on the bridge: make a folder, a sized file, rename, list, delete. */
    @Test
    public void remoteFileOperationsOnLocalStorage() {
        final Application app = RuntimeEnvironment.getApplication();
        final String root = new File(app.getExternalFilesDir(null), "session").getPath();
        final FileBridge files = new FileBridge(new LocalFileSystem());

        assertTrue(files.isPresent(root + "/in"));
        assertFalse(files.isPresent(root + "/in"));
        assertTrue(files.isEnabled(root + "/in"));
        assertTrue(files.putLong(root + "/in/a.bin", 4096));
        assertEquals(4096L, files.getObject(root + "/in/a.bin", PropertyStore.Kind.KIND_1));
        assertEquals("application/directory", files.getObject(root + "/in", PropertyStore.Kind.KIND_0));
        assertTrue(files.putString(root + "/in/a.bin", root + "/in/b.bin"));
        assertFalse(files.isDefined(root + "/in/a.bin"));
        assertArrayEquals(new String[]{root + "/in/b.bin"}, files.getStringArray(root + "/in"));
        assertTrue(files.remove(root));
        assertFalse(files.isDefined(root));
    }
}
