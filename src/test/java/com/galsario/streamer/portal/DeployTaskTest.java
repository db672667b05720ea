package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.task.SyncTask;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeployTaskTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
        cloud.fulong().addDeployCode("ABCDEFGHIJKLUS", "TEAM7", "tag-1", "profile-1", null, false);
        cloud.fulong().addDeployCode("BLOCKEDCODE1", "TEAM7", "tag-1", "profile-1", null, true);
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private FulongContext context() {
        return new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setUuid("dev-1")
                .setDeviceName("Front desk")
                .build();
    }

    @Test
    public void deployCodeGivesSettingsThenTheTeam() throws Exception {
        DeployTask task = new DeployTask(context(), "ABCDEFGHIJKLUS");

        assertEquals(2, new SyncTask(task).awaitResult());
        assertEquals("TEAM7", task.getDeployJson().getTeamCode());
        assertEquals("tag-1", task.getDeployJson().getDeploymentSettings().getTagId().getSetting());
        assertEquals(7, task.getTeamJson().getBusinessTeam().getId());
        assertEquals("boss@example.com", task.getTeamJson().getBusinessTeam().getOwner());
        assertEquals("TEAM7", cloud.fulong().deployedDevices().get("dev-1"));
    }

    @Test
    public void blockedCodeEndsWithItsOwnResult() throws Exception {
        DeployTask task = new DeployTask(context(), "BLOCKEDCODE1");

        assertEquals(DeployTask.RESULT_DEPLOY_CODE_BLOCKED, new SyncTask(task).awaitResult());
        assertNull(task.getTeamJson());
        assertEquals(Integer.valueOf(41409), Integer.valueOf(task.getResultObject().getSubCode()));
    }
}
