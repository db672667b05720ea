/*
 * Runs an SOS portal login, replacing the base verify with a VerifyTask and its own listener.
 * login() reports an AuthResult with code 102 straight away. It then takes a region from the
 * account, else from the lookup client's current region, else waits for the lookup client to call
 * back. The callback rewrites the account's addresses and starts verify if the login is still in
 * progress. On success, backend info may switch the log server address, and auto-registration is
 * forced on when the backend's SRS capabilities lack 75.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.tracking.FulongTracking;
import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;

import java.util.List;

import util2.StringUtils;

public class SosPortalLogin extends PortalLoginBase {

    /**
     * Must be set before verify starts; a non-empty value becomes teamInfo's code in startVerify.
     */
    private String teamCode;
    private VerifyTask sosVerifyTask;

    public SosPortalLogin(Context context, LoginCallback callback, int deviceType) {
        super(context, callback);
        // Device type 13 uses the legacy capability set
        if (deviceType == 13) {
            setCapability(PortalCapabilities.LEGACY);
        } else {
            setCapability(PortalCapabilities.SOS);
        }
    }

    FulongTask.TaskCallback sosListener = new FulongTask.TaskCallback() {
        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            log.trace("task:{} resultCode:{} isFinished:{}", task, resultCode, isFinished);
            if (!isFinished) {
                return;
            }

            if (2 == resultCode) {
                // Only VerifyTask results are handled; a success from any other task type changes
                // nothing.
                if(task instanceof VerifyTask) {
                    VerifyTask verifyTask = (VerifyTask) task;
                    FulongVerifyJson verifyJson = verifyTask.getVerifyJson();

                    callback.onNotifications(verifyJson != null ? verifyJson.getNotifications() : null, verifyTask.getNotification());

                    boolean srsEnabled = false;

                    if(verifyJson != null && verifyJson.getBackendInfo() != null) {
                        setBackendInfo(verifyJson.getBackendInfo());
                        // SRS counts as enabled only when the backend info's SRS capabilities
                        // include 75.
                        srsEnabled = verifyJson.getBackendInfo().getSrsCapability().has(75);

                        // An on-prem log FQDN, when present, replaces the session's server
                        // address.
                        if(verifyJson.getBackendInfo().getOnPremFqdns() != null) {
                            setServerAddress(verifyJson.getBackendInfo().getOnPremFqdns().getLog());
                        }
                    }

                    setState(LoginState.ST_LOGGED);

                    // Example: with SRS disabled, both flags become true whatever was configured;
                    // with SRS enabled, they keep the configured values. The change stays on the
                    // instance for later logins, and it is made before buildAuthInfo so it shows
                    // in the result.
                    autoRegDevice = autoRegDevice || !srsEnabled;
                    autoRegToken = autoRegToken || !srsEnabled;
                    callback.onResult(AuthResult.fromSession(getAccount(), getFulongSession(), buildAuthInfo()));
                }
            } else {
                // Error text is just the details joined with " - ", and it is empty when there are
                // none; no summary fallback or crisis notice is used here.
                StringBuilder errTxt = new StringBuilder();
                for (String msg : task.getResultObject().getDetails()) {
                    if (errTxt.length() > 0) {
                        errTxt.append(" - ");
                    }
                    errTxt.append(msg);
                }
                setState(1 == resultCode ? LoginState.ST_STOPPED : LoginState.ST_FAILED);
                callback.onResult(AuthResult.fromTaskResult(resultCode, errTxt.toString(), task.getResultObject().getResultCode(),
                        task.getCertificates(), getAccount()));
            }
        }
    };

    private void startSosVerify() {
        // The previous task's listener is removed before cancelling, so it can't report over the
        // new one.
        if (sosVerifyTask != null) {
            sosVerifyTask.setListener(null);
            sosVerifyTask.cancel();
        }

        sosVerifyTask = new VerifyTask(getFulongSession());
        sosVerifyTask.setListener(sosListener);
        sosVerifyTask.start();
    }

    public SosPortalLogin setTeamCode(String teamCode) {
        this.teamCode = teamCode;
        return this;
    }

    @Override
    public synchronized void login(AccountInfo accountInfo) {
        log.trace("account:{}", accountInfo);
        if (isLogged()) {
            log.trace("Already logged");
            return;
        }

        if (isLoggingState()) {
            log.trace("Already in logging state");
            return;
        }

        // The account object is kept by reference, and the lookup callback later rewrites its
        // region and addresses.
        setAccount(accountInfo);

        setState(LoginState.ST_LOGGING);

        // Sent before any lookup or network request, while the state is already ST_LOGGING.
        callback.onResult(new AuthResult(102));

        GlobalLookup regionListClient = getRegionLookup();
        if(regionListClient != null) {
            GlobalLookup.LookupCallback lookupCallback = new GlobalLookup.LookupCallback() {
                @Override
                public void onResult(@Nullable List<Fqdn> list, Object extra) {
                    log.trace("list:{}", list);
                    if(list != null && list.size() > 0) {
                        Fqdn fqdn = list.get(0);
                        log.info("Region:<{}> refresh", fqdn.getRegionCode());
                        AccountInfo info = getAccount();
                        // Unlike the base lookup, addressPremium is left untouched, and the log
                        // address is replaced only by a non-empty value.
                        info.region = fqdn.getRegionCode();
                        info.address = fqdn.getApi();
                        info.addressRelay = fqdn.getApiRelay();

                        if(!TextUtils.isEmpty(fqdn.getLog())) {
                            info.addressLog = fqdn.getLog();
                        }

                        if(!TextUtils.isEmpty(fqdn.getTrackingApi())) {
                            try {
                                FulongTracking.getInstance().setApi(StringUtils.sanitize(fqdn.getTrackingApi()));
                            } catch (Exception e) {
                                log.warn("Failed to apply tracking api - {}", e.getMessage());
                            }
                        }

                        if(!TextUtils.isEmpty(fqdn.getTrackingCas())) {
                            try {
                                RemoteTracking.getInstance().getTracker().
                                        setCas(StringUtils.sanitize(fqdn.getTrackingCas()).toString());
                            } catch (Exception e) {
                                log.warn("Failed to apply tracking cas - {}", e.getMessage());
                            }
                        }

                        // Takes the instance lock so the state check and the verify start can't
                        // interleave with stop or login; isLoggingState also accepts ST_STOPPING.
                        synchronized (SosPortalLogin.this) {
                            if (isLoggingState()) {
                                startVerify();
                            }
                        }
                    } else {
                        // Failure always sets ST_FAILED, and extra must carry a LookupError.
                        PortalLookupClient.LookupError lookupError = (PortalLookupClient.LookupError) extra;
                        setState(LoginState.ST_FAILED);
                        callback.onResult(AuthResult.fromLookupResult(lookupError.result, lookupError.error, getAccount()));

                    }
                }
            };

            String region = accountInfo.region;

            // The region falls back from the account to the lookup client's current region; with
            // neither, the callback is registered to wait for a region instead of starting a
            // lookup.
            if(TextUtils.isEmpty(region)) {
                Fqdn bean = regionListClient.getRegion();
                if (bean != null) {
                    region = bean.getRegionCode();
                }
            }

            if(TextUtils.isEmpty(region)) {
                regionListClient.registerCallback(lookupCallback);
            } else {
                regionListClient.lookupRegion(region, lookupCallback);
            }

        } else {
            log.info("Skip global lookup");
            // Without a lookup client, verify starts right away with the stored address.
            startVerify();
        }
    }

    @Override
    protected synchronized void startVerify() {
        // The session is prepared first, so the VerifyTask runs against one built from the current
        // account.
        prepareSession();

        if (!TextUtils.isEmpty(teamCode)) {
            teamInfo = new DeployClient.TeamInfo();
            teamInfo.code = teamCode;
        }

        startSosVerify();
    }

    @Override
    public synchronized void stop() {
        log.trace("+");
        if (isLogged() || isLoggingNow()) {
            setState(LoginState.ST_STOPPING);
            if (sosVerifyTask != null) {
                sosVerifyTask.cancel();
            }

            setState(LoginState.ST_STOPPED);
        }
        log.trace("-");
    }

    @Override
    protected PortalClient.PortalAuthType getAuthType() {
        return PortalClient.PortalAuthType.SOS;
    }

}
