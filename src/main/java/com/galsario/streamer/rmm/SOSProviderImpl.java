/*
 * Exposes the streamer to SOS client apps over Binder. The constructor registers a listener with
 * StreamerControl that caches the latest server status and the active sessions. Each update is
 * turned into JSON with Gson and sent to every registered SOSCallback. setServerAddress checks the
 * calling package's signing certificates and records the uid in initializedUids. start, stop,
 * addCallback and removeCallback refuse any uid not in that set. start is handed to an externally
 * set StartHandler, stop clears the streamer state, and addCallback replays the cached state to
 * the new client.
 */
package com.galsario.streamer.rmm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.galsario.sos.api.SOSCallback;
import com.galsario.sos.api.SOSProvider;
import com.galsario.streamer.StreamerControl;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.utils.permission.PackageSignatureVerifier;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binder API for SOS clients. Every call except setServerAddress and version requires the calling
 * uid to have passed setServerAddress first: that call (transaction 2) carries the caller's access
 * key.
 */
public class SOSProviderImpl extends SOSProvider.SOSProviderStub {
    public static final String BIND_ACTION = "com.galsario.sos.api.BIND";

    private final Logger log = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final StreamerControl streamer;
    /**
     * Latest status reported by the streamer; null until the first onServiceStatus, in which case
     * addCallback sends no status message.
     */
    private ServiceInfo2 serverInfo;
    /**
     * Active sessions keyed by sessionId, kept so addCallback can replay them; an entry is removed
     * as soon as an inactive report for that id arrives.
     */
    private final Map<Long, SessionInfo> sessions = new HashMap<>();
    /**
     * Uids that passed setServerAddress; a uid is removed again if a later setServerAddress from
     * it fails.
     */
    private final Set<Integer> initializedUids = new HashSet<>();
    private StartHandler startHandler;
    /**
     * Registered clients; every beginBroadcast on it must be matched by finishBroadcast before the
     * next broadcast.
     */
    private final RemoteCallbackList<SOSCallback> callbacks = new RemoteCallbackList<>();
    private final StreamerService.RemoteCallback streamerListener = new StreamerService.RemoteCallback() {
        // Fixed Binder so asBinder returns the same identity on every call.
        private final Binder b = new Binder();
        @Override
        public IBinder asBinder() {
            return b;
        }

        @Override
        public void onServiceStatus(ServiceInfo2 info) {
            log.trace("info:{}", info);
            serverInfo = info;
            broadcastServerInfo(serverInfo);
        }

        @Override
        public void onSessionInfo(SessionInfo info) {
            log.trace("info:{}", info);
            // A later active report for the same id replaces the cached entry, so a session 7
            // reported twice is stored and replayed once, with its newest info.
            if (info.isActive()) {
                sessions.put(info.sessionId, info);
                broadcastSessionInfo(info.sessionId, info);
            } else {
                sessions.remove(info.sessionId);
                broadcastSessionEnded(info.sessionId);
            }
        }
    };

    public SOSProviderImpl(Context context, StreamerControl streamer) {
        log.trace("");
        this.context = context;
        this.streamer = streamer;

        // Registered at construction, so status and sessions are cached even before any client
        // calls addCallback.
        this.streamer.addCallback(streamerListener);
    }

    @Keep
    public static class ServerInfoBean {
        public String token;
        public int error;
    }

    @Keep
    public static class SessionInfoBean {
        /**
         * Session kind code: 1 desktop, 2 chat, 3 file transfer, 0 anything else.
         */
        public int type;
        public long id;
        /**
         * Peer shown to the client: the display name, or the peer account when the name is empty.
         */
        public String spid;
    }

    private void broadcastServerInfo(ServiceInfo2 info) {
        if (info == null) {
            return;
        }

        final ServerInfoBean infoBean = new ServerInfoBean();
        infoBean.token = info.token;
        infoBean.error = info.errorCode;

        Gson gson = new Gson();
        final String json = gson.toJson(infoBean);

        // beginBroadcast returns the client count; counting down visits indexes count-1 to 0, and
        // a RemoteException from one client is dropped so the rest still receive the message.
        int i = callbacks.beginBroadcast();
        while (i-- > 0) {
            try {
                // First argument is 1 when the server reports started, else 0; the JSON carries
                // token and error code.
                callbacks.getBroadcastItem(i).onMessage(info.isStarted() ? 1 : 0, json);
            } catch (RemoteException ignored) {}
        }
        callbacks.finishBroadcast();
    }

