package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.streamer.account.AccountInfo;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's side of the service: the connector screens bind it with, and the exit screen a quit opens. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamerService service;
    private CloudServer cloud;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        service = MainActivityTest.startStreamerService();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        if (cloud != null) cloud.close();
    }

    /** Runs the main loop and the service's worker loop. */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(((HandlerThread) ReflectionHelpers.getField(service, "workerThread")).getLooper()).idle();
        }
    }

    /** An account set before the service is bound reaches it once bound: the service logs in with it. */
    @Test
    public void accountSetBeforeBindingReachesTheServiceOnceBound() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        StreamerConnector connector = new StreamerConnector(app);
        connector.setAccount(new AccountInfo.AccountInfoBuilder()
                .setUsername("user@example.com").setAccountCode("secret").setAddress(cloud.url())
                .setType(AccountInfo.AccountType.ENTERPRISE).setAuthType(AccountInfo.AuthType.CSRS).build());
        assertFalse(connector.isBound());

        for (int i = 0; i < 100 && connector.getServiceInfo().state != StreamerService.ServerStatus.STATUS_SERVER_STARTED; i++) {
            Thread.sleep(100);
            settle();
        }
        assertTrue(connector.isBound());
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STARTED, connector.getServiceInfo().state);
    }

    /** Closing a running service quits the app: the exit screen empties the task and finishes at once. */
    @Test
    public void closeOpensTheExitScreenWhichFinishesAtOnce() {
        for (String action : new String[]{StreamerService.ACTION_RESTART, StreamerService.ACTION_CLOSE}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            settle();
        }
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }
}
