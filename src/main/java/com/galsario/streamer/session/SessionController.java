/*
 * Defines the lifecycle a session exposes: start, pause and resume, stop and finish, and release.
 * It also holds the listener interface that reports status changes, plus enums and int constants
 * used with sessions. BaseSession implements the lifecycle methods and fires SessionCallback from
 * its state changes. The int constants are implicitly public static final. The marker annotations
 * next to them use SOURCE retention, so the compiler drops them and they add no runtime checking.
 */
package com.galsario.streamer.session;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.service.DeviceInfo;
import com.galsario.streamer.service.SessionInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Controller interface of a streamer session
 */
public interface SessionController {
    /**
     * Callback interface to receive the session status change.
     */
    interface SessionCallback {
        /**
         * BaseSession.updateTracking calls this only when applying the device details changed the
         * session info.
         */
        void onStarted(long id, SessionInfo sessionInfo);
        /**
         * Fired by BaseSession.setStatus after the snapshot has been replaced, so sessionInfo
         * already reflects the new status.
         */
        void onStatusChanged(long id, StreamerService.SessionStatus status, SessionInfo sessionInfo);
    }

    interface Permission {
        @Retention(RetentionPolicy.SOURCE)
        @interface PermissionAnnotation {
        }

        /**
         * TaskFactory.createDurationTask turns its int permission argument into the event type
         * string, so PERMISSION_ALLOW would appear there as "1".
         */
        int PERMISSION_DENY = 0;
        int PERMISSION_ALLOW = 1;
    }

    SessionInfo getInfo();

    boolean updateTracking(DeviceInfo deviceInfo);

    void start();

    void stop(StopReason reason);

    void release();

    void setLogId(long l);

    void restart();

    void pauseIfRunning();

    void resumeIfPaused();

    /**
     * BaseSession stores the peer in its own field without rebuilding the SessionInfo snapshot.
     */
    void setPermission(SessionPeer peer);

    enum StopReason {
        /**
         * REASON_UNKNOWN marks that no reason has been recorded yet; BaseSession.stop and finish
         * overwrite the stored reason only while it still holds this value.
         */
        REASON_UNKNOWN,
        REASON_REMOTE,
        REASON_UI,
        REASON_POLICY,
        REASON_NETWORK,
        REASON_TIMEUP,
    }

    enum ClientDisconnect {
        CLIENT_NONE,
        CLIENT_DISCONNECT_TIMEISUP,
        CLIENT_DISCONNECT_CLOSE,
        CLIENT_DISCONNECT_BACKEND,
        CLIENT_DISCONNECT_UI,
        CLIENT_DISCONNECT_NOTIFY,
    }

    /**
     * In BaseSession this records the reason and the stop status but, unlike stop, does not call
     * the streamer.
     */
    void finish(StopReason stopReason);

    /**
     * In BaseSession this pauses without the running check that pauseIfRunning makes and without
     * contacting the streamer.
     */
    void pause();

    int MODE_NONE = 0;
    int MODE_ACTIVE = 1;
    int MODE_PAUSED = 2;
    int MODE_STOPPED = 3;
    int MODE_RESERVED = 4;
    int MODE_LOCKED = 5;
    int MODE_IDLE = 6;
    int MODE_BUSY = 7;
    int MODE_WAITING = 8;
    int MODE_CLOSED = 9;
    int MODE_ERROR = 10;
    int MODE_EXTENDED = 12;
    int MODE_OTHER = 13;

    /**
     * 65535 is the largest unsigned 16-bit value.
     */
    int MAX_PORT = 65535;

    int PRIORITY_LOW = 0;
    int PRIORITY_MEDIUM = 1;
    int PRIORITY_HIGH = 2;

    int LEVEL_ONE = 1;
    int LEVEL_TWO = 2;
    int LEVEL_THREE = 3;

