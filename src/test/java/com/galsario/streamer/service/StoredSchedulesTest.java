package com.galsario.streamer.service;

import static com.galsario.streamer.service.SrsManagerTest.await;
import static org.junit.Assert.assertEquals;

import com.galsario.fulong.FulongEnv;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.stubs.cloud.CloudServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredSchedulesTest {

    private CloudServer cloud;

    @After
    public void tearDown() {
        FulongEnv.getInstance().setDeviceInfo(null);
        cloud.close();
    }

    /**
     * The schedules ScheduleManager keeps in the service settings (29 reboot, 30 apk, 31 file,
     * 32 shell) go out in the policy payload under their own items, by md5.
     */
    @Test
    public void storedSchedulesAreReportedUnderTheirItems() throws Exception {
        cloud = CloudServer.start();
        StreamerSettings settings = ((StreamerApp) RuntimeEnvironment.getApplication()).getServiceSettings();
        settings.set(29, "{\"action_id\":\"r1\",\"md5\":\"reboot-md5\"}");
        settings.set(30, "{\"action_id\":\"a1\",\"md5\":\"apk-md5\"}");
        settings.set(31, "{\"action_id\":\"f1\",\"md5\":\"file-md5\"}");
        settings.set(32, "{\"action_id\":\"s1\",\"md5\":\"shell-md5\"}");
        SessionController srs = SrsManagerTest.newSrs(cloud, settings, new AuthInfo.AuthInfoBuilder().setTeamId(7)
                .setAuthType(PortalClient.PortalAuthType.CSRS), new ArrayList<>());
        srs.start();
        await(() -> cloud.fulong().srs().policies().containsKey("dev-1"));
        srs.stop();

        JsonObject policy = cloud.fulong().srs().policies().get("dev-1").get(0).getAsJsonObject("policy");
        List<String> md5s = new ArrayList<>();
        for (String item : new String[]{"scheduled_reboot", "scheduled_apk", "schedule_file", "schedule_command"}) {
            md5s.add(policy.getAsJsonObject(item).get("md5").getAsString());
        }
        assertEquals(List.of("reboot-md5", "apk-md5", "file-md5", "shell-md5"), md5s);
    }
}
