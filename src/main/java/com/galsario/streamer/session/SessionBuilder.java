/*
 * Collects session settings through chained setters and, in build, turns them into one concrete
 * BaseSession chosen by the session type. build checks that the type, StreamerGlobal and
 * SessionInfo are set, prepares a chat-log factory shared by the desktop and chat variants,
 * configures the chosen session from the stored settings, and finally attaches a task factory when
 * a FulongContext was supplied. Setters only store values, so they may be called in any order
 * before build.
 */
package com.galsario.streamer.session;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.fulong.FulongContext;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.SessionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-SRS");

    private Context context;
    private StreamerGlobal streamerGlobal;
    private SessionController.SessionCallback callback;
    /**
     * Left at 0 unless setFps is called; passed unchanged to desktop sessions.
     */
    private int fps;
    /**
     * Nullable; passed as is to desktop sessions.
     */
    private Integer maxFps;
    private SessionInfo info;
    private SessionInfo.SessionType type;
    private FulongContext fulongContext;
    private FileStoreProvider deviceProvider;
    private TrustStoreManager trustStore;
    private boolean audioEnabled;
    private boolean hideCursor;

    private VideoSurfaceController capture;

    public SessionController build() {
        // Checked before anything else, so a missing value fails fast with IllegalStateException
        // and no session object is created; the callback itself is not checked and may be null.
        if (type == null) {
            throw new IllegalStateException("Illegal session type");
        }
        if (streamerGlobal == null) {
            throw new IllegalStateException("Illegal StreamerGlobal client");
        }
        if (info == null) {
            throw new IllegalStateException("Illegal session callback");
        }

        // The factory reads context, info and trustStore when create is called, not when build
        // runs, so later setter calls on this builder change what new chat logs get. The account
        // set on each log is the first entry of the application's account list.
        ChatLog.ChatLogFactory chatLogFactory = new ChatLog.ChatLogFactory() {
            @Override
            public ChatLog create() {
                ChatLog chatLog = new ChatLog();
                if (context != null) {
                    chatLog.setAccount(((ServiceContext) context.getApplicationContext()).getAccounts().get(0));
                }
                if (info != null) {
                    // Uses the peer display name when it is non-empty and falls back to the peer
                    // account otherwise; for example an empty display name gives the account
                    // string.
                    chatLog.setPeerName(TextUtils.isEmpty(info.peerDisplayName) ? info.peerAccount : info.peerDisplayName);
                }
                chatLog.setTrustStore(trustStore);
                return chatLog;
            }
        };
        BaseSession session = null;
        switch (type) {
            case DESKTOP: {
                StreamerSession streamer = new StreamerSession(streamerGlobal, callback, info, chatLogFactory);
                streamer.setContext(context);
                streamer.setVideoCapture(capture);
                // This case dereferences context, so DESKTOP builds need setContext; the flag is
                // true only when the device type equals 13.
                streamer.setArSession(
                        ((ServiceContext) context.getApplicationContext())
                                .getDeviceType() == 13
                );
                streamer.setFps(fps);
                streamer.setMaxFps(maxFps);
                streamer.setRestrictControl(audioEnabled);
                streamer.setRestrictKeyStroke(hideCursor);
                session = streamer;
                break;
            }
            case FILE_TRANSFER: {
                session = new FileTransferSession(streamerGlobal, callback, info);
                break;
            }
            case CMPT: {
                // CMPT builds also need a context: the first account of the application becomes
                // the local account passed to SessionCmpt.
                String selfAccount =
                        ((ServiceContext) context.getApplicationContext()).getAccounts().get(0);
                CmptConfig config = new CmptConfig(context);
                config.setTrustStore(trustStore);
                session = new SessionCmpt(streamerGlobal, callback, info, selfAccount, deviceProvider)
                        .setConfig(config);
                break;
            }
            case CHAT: {
                session = new ChatSession(streamerGlobal, callback, info, chatLogFactory);
                break;
            }
            case CLIPBOARD2: {
                break;
            }
            case FTC: {
                break;
            }
            default: {
                throw new IllegalStateException("Un-supported session type");
            }
        }

        // The task factory is attached only when a session exists and a FulongContext was set.
        if (session != null && fulongContext != null) {
            session.setFactory(new BaseSession.DefaultTaskFactory(fulongContext));
        }

        return session;
    }

    /**
     * Every setter stores its argument and returns this builder so calls can be chained; none
     * validates its value.
     */
    public SessionBuilder setCallback(SessionController.SessionCallback callback) {
        this.callback = callback;
        return this;
    }

    public SessionBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SessionBuilder setFps(int fps) {
        this.fps = fps;
        return this;
    }

    public SessionBuilder setFulongContext(FulongContext fulongContext) {
        this.fulongContext = fulongContext;
        return this;
    }

    public SessionBuilder setStreamerGlobal(StreamerGlobal streamerGlobal) {
        this.streamerGlobal = streamerGlobal;
        return this;
    }

    public SessionBuilder setMaxFps(Integer maxFps) {
        this.maxFps = maxFps;
        return this;
    }

    public SessionBuilder setHideCursor(boolean hideCursor) {
        this.hideCursor = hideCursor;
        return this;
    }

    public SessionBuilder setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    public SessionBuilder setInfo(SessionInfo info) {
        this.info = info;
        return this;
    }

    public SessionBuilder setType(SessionInfo.SessionType type) {
        this.type = type;
        return this;
    }

    public SessionBuilder setDeviceProvider(FileStoreProvider deviceProvider) {
        this.deviceProvider = deviceProvider;
        return this;
    }

    public SessionBuilder setTrustStore(TrustStoreManager trustStore) {
        this.trustStore = trustStore;
        return this;
    }

    public SessionBuilder setCapture(VideoSurfaceController capture) {
        this.capture = capture;
        return this;
    }
}
