/*
 * Runs a deploy of a server configuration and reports progress to listeners. deployWithOptions
 * clears the retry state, gets a Deployer from the factory, and starts it with either lookupGlobal
 * or startDeploy. The Deployer answers through the callback, whose onResult routes each result
 * code. On success it keeps the code and team data and, with autoLogin set, calls finishDeploy to
 * persist them and confirm the code. On failure it may trust the returned certificates and retry
 * once at once, or schedule backoff retries on the handler. State changes and results go out to
 * every registered DeployListener.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.streamer.service.PlaceholderTemplate;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.ValueProvider;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.tracking.GeneralEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.utils.Tracker;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployClient {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private final Context context;
    private final Handler handler;
    private final TrustStoreManager trustStore;
    /**
     * Optional persistence; when null, nothing is loaded, saved or cleared, and the deploy skip
     * check in deployWithOptions never applies.
     */
    private DeployStorage storage;
    private boolean autoLogin;
    /**
     * Non-null while a deploy run is live. It becomes null after finishDeploy, after a failure
     * that will not be retried, and in reset; isRegistered depends on that.
     */
    private Deployer deployer;
    private DeployState state = DeployState.INIT;
    /**
     * Set from the account for enterprise deploys and from each failed result in shouldRetry. The
     * trust store alias for accepted certificates is derived from it.
     */
    private String deployAddress;
    private X509Certificate[] certificates;
    private CodeInfo deployInfo;
    /**
     * The code carried by the last success result. finishDeploy saves and confirms it; it is not
     * what getDeployCode returns.
     */
    private String deployCode;
    private TeamInfo teamInfo;
    private boolean loginRmm;
    private final ProviderChain manager;
    /**
     * Seconds left before the pending backoff retry, counted from retryStartTime;
     * getRemainingDelay advances both.
     */
    private long retryDelay;
    private long retryStartTime;
    private Deployer.DeployerFactory deployerFactory;
    /**
     * Chooses which Deployer call the retry runnable repeats: lookupGlobal or startDeploy.
     */
    private DeployMode mode = DeployMode.GLOBAL_LOOKUP;
    private DeployMethod method = DeployMethod.UNDEFINE;
    /**
     * When true, deployWithOptions neither skips an unchanged config nor clears storage up front;
     * finishDeploy clears storage just before saving instead.
     */
    private boolean redeploy = false;

    /**
     * Receives every Deployer report; all state changes driven by the Deployer flow through here.
     */
    private final Deployer.DeployerCallback callback = new Deployer.DeployerCallback() {
        @Override
        public void onResult(DeployResult res) {
            DeployResult flag = res;
            // Only the result code picks the branch; any code other than 0, 102 and -1 counts as a
            // failure.
            switch (flag.result) {
                case 0:
                    // The callback does not notify a result here; listeners get code 0 from
                    // finishDeploy, which runs now only when autoLogin is set and otherwise waits
                    // for the caller.
                    deployCode = flag.getData();
                    teamInfo = flag.getTeamInfo();
                    deployInfo = flag.getDeployInfo();
                    setState(DeployState.SUCCESS);
                    if (autoLogin) {
                        finishDeploy();
                    }
                    break;
                // Resets the backoff, switches to DEPLOY mode so later retries repeat startDeploy,
                // and starts the deploy at once. The state is left unchanged, normally
                // PROGRESSING.
                case 102:
                    retryPolicy.reset();
                    mode = DeployMode.DEPLOY;
                    if (deployer != null) {
                        deployer.startDeploy();
                    }
                    break;
                // Notifies the result and returns to INIT without scheduling a retry, and the
                // deployer is kept, so a later retry can reuse it.
                case -1:
                    notifyResult(res);
                    setState(DeployState.INIT);
                    break;
                default: {
                    // While offline the result is replaced by DeployResult(1) and no retry is
                    // scheduled; recovery waits for onNetworkChanged(true) to find the FAILED
                    // state. When online, shouldRetry may post a retry, and if it does not the
                    // deployer is dropped.
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        res = new DeployResult(1);
                    } else {
                        if (!shouldRetry(res)) {
                            deployer = null;
                        }
                    }
                    // Listeners get the result before the FAILED state change, and notifyResult
                    // may suppress it if the code matches the previous one.
                    notifyResult(res);
                    setState(DeployState.FAILED);
                    break;
                }
            }
        }

        @Override
        public String onTemplateRequested(String template) {
            // Gives the template to the "Template" provider, if the chain has one, and then
            // returns the chain's combined value. Without that provider the chain's value comes
            // back unchanged.
            ValueProvider provider = manager.getProvider("Template");
            if (provider != null) {
                final PlaceholderTemplate placeholderTemplate = (PlaceholderTemplate) provider;
                placeholderTemplate.setTemplate(template);
            }
            return manager.get();
        }

        @Override
        public void onLoginRequested(String token, String tagName, String groupToken) {
            logger.info("Deploy success and request login");
            try {
                // Starting the service can throw IllegalStateException; it is caught and logged so
                // the failure never propagates back into the Deployer.
                StreamerService.startDeployOver(context, token, tagName, groupToken, teamInfo);
            } catch (IllegalStateException ex) {
                logger.warn("Failed to start foreground service - {}", ex.getMessage());
            }
        }
    };
    private final List<DeployListener> listeners = new ArrayList<>();
    /**
     * The last result sent to listeners, used only to drop repeats. deployWithOptions replaces it
     * with a fresh DeployResult so a new run always reports its first result.
     */
    private DeployResult result = new DeployResult();
    private static final int RETRY_DELAY_MIN = 30; // 30s
    private static final int RETRY_DELAY_MAX = 60 * 60; // 1hr
    private static final int RETRY_DELAY_JITTER_RANGE = 10;
    /**
     * Each instance takes its own policy from the static factory when it is built. Reassigning
     * retryPolicyFactory affects only clients created afterwards.
     */
    private final SrsManager.Backoff retryPolicy = retryPolicyFactory.create();
    static SrsManager.Backoff.BackoffFactory retryPolicyFactory = () -> createRetryPolicy();
    private int retryCount = 0;

    private static SrsManager.Backoff createRetryPolicy() {
        return new JitteredBackoff(RETRY_DELAY_MIN, RETRY_DELAY_MAX, RETRY_DELAY_JITTER_RANGE);
    }

    /**
     * Takes the next delay in seconds from the policy and replaces any pending runnable, so at
     * most one retry is queued. It also records the delay and start time for getRemainingDelay.
     */
    private void scheduleRetry() {
        long next = retryPolicy.nextDelay();
        logger.trace("delay:{}s", next);
        handler.removeCallbacks(deployRunnable);
        handler.postDelayed(deployRunnable, TimeUnit.SECONDS.toMillis(next));
        retryDelay = next;
        retryStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Marks PROGRESSING and then repeats the step for the current mode; if the deployer is already
     * null, only the state changes.
     */
    private final Runnable deployRunnable = new Runnable() {
        @Override
        public void run() {
            setState(DeployState.PROGRESSING);
            if (mode == DeployMode.DEPLOY) {
                if (deployer != null) {
                    deployer.startDeploy();
                }
            } else {
                if (deployer != null) {
                    deployer.lookupGlobal();
                }
            }
        }
    };

    /**
     * Repeats are detected by result code alone. For example, two failures with code 2 but
     * different addresses deliver only the first, and the stored result keeps the first one's
     * data. A listener that throws is logged and the remaining listeners are still called.
     */
    private void notifyResult(DeployResult res) {
        logger.trace("result:{}", res);
        if (this.result.result == res.result) return;// bypass same result
        this.result = res;
        for (DeployListener listener : listeners) {
            try {
                listener.onResult(DeployClient.this, res);
            } catch (Exception caught) {
                logger.warn("Failed to post deploy result " + res + "\n", caught);
            }
        }
    }

    /**
     * Listeners hear only real transitions; setting the current state again is silent.
     */
    private void setState(@NonNull DeployState state) {
        if (this.state != state) {
            this.state = state;
            for (DeployListener listener : listeners) {
                try {
                    listener.onState(DeployClient.this, this.state);
                } catch (Exception caught) {
                    logger.warn("Failed to post deploy state " + state + "\n", caught);
                }
            }
        }
    }

    private boolean shouldRetry(DeployResult res) {
        logger.trace("result:{} ignoreCert:{}", res, res.isIgnoreCert());
        DeployResult result = res;
        // The certificates and address are recorded before the retry decision, so getCertificates
        // and getDeployAddress show the latest failure even when no retry follows.
        certificates = result.getCertificates();
        // In lookup mode the address is the fixed text "global_lookup", so certificates accepted
        // during lookup go under an alias derived from that text.
        deployAddress = mode == DeployMode.DEPLOY ? result.getAddress() : "global_lookup";
        switch (result.result) {
            case 4:
            case 5:
            case 6:
                // When the result allows ignoring the certificate, the certificates are stored and
                // saved, and the deploy is retried once straight away. retryCount allows one
                // immediate retry per deployWithOptions call; a second failure of this kind falls
                // through to the backoff path below.
                if (result.isIgnoreCert()) {
                    String alias = TrustStoreManager.getAliasFromUrl(deployAddress);
                    trustStore.addTrustedCertificate(alias, certificates).save();
                    if (retryCount < 1) {
                        logger.trace("retry deploy immediately");
                        handler.removeCallbacks(deployRunnable);
                        handler.post(deployRunnable);
                        retryCount++;
                        return true;
                    }
                }
                // fall through
            case 2:
            case 3:
            case 8:
                // Backoff retries are scheduled only with autoLogin set. Without it these codes,
                // and certificate failures whose immediate retry is used up, return false and the
                // deployer is dropped.
                if (autoLogin) {
                    scheduleRetry();
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    public long getRemainingDelay() {
        // Time elapsed is taken in whole seconds and only those seconds move the start forward, so
        // remainders carry over. For example, with a 30 s delay starting at 0 ms, a call at 12,500
        // ms gives elapsed 12, delay 18 and start 12,000, and the extra 500 ms counts on the next
        // call.
        if (retryDelay > 0) {
            long elapsed = TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - retryStartTime);
            retryDelay -= elapsed;
            retryStartTime += TimeUnit.SECONDS.toMillis(elapsed);
        }
        return retryDelay;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public DeployMethod getMethod() {
        return method;
    }

    public DeployStorage getStorage() {
        return storage;
    }

    public DeployResult getResult() {
        return result;
    }

    public TeamInfo getTeamInfo() {
        return teamInfo;
    }

    public boolean isRedeploy() {
        return redeploy;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isRegistered() {
        // True only after a deploy has finished or been given up, so deployer is null, while a
        // team with a non-empty code is held, either from storage or from a success result.
        return teamInfo != null && !TextUtils.isEmpty(teamInfo.code) && deployer == null;
    }

    /**
     * Receive changes of network state, <code>true</code> if CONNECTED, else <code>false</code>
     */
    public void onNetworkChanged(boolean state) {
        // On reconnect, a FAILED auto-login deploy is retried at once rather than after a backoff.
        // On disconnect, the pending retry is cancelled and the policy reset, so the next
        // scheduled retry starts from the policy's first delay.
        if (state) {
            if (this.state == DeployState.FAILED) {
                if (autoLogin) {
                    handler.post(deployRunnable);
                }
            }
        } else {
            retryPolicy.reset();
            handler.removeCallbacks(deployRunnable);
        }
    }

    public void removeListener(DeployListener cb) {
        listeners.remove(cb);
    }

    public DeployClient setDeployerFactory(Deployer.DeployerFactory factory) {
        this.deployerFactory = factory;
        return this;
    }

    public void setLoginRmm(boolean isLoginRmm) {
        this.loginRmm = isLoginRmm;
    }

    /**
     * Loads the persisted deploy and team info so isRegistered and the getters reflect an earlier
     * run. A null storage leaves the current values as they are.
     */
    public void setStorage(DeployStorage storage) {
        this.storage = storage;
        if (this.storage != null) {
            deployInfo = this.storage.loadDeployInfo();
            teamInfo = this.storage.loadTeamInfo();
        }
    }

    public void addListener(DeployListener cb) {
        // The new listener is told the current state before it is added, so it never misses the
        // state it joined in.
        if (state != null)
            cb.onState(DeployClient.this, state);
        listeners.add(cb);
    }

    /**
     * Saves the deploy data to the storage and confirms the code with the deployer.
     */
    public void finishDeploy() {
        logger.trace("");
        // Saves and confirms only when a deploy run is live and a team is known; otherwise it
        // still notifies and tracks but persists nothing. For a redeploy the old data is cleared
        // here, because deployWithOptions left storage in place.
        if (deployer != null && teamInfo != null) {
            final String code = deployCode;
            if (storage != null) {
                if (redeploy) {
                    storage.clear();
                }
                storage.saveCode(DeployClient.this, code);
                storage.saveTeamInfo(DeployClient.this, teamInfo);
                storage.saveDeployInfo(DeployClient.this, deployInfo);
            }
            // The code is confirmed before the deployer is dropped; once it is null, isRegistered
            // can become true and a repeated call saves nothing.
            deployer.confirmCode(code);
            deployer = null;
        }
        // The result is always sent, even when nothing was saved, and it is suppressed if the last
        // notified code was already 0.
        notifyResult(new DeployResult(0));
        // The deploy method chosen by the caller becomes the tracking key, along with the team
        // code and the device brand and model.
        Tracker.track(new GeneralEntry.GeneralEntryBuilder()
                .setTcName((teamInfo != null) ? teamInfo.code : null)
                .setKey(TrackingCodeMapper.toDeployCode(getMethod()))
                .setDbName(Build.BRAND)
                .setDmName(Build.MODEL)
                .build());
    }

    /**
     * Search and deploy SRS server with the code, it will launch login after deploy automatically if [autoLogin] is true
     */
    public void deploy(AccountInfo account, CodeInfo deploy, boolean autoLogin) {
        // Uses the UNDEFINE method and no redeploy, so an unchanged saved config makes this a
        // no-op.
        deployWithOptions(account, deploy, autoLogin, DeployMethod.UNDEFINE, false);
    }

    public void deployWithMethod(AccountInfo account, CodeInfo deploy, boolean autoLogin, DeployMethod method) {
        deployWithOptions(account, deploy, autoLogin, method, false);
    }

    public void deployWithOptions(AccountInfo account, CodeInfo deploy, boolean autoLogin, DeployMethod method, boolean redeploy) {
        logger.trace("account:{} deployInfo:{} autoLogin:{} method:{}", account, deploy, autoLogin, method);
        // The retry bookkeeping is cleared first, so even a skipped call cancels any pending
        // retry.
        this.autoLogin = autoLogin;
        this.certificates = null;
        this.retryCount = 0;
        this.retryDelay = 0;
        this.retryPolicy.reset();
        this.handler.removeCallbacks(deployRunnable);
        this.result = new DeployResult();//Workaround: clear previous result to force notify
        this.redeploy = redeploy;
        // Skips when storage already holds a config that isSameConfig matches. For example, codes
        // "ABC" and "abc" with the same addresses count as the same. The skip leaves the current
        // deployer, state and storage untouched.
        if (storage != null && !redeploy && deploy != null && deploy.isSameConfig(storage.loadDeployInfo())) {
            logger.debug("Deploy skip for info not changed");
            return;
        }
        if (this.deployer != null) {
            this.deployer.cancel();
        }
        this.deployInfo = deploy;
        // The account must be non-null here.
        if (account.isEnterprise()) {
            this.deployAddress = account.address;
        }
        // deployerFactory must already be set through setDeployerFactory. The deployer is created
        // even when deploy is null, but then nothing starts and the state is not changed.
        this.deployer = deployerFactory.create(account, deploy, callback, loginRmm);
        this.method = method;
        //clear saved data
        if (storage != null && !redeploy) {
            storage.clear();
        }
        if (deployInfo == null) return;
        setState(DeployState.PROGRESSING);
        // Enterprise accounts go straight to startDeploy; all other accounts begin with
        // lookupGlobal, and result 102 can switch them to startDeploy later.
        if (account.isEnterprise()) {
            mode = DeployMode.DEPLOY;
            deployer.startDeploy();
        } else {
            mode = DeployMode.GLOBAL_LOOKUP;
            deployer.lookupGlobal();
        }
    }

    /**
     * Cancels any pending retry and the live deployer, and clears the in-memory and stored deploy
     * data. The state is assigned directly, so listeners are not told of the return to INIT.
     */
    public void reset() {
        logger.trace("");
        handler.removeCallbacks(deployRunnable);
        if (deployer != null) {
            deployer.cancel();
            deployer = null;
        }
        state = DeployState.INIT;
        autoLogin = false;
        deployCode = null;
        teamInfo = null;
        deployInfo = null;
        redeploy = false;
        if (storage != null) {
            storage.clear();
        }
    }

    public String getDeployAddress() {
        return deployAddress;
    }

    public CodeInfo getDeployInfo() {
        return deployInfo;
    }

    public String getDeployCode() {
        // Returns the code from the requested or loaded config, not deployCode from the success
        // result.
        return deployInfo != null ? deployInfo.code : null;
    }

    public DeployClient(Context context, Looper looper, TrustStoreManager trustStore, ProviderChain manager) {
        this.context = context;
        // Every retry runnable is posted to this looper, so retries run on its thread.
        this.handler = new Handler(looper);
        this.trustStore = trustStore;
        this.manager = manager;
    }

    public enum DeployState {
        INIT,
        PROGRESSING,
        SUCCESS,
        FAILED,
    }

    /**
     * Private; it only steers deployRunnable and the start in deployWithOptions.
     */
    private enum DeployMode {
        GLOBAL_LOOKUP,
        DEPLOY,
    }

    /**
     * Recorded per deploy call and turned into the tracking key in finishDeploy.
     */
    public enum DeployMethod {
        UNDEFINE,
        AIDL,
        MANUAL,
        APP_CONFIG,
        INTENT,
        CLOUD_BUILD,
        REDEPLOY_COMMAND,
    }

    /**
     * Implementations report back only through the DeployerCallback handed to the factory. The
     * client calls cancel before replacing or dropping a live deployer.
     */
    public interface Deployer {
        void startDeploy();

        void confirmCode(String code);

        void cancel();

        void lookupGlobal();

        interface DeployerFactory {
            Deployer create(AccountInfo account, CodeInfo info, DeployerCallback callback, boolean isLoginRmm);
        }

        interface DeployerCallback {
            void onResult(DeployResult res);

            /**
             * Called with the template to be resolved.
             *
             * @return resolved template
             */
            String onTemplateRequested(String template);

            /**
             * Called to start login process
             */
            void onLoginRequested(String token, String tagName, String groupToken);
        }
    }


    /**
     * A class with empty methods, so a listener overrides only the events it needs.
     */
    public static class DeployListener {
        public void onResult(@NonNull DeployClient client, @NonNull DeployResult result) {
        }

        public void onState(@NonNull DeployClient client, @NonNull DeployState state) {
        }
    }

    /**
     * Immutable deploy config built only through CodeInfoBuilder; the constructor rejects a null
     * or empty code.
     */
    public static final class CodeInfo {
        public final String code;
        public final String product;
        public final String addrApi;
        public final String addrRelay;
        public final boolean certIgnore;
        public final String customName;
        public final String customSerial;
        public final Boolean enableRandomUUID;
        public final Boolean enableSystemSetting;
        public final Boolean enableCheckAddon;
        public final Boolean disableCheckSrs;
        public final String defaultLanguage;
        public final int customTokenRule;
        public final Integer infraGen;
        /** The verification code kept with the deploy code. */
        public final String verifyCode;
        /** The deploy's push notification status for the portal sync; 0 for none. */
        public final int pushNotification;

        private boolean isValid() {
            if (Strings.isNullOrEmpty(code)) return false;
            return true;
        }

        public CodeInfoBuilder toBuilder() {
            return new CodeInfoBuilder(this);
        }

        /**
         * Compares only code (ignoring case), product, certIgnore, addrApi and addrRelay, with
         * null treated as empty. For example, a null product matches "". Changing only other
         * fields, such as customName, does not force a new deploy in deployWithOptions.
         */
        public boolean isSameConfig(Object o) {
            if (this == o) return true;
            if (o == null || CodeInfo.class != o.getClass()) return false;
            CodeInfo that = (CodeInfo) o;
            if (!Strings.nullToEmpty(code).equalsIgnoreCase(Strings.nullToEmpty(that.code))) return false;
            if (!Strings.nullToEmpty(product).equals(Strings.nullToEmpty(that.product))) return false;
            if (certIgnore != that.certIgnore) return false;
            if (!Strings.nullToEmpty(addrApi).equals(Strings.nullToEmpty(that.addrApi))) return false;
            if (!Strings.nullToEmpty(addrRelay).equals(Strings.nullToEmpty(that.addrRelay))) return false;
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || CodeInfo.class != o.getClass()) return false;
            CodeInfo codeInfo = (CodeInfo) o;
            return certIgnore == codeInfo.certIgnore
                    && customTokenRule == codeInfo.customTokenRule
                    && Objects.equals(code, codeInfo.code)
                    && Objects.equals(product, codeInfo.product)
                    && Objects.equals(addrApi, codeInfo.addrApi)
                    && Objects.equals(addrRelay, codeInfo.addrRelay)
                    && Objects.equals(customName, codeInfo.customName)
                    && Objects.equals(customSerial, codeInfo.customSerial)
                    && Objects.equals(enableRandomUUID, codeInfo.enableRandomUUID)
                    && Objects.equals(enableSystemSetting, codeInfo.enableSystemSetting)
                    && Objects.equals(enableCheckAddon, codeInfo.enableCheckAddon)
                    && Objects.equals(disableCheckSrs, codeInfo.disableCheckSrs)
                    && Objects.equals(infraGen, codeInfo.infraGen)
                    && Objects.equals(defaultLanguage, codeInfo.defaultLanguage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, product, addrApi, addrRelay, certIgnore, customName, customSerial,
                    enableRandomUUID, enableSystemSetting, enableCheckAddon, disableCheckSrs, defaultLanguage,
                    infraGen, customTokenRule);
        }

        @NonNull
        @Override
        public String toString() {
            // verifyCode, pushNotification and infraGen are not printed.
            return "CodeInfo{" +
                    "code='" + code + '\'' +
                    ", product='" + product + '\'' +
                    ", addrApi='" + addrApi + '\'' +
                    ", addrRelay='" + addrRelay + '\'' +
                    ", certIgnore=" + certIgnore +
                    ", customName='" + customName + '\'' +
                    ", customSerial='" + customSerial + '\'' +
                    ", enableRandomUUID=" + enableRandomUUID +
                    ", enableSystemSetting=" + enableSystemSetting +
                    ", enableCheckAddon=" + enableCheckAddon +
                    ", disableCheckSrs=" + disableCheckSrs +
                    ", defaultLanguage='" + defaultLanguage + '\'' +
                    ", customTokenRule=" + customTokenRule +
                    '}';
        }

        /**
         * build() therefore throws IllegalArgumentException when no code, or an empty one, was
         * set.
         */
        private CodeInfo(CodeInfoBuilder builder) {
            this.code = builder.code;
            this.product = builder.product;
            this.addrApi = builder.addrApi;
            this.addrRelay = builder.addrRelay;
            this.certIgnore = builder.certIgnore;
            this.customName = builder.customName;
            this.customSerial = builder.customSerial;
            this.enableRandomUUID = builder.enableRandomUUID;
            this.enableSystemSetting = builder.enableSystemSetting;
            this.enableCheckAddon = builder.enableCheckAddon;
            this.disableCheckSrs = builder.disableCheckSrs;
            this.defaultLanguage = builder.defaultLanguage;
            this.customTokenRule = builder.customTokenRule;
            this.infraGen = builder.infraGen;
            this.verifyCode = builder.verifyCode;
            this.pushNotification = builder.pushNotification;
            // validity check
            if (!isValid()) throw new IllegalArgumentException("Invalid Deploy config arguments");
        }

        /**
         * Fields start unset (null, false or 0); build() can be called repeatedly and returns a
         * new CodeInfo each time.
         */
        public static class CodeInfoBuilder implements CodeInfoBuildable {
            // Required
            private String code;
            private String product;
            private String addrApi;
            private String addrRelay;
            private boolean certIgnore;
            private String customName;
            private String customSerial;
            private Boolean enableRandomUUID;
            private Boolean enableSystemSetting;
            private Boolean enableCheckAddon;
            private Boolean disableCheckSrs;
            private String defaultLanguage;
            private int customTokenRule;
            private Integer infraGen;
            private String verifyCode;
            private int pushNotification;

            public CodeInfoBuilder setProduct(String product) {
                this.product = product;
                return this;
            }

            public CodeInfoBuilder setEnableRandomUUID(Boolean enableRandomUUID) {
                this.enableRandomUUID = enableRandomUUID;
                return this;
            }

            public CodeInfoBuilder setEnableSystemSetting(Boolean enableSystemSetting) {
                this.enableSystemSetting = enableSystemSetting;
                return this;
            }

            @Override
            public CodeInfo build() {
                return new CodeInfo(this);
            }

            public CodeInfoBuilder setCertIgnore(boolean certIgnore) {
                this.certIgnore = certIgnore;
                return this;
            }

            public CodeInfoBuilder setEnableCheckAddon(Boolean enableCheckAddon) {
                this.enableCheckAddon = enableCheckAddon;
                return this;
            }

            public CodeInfoBuilder setDisableCheckSrs(Boolean disableCheckSrs) {
                this.disableCheckSrs = disableCheckSrs;
                return this;
            }

            public CodeInfoBuilder setCode(String code) {
                this.code = code;
                return this;
            }

            public CodeInfoBuilder setCustomName(String customName) {
                this.customName = customName;
                return this;
            }

            public CodeInfoBuilder setCustomSerial(String customSerial) {
                this.customSerial = customSerial;
                return this;
            }

            public CodeInfoBuilder setCustomTokenRule(int customTokenRule) {
                this.customTokenRule = customTokenRule;
                return this;
            }

            public CodeInfoBuilder setDefaultLanguage(String defaultLanguage) {
                this.defaultLanguage = defaultLanguage;
                return this;
            }

            public CodeInfoBuilder setAddrApi(String addrApi) {
                this.addrApi = addrApi;
                return this;
            }

            public CodeInfoBuilder setAddrRelay(String addrRelay) {
                this.addrRelay = addrRelay;
                return this;
            }

            public CodeInfoBuilder setInfraGen(Integer infraGen) {
                this.infraGen = infraGen;
                return this;
            }

            public CodeInfoBuilder setVerifyCode(String verifyCode) {
                this.verifyCode = verifyCode;
                return this;
            }

            public CodeInfoBuilder setPushNotification(int pushNotification) {
                this.pushNotification = pushNotification;
                return this;
            }

            /**
             * Used by toBuilder to copy every field, including verifyCode and pushNotification, so
             * a changed copy can be built.
             */
            private CodeInfoBuilder(@NonNull CodeInfo codeInfo) {
                code = codeInfo.code;
                product = codeInfo.product;
                addrApi = codeInfo.addrApi;
                addrRelay = codeInfo.addrRelay;
                certIgnore = codeInfo.certIgnore;
                customName = codeInfo.customName;
                customSerial = codeInfo.customSerial;
                enableRandomUUID = codeInfo.enableRandomUUID;
                enableSystemSetting = codeInfo.enableSystemSetting;
                enableCheckAddon = codeInfo.enableCheckAddon;
                disableCheckSrs = codeInfo.disableCheckSrs;
                defaultLanguage = codeInfo.defaultLanguage;
                customTokenRule = codeInfo.customTokenRule;
                infraGen = codeInfo.infraGen;
                verifyCode = codeInfo.verifyCode;
                pushNotification = codeInfo.pushNotification;
            }

            public CodeInfoBuilder() {
            }
        }

        public interface CodeInfoBuildable {
            CodeInfo build();
        }
    }

    /**
     * Mutable team record; equals and hashCode cover all four fields, so changing a field after it
     * is used as a key changes its hash.
     */
    public static final class TeamInfo {
        public int id;
        public String code;
        public String name;
        public String owner;

        public boolean isValid() {
            // Needs a non-zero id and at least one non-null text field. For example, id 5 with all
            // strings null is invalid, and id 0 with a name is invalid too.
            return id != 0 && (code != null || name != null|| owner != null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || TeamInfo.class != o.getClass()) return false;
            TeamInfo teamInfo = (TeamInfo) o;
            return id == teamInfo.id
                    && Objects.equals(code, teamInfo.code)
                    && Objects.equals(name, teamInfo.name)
                    && Objects.equals(owner, teamInfo.owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, code, name, owner);
        }

        @NonNull
        @Override
        public String toString() {
            return "TeamInfo{" +
                    "id=" + id +
                    ", code='" + code + '\'' +
                    ", name='" + name + '\'' +
                    ", owner='" + owner + '\'' +
                    '}';
        }
    }

    /**
     * The save methods get the calling client, while loads take none; clear is called on a fresh
     * deploy, on a redeploy's finish, and on reset.
     */
    public interface DeployStorage {
        CodeInfo loadDeployInfo();

        void saveDeployInfo(DeployClient client, CodeInfo info);

        TeamInfo loadTeamInfo();

        void saveTeamInfo(DeployClient client, TeamInfo teamInfo);

        String loadCode();

        void saveCode(DeployClient client, String code);

        void clear();
    }
}
