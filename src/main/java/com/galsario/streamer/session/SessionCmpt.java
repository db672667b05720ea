package com.galsario.streamer.session;

import android.text.TextUtils;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.schedule.Scheduler;
import com.galsario.streamer.schedule.ShellSession;
import com.galsario.streamer.service.SessionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A peer's command prompt (CMPT) session: what the peer sends on the session's CMPT channel is
 * typed into a shell of the device's shell device, and each line the shell prints goes back to
 * the peer. Both are kept as the session's transcript, which is PUT to the upload URL the server's
 * session report gives (loadUrl) once the session has ended.
 */
public class SessionCmpt extends BaseSession implements MessageSession {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final FileStoreProvider deviceProvider;
    private final ChatLog transcript = new ChatLog();
    private volatile ShellSession shell;
    private String uploadUrl;
    private boolean finished;

    public SessionCmpt(StreamerGlobal streamer, SessionCallback callback, SessionInfo info, String selfAccount,
                       FileStoreProvider deviceProvider) {
        super(streamer, callback, info);
        this.deviceProvider = deviceProvider;
        transcript.setAccount(selfAccount);
        transcript.setPeerName(TextUtils.isEmpty(info.peerDisplayName) ? info.peerAccount : info.peerDisplayName);
    }

    public SessionCmpt setConfig(CmptConfig config) {
        transcript.setTrustStore(config.trustStore);
        return this;
    }

    /** Opens the shell; without a shell device the peer's input goes nowhere. */
    @Override
    public void start() {
        super.start();
        final FileStore device = deviceProvider != null ? deviceProvider.getFileStore() : null;
        if (device == null) {
            LOG.warn("id:{} no shell device", info.sessionId);
            return;
        }
        shell = new ShellSession(device);
        shell.setListener(new Scheduler.Listener() {
            @Override
            public void onStart(String name) {
            }

            @Override
            public void onProgress(String name, int percent) {
            }

            @Override
            public void onFinish(String line) {
                transcript.addSent(line);
                streamer.sendCmptMessage(info.sessionId, line);
            }
        });
        shell.start();
    }

    /** The peer's input, as the engine hands it over. */
    @Override
    public void sendMessage(long sessionId, String message) {
        LOG.trace("id:{} message:<{}>", sessionId, message);
        transcript.addReceived(sessionId, message);
        final ShellSession open = shell;
        if (open != null) {
            open.cancelTask(message);
        }
    }

    /** Where the transcript goes; it is sent once, when the session has ended. */
    public synchronized void loadUrl(String url) {
        LOG.trace("url:{}", url);
        final boolean first = uploadUrl == null;
        uploadUrl = url;
        if (finished && first) {
            report();
        }
    }

    @Override
    public void finish(StopReason reason) {
        super.finish(reason);
        final ShellSession open = shell;
        shell = null;
        if (open != null) {
            open.stop();
        }
        transcript.close();
        synchronized (this) {
            finished = true;
            if (uploadUrl != null) {
                report();
            }
        }
    }

    private void report() {
        transcript.report(uploadUrl, (log, success) -> LOG.debug("CMPT transcript report result:{}", success));
    }
}
