package com.galsario.fulong;

import android.os.Build;
import android.os.SystemClock;

import com.galsario.fulong.api.BeStatusApi;
import com.galsario.fulong.auth.AuthInfo;
import com.galsario.fulong.auth.AuthManager;
import com.galsario.fulong.executor.FulongExecutor;
import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.keystore.KeyStoreInfo;
import com.galsario.http.HttpService;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import manager.ClientManager;
import policy.PolicyCommands;

/**
 * Everything a request to the Fulong API needs about the account and device: server address,
 * device identity, credentials, session token and the executor tasks run on. Built by
 * FulongClientBuilder; builder(ctx), copyOf(ctx) and from(ctx) start a builder from an existing
 * context, which shares the original's token holder (AuthManager), so a token saved through one
 * copy is used by all.
 */
public class FulongContext {

    private static final Executor DEFAULT_EXECUTOR = Executors.newSingleThreadExecutor();

    private final FulongConfig config;
    private volatile String serverUrl;
    private final String logServerUrl;
    private final String statusUrl;
    private final String region;
    private final String devUuid;
    private final String devName;
    private final String deviceModel;
    private final int osType;
    private final String email;
    private final String password;
    private final Integer stbTeamId;
    private final Integer sosTeamId;
    private final Integer staTeamId;
    private final String onPremiseHost;
    private final String relayType;
    private final Capability capability;
    private final boolean verifyCert;
    private final boolean verbose;
    private final Scheduler executor;
    private final AuthInfo authInfo;
    private final AuthManager authManager;
    private final Set<String> failedHosts = new LinkedHashSet<>();
    private volatile FulongCustomHttpHeader customHttpHeader;
    private volatile String template;
    private volatile String extraParam;
    private final PolicyCommands policy;
    private final ClientManager clientManager;
    private final long startTime = SystemClock.uptimeMillis();
    private volatile String displayName;

    FulongContext(FulongClientBuilder<?> b) {
        config = b.config;
        serverUrl = b.serverUrl;
        logServerUrl = b.logServerUrl;
        statusUrl = b.statusUrl;
        region = b.region;
        devUuid = b.devUuid;
        devName = b.devName;
        deviceModel = b.deviceModel;
        osType = b.osType;
        email = b.email;
        password = b.password;
        stbTeamId = b.stbTeamId;
        sosTeamId = b.sosTeamId;
        staTeamId = b.staTeamId;
        onPremiseHost = b.onPremiseHost;
        relayType = b.relayType;
        capability = b.capability;
        verifyCert = b.verifyCert;
        verbose = b.verbose;
        executor = b.executor instanceof Scheduler ? (Scheduler) b.executor : new Scheduler(b.executor);
        policy = b.policy != null ? b.policy : new PolicyCommands();
        clientManager = b.clientManager != null ? b.clientManager : new ClientManager();
        if (b.authManager != null && b.token == null) {
            authInfo = b.authInfo;
            authManager = b.authManager;
        } else {
            authInfo = new AuthInfo(b.token != null ? b.token : b.authInfo == null ? null : b.authInfo.getToken(),
                    b.keyStoreInfo, b.sso);
            authManager = new AuthManager(authInfo);
        }
    }

    /** A builder holding this context's values. */
    public static FulongClientBuilder<?> builder(FulongContext context) {
        return new FulongClientBuilder<>(context);
    }

    public static FulongClientBuilder<?> copyOf(FulongContext context) {
        return new FulongClientBuilder<>(context);
    }

    public static FulongClientBuilder<?> from(FulongContext context) {
        return new FulongClientBuilder<>(context);
    }

    /** The server's base URL, e.g. "https://host:443"; requests add the API path. */
    public String getServerUrl() {
        return serverUrl;
    }

    /** The log service's base URL; the server URL when none was given. */
    public String getLogServerUrl() {
        return logServerUrl != null ? logServerUrl : serverUrl;
    }

