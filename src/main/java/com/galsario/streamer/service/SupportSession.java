package com.galsario.streamer.service;

import androidx.annotation.NonNull;

import com.galsario.fulong.FulongContext;

/**
 * The support session (service desk card) the service reaches through SrsSessionManager: PIN
 * lookup, the session's remote permission, the card, the survey and the listeners told of them.
 */
public interface SupportSession {

    boolean isPending();

    void setPending(boolean pending);

    void setToken(@NonNull String token);

    void setIgnore(boolean ignore);

    boolean isEnabled();

    void setEnabled(boolean enable);

    void cancelTask();

    void addCallback(@NonNull EventListener callback);

    void removeCallback(@NonNull EventListener callback);

    void fetchSurvey();

    void revokePermission();

    void lookupPin(String pinCode);

    void updatePermission(int permissionId, int result, long grantPermission);

    void provideLogServerUrl(EventLog.EventLogBuilder eventLogBuilder);

    void onSessionEvent(int sessionId, int event);

    void updateCardInfo(@NonNull String teamCode, @NonNull String card, String name, String issue, boolean manual);

    /** What a support session tells its listeners. */
    interface EventListener {
        /** The session whose id is given was cleared. */
        void onMessage(String sessionId);

        void onRequestResult(int requestCode, int resultCode);

        void onCardInfo(String teamCode, String card, String name, String issue);

        /** The survey URL, or null. */
        void onUrl(String url);

        void onEnabled(boolean enabled);

        void onToken(String token);

        void onSessionIdChanged(String sessionId);

        void onSessionState(String sessionId, int status, int resultCode);

        void onSupportSessionStatus(String sessionId, int status);

        void onSessionInfo(String teamId, String sessionId, FulongContext context);

        void onSessionEvent(String sessionId, int eventId);

        void onLogServerUrl(String sessionId, String log);

        void onPermissionRequest(int permissionId, int permission);
    }
}
