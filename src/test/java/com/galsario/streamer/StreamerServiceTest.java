package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;
import com.galsario.media.audio.OpusMediaCodecs;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.AudioSinkHub;
import com.galsario.streamer.device.EventTranslator;
import com.galsario.streamer.device.RemoteVideoSink;
import com.galsario.streamer.log.LogUploader;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.rmm.RmmBinder;
import com.galsario.streamer.rmm.SOSProviderImpl;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.SessionPermBundle;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.streamer.session.voip.VoiceCallStatus;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.ZebraAddonService;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.engine.ShadowRemoteAudioSink;
import com.galsario.stubs.engine.ShadowRemoteVideoSink;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import res.ByteUnits;

/** StreamerService created, started, bound and sent broadcasts as Android does. */
@RunWith(RobolectricTestRunner.class)
public class StreamerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    ServiceController<StreamerService> controller;
    StreamerService service;
    CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its paths statically; an earlier test's data directory may be cached
        KnoxAddonTest.clearFileProviderCache();
        // Storage the file addon looks at while the providers are set up.
        ShadowEnvironment.addExternalDir("storage");
        // What androidx.startup does at app start: the wakeup is tracked through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) destroy();
        if (cloud != null) cloud.close();
        KnoxAddonTest.clearFileProviderCache();
    }

    /** onDestroy, then the worker loop's last message (shutdown) runs out while the test still stands. */
    private void destroy() throws InterruptedException {
        HandlerThread thread = ReflectionHelpers.getField(service, "workerThread");
        controller.destroy();
        controller = null;
        thread.join(5000);
    }

    StreamerService create(Intent intent) {
        controller = Robolectric.buildService(StreamerService.class, intent).create();
        service = controller.get();
        settle();
        return service;
    }

    Looper worker() {
        return ((HandlerThread) ReflectionHelpers.getField(service, "workerThread")).getLooper();
    }

    /** Runs the main looper and the service's worker loop until both are idle. */
    void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(worker()).idle();
        }
    }

    StreamerControl control() {
        return ((StreamerService.LocalBinder) service.onBind(new Intent())).get();
    }

    /** Creates the service (unless created already) and logs it in to the stand-in server with a CSRS enterprise account. */
    ShadowStreamerGlobal logIn() throws Exception {
        if (cloud == null) {
            cloud = CloudServer.start();
            cloud.fulong().addAccount("user@example.com", "secret");
        }
        if (service == null) create(new Intent());
        control().setAccount(new AccountInfo.AccountInfoBuilder()
                .setUsername("user@example.com").setAccountCode("secret").setAddress(cloud.url())
                .setType(AccountInfo.AccountType.ENTERPRISE).setAuthType(AccountInfo.AuthType.CSRS).build(), null);
        for (int i = 0; i < 100 && state() != StreamerService.ServerStatus.STATUS_SERVER_STARTED; i++) {
            Thread.sleep(100);
            settle();
        }
        return engine();
    }

    ShadowStreamerGlobal engine() {
        return Shadow.extract(ReflectionHelpers.getField(service, "streamerGlobal"));
    }

    /** Logs in on a Zebra device whose add-on (installed, signed as the app is, ready) can reboot it. */
    ShadowStreamerGlobal logInWithRebootingAddon() throws Exception {
        logInWithAddon("com.galsario.cap.reboot");
        return engine();
    }

    /** Logs in on a Zebra device whose add-on (installed, signed as the app is, ready) has these capabilities. */
    ZebraAddonService logInWithAddon(String... capabilities) throws Exception {
        ShadowBuild.setBrand("Zebra");
        KnoxAddonTest.signApp(app);
        ZebraAddonService addon = new ZebraAddonService(app);
        addon.capabilities.addAll(List.of(capabilities));
        AddonPackages.install(app, ZebraAddonService.PACKAGE, ZebraAddonService.ACTION, addon);
        logIn();
        addon.setState(1);
        settle();
        return addon;
    }

    /** A peer connects and its session starts (a desktop one at the peer's width x height). */
    long startSession(ShadowStreamerGlobal engine, SessionInfo.SessionType type, int width, int height) {
        long id = engine.createSession(peer(type));
        engine.startSession(id, width, height);
        settle();
        return id;
    }

    static SessionOption peer(SessionInfo.SessionType type) {
        SessionOption option = new SessionOption();
        option.sessionType = type.ordinal();
        option.cSpid = "tech@example.com";
        option.cDispName = "Tech";
        return option;
    }

    /** Runs the service's loops until the condition holds (the stand-in answers on its own threads). */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    StreamerService.ServerStatus state() {
        return control().getInfo().state;
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        settle();
    }

    /** The cloud queues a command for this device: it comes with the answer to the next request, here a policy update. */
    void command(String name, Object value) {
        cloud.fulong().command(DeviceInfo.getUniqueId(app), name, value);
        service.onPolicyUpdateRequested();
        settle();
    }

    /** onCreate builds the service on its worker loop up to INITED; onDestroy ends the loop. */
    @Test
    public void createReachesInitedAndDestroyEndsTheWorkerLoop() throws Exception {
        create(new Intent());
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_INITED, state());
        HandlerThread thread = ReflectionHelpers.getField(service, "workerThread");
        assertTrue(thread.isAlive());

        destroy();
        assertFalse(thread.isAlive());
    }

    /**
     * WAKEUP and RESTART put the service in the foreground and log in; RUN waits for a registered
     * deploy; the static starters send each action to the service.
     */
    @Test
    public void startCommandsGoForegroundAndLogIn() throws Exception {
        create(new Intent("android.intent.action.RUN"));
        controller.startCommand(0, 1);
        settle();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_INITED, state());
        destroy();
        for (String action : new String[]{StreamerService.ACTION_WAKEUP, StreamerService.ACTION_RESTART}) {
            create(new Intent(action));
            controller.startCommand(0, 1);
            settle();
            assertNotNull(action, shadowOf(service).getLastForegroundNotification());
            assertEquals(action, StreamerService.ServerStatus.STATUS_SERVER_LOGGING, state());
            destroy();
        }

        StreamerService.startRunService(app);
        StreamerService.startWakeupService(app);
        StreamerService.restartService(app);
        DeployClient.TeamInfo team = new DeployClient.TeamInfo();
        team.id = 5;
        team.code = "T5";
        StreamerService.startDeployOver(app, "tag-1", "profile-1", null, team);
        List<String> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(StreamerService.class.getName(), next.getComponent().getClassName());
            started.add(next.getAction());
        }
        assertEquals(List.of("android.intent.action.RUN", StreamerService.ACTION_WAKEUP,
                StreamerService.ACTION_RESTART, StreamerService.ACTION_DEPLOY_OVER), started);
    }

    /** DEPLOY_OVER keeps the team for the login it starts. */
    @Test
    public void deployOverKeepsTheTeamAndLogsIn() {
        DeployClient.TeamInfo team = new DeployClient.TeamInfo();
        team.id = 5;
        team.code = "T5";
        StreamerService.startDeployOver(app, "tag-1", "profile-1", null, team);
        create(shadowOf(app).getNextStartedService());
        controller.startCommand(0, 1);
        settle();
        DeployClient.TeamInfo kept = ReflectionHelpers.getField(service, "deployOption");
        assertEquals(5, kept.id);
        assertEquals("T5", kept.code);
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_LOGGING, state());
    }

    /** Each bind action of the manifest gets its own binder; the RMM one stays shut to unverified callers. */
    @Test
    public void bindActionsGetTheirBinders() throws Exception {
        create(new Intent());
        for (String action : new String[]{"com.galsario.sos.api.BIND", "com.galsario.streamer.rmm.BIND2"}) {
            ResolveInfo info = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0);
            assertEquals(action, StreamerService.class.getName(), info.serviceInfo.name);
        }
        IBinder local = service.onBind(new Intent(app, StreamerService.class));
        assertSame(service, ((StreamerService.LocalBinder) local).get());
        assertTrue(service.onBind(new Intent(StreamerService.ACTION_BIND_CHAT_HISTORY)) instanceof ChatHistoryBinder);
        // The SOS binder hands its caller the app's version.
        assertEquals("3.7.4.16", ((SOSProviderImpl) service.onBind(new Intent("com.galsario.sos.api.BIND"))).version());
        RmmBinder rmm = (RmmBinder) service.onBind(new Intent("com.galsario.streamer.rmm.BIND2"));
        // A caller whose signature is not verified cannot switch the service to RMM.
        assertFalse(rmm.setRmmCode("123456"));
        assertFalse(rmm.setRmmPassword("secret", 60));
    }

    /** A registered listener hears each state change: a restart turns INITED into LOGGING. */
    @Test
    public void stateChangesReachListeners() {
        create(new Intent());
        List<ServiceInfo2> heard = listen();
        settle();
        broadcast(new Intent(StreamerService.ACTION_RESTART));
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_LOGGING, heard.get(heard.size() - 1).state);
    }

    /** Each state the service publishes, as a registered listener hears it. */
    List<ServiceInfo2> listen() {
        List<ServiceInfo2> heard = new ArrayList<>();
        control().addCallback(new StreamerService.RemoteCallback() {
            @Override
            public void onServiceStatus(ServiceInfo2 info) {
                heard.add(info);
            }

            @Override
            public void onSessionInfo(SessionInfo info) {
            }

            @Override
            public IBinder asBinder() {
                return new android.os.Binder();
            }
        });
        return heard;
    }

    /** GENERATE_UUID pins a new random device id and logs in again under it. */
    @Test
    public void generateUuidActionReplacesTheDeviceId() {
        create(new Intent());
        String before = com.galsario.streamer.utils.DeviceInfo.getUniqueId(app);
        broadcast(new Intent(StreamerService.ACTION_GENERATE_UUID));
        String after = com.galsario.streamer.utils.DeviceInfo.getUniqueId(app);
        assertFalse(after.equals(before));
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_LOGGING, state());
    }

    /** CLEAR_GATEWAY after a regenerated id goes back to the device's default id, and keeps it. */
    @Test
    public void clearGatewayGoesBackToTheDefaultId() {
        create(new Intent());
        broadcast(new Intent(StreamerService.ACTION_GENERATE_UUID));
        String random = DeviceInfo.getUniqueId(app);
        broadcast(new Intent(StreamerService.ACTION_CLEAR_GATEWAY));
        String kept = new StreamerPreferences(app).getCustomId();
        assertNotEquals(random, kept);
        assertEquals(DeviceInfo.getUniqueId(app), kept);
    }

    /** CANCEL_REBOOT takes the scheduled-reboot countdown notice away. */
    @Test
    public void cancelRebootActionRemovesTheCountdown() {
        create(new Intent());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(ByteUnits.NotificationIds.SCHEDULE_REBOOT, new Notification());
        broadcast(new Intent(StreamerService.ACTION_CANCEL_REBOOT).putExtra("actionId", "a1"));
        assertNull(shadowOf(nm).getNotification(ByteUnits.NotificationIds.SCHEDULE_REBOOT));
    }

    /**
     * A portal login on the stand-in server starts the engine; a peer then asks for consent, the
     * app's PERMISSION_ACCEPT broadcast answers it, and the session starts, pauses and resumes from
     * the notification's actions, and stops; LOGOUT
     * stops the engine.
     */
    @Test
    public void loginStartsTheServerAConsentedSessionRunsAndLogoutStops() throws Exception {
        ShadowStreamerGlobal engine = logIn();
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STARTED, state());
        assertTrue(engine.isStarted());

        long id = engine.createSession(peer(SessionInfo.SessionType.CHAT));
        SessionPermBundle bundle = new SessionPermBundle();
        bundle.cDispName = "Tech";
        engine.requestPermission(id, 0, bundle);
        settle();
        assertEquals(Integer.valueOf(0), engine.getPermissionAnswer(id));
        engine.startSession(id, 0, 0);
        settle();
        List<com.galsario.streamer.session.SessionController> sessions = control().getSessionManager().getSessions();
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).getInfo().isActive());
        broadcast(new Intent(StreamerService.ACTION_PAUSE));
        assertEquals(StreamerService.SessionStatus.STATUS_SESSION_PAUSED, sessions.get(0).getInfo().sessionState);
        broadcast(new Intent(StreamerService.ACTION_RESUME));
        assertEquals(StreamerService.SessionStatus.STATUS_SESSION_START, sessions.get(0).getInfo().sessionState);
        engine.stopSession(id, 1);
        engine.destroySession(id);
        settle();
        assertTrue(control().getSessionManager().getSessions().isEmpty());

        broadcast(new Intent(StreamerService.ACTION_LOGOUT));
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STOP, state());
        assertFalse(engine.isStarted());
    }

    /** A logout releases the schedulers; logging in again sets them up again and starts the server. */
    @Test
    public void loginAfterLogoutStartsTheServerAgain() throws Exception {
        logIn();
        broadcast(new Intent(StreamerService.ACTION_LOGOUT));
        ShadowStreamerGlobal engine = logIn();
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STARTED, state());
        assertTrue(engine.isStarted());
    }

    /** With consent asked, the app prompts; the user declining (PERMISSION_CANCEL) refuses the peer with code 9. */
    @Test
    public void declinedConsentRefusesThePeer() throws Exception {
        // The consent setting: ask before each session (refused when the prompt times out).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(AppResources.StringIds.RESOLUTION_HEIGHT), "1").commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ShadowStreamerGlobal engine = logIn();
        long id = engine.createSession(peer(SessionInfo.SessionType.CHAT));
        SessionPermBundle bundle = new SessionPermBundle();
        bundle.cDispName = "Tech";
        engine.requestPermission(id, 0, bundle);
        settle();
        assertNull(engine.getPermissionAnswer(id));
        boolean prompted = false;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            prompted |= Notification.CATEGORY_CALL.equals(n.category);
        }
        assertTrue(prompted);
        broadcast(new Intent(StreamerService.ACTION_PERMISSION_CANCEL));
        assertEquals(Integer.valueOf(9), engine.getPermissionAnswer(id));
    }

    /** STOP_SESSION ends the running sessions; CLOSE stops the server and asks the app to quit. */
    @Test
    public void stopSessionAndCloseActions() throws Exception {
        ShadowStreamerGlobal engine = logIn();
        long id = startSession(engine, SessionInfo.SessionType.CHAT, 0, 0);
        broadcast(new Intent(StreamerService.ACTION_STOP_SESSION));
        assertFalse(engine.hasSession(id));
        assertTrue(control().getSessionManager().getSessions().isEmpty());

        List<ServiceInfo2> heard = listen();
        broadcast(new Intent(StreamerService.ACTION_CLOSE));
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STOP, state());
        // The quit request goes out with the stop; a later state (e.g. an add-on's) no longer carries it.
        assertTrue(heard.stream().anyMatch(info -> info.state == StreamerService.ServerStatus.STATUS_SERVER_STOP && info.quitRequested));
        assertFalse(engine.isStarted());
    }

    /** A capture that hands what the hub is written to on to its sinks. */
    AudioCapture capture(AudioSinkHub hub) {
        return (AudioCapture) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AudioCapture.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setFormat")) hub.open((int) args[0], (int) args[1], (int) args[2], (int) args[3]);
                    if (method.getName().equals("addSink")) hub.addSink((AudioSink) args[0]);
                    if (method.getName().equals("removeSink")) hub.removeSink((AudioSink) args[0]);
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /** A running desktop session's encoder is attached to the audio capture; the engine stopping the session detaches it. */
    @Test
    public void stoppedSessionLetsGoOfTheAudioCapture() throws Exception {
        ShadowStreamerGlobal engine = logIn();
        AudioSinkHub hub = new AudioSinkHub();
        AudioCapture capture = capture(hub);
        control().getSessionManager().setAudioCaptureFactory(channel -> capture);
        long id = startSession(engine, SessionInfo.SessionType.DESKTOP, 1920, 1080);
        assertFalse(hub.hasNoSinks());
        engine.stopSession(id, 1);
        settle();
        assertTrue(hub.hasNoSinks());
    }

    /** The cloud asks for the logs (upload_log): an upload session is opened and its result reported. */
    @Test
    public void serverRequestUploadsTheLogs() throws Exception {
        logIn();
        command("upload_log", true);
        // The result is reported to the server after the upload's SUCCESS; wait for both.
        for (int i = 0; i < 100 && (control().getLog().getState() != LogUploader.UploadState.SUCCESS
                || cloud.logUploads().sessions().get(control().getLog().getSessionCode()).get("result") == null); i++) {
            Thread.sleep(100);
            settle();
        }
        assertEquals(LogUploader.UploadState.SUCCESS, control().getLog().getState());
        Map<String, String> upload = cloud.logUploads().sessions().get(control().getLog().getSessionCode());
        assertEquals(DeviceInfo.getUniqueId(app), upload.get("dev_uuid"));
        assertNotNull(upload.get("result"));
    }

    /**
     * The voice-call notification's actions reach the call of a desktop session: mic and speaker
     * mute toggle, reject ends a ringing call, hang up ends an accepted one.
     */
    @Test
    public void voiceActionsReachTheCall() throws Exception {
        ShadowStreamerGlobal engine = logIn();
        long id = startSession(engine, SessionInfo.SessionType.DESKTOP, 1920, 1080);
        VoiceCallController call = control().getSessionManager().getVoipManager();
        ring(id);
        assertEquals(VoiceCallStatus.CallState.INCOMING_CALL, call.getStatus().getValue().state);
        broadcast(new Intent(StreamerService.ACTION_VOICE_UPDATE_MIC).putExtra("sessionId", id));
        broadcast(new Intent(StreamerService.ACTION_VOICE_UPDATE_PLAYER).putExtra("sessionId", id));
        assertTrue(call.getStatus().getValue().micMute);
        assertTrue(call.getStatus().getValue().audioMute);
        broadcast(new Intent(StreamerService.ACTION_VOICE_REJECT).putExtra("sessionId", id));
        assertEquals(VoiceCallStatus.CallState.END_CALL, call.getStatus().getValue().state);

        ring(id);
        call.accept();
        settle();
        broadcast(new Intent(StreamerService.ACTION_VOICE_HANGUP).putExtra("sessionId", id));
        assertEquals(VoiceCallStatus.CallState.END_CALL, call.getStatus().getValue().state);
        // Sent to the peer: mic muted, call rejected, call accepted (by the UI), call hung up.
        List<String> sent = new ArrayList<>();
        for (int[] action : engine.getVoiceCallActions()) sent.add(action[0] + "," + action[1]);
        assertEquals(List.of("5,0", "3,1", "2,0", "4,1"), sent);
    }

    /**
     * An accepted call sends the granted microphone to the peer: the session's voice channel
     * encodes its PCM to Opus for the engine, from the first frame on with no error frame.
     */
    @Test
    public void acceptedCallSendsTheMicrophoneToThePeer() throws Exception {
        OpusMediaCodecs.register();
        // The session lets the call use the microphone when the app may record.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowStreamerGlobal engine = logIn();
        AudioSinkHub mic = new AudioSinkHub();
        control().getSessionManager().setAudioCaptureFactory(
                channel -> channel == StreamerGlobal.ChannelType.VOICE ? capture(mic) : null);
        long id = startSession(engine, SessionInfo.SessionType.DESKTOP, 1920, 1080);
        ring(id);
        control().getSessionManager().getVoipManager().accept();
        settle();
        ByteBuffer pcm = ByteBuffer.allocateDirect(960 * 2);
        for (int i = 0; i < 5; i++) mic.write(new AudioFrame(AudioFrame.FLAG_NONE, 0, 960 * 2, i * 20_000L), pcm.clear());
        ShadowRemoteAudioSink voice = Shadow.extract(engine.getChannel(id, ShadowStreamerGlobal.CHANNEL_VOICE));
        await(() -> !voice.getFlags().isEmpty());
        assertEquals(AudioFrame.FLAG_NONE, (int) voice.getFlags().get(0));
    }

    /**
     * A peer's tap on a desktop session whose screen a Zebra add-on captures and injects input
     * into: once the stream runs, a tap at (40,60) of the encoded frame (the peer asked for
     * 160x120) lands on the display at the same place, scaled.
     */
    @Test
    public void remoteTapIsScaledToTheLocalScreen() throws Exception {
        ZebraAddonService addon = logInWithAddon("com.galsario.cap.video", "com.galsario.cap.injectevent");
        ShadowStreamerGlobal engine = engine();
        long id = startSession(engine, SessionInfo.SessionType.DESKTOP, 160, 120);
        RemoteVideoSink video = (RemoteVideoSink) engine.getChannel(id, ShadowStreamerGlobal.CHANNEL_VIDEO);
        // The engine starts the stream: the screen capture starts, then encoding.
        video.getClient().onStarted(false);
        video.getClient().onStopped();
        ShadowRemoteVideoSink frame = Shadow.extract(video);
        // The sink hears the encoded size just before the input controller does, so wait for both.
        Object input = ((StreamerGlobal) ReflectionHelpers.getField(service, "streamerGlobal")).getInputSink();
        await(() -> frame.getWidth() > 0 && (int) ReflectionHelpers.getField(input, "remoteWidth") > 0);
        ((EventTranslator) engine.getChannel(id, ShadowStreamerGlobal.CHANNEL_CONTROL))
                .onPointer(0, MotionEvent.ACTION_DOWN, 40, 60, 0);
        settle();
        Point display = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(display);
        MotionEvent tap = (MotionEvent) addon.injected.get(addon.injected.size() - 1);
        assertEquals(40f * display.x / frame.getWidth(), tap.getX(), 1);
        assertEquals(60f * display.y / frame.getHeight(), tap.getY(), 1);
    }

    /**
     * With no add-on, the input provider shows the peer's touches as pulses in an overlay window: a
     * two-finger touch whose first finger lifts first ends with the last finger up, named by its
     * pointer index 0, and once its pulse fades the window goes, also while a second desktop
     * session runs.
     */
    @Test
    public void twoFingerTouchPulseWindowGoesOnceFaded() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        ShadowStreamerGlobal engine = logIn();
        long id = startSession(engine, SessionInfo.SessionType.DESKTOP, 160, 120);
        startSession(engine, SessionInfo.SessionType.DESKTOP, 160, 120);
        EventTranslator input = (EventTranslator) engine.getChannel(id, ShadowStreamerGlobal.CHANNEL_CONTROL);
        input.onPointer(0, MotionEvent.ACTION_DOWN, 40, 60, 0);
        input.onPointer(0, MotionEvent.ACTION_POINTER_DOWN, 80, 60, 1);
        input.onPointer(0, MotionEvent.ACTION_POINTER_UP, 40, 60, 0);
        settle();
        assertEquals(1, windows.getViews().size());
        input.onPointer(0, MotionEvent.ACTION_UP, 80, 60, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(windows.getViews().isEmpty());
    }

    /** The peer calls: the engine's voice-call session action. */
    void ring(long id) {
        engine().callVoice(id);
        settle();
    }
}
