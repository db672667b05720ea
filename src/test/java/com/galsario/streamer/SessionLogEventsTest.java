package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsario.streamer.service.SessionInfo;
import com.galsario.stubs.cloud.SrsDevices;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A session's log on the server: the start log's id reaches the session, whose events go out under it. */
@RunWith(RobolectricTestRunner.class)
public class SessionLogEventsTest {

    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            base.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> logs(SrsDevices srs) {
        List<String> logs = new ArrayList<>();
        for (Map<String, String> log : srs.sessionLogs()) logs.add(log.get("type") + ":" + log.get("log_id"));
        return logs;
    }

    /**
     * A desktop session's start log gets its log id from the server; the voice call's accept and
     * hang-up reach the session events under that id (permission 39: type 1, then type 2), and the
     * session's end sends the stop log.
     */
    @Test
    public void sessionStartLogIdCarriesTheCallEvents() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        SrsDevices srs = base.cloud.fulong().srs();
        // A peer as the relay describes it, with its device uuid (the session log's key).
        SessionOption peer = new SessionOption();
        peer.sessionType = SessionInfo.SessionType.DESKTOP.ordinal();
        peer.cSpid = "tech@example.com";
        peer.cUUID = "peer-1";
        long id = engine.createSession(peer);
        engine.startSession(id, 1920, 1080);
        await(() -> base.control().getSessionManager().get(id).getInfo().logId != null);
        long logId = base.control().getSessionManager().get(id).getInfo().logId;
        assertEquals("1", srs.sessionLogs().get(0).get("type"));
        assertEquals("peer-1", srs.sessionLogs().get(0).get("uuid"));

        base.ring(id);
        base.control().getSessionManager().getVoipManager().accept();
        base.settle();
        base.control().getSessionManager().getVoipManager().hangup();
        String key = String.valueOf(logId);
        await(() -> base.cloud.events().events().getOrDefault(key, List.of()).size() == 2);
        List<Map<String, String>> events = base.cloud.events().events().get(key);
        assertEquals("39", events.get(0).get("category"));
        assertEquals("1", events.get(0).get("type"));
        assertEquals("2", events.get(1).get("type"));

        engine.stopSession(id, 1);
        await(() -> logs(srs).contains("2:" + logId));
    }
}
