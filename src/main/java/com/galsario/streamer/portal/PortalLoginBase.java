/*
 * Drives one portal login through a small state machine. login() records the account and moves to
 * ST_LOGGING, then either verifies an enterprise account at once or runs a region lookup that
 * rewrites the account's addresses before verifying. startVerify builds a FulongContext from the
 * account in prepareSession and starts a LoginTask. The task's shared listener sets the final
 * state and reports through the LoginCallback, attaching an AuthInfo assembled by buildAuthInfo.
 * The state field gates repeated login and stop calls, and subclasses change the flow by
 * overriding startVerify, prepareSession, login, stop and getAuthType.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galsario.fulong.Capability;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongBackendInfoJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.tracking.FulongTracking;
import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.streamer.utils.RandomStringGenerator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util2.StringUtils;

public class PortalLoginBase {
    protected final Logger log = LoggerFactory.getLogger("ST-SRS");

    public enum LoginState {
        ST_UNINIT,
        ST_LOGGING,
        ST_LOGGED,
        ST_FAILED,
        ST_STOPPING,
        ST_STOPPED
    }

    /**
     * Starts at ST_UNINIT; login is refused while ST_LOGGED, ST_LOGGING or ST_STOPPING, so a new
     * attempt needs ST_UNINIT, ST_FAILED or ST_STOPPED.
     */
    protected LoginState state = LoginState.ST_UNINIT;

    private FulongContext fulongSession;
    /**
     * At most one verify task runs: startVerify cancels and detaches the previous one before
     * replacing it.
     */
    private FulongTask verifyTask;
    protected final LoginCallback callback;
    @Deprecated
    public Context context;
    private GlobalLookup regionLookup;
    /**
     * Eight random characters generated once per instance and reported in every AuthInfo it
     * builds.
     */
    private final String uuid;
    protected boolean autoRegDevice;
    protected boolean autoRegToken;
    /**
     * Set by subclasses; only its code feeds buildAuthInfo, and a team account's own code
     * overrides it.
     */
    protected DeployClient.TeamInfo teamInfo;
    private AccountInfo account;
    /**
     * Null until a successful verify returns backend info; supplies the backend capabilities in
     * AuthInfo.
     */
    private FulongBackendInfoJson backendInfo;
    /**
     * Only grows: it starts with the base set, and setCapability merges further sets in.
     */
    protected final Capability capability = new Capability();
    private TrustStoreManager securityStore;

    public interface LoginCallback {
        void onResult(AuthResult result);

        void onNotifications(List<FulongNotificationJson> notificationList, FulongNotificationJson onceNotification);
    }

    /**
     * Shared listener for the verify task; results of unfinished tasks are ignored. Result code 2
     * is handled as success, 1 (cancelled) moves to ST_STOPPED and any other code to ST_FAILED.
     */
    FulongTask.TaskCallback taskListener = new FulongTask.TaskCallback() {
        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            if (!isFinished) {
                return;
            }

            if (2 == resultCode) {
                // The cast holds because startVerify attaches this listener only to LoginTask
                // instances.
                LoginTask loginTask = (LoginTask) task;
                FulongVerifyJson verifyJson = loginTask.getVerifyJson();

                // Notifications go out before the success result, so the callback sees them first.
                callback.onNotifications(verifyJson != null ? verifyJson.getNotifications() : null, loginTask.getNotification());
                if (verifyJson != null) {
                    setBackendInfo(verifyJson.getBackendInfo());
                }
                // State becomes ST_LOGGED before onResult, so the callback already sees a logged
                // state; buildAuthInfo runs after setBackendInfo, so backend capabilities are
                // included.
                setState(LoginState.ST_LOGGED);
                callback.onResult(AuthResult.fromSession(account, fulongSession, buildAuthInfo()));
            } else {
                // Details are joined with " - " (["a","b"] gives "a - b"); when there are none,
                // the result's summary is used instead.
                StringBuilder errTxt = new StringBuilder();
                for (String msg : task.getResultObject().getDetails()) {
                    if (errTxt.length() > 0) {
                        errTxt.append(" - ");
                    }
                    errTxt.append(msg);
                }

                if (TextUtils.isEmpty(errTxt.toString())) {
                    errTxt.append(task.getResultObject().getSummary());
                }

                // A system-crisis notice comes only with a failed login.
                FulongNotificationJson crisis = ((LoginTask) task).getNotification();
                if (crisis != null) {
                    callback.onNotifications(null, crisis);
                }
                // Result 1 ends in ST_STOPPED and any other failure code in ST_FAILED; both allow
                // a later login.
                setState(1 == resultCode ? LoginState.ST_STOPPED : LoginState.ST_FAILED);
                callback.onResult(AuthResult.fromTaskResult(resultCode, errTxt.toString(),
                        task.getResultObject().getResultCode(), task.getCertificates(), account));
            }
        }
    };

    public PortalLoginBase(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;
        capability.addCapability(PortalCapabilities.BASE);
        uuid = new RandomStringGenerator(8).generate();
    }

    protected void setState(LoginState state) {
        this.state = state;
    }

    public PortalLoginBase setFulongSession(FulongContext fulongContext) {
        this.fulongSession = fulongContext;
        return this;
    }

    public PortalLoginBase setRegionLookup(GlobalLookup regionLookup) {
        this.regionLookup = regionLookup;
        return this;
    }

    public PortalLoginBase setAutoRegDevice(boolean autoRegDevice) {
        this.autoRegDevice = autoRegDevice;
        return this;
    }


    public PortalLoginBase setAutoRegToken(boolean autoRegToken) {
        this.autoRegToken = autoRegToken;
        return this;
    }

    public PortalLoginBase setSecurityStore(TrustStoreManager securityStore) {
        this.securityStore = securityStore;
        return this;
    }

    protected synchronized void startVerify() {
        // The session is rebuilt from the current account first, so address changes made by a
        // region lookup reach the task.
        prepareSession();

        if (verifyTask != null) {
            // Detaching the listener before cancelling keeps a replaced task from reporting a
            // stale result.
            verifyTask.setListener(null);
            verifyTask.cancel();
        }

        verifyTask = new LoginTask(getFulongSession(), true);
        verifyTask.setListener(taskListener);
        verifyTask.start();
    }

    protected synchronized void prepareSession() {
        // Requires an account; login stores it before any path reaches here.
        final AccountInfo accountInfo = account;
        boolean verifyCert = true;

        // Certificate check is skipped when the account ignores certificate errors and the trust store holds the server's alias
        if (accountInfo.ignoreCert && securityStore != null) {
            String alias = TrustStoreManager.getAliasFromUrl(accountInfo.address);
            // Example: with ignoreCert set and the store holding the alias for the account
            // address, verifyCert becomes false; a missing store or alias keeps it true.
            verifyCert = !securityStore.containsAlias(alias);
        }

        // The builder starts from the current session, if any, and its result replaces that
        // session.
        FulongContext.FulongClientBuilder builder = new FulongContext.FulongClientBuilder(getFulongSession())
                .setAddress(StringUtils.sanitize(account.address));
        builder.setCredentials(accountInfo.username, accountInfo.accountCode)
                .setVerifyCert(verifyCert)
                .setCapability(capability);
        if (!TextUtils.isEmpty(accountInfo.addressLog)) {
            builder.setLogAddress(StringUtils.sanitize(accountInfo.addressLog));
        }

        if (account.isEnterprise()) {
            builder.setEnterpriseAddress(account.address);
        }

        fulongSession = builder.build();
    }

    /**
     * Requires an account. The team code comes from teamInfo first and is overwritten by a
     * TeamAccountInfo's code; teamId is set only for team accounts, infraGen only with a lookup
     * client, and backend capabilities only once backendInfo has arrived.
     */
    protected final AuthInfo buildAuthInfo() {
        final AuthInfo.AuthInfoBuilder builder = new AuthInfo.AuthInfoBuilder()
                .setAuthType(getAuthType())
                .setUuid(uuid)
                .setCapability(capability)
                .setTeamCode(teamInfo != null ? teamInfo.code : null)
                .setAddress(account.address)
                .setAddressRelay(account.addressRelay)
                .setAddressPremium(account.addressPremium)
                .setAddressRfe(account.addressRfe)
                .setEnterprise(account.isEnterprise())
                .setAutoRegDevice(autoRegDevice)
                .setAutoRegToken(autoRegToken);

        if (account instanceof TeamAccountInfo) {
            builder.setTeamCode(((TeamAccountInfo) account).teamCode);
            builder.setTeamId(((TeamAccountInfo) account).teamId);
        }

        if (getRegionLookup() != null) {
            builder.setInfraGen(getRegionLookup().getInfraGen());
        }

        if (backendInfo != null) {
            builder.setBeSrsCapability(backendInfo.getSrsCapability())
                    .setBeSrcCapability(backendInfo.getSrcCapability());
        }

        return builder.build();
    }

    /**
     * Default type reported in AuthInfo; the CSRS and SOS subclasses return their own.
     */
    protected PortalClient.PortalAuthType getAuthType() {
        return PortalClient.PortalAuthType.RMM;
    }

    public void login(AccountInfo account) {
        if (isLogged()) {
            log.trace("Already logged");
            return;
        }

        if (isLoggingState()) {
            log.trace("Already in logging state");
            return;
        }

        setAccount(account);
        setState(LoginState.ST_LOGGING);

        if (account.isEnterprise()) {
            startVerify();
        } else {
            // Non-enterprise accounts pass "US" as the default region code to the lookup.
            lookupRegion("US");
        }
    }

    /**
     * ST_STOPPING counts as logging here, so login is refused mid-stop; isLoggingNow below
     * excludes it.
     */
    protected boolean isLoggingState() {
        return state == LoginState.ST_LOGGING ||
                state == LoginState.ST_STOPPING;
    }

    protected boolean isLogged() {
        return state == LoginState.ST_LOGGED;
    }

    /**
     * Used by the lookup callback to drop a result that arrives after stop or after a failure.
     */
    protected boolean isLoggingNow() {
        return state == LoginState.ST_LOGGING;
    }

    protected synchronized void lookupRegion(final String defaultRegionCode) {
        final GlobalLookup regionListClient = getRegionLookup();

        if(regionListClient != null) {
            regionListClient.lookupRegion(defaultRegionCode, new GlobalLookup.LookupCallback() {
                @Override
                public void onResult(@Nullable List<Fqdn> list, Object extra) {
                    log.trace("list:{}", list);
                    if (!isLoggingNow()) {
                        return;
                    }
                    if (list != null && !list.isEmpty()) {
                        // Only the first entry is used, and its addresses overwrite the stored
                        // account object in place.
                        Fqdn fqdn = list.get(0);
                        log.info("Region:<{}> refresh", fqdn.getRegionCode());
                        AccountInfo account = getAccount();
                        account.address = fqdn.getApi();
                        account.addressRelay = fqdn.getApiRelay();
                        account.addressPremium = fqdn.getApiPremium();
                        account.region = fqdn.getRegionCode();

                        if(!TextUtils.isEmpty(fqdn.getTrackingApi())) {
                            log.info("TrackingApi:{}", StringUtils.sanitize(fqdn.getTrackingApi()));
                            // Tracking setup failures are logged and don't stop the login.
                            try {
                                FulongTracking.getInstance()
                                        .setApi(StringUtils.sanitize(fqdn.getTrackingApi()));
                            } catch (Exception e) {
                                log.warn("Failed to apply tracking api - {}", e.getMessage());
                            }
                        }

                        if(!TextUtils.isEmpty(fqdn.getTrackingCas())) {
                            log.info("TrackingCas:{}", StringUtils.sanitize(fqdn.getTrackingCas()));
                            try {
                                RemoteTracking.getInstance().getTracker()
                                        .setCas(StringUtils.sanitize(fqdn.getTrackingCas()).toString());
                            } catch (Exception e) {
                                log.warn("Failed to apply tracking cas - {}", e.getMessage());
                            }
                        }
                        startVerify();
                    } else {
                        setState(LoginState.ST_FAILED);
                        // An empty or null list means failure, and extra is then expected to carry
                        // a LookupError with the result code and error.
                        PortalLookupClient.LookupError lookupError = (PortalLookupClient.LookupError) extra;
                        callback.onResult(AuthResult.fromLookupResult(lookupError.result, lookupError.error, getAccount()));
                    }
                }
            });
        } else {
            // Without a lookup client, the account's stored address is used as is.
            log.info("Skip global lookup");
            startVerify();
        }
    }

    protected synchronized FulongContext getFulongSession() {
        return fulongSession;
    }

    public GlobalLookup getRegionLookup() {
        return regionLookup;
    }

    /**
     * Only a logged or logging instance moves through ST_STOPPING to ST_STOPPED; in any other
     * state stop does nothing. A lookup result arriving later is then dropped because isLoggingNow
     * is false.
     */
    public synchronized void stop() {
        log.trace("+");
        if (isLogged() || isLoggingNow()) {
            setState(LoginState.ST_STOPPING);
            if (verifyTask != null) {
                verifyTask.cancel();
            }

            setState(LoginState.ST_STOPPED);
        }

        log.trace("-");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A logged session was passed to the callback in the success result and is left running;
        // otherwise its client is shut down when this object is collected.
        if (!isLogged() && fulongSession != null) {
            // Make sure client release resource
            fulongSession.getClient().shutdown();
        }
    }

    protected final AccountInfo getAccount() {
        return this.account;
    }

    protected final void setAccount(AccountInfo accountInfo) {
        this.account = accountInfo;
    }

    protected final PortalLoginBase setBackendInfo(FulongBackendInfoJson backendInfo) {
        this.backendInfo = backendInfo;
        return this;
    }

    protected final void setServerAddress(String address) {
        // Requires a session, so prepareSession must have run first.
        fulongSession.updateServerAddress(StringUtils.sanitize(address));
    }

    public PortalLoginBase setCapability(Capability capability) {
        // Null is ignored; sets are merged into the existing capability and never replace it.
        if (capability != null) {
            this.capability.addCapability(capability);
        }
        return this;
    }
}
