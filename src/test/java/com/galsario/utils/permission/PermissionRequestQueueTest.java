package com.galsario.utils.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestQueueTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity the request launched and returns it. */
    private <T extends Activity> T launchNext(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        return controller.get();
    }

    @Test
    public void runtimePermissionIsAskedThroughTheRequestActivity() {
        PermissionRequestQueue queue = new PermissionRequestQueue(app);
        PermissionRequest request = new PermissionRequest(app, Manifest.permission.CAMERA);
        queue.enqueue(request);

        assertTrue(queue.startNext());
        RequestActivityRuntimePermission activity = launchNext(RequestActivityRuntimePermission.class);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(RequestActivityRuntimePermission.REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(PackageManager.PERMISSION_GRANTED, request.getGrantResult());
        assertFalse(queue.isActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedRequestAbortsTheRestOfTheQueue() {
        PermissionRequestQueue queue = new PermissionRequestQueue(app);
        queue.enqueue(new PermissionRequest(app, Manifest.permission.CAMERA))
                .enqueue(new PermissionRequest(app, Manifest.permission.RECORD_AUDIO));

        queue.startNext();
        RequestActivityRuntimePermission activity = launchNext(RequestActivityRuntimePermission.class);
        activity.onRequestPermissionsResult(RequestActivityRuntimePermission.REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(queue.isActive());
        // The second request never opened its own request activity.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void intentResultComesBackThroughTheRequestActivity() {
        Intent settings = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
        boolean[] success = new boolean[1];
        IntentRequest request = new IntentRequest(app, settings).setUseRequestActivity(true);
        request.setListener((r, ok) -> success[0] = ok);

        request.start();
        RequestActivityIntent activity = launchNext(RequestActivityIntent.class);
        Intent forwarded = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(settings.getAction(), forwarded.getAction());
        shadowOf(activity).receiveResult(forwarded, Activity.RESULT_OK, null);

        assertTrue(success[0]);
        assertTrue(request.isGranted());
        assertTrue(activity.isFinishing());
    }
}
