package com.galsario.streamer.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.galsario.streamer.SessionOption;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.voip.VoiceCallStatus;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A remote peer brought in through the engine stand-in: StreamerGlobal's callbacks reach a
 * StreamerCallback that keeps the sessions in a SessionManager, as the service's host does.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    private final List<String> calls = new ArrayList<>();
    private SessionManager manager;
    private StreamerGlobal global;
    private ShadowStreamerGlobal engine;

    @Before
    public void setUp() {
        manager = new SessionManager(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onAuthResult(long id, int result) {
                global.setRequestPermission(id, result);
            }
        };
        StreamerGlobal.StreamerCallback callback = (StreamerGlobal.StreamerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StreamerGlobal.StreamerCallback.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "onSessionCreate2":
                            SessionInfo info = (SessionInfo) args[1];
                            calls.add(info.sessionType + " " + info.peerAccount + " " + info.peerDisplayName);
                            // A desktop session needs the app's ServiceContext in SessionBuilder.
                            manager.addSession((Long) args[0], info.sessionType == SessionInfo.SessionType.DESKTOP
                                    ? new StreamerSession(global, null, info, null)
                                    : new SessionBuilder().setStreamerGlobal(global).setType(info.sessionType).setInfo(info).build());
                            break;
                        case "onRequestPermission2":
                            manager.addPendingAuth((Long) args[0]);
                            break;
                        case "onSessionStart2":
                            manager.get((Long) args[0]).start();
                            break;
                        case "onSessionStop2":
                            calls.add(String.valueOf(args[1]));
                            manager.get((Long) args[0]).stop((SessionController.StopReason) args[1]);
                            break;
                        case "onSessionDestroy2":
                            manager.remove((Long) args[0]);
                            break;
                        case "getVideoSize":
                            return new Point(1280, 720);
                        case "attachVideoSink":
                            calls.add("video " + args[2] + "x" + args[3]);
                            break;
                        default:
                            break;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        global = new StreamerGlobal(RuntimeEnvironment.getApplication(), callback);
        global.setChatClient((id, message) -> {
            calls.add("chat " + message);
            ((SessionEventListener) manager.get(id)).onMessage(id, message);
        });
        global.initialize("3.7.4.16", new X509Store());
        global.setAddon(new ProviderManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())));
        engine = Shadow.extract(global);
    }

    private long bringIn(SessionInfo.SessionType type) {
        SessionOption option = new SessionOption();
        option.sessionType = type.ordinal();
        option.cSpid = "tech@example.com";
        option.cDispName = "Tech";
        return engine.createSession(option);
    }

    @Test
    public void chatSessionCreatedPermittedStartedAndStopped() {
        long id = bringIn(SessionInfo.SessionType.CHAT);
        assertEquals("CHAT tech@example.com Tech", calls.get(1));
        ChatSession session = (ChatSession) manager.get(id);

        engine.requestPermission(id, 0, null);
        manager.setAuthResult(id, 1);
        assertEquals(Integer.valueOf(1), engine.getPermissionAnswer(id));

        engine.startSession(id, 0, 0);
        assertTrue(session.getInfo().isActive());
        engine.sendChat(id, "hello");
        assertTrue(calls.contains("chat hello"));
        session.sendChatMessage("hi back");
        assertEquals(List.of("hi back"), engine.getSentChat());

        global.stopSession(id, SessionController.StopReason.REASON_UI);
        assertTrue(calls.contains(String.valueOf(SessionController.StopReason.REASON_UI)));
        assertFalse(session.getInfo().isActive());
        assertTrue(manager.isEmpty());
        assertFalse(engine.hasSession(id));
    }

    @Test
    public void desktopSessionOpensItsChannelsAndTakesVoiceCalls() {
        long id = bringIn(SessionInfo.SessionType.DESKTOP);
        engine.startSession(id, 1920, 1080);
        assertTrue(calls.contains("video 1280x720"));
        assertTrue(calls.contains("createInputSink2"));
        assertTrue(calls.contains("attachAudioSink"));
        manager.setSessionSize(id, 0, 0, null);
        VoiceCallStatus.CallState ringing = state();
        assertEquals(VoiceCallStatus.CallState.INCOMING_CALL, ringing);
        manager.getVoipManager().accept();
        assertEquals(VoiceCallStatus.CallState.IN_CALL, state());
        manager.getVoipManager().hangup();
        assertEquals(VoiceCallStatus.CallState.END_CALL, state());

        manager.setSessionSize(id, 0, 0, null);
        assertEquals(VoiceCallStatus.CallState.INCOMING_CALL, state());
        manager.getVoipManager().reject(1);
        assertEquals(VoiceCallStatus.CallState.END_CALL, state());

        List<int[]> actions = engine.getVoiceCallActions();
        assertEquals(3, actions.size());
        assertArrayEquals(new int[]{2, 0}, actions.get(0));
        assertArrayEquals(new int[]{4, 1}, actions.get(1));
        assertArrayEquals(new int[]{3, 1}, actions.get(2));
        assertNull(((StreamerSession) manager.get(id)).get());
    }

    private VoiceCallStatus.CallState state() {
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getVoipManager().getStatus().getValue().state;
    }
}
