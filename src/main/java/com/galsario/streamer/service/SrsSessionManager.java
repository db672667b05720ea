/*
 * Tracks one support session's state (token, session and team ids, request status, any pending
 * permission request, and the last request and result codes) and pushes each change to weakly held
 * EventListener objects. Server calls are built by shared static builders, each producing a
 * ResponseCapturingTask subclass. ResultListener turns a finished task into a success flag and
 * response code for a private handler, and DelegatingListener lets anonymous subclasses also read
 * the captured response. attachContext must run before lookupPin, revokePermission or
 * updatePermission do any work, since each returns early while the context is null.
 * attachKeyProvider is optional and only adds a signature to permission updates.
 */
package com.galsario.streamer.service;

import android.util.Base64;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.PinLookupRequest;
import com.galsario.fulong.api.src.SupportSessionInfoRequest;
import com.galsario.fulong.api.srs.PermissionUpdateRequest;
import com.galsario.fulong.api.srs.RevokeRequest;
import com.galsario.fulong.api.srs.SurveyRequest;
import com.galsario.fulong.json.FulongPinInfoJson;
import com.galsario.fulong.json.FulongRequestPermissionCommand;
import com.galsario.fulong.json.FulongSSSurveyJson;
import com.galsario.fulong.json.FulongSupportSessionJson;
import com.galsario.fulong.json.FulongUpdatePermissionParam;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the support session state and notifies registered listeners.
 */
public class SrsSessionManager implements SupportSession {
    /**
     * Static so the nested static listener classes can log through it as well.
     */
    static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Builders are shared by every instance, and their fields keep the values from the previous
     * call. Each caller sets every field its request needs before calling createTask.
     */
    static PinLookupBuilder pinLookupBuilder = new PinLookupBuilder();
    static SupportSessionBuilder supportSessionBuilder = new SupportSessionBuilder();
    static PermissionUpdateBuilder permissionUpdateBuilder = new PermissionUpdateBuilder();
    static RevokeBuilder revokeBuilder = new RevokeBuilder();
    static SurveyBuilder surveyBuilder = new SurveyBuilder();

    public interface StringEncoder {
        byte[] encode(String value);
    }

    private FulongContext fulongContext;

    /**
     * Supplies the key that signs permission updates; while it is null, or returns null,
     * updatePermission sends the payload with no checksum.
     */
    private provider.Provider<Key> keyProvider;

    /**
     * Listeners are held weakly so registering does not keep them alive; cleared references are
     * pruned in notifyCallbacks. Every access synchronizes on the list itself.
     */
    private final List<WeakReference<EventListener>> callbacks = new ArrayList<>();
    private String sessionId;
    private String teamId;
    private String token;
    private String card;
    /**
     * 1 means active (see isActive) and 0 means no grant; it is set by setSession, by a successful
     * updatePermission, and reset to 0 by revoke or clearSession.
     */
    private int requestStatus;
    /**
     * Non-zero while a permission request from the policy is outstanding; addCallback replays it
     * to late listeners, and a successful update or revoke clears it.
     */
    private int requestPermissionId;
    private int requestPermission;
    private boolean pending;
    private boolean enabled;
    /**
     * When true, onRequestResult stores 0 instead of the result code for results flagged as
     * card-invalid.
     */
    private boolean ignore;

    /**
     * The last request outcome; addCallback replays it only when requestCode is non-zero.
     */
    private int requestCode;
    private int resultCode;
    /**
     * Only lookupPin assigns this, so cancelTask can cancel only the most recent pin lookup.
     */
    private FulongTask currentTask;
    /**
     * Formats grant timestamps in UTC with US digits, so the text does not depend on the device
     * locale or time zone.
     */
    private final SimpleDateFormat dateFormat;

    interface CallbackAction<T> {
        void accept(T eventListener);
    }

    interface ResultCallback {
        void onResult(boolean success, int resultCode);
    }

    interface TaskFactory {
        FulongTask createTask(FulongContext context);
    }

