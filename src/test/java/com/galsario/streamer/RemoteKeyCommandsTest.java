package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.addon.ZebraAddonTest;
import com.galsario.streamer.device.EventTranslator;
import com.galsario.streamer.device.InputCodes;
import com.galsario.stubs.addon.ZebraAddonService;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeyCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ZebraAddonService addon = new ZebraAddonService(app);

    /** The input channel of session 1 as the engine opens it, on a device whose Zebra add-on is active. */
    private EventTranslator openInput() throws Exception {
        addon.capabilities.add("com.galsario.cap.reboot");
        addon.capabilities.add("com.galsario.cap.injectevent");
        final StreamerGlobal global = new StreamerGlobal(app, (StreamerGlobal.StreamerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StreamerGlobal.StreamerCallback.class},
                (proxy, method, args) -> method.getName().equals("createInputSink2") ? args[1]
                        : method.getReturnType() == boolean.class ? false : null));
        global.setAddon(ZebraAddonTest.activeZebra(app, addon));
        return ReflectionHelpers.callInstanceMethod(global, "createInputSink",
                ClassParameter.from(long.class, 1L), ClassParameter.from(int.class, 2));
    }

    /**
     * The peer's command keys on a session's input channel as the engine opens it: the reboot key
     * reboots the device through the add-on's system control and the wake key turns the screen
     * on; neither reaches the add-on's input injection, a plain key does.
     */
    @Test
    public void rebootAndWakeKeysAreCommandsNotInput() throws Exception {
        final EventTranslator input = openInput();

        input.onKey(0, KeyEvent.ACTION_DOWN, 0, InputCodes.CODE_ONE, 0);
        input.onKey(0, KeyEvent.ACTION_DOWN, 0, InputCodes.CODE_ZERO, 0);
        input.onKey(0, KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_BACK, 0);

        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, addon.injected.size());
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) addon.injected.get(0)).getKeyCode());
    }

    /** With touchpad mode off, the peer's mouse click and wheel scroll reach the add-on's input injection. */
    @Test
    public void mouseClickAndWheelReachTheAddon() throws Exception {
        final EventTranslator input = openInput();

        input.onMotion(0, MotionEvent.ACTION_DOWN, 10, 20);
        input.onMotion(0, MotionEvent.ACTION_UP, 10, 20);
        input.onAxis(0, MotionEvent.AXIS_VSCROLL, -1);

        assertEquals(3, addon.injected.size());
        assertEquals(MotionEvent.ACTION_SCROLL, ((MotionEvent) addon.injected.get(2)).getAction());
    }
}
