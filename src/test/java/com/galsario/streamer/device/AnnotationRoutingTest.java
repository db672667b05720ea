package com.galsario.streamer.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.galsario.streamer.Constants;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.overlay.SessionOverlayController;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.StreamerSession;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AnnotationRoutingTest {

    /**
     * A desktop session joined to the overlay as the service joins it: the peer's pen action turns
     * its touches into strokes on the overlay window instead of input; hiding the pen takes the
     * window down and the touches reach the device again. Without the overlay permission the pen
     * is refused, the touches stay input and the user is asked for the permission.
     */
    @Test
    public void penActionRoutesTouchesToTheOverlay() {
        final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        final StreamerGlobal global = new StreamerGlobal(app, (StreamerGlobal.StreamerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StreamerGlobal.StreamerCallback.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        final StreamerSession session = new StreamerSession(global, null, new SessionInfo.Builder().build(), null);
        final InputController input = new InputController();
        final InputControllerTest.RecordingSink device = new InputControllerTest.RecordingSink();
        input.setViewSink(device);
        session.setInputDispatcher(input);
        ShadowSettings.setCanDrawOverlays(true);
        final SessionOverlayController overlay = new SessionOverlayController(app, app);
        shadowOf(Looper.getMainLooper()).idle();
        overlay.onSessionAdded(session);
        final ShadowWindowManagerImpl windows =
                (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));

        overlay.onSessionAction(session, 0);
        input.onPointer(0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        input.onPointer(0, MotionEvent.ACTION_MOVE, 50, 60, 0);
        input.onPointer(0, MotionEvent.ACTION_UP, 50, 60, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isOverlayEnabled());
        assertEquals(1, windows.getViews().size());
        assertTrue(device.touches.isEmpty());

        overlay.onSessionAction(session, 3);
        input.onPointer(0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
        assertEquals(1, device.touches.size());

        ShadowSettings.setCanDrawOverlays(false);
        overlay.onSessionAction(session, 0);
        input.onPointer(0, MotionEvent.ACTION_UP, 10, 10, 0);
        assertFalse(session.isOverlayEnabled());
        assertEquals(2, device.touches.size());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Constants.Notifications.Ids.OVERLAY_PERMISSION));
    }
}
