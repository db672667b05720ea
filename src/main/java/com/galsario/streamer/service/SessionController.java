/*
 * Contract for one remote session. A factory creates a controller from the Fulong context,
 * settings, session UUID, auth info, callback and config. The controller offers prepare, start,
 * pause, resume, stop and cancel, and reports status and logs. Nested listener types carry session
 * logs, closure and transfer statistics back, and event listeners receive start, progress, toggle,
 * end and alert callbacks along with status and result constants.
 */
package com.galsario.streamer.service;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.galsario.fulong.FulongContext;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.utils.NetworkUtils;

import java.security.cert.X509Certificate;
import java.util.List;

public interface SessionController {
    /**
     * Mutable connection settings filled in by the caller; the version code and port are
     * constants, 2 and 6783, not taken from any field.
     */
    class SessionConfig {
        public String accountId;
        public String token;
        public boolean relayed;

        public boolean enabled;
        public String hostname;
        public String path;

        public int getVersionCode() {
            return 2;
        }

        public int getPort() {
            return 6783;
        }
    }

    /**
     * Plain result holder returned by getSessionInfo: an error code, any reason strings, and the
     * category and connection type as ints.
     */
    class StatusInfo {
        public int errorCode;
        public List<String> reasons;

        public int category;

        public int connectionType;
    }

    interface SessionControllerFactory {
        SessionController create(
                FulongContext fulongContext, StreamerSettings settings, String sessionUuid
                , AuthInfo authInfo, StreamerCallback streamerCallback, SessionConfig config
        );
    }

    interface SessionListener {
        void onSessionLog(@NonNull SessionLogInfo logInfo);

        void onClosed();

        void onStatusUpdate(@NonNull SessionFileTransferLog stats);

        /**
         * Builds a listener bound to a Handler, an event listener and the numeric session id.
         */
        interface SessionListenerFactory {
            SessionListener create(Handler handler, SessionEventListener sessionEventListener, long sessionId);
        }

        interface SessionEventListener {
            /**
             * Status values 0 to 3 and result values 0 to 3 overlap, so a bare int cannot tell
             * which set it comes from.
             */
            int STATUS_IDLE = 0x00;
            int STATUS_ACTIVE = 0x01;
            int STATUS_PAUSED = 0x02;
            int STATUS_CLOSED = 0x03;

            int RESULT_OK = 0x00;
            int RESULT_WARNING = 0x01;
            int RESULT_ERROR = 0x02;
            int RESULT_FATAL = 0x03;


            /**
             * Status travels as a long in most callbacks but as an int in onQualityChanged.
             */
            void onStart(long status);

            void onProgress(long status, int progress);

            void onToggle(long status, boolean paused);

            void onEnd(long status);

            void onNameChanged(long status, String name);

            void onEnabledChanged(long status, boolean enabled);

            void onQualityChanged(int status, int bitrate, int fps);

            void onMessage(long errorCode, String error);

            void onAlert(long alertId, String message);

            void onDuration(long status, long duration);

            void onCertificates(X509Certificate[] certs);
        }
    }

    void start();

    void stop();

    void pause();

    void resume();

    int getStatus();

    void cancel();

    void setCredentials(String username, String password);

    void prepare();

    void setDevices(int resolution, List<NetworkUtils.InterfaceAddress> addresses);

    void setStreamOptions(StreamerCallback.AccessType accessFlags);

    void addRelay(String vendorKey, int quality);

    void setRelays(List<ZoneInfo> relayAdds);

    /**
     * Takes four mode flags and answers whether the session may begin under them.
     */
    boolean canStart(boolean streamerMode, boolean dedicatedMode, boolean screenLockMode, boolean fileTransferEnabled);

    StatusInfo getSessionInfo();

    /**
     * The error, status and log-info reports all key their data by a long log id.
     */
    void reportError(long logId, @NonNull SessionInfo info);

    void reportStatus(long logId, @NonNull SessionFileTransferLog stats);

    void updateLogInfo(long logId, @NonNull SessionLogInfo logInfo);

    void closeConnection(ConnectionConfig.Category category);

    void setClientOption(StreamerCallback.AccessType accessFlags, String requestId);

    void setEnabled(boolean enabled);

    void endSession(long sessionId);

    void openConnection(ConnectionConfig.Category category, ConnectionConfig.Tier tier, int sessId, String cookie);

    void releaseResources();

    /** Applies the policy items of the bitmap now, after delay seconds. */
    void sendCommand(String policyMap, int delay);

    /** The preference policy changed to this id and md5; it is fetched when it differs. */
    void applyPolicy(String policyId, String policyMd5);

    X509Certificate[] getCertificates();
}