    /**
     * Writes two lowercase hex digits per byte; a negative byte such as -1 becomes "ff". A 32-byte
     * SHA-256 digest therefore yields 64 characters.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // RSA-encrypts the hex SHA-256 digest of the payload and returns it Base64 encoded
    @VisibleForTesting
    static String computeChecksum(@NonNull Key key, @NonNull String json) {
        // Any failure, such as a bad key or a missing algorithm, is logged and returns null, which
        // leaves the checksum field unset in updatePermission.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(json.getBytes());
            byte[] sha256Msg = digest.digest();
            String msgDigest = toHexString(sha256Msg);

            // PKCS#1 v1.5 padding needs 11 bytes of the modulus, so the 64-byte hex digest fits
            // any RSA key of 1024 bits or more in one block.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.update(msgDigest.getBytes());
            byte[] encrpytedMsg = cipher.doFinal();
            return Base64.encodeToString(encrpytedMsg, Base64.NO_WRAP);
        } catch (Exception e) {
            logger.warn("Failed to generate checksum - {}", e.getMessage());
        }
        return null;
    }

    public SrsSessionManager() {
        logger.trace("");

        // Gives output such as "yyyy-MM-dd HH:mm:ss" in UTC for the grantAt field.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Runs the action for each live listener while holding the list lock. A callback that adds or
     * removes a listener changes the list while this iterator is still walking it.
     */
    private void notifyCallbacks(@NonNull CallbackAction<EventListener> action) {
        synchronized (callbacks) {
            Iterator<WeakReference<EventListener>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                WeakReference<EventListener> reference = iterator.next();
                EventListener eventListener = reference.get();
                if (eventListener != null) {
                    action.accept(eventListener);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * clearSession passes the previous session id here, and it reaches listeners through
     * onMessage.
     */
    private static void notifyTokenRemoved(String token, EventListener callback) {
        callback.onMessage(token);
    }

    /**
     * Reports pin lookups with request code 1, whether the lookup succeeded or not.
     */
    private static void notifyRequestCode(int requestCode, EventListener callback) {
        callback.onRequestResult(1, requestCode);
    }

    private static void notifyCardInfo(
            String cardId,
            String org,
            String department,
            String server,
            EventListener callback
    ) {
        callback.onCardInfo(cardId, org, department, server);
    }

    private static void notifyUrl(String url, EventListener callback) {
        callback.onUrl(url);
    }

    private static void notifyEnabled(boolean enabled, EventListener callback) {
        callback.onEnabled(enabled);
    }

    /**
     * Reads the fields at call time, so listeners see the values stored by onRequestResult.
     */
    private void notifyRequestResult(EventListener eventListener) {
        eventListener.onRequestResult(requestCode, resultCode);
    }

    private void notifyToken(EventListener callback) {
        callback.onToken(token);
    }

    private static void notifySessionIdChanged(String sessionId, EventListener callback) {
        callback.onSessionIdChanged(sessionId);
    }

    private void notifySessionStatus(EventListener callback) {
        callback.onSessionState(sessionId, requestStatus, 0);
    }

    // Maps the server's session status text to a status code; "postponed" keeps 3
    private void notifySupportSessionStatus(FulongSupportSessionJson parsedData, EventListener callback) {
        // Starts at 3 so "postponed" keeps it. For example, "open" gives 1, "expired" gives 4, and
        // any unrecognised status gives 0.
        int status = 3;
        switch (parsedData.getStatus()) {
            case "open":
                status = 1;
                break;
            case "closed":
                status = 2;
                break;
            case "expired":
                status = 4;
                break;
            case "postponed":
                break;
            default:
                status = 0;
                break;
        }
        callback.onSupportSessionStatus(sessionId, status);
    }

    private void notifySessionInfo(EventListener callback) {
        callback.onSessionInfo(teamId, sessionId, fulongContext);
    }

    private void notifySessionEvent(int event, EventListener callback) {
        callback.onSessionEvent(sessionId, event);
    }

    private void notifySessionStatusCode(int resultCode, EventListener callback) {
        callback.onSessionState(sessionId, requestStatus, resultCode);
    }

    private void notifyLogServerUrl(SessionLogBatch batch,
                                    EventListener callback) {
        // A new Gson is built for each listener, and each one receives the same batch serialized
        // to JSON.
        callback.onLogServerUrl(sessionId, (new Gson()).toJson(batch));
    }

    private void notifyUrlChanged(String url) {
        logger.debug("url:{}", url);
        notifyCallbacks(callback -> notifyUrl(url, callback));
    }

    private void notifySessionState(int resultCode, EventListener callback) {
        callback.onSessionState(sessionId, requestStatus, resultCode);
    }

    private static void notifyRequestPermission(FulongRequestPermissionCommand command, EventListener
            callback) {
        callback.onPermissionRequest(command.getRequestPermissionId(), command.getRequestPermission());
    }

    /**
     * On failure it stores requestCode 1 and the API code, so addCallback can replay the failure
     * to listeners added later. On success both stay at 0, as reset by lookupPin.
     */
    private void onPinLookupResult(boolean success, int apiCode) {
        if (!success) {
            requestCode = 1;
            resultCode = apiCode;
        }
        notifyCallbacks((callback) -> notifyRequestCode(apiCode, callback));
    }

    /**
     * status is the permission result passed to updatePermission and becomes the new
     * requestStatus. On failure it is replaced with the current status, so nothing changes.
     * Example: result 1, success, and current status 0 give requestStatus 1 and
     * onSessionState(sessionId, 1, code).
     */
    private void onPermissionResult(int status, boolean result, int resultCode) {
        if (result) {
            requestPermissionId = 0;
        } else {
            status = requestStatus;
        }
        if (requestStatus != status) {
            requestStatus = status;
            notifyCallbacks(callback -> notifySessionStatusCode(resultCode, callback));
        }
    }

    /**
     * On success the status drops to 0, and the permission request is cleared and listeners
     * notified only if it was non-zero. On failure the status stays as it is, so nothing happens.
     */
    private void onRevokeResult(boolean result, int resultCode) {
        int status = result ? 0 : requestStatus;
        if (requestStatus != status) {
            requestStatus = status;
            requestPermissionId = 0;
            requestPermission = 0;
            notifyCallbacks(callback -> notifySessionState(resultCode, callback));
        }
    }

    /**
     * Resets the session fields but keeps listeners, the context, the key provider and the enabled
     * flag.
     */
    public void clearSession() {
        logger.trace("");
        // Copied before the field is nulled, so the removal notice can still carry the old session
        // id, and it is sent only when a session existed.
        final String session = sessionId;
        sessionId = null;
        teamId = null;
        requestStatus = 0;
        requestPermissionId = 0;
        token = null;
        card = null;
        pending = false;
        ignore = false;
        requestCode = 0;
        resultCode = 0;

        if (session != null) {
            notifyCallbacks(callback -> notifyTokenRemoved(session, callback));
        }
    }

    @VisibleForTesting
    String getToken() {
        return token;
    }

    public boolean isActive() {
        return requestStatus == 1;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public void setToken(@NonNull String token) {
        logger.trace("oldToken=<hidden> newToken=<hidden>");

        if (token.equals(this.token)) {
            return;
        }
        clearSession();
        this.token = token;
        notifyCallbacks(callback -> notifyToken(callback));
    }

    @Override
    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
        if (!ignore) {
            requestCode = 0;
            resultCode = 0;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void cancelTask() {
        // Read once into a local so a concurrent reassignment by lookupPin cannot change the task
        // between the null check and cancel.
        FulongTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void removeCallback(@NonNull EventListener callback) {
        logger.trace("cb:{}", callback);

        synchronized (callbacks) {
            Iterator<WeakReference<EventListener>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                WeakReference<EventListener> reference = iterator.next();

                if (reference.get() == callback) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public SrsSessionManager attachKeyProvider(@NonNull provider.Provider<Key> provider) {
        logger.trace("provider:{}", provider);

        this.keyProvider = provider;
        return this;
    }

    /**
     * Stores the context and registers a policy listener on it. Policy commands are acted on only
     * while a session id is set, and the method returns this so calls can be chained.
     */
    public SrsSessionManager attachContext(@NonNull FulongContext context) {
        logger.trace("ctx:{}", context);

        fulongContext = context;
        context.getPolicy().addListener(new policy.PolicyCommandAdapter() {
            @Override
            public void onRequestPermission(policy.PolicyCommands commands, FulongRequestPermissionCommand command) {
                super.onRequestPermission(commands, command);
                logger.info("Policy commands request permission {}", command);
                // Stored so addCallback can replay the request to listeners that register later.
                if (sessionId != null) {
                    requestPermissionId = command.getRequestPermissionId();
                    requestPermission = command.getRequestPermission();
                    notifyCallbacks(callback -> notifyRequestPermission(command, callback));
                } else {
                    logger.info("Ignore request permission when no token associated");
                }
            }

            @Override
            public void onSupportSessionInfo(policy.PolicyCommands commands, boolean enabled) {
                super.onSupportSessionInfo(commands, enabled);
                logger.info("Policy commands SSInfo enable {}", enabled);
                if (sessionId != null) {
                    // The enabled flag is only logged; the fetched support session status is what
                    // reaches listeners, mapped by notifySupportSessionStatus.
                    FulongTask task = supportSessionBuilder
                            .setTeamId(teamId)
                            .setSessionId(sessionId)
                            .createTask(fulongContext);
                    // ResultListener(null) only logs, so all handling of the result happens in
                    // this override.
                    task.setListener(new DelegatingListener(new ResultListener(null)) {
                        @Override
                        public void onTaskFinished(FulongTask t, int resultCode, boolean isDone) {
                            super.onTaskFinished(t, resultCode, isDone);
                            if (resultCode == 2) {
                                try {
                                    FulongSupportSessionJson data = (FulongSupportSessionJson) ((ResponseCapturingTask) t).getResponse().getData();
                                    notifyCallbacks(callback -> notifySupportSessionStatus(data, callback));
                                } catch (Exception e) {
                                    logger.warn("Failed to parse support session info - {}", e.getMessage());
                                }
                            }
                        }
                    });
                    task.start();
                } else {
                    logger.info("Ignore get support session info when no token associated");
                }
            }
        });
        return this;
    }

    @Override
    public void fetchSurvey() {
        logger.trace("");
        if(sessionId == null) {
            notifyUrlChanged(null);
            return;
        }

        FulongTask task = surveyBuilder
                .setTeamId(teamId)
                .setSessionId(sessionId)
                .createTask(fulongContext);
        task.setListener(new DelegatingListener(new ResultListener(null)) {
            @Override
            public void onTaskFinished(FulongTask t, int resultCode, boolean isDone) {
                super.onTaskFinished(t, resultCode, isDone);
                if (!isDone) {
                    return;
                }
                String surveyUrl = null;

                if (resultCode == 2) {
                    try {
                        FulongSSSurveyJson data = (FulongSSSurveyJson) ((ResponseCapturingTask) t).getResponse().getData();
                        surveyUrl = data == null ? null : data.getSurveyUrl();
                    } catch (Exception e) {
                        logger.warn("Failed to parse survey info - {}", e.getMessage());
                    }
                }
                notifyUrlChanged(surveyUrl);
            }
        });
        task.start();
    }

    @Override
    public void revokePermission() {
        logger.trace("");
        if (fulongContext == null) {
            logger.warn("Skip revoke permission");
            return;
        }

        if (requestStatus == 0)
            return;

        logger.trace("sessionId:{} teamId:{}", sessionId, teamId);

        ResultCallback listener = this::onRevokeResult;

        FulongTask task = revokeBuilder
                .setTeamId(teamId)
                .setSessionId(sessionId)
                .createTask(fulongContext);
        task.setListener(new ResultListener(listener));
        task.start();
    }

    @Override
    public void lookupPin(String pinCode) {
        logger.trace("pinCode:<hidden>");

        if (fulongContext == null) {
            logger.warn("Skip lookup for no fulongCtx");
            return;
        }

        requestCode = 0;
        resultCode = 0;

        ResultCallback listener = this::onPinLookupResult;

        currentTask = pinLookupBuilder
                .setPinCode(pinCode)
                .createTask(fulongContext);
        currentTask.setListener(new DelegatingListener(new ResultListener(listener)) {
            @Override
            public void onTaskFinished(FulongTask t, int resultCode, boolean isDone) {
                // super runs ResultListener first, so listeners get onRequestResult from
                // onPinLookupResult before onToken from setToken.
                super.onTaskFinished(t, resultCode, isDone);
                if (resultCode == 2) {
                    try {
                        FulongPinInfoJson data = (FulongPinInfoJson) ((ResponseCapturingTask) t).getResponse().getData();
                        // The token is the target, followed by ":kind" when kind is non-zero; for
                        // example, target "abc" with kind 2 gives "abc:2".
                        String token = data.getTarget();
                        if (data.getKind() != 0) {
                            token += ":" + data.getKind();
                        }
                        // Nulling the field first makes setToken treat even an unchanged token as
                        // new, so the session is cleared and onToken is sent again.
                        SrsSessionManager.this.token = null;
                        setToken(token);
                    } catch (Exception e) {
                        logger.warn("Failed to parse pin info - {}", e.getMessage());
                    }
                }
            }
        });
        currentTask.start();
    }

    @Override
    public void updatePermission(int permissionId, int result, long grantPermission) {
        logger.trace("permissionId:{} permissionResult:{} permissionFlags:0x{}",
                permissionId, result, Long.toHexString(grantPermission));

        if (fulongContext == null) {
            logger.warn("Skip update permission for no fulongCtx");
            return;
        }

        FulongUpdatePermissionParam.Data data = new FulongUpdatePermissionParam.Data();
        data.id = permissionId;
        data.result = result;
        data.grantPermission = grantPermission;
        data.grantAt = dateFormat.format(new Date());
        // Gson leaves out null fields by default, so grantUntil does not appear in the JSON.
        data.grantUntil = null;
        Gson gson = new Gson();
        String permissionResult = gson.toJson(data);

        FulongUpdatePermissionParam param = new FulongUpdatePermissionParam();
        param.base64RequestPermissionResult = Base64.encodeToString(permissionResult.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Key key = keyProvider != null ? keyProvider.get() : null;
        if (key != null && param.base64RequestPermissionResult != null){
            param.base64RSASha256Result = computeChecksum(key, param.base64RequestPermissionResult);
        }
        // HTML escaping is turned off so the '=' padding in the Base64 values stays literal
        // instead of being written as a unicode escape.
        String json = new com.google.gson.GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(param);

        // Captures the requested result so that onPermissionResult can use it as the new
        // requestStatus on success.
        ResultCallback permissionListener = (success, resultCode) -> onPermissionResult(result, success, resultCode);

        FulongTask task = permissionUpdateBuilder
                .setTeamId(teamId)
                .setSessionId(sessionId)
                .setContent(json)
                .createTask(fulongContext);
        if (task != null) {
            task.setListener(new ResultListener(permissionListener));
            task.start();
        }
    }

    @Override
    public void addCallback(@NonNull EventListener callback) {
        logger.trace("cb:{}", callback);

        synchronized (callbacks) {
            Iterator<WeakReference<EventListener>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                WeakReference<EventListener> reference = iterator.next();

                if (reference.get() == callback) {
                    return;
                }
            }

            callbacks.add(new WeakReference<>(callback));

            if (requestStatus == 1) {
                callback.onSessionState(sessionId, requestStatus, 0);
            } else if (requestPermissionId != 0) {
                callback.onPermissionRequest(requestPermissionId, requestPermission);
            }
            if (requestCode != 0) {
                callback.onRequestResult(requestCode, resultCode);
            }
            if (sessionId != null) {
                callback.onSessionInfo(teamId, sessionId, fulongContext);
            }
        }
    }

    @Override
    public void provideLogServerUrl(EventLog.EventLogBuilder eventLogBuilder) {
        // Needs both a session and a log server URL. The session id must be numeric, because it is
        // parsed as an int for the event log.
        if (sessionId == null ||
                fulongContext.getLogServerUrl() == null ) {
            return;
        }
        logger.trace("LogServerURL:{}", fulongContext.getLogServerUrl());
        EventLog eventLog = eventLogBuilder
                .sessionId(Integer.parseInt(sessionId))
                .object2(fulongContext.getDevUuid())
                .build();
        SessionLogBatch batch = new SessionLogBatch();
        batch.add(eventLog);
        notifyCallbacks(callback -> notifyLogServerUrl(batch, callback));
    }

    public void onRequestResult(int requestCode, int resultCode, boolean cardInvalid) {
        logger.trace("requestCode:{} resultCode:{} cardInvalid:{}", requestCode, resultCode, cardInvalid);

        this.requestCode = requestCode;
        // Example: with ignore on and cardInvalid true, result 5 is stored and reported as 0; with
        // either flag off, it stays 5.
        this.resultCode = (ignore && cardInvalid) ? 0 : resultCode;

        notifyCallbacks(callback -> notifyRequestResult(callback));
    }

    @Override
    public void onSessionEvent(int sessionId, int event) {
        logger.trace("sessionId:{} eventId:{}", sessionId, event);

        // The numeric id is compared as text, so 42 matches "42" but not "042".
        if (this.sessionId != null && this.sessionId.equals(String.valueOf(sessionId))) {
            notifyCallbacks(callback -> notifySessionEvent(event, callback));
        }
    }

    @Override
    public void updateCardInfo(@NonNull String teamCode, @NonNull String card,
                               String name, String issue, boolean manual) {
        logger.debug("teamCode:{} card:{} name:{} issue:{}", teamCode, card, name, issue);

        // Notifies when the card differs from the stored one, or on every manual update even for
        // the same card. Only the card value is stored.
        if (!card.equals(this.card) || manual) {
            this.card = card;
            notifyCallbacks(callback -> notifyCardInfo(teamCode, card, name, issue, callback));
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        logger.debug("enable:{}", enable);
        // Listeners are notified on every call, even when the value does not change.
        this.enabled = enable;
        notifyCallbacks(callback -> notifyEnabled(enable, callback));
    }

    /**
     * Replaces the ids and status without touching the token. Listeners get onSessionIdChanged
     * only for a non-null id, but always receive the session state with result 0 and the session
     * info, even when the id is null.
     */
    public void setSession(String sessionId, String teamId, int requestStatus) {
        logger.trace("sessionId:{} teamId:{} requestStatus:{}", sessionId, teamId, requestStatus);

        this.sessionId = sessionId;
        this.teamId = teamId;
        this.requestStatus = requestStatus;
        if (sessionId != null) {
            notifyCallbacks(callback -> notifySessionIdChanged(sessionId, callback));
        }
        notifyCallbacks(this::notifySessionStatus);
        notifyCallbacks(this::notifySessionInfo);
    }

    @Override
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Skips progress callbacks that are not done. Success means task result code 2; the code
     * passed on is the last response's code, or 0 when there is no response.
     */
    static class ResultListener implements FulongTask.TaskCallback {
        private final ResultCallback listener;

        public ResultListener(@Nullable ResultCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isDone) {
            if (!isDone)
                return;

            logger.trace("resultCode:{}", resultCode);
            final boolean success = resultCode == 2;
            if (listener != null) {
                listener.onResult(success, task.getLastResponse() == null ? 0 : task.getLastResponse().getCode());
            }
        }
    }

    static class DelegatingListener implements FulongTask.TaskCallback {
        FulongTask.TaskCallback target;

        public DelegatingListener(FulongTask.TaskCallback target) {
            this.target = target;
        }

        @CallSuper
        @Override
        public void onTaskFinished(FulongTask t, int resultCode, boolean isDone) {
            if (target != null) {
                target.onTaskFinished(t, resultCode, isDone);
            }
        }
    }

    /**
     * Each task subclass only pairs a request type with ResponseCapturingTask; the listeners cast
     * getResponse().getData() to the matching JSON type.
     */
    static class PinLookupTask extends ResponseCapturingTask {

        public PinLookupTask(FulongContext context, String pinCode) {
            super(context, new PinLookupRequest(context, pinCode));
        }
    }

    /**
     * The pin code set here is used by the next createTask and stays until it is set again.
     */
    static class PinLookupBuilder implements TaskFactory {
        String pinCode;

        @Override
        public FulongTask createTask(FulongContext context) {
            return new PinLookupTask(context, pinCode);
        }

        public PinLookupBuilder setPinCode(String pinCode) {
            this.pinCode = pinCode;
            return this;
        }
    }

    /**
     * Requests the support session info whose status text notifySupportSessionStatus maps to a
     * code.
     */
    static class SupportSessionTask extends ResponseCapturingTask {

        public SupportSessionTask(FulongContext context, String teamId, String sessionId) {
            super(context, new SupportSessionInfoRequest(context, teamId, sessionId));
        }
    }

    static class SupportSessionBuilder implements TaskFactory {
        String teamId;
        String sessionId;

        @Override
        public FulongTask createTask(FulongContext context) {
            return new SupportSessionTask(context, teamId, sessionId);
        }

        public SupportSessionBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public SupportSessionBuilder setTeamId(String teamId) {
            this.teamId = teamId;
            return this;
        }
    }

    /**
     * Sends the revoke whose outcome onRevokeResult applies to requestStatus.
     */
    static class RevokeTask extends ResponseCapturingTask {

        public RevokeTask(FulongContext context, String teamId, String sessionId) {
            super(context, new RevokeRequest(context, teamId, sessionId));
        }
    }

    static class RevokeBuilder implements TaskFactory {
        String teamId;
        String sessionId;

        @Override
        public FulongTask createTask(FulongContext context) {
            return new RevokeTask(context, teamId, sessionId);
        }

        public RevokeBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public RevokeBuilder setTeamId(String teamId) {
            this.teamId = teamId;
            return this;
        }
    }

    /**
     * Requests the survey data that fetchSurvey reads the URL from.
     */
    static class SurveyTask extends ResponseCapturingTask {

        public SurveyTask(FulongContext context, String teamId, String sessionId) {
            super(context, new SurveyRequest(context, teamId, sessionId));
        }
    }

    static class SurveyBuilder implements TaskFactory {
        String teamId;
        String sessionId;

        @Override
        public FulongTask createTask(FulongContext context) {
            return new SurveyTask(context, teamId, sessionId);
        }

        public SurveyBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public SurveyBuilder setTeamId(String teamId) {
            this.teamId = teamId;
            return this;
        }
    }

    static class PermissionUpdateTask extends ResponseCapturingTask {

        public PermissionUpdateTask(FulongContext context,
                                    String teamId,
                                    String sessionId,
                                    String content) {
            super(context, new PermissionUpdateRequest(context, teamId, sessionId, content));
        }
    }

    /**
     * content is the wrapper JSON built in updatePermission, carrying the Base64 payload and, when
     * a key is available, its checksum.
     */
    static class PermissionUpdateBuilder implements TaskFactory {
        String teamId;
        String sessionId;
        String content;

        @Override
        public FulongTask createTask(FulongContext context) {
            return new PermissionUpdateTask(context, teamId, sessionId, content);
        }

        public PermissionUpdateBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public PermissionUpdateBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public PermissionUpdateBuilder setTeamId(String teamId) {
            this.teamId = teamId;
            return this;
        }
    }
}
