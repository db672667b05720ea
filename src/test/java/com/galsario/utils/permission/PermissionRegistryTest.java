package com.galsario.utils.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRegistryTest {

    @Test
    public void refreshTellsObserversOnlyWhenTheGrantChanges() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionRegistry registry = new PermissionRegistry();
        Permission camera = registry.register(new ContextPermission(app, Manifest.permission.CAMERA));
        List<Object> seen = new ArrayList<>();
        registry.find(Manifest.permission.CAMERA).addObserver((source, value) -> seen.add(value));

        registry.refresh(Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        registry.refresh(Manifest.permission.CAMERA);
        registry.refresh(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        registry.refresh(Manifest.permission.CAMERA);

        assertEquals(List.of(true, false), seen);
        assertSame(camera, registry.find(Manifest.permission.CAMERA));
    }
}
