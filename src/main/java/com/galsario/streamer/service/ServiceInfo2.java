/*
 * Captures the streamer service's status as a value object. A ServiceInfoBuilder collects the
 * state, account, token, credential, error and add-on details, and build() copies them into a
 * ServiceInfo2. Its public fields are final apart from logoutRequested and quitRequested. Static
 * predicates classify any ServerStatus, and the instance methods apply them to the stored state.
 * equals and hashCode cover every field, with arrays compared by content. toString and
 * toShortString give log text of differing detail.
 */
package com.galsario.streamer.service;

import com.galsario.streamer.StreamerService.ServerStatus;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.AddonStatus;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInfo2 {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public final boolean credentialReady;
    public final int errorCode;
    public final int errorDetail;
    public final String errorMessage;
    public final int errorReason;
    /**
     * Built from the builder's providers field, which starts as an empty array, so it is null only
     * if setProviders was given null.
     */
    public final AddonStatus[] addons;
    /**
     * Not final, so it can change after construction; since equals and hashCode include it,
     * changing it alters both results.
     */
    public boolean logoutRequested;
    public final ServerStatus state;
    public final com.galsario.streamer.account.AccountInfo account;
    public final String token;
    public final String tokenCategory;
    /**
     * Stays null unless setCertificates is called; Arrays.equals and Arrays.hashCode both accept
     * null.
     */
    public final X509Certificate[] certificates;
    public final boolean rmmEnabled;
    public final String hostName;
    public final String displayName;
    public boolean quitRequested;

    /**
     * Any status other than UNINITED counts as inited, including STOP and STOPPING, and a null
     * status also returns true.
     */
    public static boolean isInitedState(ServerStatus state) {
        return state != ServerStatus.STATUS_SERVER_UNINITED;
    }

    public static boolean isStartedState(ServerStatus state) {
        return state == ServerStatus.STATUS_SERVER_STARTED;
    }

    public static boolean isStartingState(ServerStatus state) {
        return state == ServerStatus.STATUS_SERVER_STARTING;
    }

    /**
     * True for STARTING or STARTED; LOGGING is not included.
     */
    public static boolean isStartingOrStartedState(ServerStatus state) {
        return isStartingState(state) || isStartedState(state);
    }

    public static boolean isLoggingState(ServerStatus state) {
        return state == ServerStatus.STATUS_SERVER_LOGGING;
    }

    /**
     * Calls equals on the constants, so a null state yields false rather than throwing; any other
     * status, such as STARTING, STARTED, LOGGING or STOPPING, is not idle.
     */
    public static boolean isIdleState(ServerStatus state) {
        return ServerStatus.STATUS_SERVER_STOP.equals(state) || ServerStatus.STATUS_SERVER_UNINITED.equals(state)
                || ServerStatus.STATUS_SERVER_INITED.equals(state);
    }

    public static boolean isStoppingState(ServerStatus state) {
        return state == ServerStatus.STATUS_SERVER_STOPPING;
    }

    /**
     * Looks only at errorCode; a snapshot with a reason, detail or message but code 0 reports no
     * error.
     */
    public boolean hasError() {
        return errorCode != 0;
    }

    public boolean isInited() {
        return isInitedState(state);
    }

    public boolean isStartingOrStarted() {
        return isStartingOrStartedState(state);
    }

    /**
     * Compares every field: primitives directly, references with Objects.equals so that two nulls
     * match, and arrays element by element. Because of the getClass check, an instance of a
     * subclass never equals a ServiceInfo2.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceInfo2 that = (ServiceInfo2) o;

        if (credentialReady != that.credentialReady) return false;
        if (rmmEnabled != that.rmmEnabled) return false;
        if (errorCode != that.errorCode) return false;
        if (errorReason != that.errorReason) return false;
        if (errorDetail != that.errorDetail) return false;
        if (logoutRequested != that.logoutRequested) return false;
        if (quitRequested != that.quitRequested) return false;
        if (state != that.state) return false;
        if (!Objects.equals(account, that.account)) return false;
        if (!Objects.equals(token, that.token)) return false;
        if (!Objects.equals(tokenCategory, that.tokenCategory))
            return false;
        if (!Objects.equals(displayName, that.displayName)) return false;
        if (!Objects.equals(hostName, that.hostName)) return false;
        if (!Objects.equals(errorMessage, that.errorMessage))
            return false;
        if (!Arrays.equals(addons, that.addons)) return false;
        return Arrays.equals(certificates, that.certificates);
    }

    public boolean isLogging() {
        return isLoggingState(state);
    }

    /**
     * Combines the same fields that equals compares, using the usual multiplier of 31, so equal
     * snapshots hash equally. The order differs from equals, which does not affect that.
     */
    @Override
    public int hashCode() {
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (account != null ? account.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + (tokenCategory != null ? tokenCategory.hashCode() : 0);
        result = 31 * result + (credentialReady ? 1 : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (rmmEnabled ? 1 : 0);
        result = 31 * result + (hostName != null ? hostName.hashCode() : 0);
        result = 31 * result + errorCode;
        result = 31 * result + errorReason;
        result = 31 * result + errorDetail;
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (logoutRequested ? 1 : 0);
        result = 31 * result + (quitRequested ? 1 : 0);
        result = 31 * result + Arrays.hashCode(addons);
        result = 31 * result + Arrays.hashCode(certificates);
        return result;
    }

    public boolean isRmmEnabled() {
        return rmmEnabled;
    }

    public boolean isStarted() {
        return isStartedState(state);
    }

    public boolean isStarting() {
        return isStartingState(state);
    }

    public boolean isIdle() {
        return isIdleState(state);
    }

    public boolean isStopping() {
        return isStoppingState(state);
    }

    /**
     * Omits error code, reason, detail and add-ons, keeping only state, token, credential, rmm
     * flag, account and message.
     */
    public String toShortString() {
        return "ServiceInfo{" +
                "state=" + state +
                ", token=" + token +
                ", tokenCategory=" + tokenCategory +
                ", credentialReady=" + credentialReady +
                ", rmm=" + rmmEnabled +
                ", account='" + account + '\'' +
                ", errorStr=" + errorMessage +
                '}';
    }

    /**
     * Adds error code, reason, detail and add-ons; displayName, hostName, certificates and the two
     * request flags appear in neither string form.
     */
    @Override
    public String toString() {
        return "ServiceInfo{" +
                "state=" + state +
                ", token=" + token +
                ", tokenCategory=" + tokenCategory +
                ", credentialReady=" + credentialReady +
                ", rmmEnabled=" + rmmEnabled +
                ", account='" + account + '\'' +
                ", errorCode=" + errorCode +
                ", errorReason=" + errorReason +
                ", errorDetail=" + errorDetail +
                ", errorStr=" + errorMessage +
                ", addons=" + Arrays.toString(addons) +
                '}';
    }

    /**
     * Assigns the builder's values directly, arrays included, so snapshot and builder share the
     * same array objects; the builder's providers field is what becomes addons.
     */
    private ServiceInfo2(ServiceInfoBuilder builder) {
        this.state = builder.state;
        this.account = builder.account;
        this.token = builder.token;
        this.tokenCategory = builder.tokenCategory;
        this.credentialReady = builder.credentialReady;
        this.errorCode = builder.errorCode;
        this.errorReason = builder.errorReason;
        this.errorDetail = builder.errorDetail;
        this.errorMessage = builder.errorMessage;
        this.addons = builder.providers;
        this.certificates = builder.certificates;
        this.displayName = builder.displayName;
        this.rmmEnabled = builder.rmmEnabled;
        this.hostName = builder.hostName;
        this.logoutRequested = builder.logoutRequested;
        this.quitRequested = builder.quitRequested;
    }

    /**
     * Mutable collector for a snapshot. It starts with the UNINITED state, error code 0 and an
     * empty add-on array; other references start null. Most setters return the builder for
     * chaining. setDisplayName, setProviders, setLogoutRequested, setQuitRequested and the mark
     * methods return void and need separate statements. Each build() call takes the values current
     * at that moment.
     */
    public static class ServiceInfoBuilder {
        private ServerStatus state = ServerStatus.STATUS_SERVER_UNINITED;
        private AccountInfo account;
        private String token;
        private String tokenCategory;
        private boolean credentialReady;
        private String displayName;
        private boolean rmmEnabled;
        private String hostName;
        private int errorCode = 0;
        private int errorReason;
        private int errorDetail;
        private String errorMessage;
        private AddonStatus[] providers = new AddonStatus[0];
        private X509Certificate[] certificates;
        private boolean logoutRequested;
        private boolean quitRequested;

        /**
         * Logs at trace only on an actual change, so repeating the current state is silent.
         */
        public ServiceInfoBuilder setState(ServerStatus state) {
            if (this.state != state) {
                this.state = state;
                LOG.trace("service state:{}", state);
            }
            return this;
        }

        public ServiceInfoBuilder setAccount(AccountInfo account) {
            this.account = account;
            return this;
        }

        public ServiceInfoBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public ServiceInfoBuilder setTokenCategory(String tokenCategory) {
            this.tokenCategory = tokenCategory;
            return this;
        }

        public ServiceInfoBuilder setCredentialReady(boolean credentialReady) {
            this.credentialReady = credentialReady;
            return this;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public ServiceInfoBuilder setRmmEnabled(boolean rmmEnabled) {
            this.rmmEnabled = rmmEnabled;
            return this;
        }

        public ServiceInfoBuilder setHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        /**
         * Sets all four error fields at once; passing code 0 makes hasError false on the built
         * snapshot even if a reason or message is given.
         */
        public ServiceInfoBuilder setError(int code, int reason, int detail, String message) {
            this.errorCode = code;
            this.errorReason = reason;
            this.errorDetail = detail;
            this.errorMessage = message;
            return this;
        }

        public void setProviders(AddonStatus[] providers) {
            this.providers = providers;
        }

        public ServiceInfoBuilder setCertificates(X509Certificate[] certificates) {
            this.certificates = certificates;
            return this;
        }

        public void setLogoutRequested(boolean requested) {
            this.logoutRequested = requested;
        }

        public void setQuitRequested(boolean requested) {
            quitRequested = requested;
        }

        public ServiceInfo2 build() {
            return new com.galsario.streamer.service.ServiceInfo2(this);
        }


        /**
         * Each mark method is a shorthand for setState with a fixed status and shares its
         * change-only logging.
         */
        public void markInited() {
            setState(ServerStatus.STATUS_SERVER_INITED);
        }

        public void markStarting() {
            setState(ServerStatus.STATUS_SERVER_STARTING);
        }

        public void markStarted() {
            setState(ServerStatus.STATUS_SERVER_STARTED);
        }

        public void markLogging() {
            setState(ServerStatus.STATUS_SERVER_LOGGING);
        }

        public void markStopping() {
            setState(ServerStatus.STATUS_SERVER_STOPPING);
        }

        public void markStop() {
            setState(ServerStatus.STATUS_SERVER_STOP);
        }
    }
}
