package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateWatcherTest {

    /** While watching (the service's "watch phone state" setting), only a ringing call wakes the service. */
    @Test
    public void ringingReachesTheCallbackOnlyWhileWatching() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        AtomicInteger rings = new AtomicInteger();
        PhoneStateWatcher watcher = new PhoneStateWatcher(app).setCallback(rings::incrementAndGet);

        watcher.startWatching().startWatching();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, rings.get());

        watcher.stopWatching();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1, rings.get());
    }
}
