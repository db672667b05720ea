package com.galsario.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.util.Base64;

import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.device.FileBridge;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.tracking.SessionEntry;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.RootAddonService;
import com.galsario.stubs.cloud.FileUploads;
import com.galsario.stubs.cloud.TrackingCollector;
import com.galsario.stubs.device.ShadowKernelPipe;
import com.galsario.stubs.engine.ShadowStreamerGlobal;
import com.galsario.utils.permission.ManageExternalStoragePermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import chatvm.ChatViewModel;
import chatvm.ChatViewModelTest;

/**
 * What the engine does through the logged-in service: a peer's file transfer session on this
 * device's storage (the file bridge, the storage roots, the transfers it reports, the stop), the
 * loopback proxy it goes through to an enforced relay, the peer's commands on a session and its
 * command prompt session.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() throws Exception {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
        // the chat database is process-wide: leave it as found
        ChatViewModel chats = new ChatViewModel(app);
        chats.clearHistory("tech@example.com");
        ChatViewModelTest.await(chats.getMessagesFor("tech@example.com"), List::isEmpty);
    }

    private void setAllFilesAccess(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Started without all-files access, the session's bridge reaches nothing and only the notice
     * root is offered; once the user grants access the same bridge works on the device's storage.
     * The engine's reports of an upload and a download go to the server's session log, the upload
     * also to the chat with the peer; the stop through the service's session manager ends the
     * session in the engine and tracks its transfer counts.
     */
    @Test
    public void bridgeReachesStorageOnceGrantedAndTransfersAreLoggedAndTracked() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        ShadowStreamerGlobal engine = base.logIn();
        // The lookup's tracking server, as a deploy sets it.
        RemoteTracking.getInstance().getTracker().setCas(base.cloud.url() + TrackingCollector.PATH);
        SessionOption peer = StreamerServiceTest.peer(SessionInfo.SessionType.FILE_TRANSFER);
        peer.cUUID = "peer-1";
        peer.cName = "Tech's PC";
        long id = engine.createSession(peer);
        engine.startSession(id, 0, 0);
        base.settle();
        FileBridge files = engine.getFileBridge(id);
        Map<String, String> roots = engine.getRootPaths();
        String internal = roots.get("No storage permissions allowed");
        assertFalse(files.isPresent(internal + "/Download"));
        assertNull(files.getStringArray(internal));

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        ((StreamerApp) app).getPermissions().find(ManageExternalStoragePermission.MANAGE_EXTERNAL_STORAGE_NAME)
                .refreshGranted();
        base.settle();
        assertEquals(internal, roots.get("Internal Storage"));
        assertTrue(files.isPresent(internal + "/Download"));
        String path = internal + "/Download/notes.txt";
        assertTrue(files.putLong(path, 13));
        assertArrayEquals(new String[]{path}, files.getStringArray(internal + "/Download"));
        assertEquals(13L, new File(path).length());

        // The server has the session's start log and gave it a log id.
        base.await(() -> base.control().getSessionManager().get(id).getInfo().logId != null);
        engine.reportTransfer(id, true, true, path, 13);
        engine.reportTransfer(id, false, true, path, 13);
        base.await(() -> transferLogs().size() == 2);
        assertEquals("notes.txt 13,13", transferLogs().get(0));
        // The uploaded file, not the downloaded one, shows in the chat as received from the peer.
        ChatViewModel chats = new ChatViewModel(app);
        List<ChatMessageBean> received = ChatViewModelTest.await(chats.getMessagesFor("tech@example.com"),
                messages -> messages.size() > 1).stream().map(m -> m.message)
                .filter(m -> m.getType() == ChatMessageBean.MessageOrigin.Message_Received.ordinal()).toList();
        assertEquals(1, received.size());
        assertEquals("notes.txt", received.get(0).getText());
        assertEquals("content://" + app.getPackageName() + ".provider/external/Download/notes.txt",
                received.get(0).getExtraContent());

        base.control().getSessionManager().stopSession(id, SessionController.StopReason.REASON_UI);
        base.settle();
        assertFalse(engine.hasSession(id));
        assertTrue(base.control().getSessionManager().getSessions().isEmpty());
        base.await(() -> sessionHit() != null);
        // File transfer on (7), one upload (8), one download (9).
        assertTrue(sessionHit().get("tf").startsWith("7,1,8,1,9,1"));
    }

    /**
     * A memory card mounted while a file transfer session runs becomes one of the engine's roots; a
     * file the peer uploads onto it gets its session log as one on internal storage does.
     */
    @Test
    public void uploadOntoAMountedCardIsLogged() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        ShadowStreamerGlobal engine = base.logIn();
        SessionOption peer = StreamerServiceTest.peer(SessionInfo.SessionType.FILE_TRANSFER);
        peer.cUUID = "peer-1";
        long id = engine.createSession(peer);
        engine.startSession(id, 0, 0);
        base.settle();
        File card = RuntimeEnvironment.getTempDirectory().create("storage").resolve("1A2B-3C4D").toFile();
        assertTrue(card.mkdir());
        base.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(card)));
        assertEquals(card.getPath(), engine.getRootPaths().get("1A2B-3C4D"));
        String path = card + "/photo.jpg";
        assertTrue(engine.getFileBridge(id).putLong(path, 13));

        base.await(() -> base.control().getSessionManager().get(id).getInfo().logId != null);
        engine.reportTransfer(id, true, true, path, 13);
        base.await(() -> transferLogs().size() == 1);
        assertEquals("photo.jpg 13,13", transferLogs().get(0));
    }

    /** The server's file transfer session logs (type 2 with an item), as "item detail". */
    private List<String> transferLogs() {
        return base.cloud.fulong().srs().sessionLogs().stream().filter(log -> log.get("item") != null)
                .map(log -> log.get("item") + " " + log.get("detail")).toList();
    }

    private Map<String, String> sessionHit() {
        for (TrackingCollector.Hit hit : base.cloud.tracking().hits()) {
            if (String.valueOf(SessionEntry.SESSION_TYPE).equals(hit.fields.get("t"))) {
                return hit.fields;
            }
        }
        return null;
    }

    /**
     * The server names an enforced relay: the service starts the loopback proxy and gives the
     * engine its address and credentials; with them the proxy tunnels to the relay, without them
     * it refuses; logging out closes it.
     */
    @Test
    public void enforcedRelayStartsTheLoopbackProxyTheEngineGoesThrough() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket peer = relay.accept()) {
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                    peer.getOutputStream().write(("relay got " + line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            });
            echo.start();
            base.cloud.fulong().srs().setRelay("relay.example", 443, "key-srs", "key-src",
                    "https://127.0.0.1:" + relay.getLocalPort());
            engine.expireRelayKey(0, 0);
            base.await(() -> engine.getProxy() != null);
            String[] proxy = engine.getProxy();
            assertEquals("127.0.0.1", proxy[0]);
            String target = "127.0.0.1:" + relay.getLocalPort();

            try (Socket socket = new Socket(proxy[0], Integer.parseInt(proxy[1]))) {
                assertEquals("HTTP/1.1 407 Proxy Authentication Required", connect(socket, target, null).readLine());
            }
            try (Socket socket = new Socket(proxy[0], Integer.parseInt(proxy[1]))) {
                BufferedReader in = connect(socket, target, proxy[2] + ":" + proxy[3]);
                assertEquals("HTTP/1.1 200 Connection established", in.readLine());
                assertEquals("", in.readLine());
                socket.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("relay got hello", in.readLine());
            }
            echo.join(5000);

            base.broadcast(new Intent(StreamerService.ACTION_LOGOUT));
            // The logout's teardown closes the proxy; wait until its port refuses connections.
            base.await(() -> refusesConnections(proxy));
        }
    }

    private static boolean refusesConnections(String[] proxy) {
        try {
            new Socket(proxy[0], Integer.parseInt(proxy[1])).close();
            return false;
        } catch (ConnectException closed) {
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Asks the proxy for a tunnel to the target, with Basic credentials when given. */
    private static BufferedReader connect(Socket socket, String target, String credentials) throws IOException {
        PrintWriter out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.ISO_8859_1);
        out.print("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
        if (credentials != null) {
            out.print("Proxy-Authorization: Basic " + Base64.encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n");
        }
        out.print("\r\n");
        out.flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    }

    /**
     * A peer's command prompt (CMPT) session: what the peer types runs in the root add-on's shell
     * and each line it prints goes back to the peer; when the session ends its transcript goes to
     * the upload URL the server's session report gave.
     */
    @Test
    @Config(shadows = ShadowKernelPipe.class)
    public void peersCommandPromptRunsInTheShellAndItsTranscriptIsUploaded() throws Exception {
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, "com.galsario.streamer.addon.root", RootAddonService.ACTION, new RootAddonService());
        ShadowStreamerGlobal engine = base.logIn();
        base.cloud.fulong().srs().setUploadUrl(base.cloud.url() + FileUploads.PATH + "cmpt.txt");
        SessionOption peer = StreamerServiceTest.peer(SessionInfo.SessionType.CMPT);
        peer.cUUID = "peer-1";
        long id = engine.createSession(peer);
        engine.startSession(id, 0, 0);
        base.settle();

        engine.sendCmpt(id, "echo cmpt-$((40 + 2))\n");
        base.await(() -> engine.getSentCmpt().contains("cmpt-42"));
        base.await(() -> base.control().getSessionManager().get(id).getInfo().logId != null);
        engine.stopSession(id, SessionController.StopReason.REASON_UI.ordinal());
        engine.destroySession(id);
        base.await(() -> base.cloud.uploads().files().containsKey("cmpt.txt"));
        String transcript = base.cloud.uploads().files().get("cmpt.txt");
        assertTrue(transcript, transcript.contains("] Tech: echo cmpt-$((40 + 2))"));
        String self = ((StreamerApp) app).getAccounts().get(0);
        assertTrue(transcript, transcript.contains("] " + self + ": cmpt-42\n"));
    }

    /**
     * The peer's "reboot" command on a session goes back to the engine, the peer is told the
     * device restarts (session request 5), and the device add-on reboots it three seconds later.
     */
    @Test
    public void peersRebootCommandRebootsThroughTheAddon() throws Exception {
        ShadowStreamerGlobal engine = base.logInWithRebootingAddon();
        long id = engine.createSession(StreamerServiceTest.peer(SessionInfo.SessionType.CHAT));
        engine.startSession(id, 0, 0);
        base.settle();

        engine.sendCommand(id, "shutdown");
        engine.sendCommand(id, "reboot");
        assertEquals(List.of("{\"command\":\"reboot\"}"), engine.getSentCommands());
        assertEquals(List.of(5), engine.getSessionRequests());
        PowerManager power = app.getSystemService(PowerManager.class);
        assertEquals(0, shadowOf(power).getTimesRebooted());
        shadowOf(base.worker()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shadowOf(power).getTimesRebooted());
    }
}
