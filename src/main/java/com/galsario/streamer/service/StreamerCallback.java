/*
 * Declares the callbacks through which the session and policy layer reports connection state,
 * policies, notifications, tokens and commands to the host service, and through which it toggles
 * per-session features. The two nested enums name the access-token types and the connection
 * outcomes it reports.
 */
package com.galsario.streamer.service;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.fulong.json.FulongReportInventory;

import java.util.List;

public interface StreamerCallback {

    /**
     * SessionFactory.create registers a token-parameter factory for each of these five constants,
     * using category 3 for SHARED, 32 for CUSTOM, 8 for ON_DEMAND, 37 by default for SERVICE_DESK
     * and 38 for CARD.
     */
    enum AccessType {
        SHARED,
        CUSTOM,
        ON_DEMAND,
        SERVICE_DESK,
        CARD
    }

    enum ConnectStatus {
        READY,
        CONNECT_TIMEOUT, CONNECT_FAILED,
        ACCOUNT_INVALID, CERTIFICATE_INVALID,
        PROXY_AUTH,
        CC_INVALID
    }

    void onStateChanged(ConnectStatus status);

    /**
     * Session ids here are long, matching SessionInfo.sessionId.
     */
    void setSessionMute(long sessionId, boolean mute);

    void setTransferEnabled(boolean enabled);

    void setFileTransferEnabled(long sessionId, boolean enabled);

    void setSessionUrl(long sessionId, String url);

    void sendAction(FulongActionJson action);

    void applyEnabled(boolean enabled);

    void applyPolicyNow(FulongPolicyScheduleJson mPolicy);

    void applyPolicy(FulongPolicyScheduleJson mPolicy);

    void applySchedulePolicy(FulongPolicyScheduleJson mPolicy);

    void onSchedulePolicy(FulongPolicyScheduleJson policy);

    void onPolicyRevoked();

    void onSessionPolicyRevoked(long sessionId);

    void onKeyStrokePolicy(long sessionId, String keyStroke);

    void onSessionEvent(long sessionId, String event);

    void stopSessions(String[] sessions);

    void updateAlert(FulongPolicySystemAlert alert, FulongAlertProfileJson profile);

    void onPolicyUpdate(String sourcePolicyId, String targetPolicyId, String revisionNum);

    void onSettingsPolicyUpdated(String policyId, String groupId, String revisionNum);

    void onScheduleUpdate(FulongPolicyScheduleJson policy);

    void onNotifications(List<FulongNotificationJson> notification, FulongNotificationJson priorityNotification);

    void onActionPrimary(FulongActionJson action);

    void onActionSecondary(FulongActionJson action);

    void onActionTertiary(FulongActionJson action);

    void onRedeployCommand(String code);

    /**
     * The param argument is of the TokenParam type that SessionFactory's per-type factories build,
     * one factory for each AccessType.
     */
    void onNewAccessToken(AccessType type, String token, SrsManager.TokenParam param);

    void onCommand(ConnectionConfig config);

    void onPolicies(FulongPolicysJson mPolicies);

    void onForceLogoff();

    void onInfraGenChanged(int gen);

    /**
     * Takes the session id as an int, unlike the long ids of the other per-session methods. Its
     * SessionType comes from an enum whose fromIndex returns null for an index outside 0 to 6.
     */
    void onFeatureToggled(SessionInfo.SessionType type, int sessionId);

    void onPolicyFcm(boolean isSettingsPolicyUpdate);

    void onRefresh();

    void onUpdateCheck();

    void changeUuid();

    void onSessionLogId(long sessionId, long recordId);

    void setInventoryEnabled(boolean enabled);

    void onDeviceNameChanged(String deviceName);

    void onDelayedPolicy(long delayPeriod, int migration);

    void onLaunchRequest();

    void onPolicyUpdateRequested();

    void reportInventory(List<FulongReportInventory> inventory);

    void onShutdown();

    void onSyncRequested();

    void onStop();

    void onLoginRetry(boolean saveState);
}
