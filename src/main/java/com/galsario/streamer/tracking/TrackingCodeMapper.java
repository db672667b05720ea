/*
 * Static lookups that turn app enums and ints into the numeric codes written into tracking
 * records. Unknown session types, stop reasons and deploy methods are logged and mapped to null,
 * so the matching builder field stays unset. An unknown streamer type throws instead. An unknown
 * addon kind falls back to 3 without logging.
 */
package com.galsario.streamer.tracking;

import androidx.annotation.NonNull;

import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.SessionController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingCodeMapper {
    private static final Logger logger = LoggerFactory.getLogger("ST-Tracking");

    /**
     * Desktop sessions split by origin: remote-requested gives 5, otherwise 1; the other types
     * ignore remoteRequest.
     */
    public static Integer toSessionTypeCode(@NonNull SessionInfo.SessionType type, boolean remoteRequest) {
        switch (type) {
            case DESKTOP:
                return remoteRequest ? 5 : 1;
            case CHAT:
                return 2;
            case FILE_TRANSFER:
                return 3;
            case CMPT:
                return 4;
            default:
                logger.warn("Unknown session type:{} for session tracking", type);
                return null;
        }
    }

    /**
     * Codes do not follow the case order: timeup maps to 4 and network to 5.
     */
    public static Integer toDisconnectCode(@NonNull SessionController.StopReason reason) {
        switch (reason) {
            case REASON_REMOTE:
                return 1;
            case REASON_UI:
                return 2;
            case REASON_POLICY:
                return 3;
            case REASON_NETWORK:
                return 5;
            case REASON_TIMEUP:
                return 4;
            default:
                logger.warn("Unknown disconnect reason:{} for session tracking", reason);
                return null;
        }
    }

    // Maps the streamer type to the product code reported in tracking
    public static int toStreamerCode(int type) {
        // Only types 1 to 4 are accepted: type 2 gives 103. Any other value is logged and then
        // throws, so callers must check the type first.
        switch (type) {
            case 2:
                return 103;
            case 3:
                return 104;
            case 1:
                return 102;
            case 4:
                return 106;
            default:
                logger.warn("Unknown streamer type:{} for tracking", type);
                throw new RuntimeException("Unknown streamer type " + type + " for tracking");
        }
    }

    /**
     * Four addon types share code 1. Every other constant, including ones added later, silently
     * gets 3 and never null.
     */
    public static Integer toKindCode(@NonNull AddonType kind) {
        switch (kind) {
            case PLATFORM:
            case KNOX:
            case ZEBRA:
            case ROOT:
                return 1;
            case ACCESSIBILITY:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Manual deploy maps to 2 and app config to 3, so the codes do not follow the case order.
     */
    public static Integer toDeployCode(@NonNull DeployClient.DeployMethod type) {
        switch (type) {
            case AIDL:
                return 1;
            case INTENT:
                return 4;
            case APP_CONFIG:
                return 3;
            case MANUAL:
                return 2;
            case CLOUD_BUILD:
                return 5;
            case REDEPLOY_COMMAND:
                return 6;
            default:
                logger.warn("Unknown deploy method:{} for general tracking", type);
                return null;
        }
    }
}