    private void broadcastSessionInfo(long sessionId, SessionInfo info) {
        if (info == null) {
            return;
        }

        final SessionInfoBean infoBean = new SessionInfoBean();

        switch (info.sessionType) {
            case DESKTOP:
                infoBean.type = 1;
                break;
            case CHAT:
                infoBean.type = 2;
                break;
            case FILE_TRANSFER:
                infoBean.type = 3;
                break;
            default:
                infoBean.type = 0;
        }
        infoBean.id = sessionId;
        // TextUtils.isEmpty is true for both null and "", so either falls back to peerAccount.
        infoBean.spid = !TextUtils.isEmpty(info.peerDisplayName) ? info.peerDisplayName : info.peerAccount;

        Gson gson = new Gson();
        final String json = gson.toJson(infoBean);

        int i = callbacks.beginBroadcast();
        while (i-- > 0) {
            try {
                // Event code 1 carries session info; broadcastSessionEnded uses code 0 with a null
                // payload.
                callbacks.getBroadcastItem(i).onEvent(1, sessionId, json);
            } catch (RemoteException ignored) {}
        }
        callbacks.finishBroadcast();
    }

    private void broadcastSessionEnded(long sessionId) {
        int i = callbacks.beginBroadcast();
        while (i-- > 0) {
            try {
                // Ended sessions send only the id, since the cached info has already been removed.
                callbacks.getBroadcastItem(i).onEvent(0, sessionId, null);
            } catch (RemoteException ignored) {}
        }
        callbacks.finishBroadcast();
    }

    /**
     * Base64 public key passed to SignatureVerifier; static, so setPublicKey changes it for every
     * instance.
     */
    private static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwkvjIl6BA6DNISab7vFMJNvioUNNF9nJgb3GqfTMF9i/krgQK0F/rVHIn0iAm0LA0QWzdIce0NNbeMegw1eumArEHCrsdkho+0rOamQezJaES5TLvJfPlqm+B6izUKovUvHwiAkrT8Byhc1lh2uWBIPKcIdJYMzSlgaMzZtlFKinhylYeh5PybUS2dlOo8Qruh26eeCjneNvzxwWkQtcVvimgIrIcUGqzPRq4gklnG7YKishImZ0Rogz830pQ+aJkG/Ox56edB1ErGTdTnYx5qQgMxl3G1T5ay8+yyifihSRgS69DjsqoYh7xtkpjRAs0GCqyMZb3dcliY9tfS28gwIDAQAB";

    @Override
    public void setServerAddress(String key) throws RemoteException {
        log.trace("caller:{}", Binder.getCallingUid());

        boolean initialized = false;
        try {
            // A malformed key throws IllegalArgumentException here, which the outer catch turns
            // into a failed initialization.
            final byte[] spkbinary = android.util.Base64.decode(publicKey, android.util.Base64.DEFAULT);
            final byte[] msg = android.util.Base64.decode(key, android.util.Base64.DEFAULT);
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            PackageManager packageManager = context.getPackageManager();
            // Binder.getCallingUid is the client's uid only while handling an incoming
            // transaction.
            String pkgName = packageManager.getNameForUid(Binder.getCallingUid());

            Signature[] sdkSignatures;
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            sdkSignatures = packageInfo.signatures;
            log.debug("Caller package <{}>", pkgName);

            // With no signatures neither check runs, so the call ends as failed.
            if (sdkSignatures != null) {
                for (Signature signature : sdkSignatures) {
                    // The certificate is parsed only to log its subject; the verifier receives the
                    // raw signature bytes.
                    Certificate c = certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                    if (c instanceof X509Certificate) {
                        X509Certificate x509cert = (X509Certificate) c;
                        log.debug("Caller signature <{}>", x509cert.getSubjectX500Principal().getName());
                    }

                    // Each signer is tried in turn with the package name, its certificate and the
                    // public key; the first one that verifies the decoded key ends the loop.
                    SignatureVerifier verifier = new SignatureVerifier.VerifierBuilder()
                            .withPkgName(pkgName)
                            .withPkgCert(signature.toByteArray())
                            .withPublicKey(spkbinary)
                            .build();
                    if (verifier.verify(msg)) {
                        log.trace("Verify success by access key");
                        initialized = true;
                        break;
                    }
                }

                // Fall back to callers signed with the platform key
                if (!initialized) {
                    // checkCallingPackage reports rejection as a SecurityException, which is
                    // caught here so it is treated as a failed check.
                    try {
                        new PackageSignatureVerifier.TrustBuilder(context)
                                .addPackageSigners("android")
                                .build()
                                .checkCallingPackage();

                        log.trace("Verify success by signature");
                        initialized = true;
                    } catch (SecurityException se) {
                        log.warn("Failed to verify caller signature - {}", se.toString());
                    }
                }
            }
        } catch (Throwable e) {
            log.warn("Verify failed\n", e);
        }

        log.debug("Caller initialize {}", initialized ? "SUCCESS" : "FAILED");

        if (!initialized) {
            // Removing the uid means a failed retry revokes access the uid had earlier.
            initializedUids.remove(Binder.getCallingUid());
            throw new RemoteException("Failed to initialize ISOSProvider");
        } else {
            initializedUids.add(Binder.getCallingUid());
        }
    }

