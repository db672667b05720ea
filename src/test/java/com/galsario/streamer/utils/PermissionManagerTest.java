package com.galsario.streamer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.galsario.streamer.StreamerApp;
import com.galsario.utils.permission.ManageExternalStoragePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage permissions the app asks for, by SDK level. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void storagePermissionsFollowTheSdkLevel() {
        // Android 15: the app registers all-files access
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        assertTrue(app.getPermissions().find(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                instanceof ManageExternalStoragePermission);

        // before Android 11 there is no all-files access: the app falls back to write access
        PermissionManager q = new PermissionManager().withVersionRepo(() -> 29);
        assertThrows(RuntimeException.class, () -> q.create(PermissionManager.TYPE_MANAGE_EXTERNAL_STORAGE));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                q.create(PermissionManager.TYPE_WRITE_EXTERNAL_STORAGE).get());
    }
}