    /**
     * LEVEL_START equals LEVEL_ONE (1) and FLAG_ONE equals LEVEL_TWO (2), so a comparison against
     * either name matches the same int.
     */
    int LEVEL_START = LEVEL_ONE;
    int FLAG_ONE = LEVEL_TWO;

    int FLAG_NONE = 0;
    int FLAG_NINE = 9;
    int FLAG_TEN = 10;
    int FLAG_THIRTY = 30;
    /**
     * Marked deprecated; it shares the value 1 with LEVEL_ONE, CODE_ONE and others, so it cannot
     * be told apart by value.
     */
    @Deprecated
    int FLAG_LEGACY = 1;
    int FLAG_EIGHT = 8;
    int FLAG_SIX = 6;

    int CODE_ZERO = 0;
    int CODE_ONE = 1;
    int CODE_TWO = 2;
    int CODE_THREE = 3;
    /**
     * Same value as CODE_THREE.
     */
    int CODE_THREE_ALT = CODE_THREE;
    int CODE_FOUR = 4;
    int CODE_EIGHT = 8;
    int CODE_NINE = 9;
    int CODE_TEN = 10;
    int CODE_THIRTEEN = 13;
    int CODE_FOURTEEN = 14;
    int CODE_FIFTEEN = 15;
    int CODE_SIXTEEN = 16;
    int CODE_SEVENTEEN = 17;
    int CODE_EIGHTEEN = 18;
    int CODE_THIRTYSEVEN = 37;

    int FLAG_ELEVEN = 11;

    int LIMIT_PRIMARY = 38;

    /**
     * This group and the following ones through NAnnotation each number their values consecutively
     * from 0, so a value only has meaning together with its group.
     */
    interface QAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface NineFlagsAnnotation {
        }

        int NINE_A = 0;
        int NINE_B = 1;
        int NINE_C = 2;
        int NINE_D = 3;
        int NINE_E = 4;
        int NINE_F = 5;
        int NINE_G = 6;
        int NINE_H = 7;
        int NINE_I = 8;
    }

    interface PAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface SixFlagsAnnotation {
        }

        int SIX_A = 0;
        int SIX_B = 1;
        int SIX_C = 2;
        int SIX_D = 3;
        int SIX_E = 4;
        int SIX_F = 5;
    }

    interface UAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface SixFlagsCAnnotation {
        }

        int SIX_C_A = 0;
        int SIX_C_B = 1;
        int SIX_C_C = 2;
        int SIX_C_D = 3;
        int SIX_C_E = 4;
        int SIX_C_F = 5;
    }

    interface RAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface SixFlagsDAnnotation {
        }

        int SIX_D_A = 0;
        int SIX_D_B = 1;
        int SIX_D_C = 2;
        int SIX_D_D = 3;
        int SIX_D_E = 4;
        int SIX_D_F = 5;
    }

    interface SAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface TwoFlagsEAnnotation {
        }

        int TWO_E_A = 0;
        int TWO_E_B = 1;
    }

    interface TAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface TwoFlagsFAnnotation {
        }

        int TWO_F_A = 0;
        int TWO_F_B = 1;
    }

    interface MAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface ModeFlagsAnnotation {
        }

        int OPTION_A = 0;
        int OPTION_B = 1;
        int OPTION_C = 2;
        int OPTION_D = 3;
    }

    interface NAnnotation {
        @Retention(RetentionPolicy.SOURCE)
        @interface TwoFlagsBAnnotation {
        }

        int TWO_B_A = 0;
        int TWO_B_B = 1;
    }

    interface GroupFlags {
        @Retention(RetentionPolicy.SOURCE)
        @interface GroupFlagsAnnotation {
        }

        /**
         * Shares the value 12 with MODE_EXTENDED.
         */
        int GROUP_TWELVE = 12;
    }

    /**
     * This and the following top-level annotations are SOURCE-retained markers that only label int
     * values in source and are invisible at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SessionMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionPriority {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionLevel {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionFlag {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionCode {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionLimit {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionOption {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionCategory {
    }
}