    /** The base URL of the host that serves the be-status (system crisis) document. */
    public String getStatusUrl() {
        return statusUrl;
    }

    public String getRegion() {
        return region;
    }

    public String getDevUuid() {
        return devUuid;
    }

    public String getDevName() {
        return devName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public int getOsType() {
        return osType;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public Integer getStbTeamId() {
        return stbTeamId;
    }

    public Integer getSosTeamId() {
        return sosTeamId;
    }

    public Integer getStaTeamId() {
        return staTeamId;
    }

    public String getOnPremiseHost() {
        return onPremiseHost;
    }

    /** The RelayType name of the relay this client goes through, or null. */
    public String getRelayType() {
        return relayType;
    }

    public Capability getCapability() {
        return capability;
    }

    public boolean isVerifyCert() {
        return verifyCert;
    }

    public String getAppVersion() {
        return config.getVersion();
    }

    public Executor getExecutor() {
        return executor;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    /** The session token (set at build or saved after sign-in), or null. */
    public String getToken() {
        return authInfo.getToken();
    }

    /** The same as {@link #getToken}. */
    public String getAccessToken() {
        return getToken();
    }

    /** The same as {@link #getToken}. */
    public String getSessionToken() {
        return getToken();
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    /** The server's policy commands; copies of a context share them. */
    public PolicyCommands getPolicy() {
        return policy;
    }

    /** Points this context (not copies made before) at another server. */
    public void updateServerAddress(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** What its tasks are run by; copies of a context share it. */
    public Scheduler getScheduler() {
        return executor;
    }

    /** The HTTP client its tasks run on (FulongExecutor's, shared by every context). */
    public HttpService getClient() {
        return FulongExecutor.getService();
    }

    /** The server's device commands; copies of a context share them. */
    public ClientManager getClientManager() {
        return clientManager;
    }

    /** The server URL as a URI, e.g. for its host. */
    public URI getServerUri() {
        return URI.create(serverUrl);
    }

    /** The server URL's port, or the scheme's default port. */
    public int getServerPort() {
        URI uri = getServerUri();
        return uri.getPort() > 0 ? uri.getPort() : "http".equals(uri.getScheme()) ? 80 : 443;
    }

    /** Uptime (SystemClock.uptimeMillis) when this context was built. */
    public long getStartTime() {
        return startTime;
    }

    /** The name the device shows on the server; the device name until one is set. */
    public String getDisplayName() {
        return displayName != null ? displayName : devName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The header a deployment asked requests to carry, or null. */
    public FulongCustomHttpHeader getCustomHttpHeader() {
        return customHttpHeader;
    }

    public void setCustomHttpHeader(FulongCustomHttpHeader customHttpHeader) {
        this.customHttpHeader = customHttpHeader;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /** A value requests that take one send along (an update check: the encoded update URL), or null. */
    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    /** Notes an endpoint ("host:port") a request could not reach. */
    public synchronized void recordFailure(String hostAndPort) {
        failedHosts.add(hostAndPort);
    }

    /**
     * Builds a FulongContext. B is the concrete builder type its setters return (FulongClient.Builder
     * extends this one).
     */
    @SuppressWarnings("unchecked")
    public static class FulongClientBuilder<B extends FulongClientBuilder<B>> {
        private FulongConfig config = new FulongConfig.Builder().build();
        private String serverUrl;
        private String logServerUrl;
        private String statusUrl = BeStatusApi.STATUS_BASE_URL;
        private String region;
        private String devUuid;
        private String devName;
        private String deviceModel = Build.MODEL;
        private int osType;
        private String email;
        private String password;
        private Integer stbTeamId;
        private Integer sosTeamId;
        private Integer staTeamId;
        private String onPremiseHost;
        private String relayType;
        private Capability capability = new Capability();
        private boolean verifyCert = true;
        private boolean verbose;
        private Executor executor = DEFAULT_EXECUTOR;
        private String token;
        private KeyStoreInfo keyStoreInfo;
        private boolean sso;
        private AuthInfo authInfo;
        private AuthManager authManager;
        private PolicyCommands policy;
        private ClientManager clientManager;

        public FulongClientBuilder() {
        }

        /** Starts from a context's values (none when null); the result shares its token holder. */
        public FulongClientBuilder(FulongContext c) {
            if (c == null) {
                return;
            }
            config = c.config;
            serverUrl = c.serverUrl;
            logServerUrl = c.logServerUrl;
            statusUrl = c.statusUrl;
            region = c.region;
            devUuid = c.devUuid;
            devName = c.devName;
            deviceModel = c.deviceModel;
            osType = c.osType;
            email = c.email;
            password = c.password;
            stbTeamId = c.stbTeamId;
            sosTeamId = c.sosTeamId;
            staTeamId = c.staTeamId;
            onPremiseHost = c.onPremiseHost;
            relayType = c.relayType;
            capability = c.capability;
            verifyCert = c.verifyCert;
            verbose = c.verbose;
            executor = c.executor;
            authInfo = c.authInfo;
            authManager = c.authManager;
            policy = c.policy;
            clientManager = c.clientManager;
            keyStoreInfo = c.authInfo.getKeyStoreInfo();
            sso = c.authInfo.isSso();
        }

        public B setConfig(FulongConfig config) {
            this.config = config;
            return (B) this;
        }

        /** The same as {@link #setAddress}. */
        public B setApiUrl(String serverUrl) {
            return setAddress(serverUrl);
        }

        public B setAddress(String serverUrl) {
            this.serverUrl = serverUrl;
            return (B) this;
        }

        public B setLogAddress(String logServerUrl) {
            this.logServerUrl = logServerUrl;
            return (B) this;
        }

        public B setStatusAddress(String statusUrl) {
            this.statusUrl = statusUrl;
            return (B) this;
        }

        public B setUuid(String devUuid) {
            this.devUuid = devUuid;
            return (B) this;
        }

        public B setDeviceName(String devName) {
            this.devName = devName;
            return (B) this;
        }

        public B setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return (B) this;
        }

        public B setDeviceType(int osType) {
            this.osType = osType;
            return (B) this;
        }

        public B setCredentials(String email, String password) {
            this.email = email;
            this.password = password;
            return (B) this;
        }

        /** The same as {@link #setOnPremiseHost}. */
        public B setEnterpriseAddress(String onPremiseHost) {
            return setOnPremiseHost(onPremiseHost);
        }

        public B setOnPremiseHost(String onPremiseHost) {
            this.onPremiseHost = onPremiseHost;
            return (B) this;
        }

        public B setCapability(Capability capability) {
            this.capability = capability;
            return (B) this;
        }

        public B setVerifyCert(boolean verifyCert) {
            this.verifyCert = verifyCert;
            return (B) this;
        }

        /** The same as {@link #setVerifyCert}: a certificate the user did not trust is checked. */
        public B setCertUntrusted(boolean untrusted) {
            return setVerifyCert(untrusted);
        }

        public B setVerbose(boolean verbose) {
            this.verbose = verbose;
            return (B) this;
        }

        public B setExecutor(Executor executor) {
            this.executor = executor;
            return (B) this;
        }

        /** A session token of its own: the context built gets its own token holder. */
        public B setToken(String token) {
            this.token = token;
            return (B) this;
        }

        public FulongContext build() {
            return new FulongContext(this);
        }
    }

    /**
     * Runs a context's tasks on its executor until stopped; from then on the tasks of the context
     * and its copies are dropped (a running one finishes).
     */
    public static final class Scheduler implements Executor {
        private final Executor executor;
        private volatile boolean stopped;

        Scheduler(Executor executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task) {
            if (!stopped) {
                executor.execute(task);
            }
        }

        public void stop() {
            stopped = true;
        }
    }
}
