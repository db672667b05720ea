/*
 * Assembles one SrsManager per create call. It plugs in factories for session reporters, policy
 * clients, relay probes and access-token parameters, then the identity providers and session
 * options, and finally calls initialize. The factories are anonymous classes that capture create's
 * arguments and also read this object's fields whenever they run. Tag and team information set
 * after create therefore still reaches later policy clients and card tokens. The looper and the
 * three identity providers are read during create itself, so their setters must come first.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;
import androidx.preference.PreferenceManager;

import com.galsario.fulong.FulongContext;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.PortalClient;

import java.security.KeyPair;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import provider.Provider;

public class SessionFactory implements SessionController.SessionControllerFactory {
    public static Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private Provider<String> deviceIdProvider;
    private Provider<KeyPair> keyPairProvider;
    private Provider<String> tokenProvider;
    private Provider<String> uuidProvider;
    private Provider<StreamerService.RmmInfo> policyProvider;
    private Looper looper;
    private String teamCode;
    private String teamName;
    private String issue;

    /**
     * Tag information for the next policy client built for a CSRS login; tagId and profileId are
     * cleared after that use, while prefPolicyId stays.
     */
    private String tagId;
    private String profileId;
    private String prefPolicyId;

    public SessionFactory(Context ctx) {
        this.context = ctx;
    }
    @VisibleForTesting
    public static final String TOKEN_PATTERN = "([^:*]+):?([^:*]+)?";
    @Override
    public SessionController create(
            final FulongContext fulongContext,
            final StreamerSettings settings,
            final String deploySettings,
            final AuthInfo authInfo,
            final StreamerCallback callback,
            final SessionController.SessionConfig sessionConfig) {

        final SrsManager manager = new SrsManager(this.context, looper, callback);
        // Every listener the manager asks for is a new SessionReporter on the handler the manager
        // supplies, carrying the SRS capability from authInfo.
        manager.setSessionJobFactory(new SessionController.SessionListener.SessionListenerFactory() {
            @Override
            public SessionController.SessionListener create(Handler handler,
                                                            SessionController.SessionListener.SessionEventListener listener,
                                                            final long sessionMonitorInterval) {
                SessionReporter sessionReporter = new SessionReporter(handler, fulongContext,
                        authInfo.beSrsCapability, listener, sessionMonitorInterval);
                return sessionReporter;
            }
        });
        manager.setPolicyClientFactory(new SrsManager.PolicyClient.PolicyClientFactory() {
            @Override
            public SrsManager.PolicyClient create(SrsManager.PolicyClient.PolicyListener listener) {
                ServerSyncManager policyUpdater = new ServerSyncManager(context, fulongContext, settings, authInfo, sessionConfig)
                        .setCallback(listener)
                        .setStreamerProvider(policyProvider)
                        .setKeyPairProvider(keyPairProvider);

                // Only CSRS logins get the deploy settings and team tags. Because tagId and
                // profileId are cleared afterwards, a second policy client from this factory
                // passes null for them unless setTagInfo is called again.
                if (authInfo.authType == PortalClient.PortalAuthType.CSRS) {
                    policyUpdater.applyTeamSettings(deploySettings);
                    policyUpdater.setTeamTags(tagId, profileId, prefPolicyId);
                    tagId = null;
                    profileId = null;
                }

                return policyUpdater;
            }
        });

        // SHARED tokens use category 3 with the team code and are the only type created with
        // recycle false.
        manager.putTokenParamFactory(StreamerCallback.AccessType.SHARED, new SrsManager.TokenParam.TokenParamFactory() {
            @Override
            public SrsManager.TokenParam create(final String code) {
                SrsManager.TokenParam param = new SrsManager.TokenParam();
                param.category = 3;
                param.mode = 1;
                param.kind = 1;
                param.status = 1;
                param.teamCode = authInfo.teamCode;
                param.token = code;
                param.recycle = false;
                return param;
            }
        });

        // Same mode, kind and status as SHARED, but category 8 and with both recycle and update
        // set.
        manager.putTokenParamFactory(StreamerCallback.AccessType.ON_DEMAND, new SrsManager.TokenParam.TokenParamFactory() {
            @Override
            public SrsManager.TokenParam create(final String code) {
                SrsManager.TokenParam param = new SrsManager.TokenParam();
                param.category = 8;
                param.mode = 1;
                param.kind = 1;
                param.status = 1;
                param.teamCode = authInfo.teamCode;
                param.token = code;
                param.recycle = true;
                param.update = true;
                return param;
            }
        });
        // CUSTOM tokens carry no team code and use category 32 with mode 3 and kind 2.
        manager.putTokenParamFactory(StreamerCallback.AccessType.CUSTOM, new SrsManager.TokenParam.TokenParamFactory() {
            @Override
            public SrsManager.TokenParam create(final String code) {
                SrsManager.TokenParam param = new SrsManager.TokenParam();
                param.category = 32;
                param.mode = 3;
                param.kind = 2;
                param.status = 1;
                param.token = code;
                param.recycle = true;
                return param;
            }
        });
        manager.putTokenParamFactory(StreamerCallback.AccessType.SERVICE_DESK, new SrsManager.TokenParam.TokenParamFactory() {
            @Override
            public SrsManager.TokenParam create(final String code) {
                // The code may carry its own category after a colon; 37 is kept when there is
                // none, when that part is not a number, or when it is 0.
                int category = 37;
                String item;
                if (code != null) {
                    Pattern p = Pattern.compile(TOKEN_PATTERN);
                    Matcher m = p.matcher(code);
                    // find is used rather than matches, so leading characters such as '*' are
                    // skipped and anything after group 2 is ignored. "AB12:40" yields token "AB12"
                    // and category 40, and "AB12:x" keeps 37 because parseInt throws. "AB12" also
                    // keeps 37, because parseInt(null) throws NumberFormatException too.
                    if (m.find()) {
                        item = m.group(1);
                        try {
                            category = Integer.parseInt(m.group(2));
                            if (category == 0) category = 37;
                        } catch (NumberFormatException ex) {}
                    } else {
                        // No run of allowed characters was found, so the raw code becomes the
                        // token unchanged, with category 37.
                        item = code;
                    }
                } else {
                    item = code;
                }
                SrsManager.TokenParam param = new SrsManager.TokenParam();
                param.token = item;
                param.category = category;
                param.mode = 4;
                param.kind = 2;
                param.status = 1;
                param.recycle = true;
                return param;
            }
        });

        // Card tokens put the code in cardCode rather than token. Team code, user name and issue
        // are read from the fields set by setTeamInfo at the moment the token is made, so they are
        // null until that call.
        manager.putTokenParamFactory(StreamerCallback.AccessType.CARD, new SrsManager.TokenParam.TokenParamFactory() {
            @Override
            public SrsManager.TokenParam create(String code) {
                SrsManager.TokenParam param = new SrsManager.TokenParam();
                param.category = 38;
                param.mode = 2;
                param.kind = 2;
                param.status = 1;
                param.cardCode = code;
                param.teamCode = teamCode;
                param.userName = teamName;
                param.issue = issue;
                param.recycle = true;
                return param;
            }
        });

        // Each ZoneProber reads the app's default shared preferences; its probes are
        // WebSocketProbe for WEBSOCKET and HttpsProbe for every other connection type.
        manager.setRelayClientFactory(new ZoneProber.ZoneProberFactory() {
            @Override
            public ZoneProber create() {
                return new ZoneProber()
                        .setPreferences(PreferenceManager.getDefaultSharedPreferences(context))
                        .setProberFactory(new Pinger.PingerFactory() {
                            @Override
                            public Pinger create(Pinger.ConnectionType protocol) {
                                if (protocol == Pinger.ConnectionType.WEBSOCKET) {
                                    return new WebSocketProbe();
                                }
                                return new HttpsProbe();
                            }
                        });
            }
        });

        // tokenProvider gives the custom token value (serial or machine id), deviceIdProvider the
        // display name (setting 0) and uuidProvider the secondary id.
        manager.setDeviceIdProvider(this.tokenProvider);
        manager.setAccountIdProvider(this.uuidProvider);
        manager.setDeviceNameProvider(this.deviceIdProvider);
        // initialize runs only after every factory and provider above has been set on the manager.
        manager.setSrsOptions(sessionConfig);
        manager.initialize();

        return manager;
    }

    /**
     * nickName becomes the card token's userName and ssoToken its issue field.
     */
    public void setTeamInfo(String teamCode, String nickName, String ssoToken) {
        this.teamCode = teamCode;
        this.teamName = nickName;
        this.issue = ssoToken;
    }

    /**
     * The token, uuid and device id providers are copied into the manager during create, so
     * setting them later only affects later managers. The key pair and policy providers are read
     * each time a policy client is built.
     */
    public SessionFactory setTokenProvider(Provider<String> tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    public SessionFactory setDeviceIdProvider(Provider<String> deviceIdProvider) {
        this.deviceIdProvider = deviceIdProvider;
        return this;
    }

    public SessionFactory setUuidProvider(Provider<String> uuidProvider) {
        this.uuidProvider = uuidProvider;
        return this;
    }

    public SessionFactory setKeyPairProvider(Provider<KeyPair> keyPairProvider) {
        this.keyPairProvider = keyPairProvider;
        return this;
    }

    public SessionFactory setLooper(Looper looper) {
        this.looper = looper;
        return this;
    }

    public SessionFactory setPolicyProvider(Provider<StreamerService.RmmInfo> policyProvider) {
        this.policyProvider = policyProvider;
        return this;
    }

    /**
     * Must be called before a CSRS policy client is created for these values to be passed on.
     */
    public void setTagInfo(String tagId, String profileId, String prefPolicyId) {
        this.tagId = tagId;
        this.profileId = profileId;
        this.prefPolicyId = prefPolicyId;
    }
}
