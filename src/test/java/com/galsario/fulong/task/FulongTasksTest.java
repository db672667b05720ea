package com.galsario.fulong.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.NewTokenApi;
import com.galsario.fulong.api.RemoveTokenApi;
import com.galsario.fulong.api.TeamApi;
import com.galsario.fulong.api.UpdateTokenRequest;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.api.src.SupportSessionInfoRequest;
import com.galsario.fulong.api.srs.SrsDeployApi;
import com.galsario.fulong.auth.AuthEvents;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.executor.FulongExecutor;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongReportStatusParamJson;
import com.galsario.fulong.json.FulongServiceTokensJson;
import com.galsario.fulong.json.FulongSupportSessionJson;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.src.SsLogListQueryTask;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.stubs.cloud.CloudServer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Fulong API jobs, each through its task or request against the loopback stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FulongTasksTest {

    private static final String EMAIL = "user@example.com";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount(EMAIL, "secret");
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** A context as the app builds one: its address is where the region lookup points (here). */
    private FulongContext context(String password) {
        return new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setBrand("galsario2").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setStatusAddress(cloud.url() + "/")
                .setUuid("dev-1")
                .setDeviceName("Front desk")
                .setDeviceModel("Pixel 7")
                .setDeviceType(2)
                .setCredentials(EMAIL, password)
                .build();
    }

    /** Signs in and keeps the session token, as the portal's LoginTask does. */
    private FulongContext signedIn() throws InterruptedException {
        FulongContext context = context("secret");
        ResponseCapturingTask task = new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build());
        assertEquals(2, new SyncTask(task).awaitResult());
        FulongVerifyJson verify = (FulongVerifyJson) task.getResponse().getData();
        context.getAuthManager().save(new AuthToken(context, verify.getUser().getAuthToken()));
        return context;
    }

    @Test
    public void signInGivesSessionTokenThatLaterRequestsCarry() throws Exception {
        FulongContext context = signedIn();

        assertNotNull(context.getToken());
        Map<String, String> sent = cloud.fulong().signIns().get(0);
        assertEquals("dev-1", sent.get("dev_uuid"));
        assertEquals("Front desk", sent.get("dev_name"));
        assertEquals("0", sent.get("auto_login"));
        assertEquals("2", sent.get("os"));
        // the next request is accepted with the token the sign-in gave
        cloud.fulong().addTeam("T1", "7", "Support", "boss@example.com");
        assertEquals(2, new SyncTask(new ResponseCapturingTask(context, new TeamApi(context, "T1"))).awaitResult());
    }

    @Test
    public void crisisNoticeIsReadFromStatusHost() throws Exception {
        cloud.beStatus().post("Pixel 7", "maintenance", "2", "2030-01-01 00:00", "https://status.example/1", "Down for maintenance");
        SystemCrisisTask task = new SystemCrisisTask(context("secret"));

        assertEquals(2, new SyncTask(task).awaitResult());
        FulongNotificationJson notice = task.getNotification();
        assertEquals("Down for maintenance", notice.getText());
        assertEquals(Integer.valueOf(2), notice.getSeverity());
        assertEquals("maintenance", notice.getKind());
        assertEquals(1, notice.getId());
        assertEquals("pixel 7/en-US", cloud.beStatus().fetches().get(0));
    }

    @Test
    public void teamLookupReadsBusinessTeam() throws Exception {
        cloud.fulong().addTeam("T 1", "7", "Support", "boss@example.com");
        FulongContext context = signedIn();
        ResponseCapturingTask task = new ResponseCapturingTask(context, new TeamApi(context, "T 1"));

        assertEquals(2, new SyncTask(task).awaitResult());
        FulongTeamsJson teams = (FulongTeamsJson) task.getResponse().getData();
        assertEquals("Support", teams.getBusinessTeam().getName());
        assertEquals(7, teams.getBusinessTeam().getId());
    }

    /** A device deployed with a code (POST srs/deploy) is unlinked by its UUID. */
    @Test
    public void unlinkRemovesDeployedDevice() throws Exception {
        cloud.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
        cloud.fulong().addDeployCode("ABCDEFGHIJKLUS", "TEAM7", "tag-1", "profile-1", null, false);
        FulongContext context = signedIn();
        assertEquals(2, new SyncTask(new ResponseCapturingTask(context, new SrsDeployApi(context, "ABCDEFGHIJKLUS", true))).awaitResult());

        assertEquals(2, new SyncTask(new TokenTask(context, "dev-1")).awaitResult());
        assertFalse(cloud.fulong().deployedDevices().containsKey("dev-1"));
    }

    @Test
    public void serviceTokenIsCreatedUpdatedAndRemoved() throws Exception {
        FulongContext context = signedIn();
        ResponseCapturingTask create = new ResponseCapturingTask(context, new NewTokenApi.Builder(context)
                .setCategory(1).setKind(2).setMode(3).setStatus(1).setTeamCode("T1").build());
        assertEquals(2, new SyncTask(create).awaitResult());
        FulongServiceTokensJson tokens = GsonHolder.getGson().fromJson((JsonObject) create.getResponse().getData(), FulongServiceTokensJson.class);
        String token = tokens.getToken().getToken();
        assertEquals(Integer.valueOf(3), tokens.getToken().getMode());

        ResponseCapturingTask update = new ResponseCapturingTask(context,
                new UpdateTokenRequest.UpdateTokenRequestBuilder(context, token).setStatus(2).setName("night shift").build());
        assertEquals(2, new SyncTask(update).awaitResult());
        Map<String, Object> held = cloud.fulong().serviceTokens().get(token);
        assertEquals("2", held.get("status"));
        assertEquals("night shift", held.get("name"));
        assertTrue(((String) held.get("start_time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        assertEquals(2, new SyncTask(new ResponseCapturingTask(context, new RemoveTokenApi(context, token))).awaitResult());
        assertTrue(cloud.fulong().serviceTokens().isEmpty());
    }

    @Test
    public void statusReportIsSentAsJson() throws Exception {
        FulongReportStatusParamJson param = new FulongReportStatusParamJson();
        param.setDevUUID("dev-1");
        param.setEmail(EMAIL);
        List<FulongReportStatusParamJson.Status> updates = new ArrayList<>();
        FulongReportStatusParamJson.Status status = new FulongReportStatusParamJson.Status();
        status.setStatusCode("credential_check");
        updates.add(status);
        param.setStatusUpdate(updates);

        assertEquals(2, new SyncTask(new ReportStatusTask.Builder(signedIn(), param).build()).awaitResult());
        JsonObject report = (JsonObject) cloud.fulong().reports().get(0);
        assertEquals("dev-1", report.get("dev_uuid").getAsString());
        assertEquals("credential_check", report.getAsJsonArray("status_update").get(0).getAsJsonObject().get("status_code").getAsString());
    }

    @Test
    public void pushTokenIsUploadedForDevice() throws Exception {
        FcmTokenTask task = new FcmTokenTask(signedIn());
        task.setToken("push-1");
        task.setTtl(60);

        assertEquals(2, new SyncTask(task).awaitResult());
        assertEquals("push-1", cloud.fulong().pushTokens().get("dev-1").get("token"));
        assertEquals("60", cloud.fulong().pushTokens().get("dev-1").get("ttl"));
    }

    @Test
    public void supportSessionInfoReadsStatus() throws Exception {
        cloud.fulong().addSupportSession("T1", "ss-9", "open", "printer");
        FulongContext context = signedIn();
        ResponseCapturingTask task = new ResponseCapturingTask(context, new SupportSessionInfoRequest(context, "T1", "ss-9"));

        assertEquals(2, new SyncTask(task).awaitResult());
        assertEquals("open", ((FulongSupportSessionJson) task.getResponse().getData()).getStatus());
    }

    @Test
    public void supportSessionLogListAsksForTheTimeRange() throws Exception {
        List<Map<String, String>> queries = new ArrayList<>();
        cloud.route("GET", "/api/log/v1/support_session_log", call -> {
            queries.add(call.query);
            return CloudServer.Reply.json(200, CloudServer.envelope(20200, Map.of()));
        });
        SsLogListQueryTask task = new SsLogListQueryTask(signedIn(), 15, "key")
                .setFromTime("2026-12-01T00:00:00Z").setToTime("2026-12-02T00:00:00Z");

        assertEquals(2, new SyncTask(task).awaitResult());
        assertEquals("2026-12-01T00:00:00Z", queries.get(0).get("start_time"));
        assertEquals("2026-12-02T00:00:00Z", queries.get(0).get("end_time"));
        assertNull(queries.get(0).get("max_number"));
    }

    @Test
    public void failuresMapToTaskResultCodes() throws Exception {
        // a refused session token: code 3, the account's AuthManager tells its listener
        FulongContext stranger = FulongContext.builder(context("secret")).setToken("not-issued").build();
        List<Integer> refusals = new ArrayList<>();
        stranger.getAuthManager().setListener(new AuthEvents.Listener() {
            @Override
            public void onAuthFailed(String message, int code) {
                refusals.add(code);
            }

            @Override
            public void onAuthSuccess() {
            }

            @Override
            public void onAuthCleared() {
            }
        });
        ResponseCapturingTask refused = new ResponseCapturingTask(stranger, new TeamApi(stranger, "T1"));
        assertEquals(3, new SyncTask(refused).awaitResult());
        assertEquals(List.of(41401), refusals);
        assertEquals(41401, (int) refused.getResultObject().getSubCode());
        // refused again: the listener hears only of the change
        assertEquals(3, new SyncTask(new ResponseCapturingTask(stranger, new TeamApi(stranger, "T1"))).awaitResult());
        assertEquals(List.of(41401), refusals);

        // a wrong password is refused the same way
        FulongContext wrong = context("guess");
        assertEquals(3, new SyncTask(new ResponseCapturingTask(wrong, new UserVerifyApi.UserVerifyBuilder(wrong, false).build())).awaitResult());

        // a backend in crisis (HTTP 500): server error
        cloud.fulong().setDown(true);
        FulongContext context = context("secret");
        assertEquals(9, new SyncTask(new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build())).awaitResult());

        // no server at all: failure, no answer to read
        cloud.close();
        ResponseCapturingTask unreachable = new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build());
        assertEquals(8, new SyncTask(unreachable).awaitResult());
        assertNull(unreachable.getResponse().getData());
        // the request's own callback is told of the failure as an error
        List<Integer> codes = new ArrayList<>();
        BaseApi api = new UserVerifyApi.UserVerifyBuilder(context, false).build();
        api.setCallback((id, request, code, response) -> codes.add(code));
        FulongExecutor.execute(0, api, api);
        assertEquals(List.of(BaseApi.RESULT_ERROR), codes);
    }
}
