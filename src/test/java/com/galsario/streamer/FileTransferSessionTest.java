package com.galsario.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;

import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.device.FileBridge;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.tracking.SessionEntry;
import com.galsario.streamer.session.SessionController;
import com.galsario.stubs.cloud.TrackingCollector;
import com.galsario.stubs.engine.ShadowStreamerGlobal;
import com.galsario.utils.permission.ManageExternalStoragePermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import chatvm.ChatViewModel;
import chatvm.ChatViewModelTest;

/**
 * A peer's file transfer session as the engine runs it on the logged-in service: the file bridge
 * the service hands the engine onto this device's storage, the storage roots it offers, the
 * transfers the engine reports, and the session's stop.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() throws Exception {
        KnoxAddonTest.clearFileProviderCache();
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
        KnoxAddonTest.clearFileProviderCache();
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
}