    // Remote call not allowed
    @VisibleForTesting
    public void setPublicKey(String key) {
        // Replaces the static key used by all later setServerAddress calls on any instance.
        publicKey = key;
    }

    public void setStartHandler(StartHandler handler) {
        // Until a handler is set, start only logs a warning.
        startHandler = handler;
    }

    // Remote call not allowed.
    @VisibleForTesting
    public void markInitialized() {
        // Outside a Binder transaction getCallingUid returns this process's own uid, so that is
        // the uid marked.
        initializedUids.add(Binder.getCallingUid());
    }

    @Override
    public void start(@Nullable Bundle params) throws RemoteException {
        log.trace("");
        if (!initializedUids.contains(Binder.getCallingUid())) {
            log.warn("Not initialized");
            throw new RemoteException("Not initialized");
        }

        log.debug("API binder start SOS");

        if (startHandler != null) {
            // params may be null and is passed on unchanged.
            startHandler.onStart(params);
        } else {
            log.warn("API binder no start handler");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Unregisters the listener added in the constructor.
        streamer.removeCallback(streamerListener);
    }

    @Override
    public void removeCallback(SOSCallback client) throws RemoteException {
        log.trace("cb:{}", client);
        if (!initializedUids.contains(Binder.getCallingUid())) {
            log.warn("Not initialized");
            throw new RemoteException("Not initialized");
        }

        // Unregistering a client that was never registered has no effect.
        callbacks.unregister(client);
    }

    @Override
    public void addCallback(SOSCallback client) throws RemoteException {
        log.trace("cb:{}", client);
        if (!initializedUids.contains(Binder.getCallingUid())) {
            log.warn("Not initialized");
            throw new RemoteException("Not initialized");
        }

        // Registered before the replay, so updates broadcast from then on also reach this client.
        callbacks.register(client);
        // Deliver the current state to the new callback
        if (serverInfo != null) {
            final ServerInfoBean infoBean = new ServerInfoBean();
            infoBean.token = serverInfo.token;
            infoBean.error = serverInfo.errorCode;

            Gson gson = new Gson();
            final String json = gson.toJson(infoBean);

            // Replay calls the client directly, so a RemoteException here goes back to the caller
            // of addCallback.
            client.onMessage(serverInfo.isStarted() ? 1 : 0, json);
        }

        // Each cached active session is replayed as an event with code 1, in the same JSON shape
        // that broadcastSessionInfo builds.
        for (Long sessionId : sessions.keySet()) {
            final SessionInfo info = sessions.get(sessionId);
            final SessionInfoBean infoBean = new SessionInfoBean();
            switch (info.sessionType) {
                case DESKTOP:
                    infoBean.type = 1;
                    break;
                case CHAT:
                    infoBean.type = 2;
                    break;
                case FILE_TRANSFER:
                    infoBean.type = 3;
                    break;
                default:
                    infoBean.type = 0;
            }
            infoBean.id = sessionId;
            infoBean.spid = !TextUtils.isEmpty(info.peerDisplayName) ? info.peerDisplayName : info.peerAccount;

            Gson gson = new Gson();
            client.onEvent(1, sessionId, gson.toJson(infoBean));
        }

    }

    @Override
    public void stop() throws RemoteException {
        log.trace("");
        if (!initializedUids.contains(Binder.getCallingUid())) {
            log.warn("Not initialized");
            throw new RemoteException("Not initialized");
        }

        log.debug("API binder stop SOS");

        // Only the streamer state is cleared; StartHandler is not involved.
        streamer.clearState();
    }

    @Override
    public String version() throws RemoteException {
        try {
            // No initialization check: returns this app's versionName; a NameNotFoundException is
            // passed back to the client as a RemoteException.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("Failed to get version name - {}", e.getMessage());
            throw new RemoteException("Failed to get version name - " + e.getMessage());
        }

    }
}
