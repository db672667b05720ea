/*
 * Drives enrolment with a deploy code. lookupGlobal resolves a region from the code's suffix and
 * writes that region's addresses into the shared AccountInfo. startDeploy rebuilds the
 * FulongContext from that account and runs a DeployTask, and confirmCode parses deploy JSON and
 * asks the callback to log in. Results flow back only through the DeployerCallback, which is used
 * without a null check, so setCallback must run before any operation. The account object is
 * changed in place, so what the region lookup writes is what startDeploy and the success result
 * later read.
 */
package com.galsario.streamer.portal;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UnlinkSrsApi;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.fulong.tracking.FulongTracking;
import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.security.TrustStoreManager;

import util2.StringUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployController implements DeployClient.Deployer {
    private final Logger log = LoggerFactory.getLogger("ST-SRS");
    private final AccountInfo account;
    /**
     * Deploy code info as given. On success it is returned unchanged for non-enterprise accounts,
     * or copied with the account's addresses for enterprise ones.
     */
    private final DeployClient.CodeInfo deployInfo;
    private DeployClient.Deployer.DeployerCallback callback;
    private FulongContext fulongContext;
    /**
     * The task now running. startDeploy replaces it and cancel clears it, and each first detaches
     * the listener so a late result from the old task never reaches the callback.
     */
    private DeployTask deployTask;
    private GlobalLookup globalLookup;
    private TrustStoreManager trustStore;
    /**
     * When set, lookupGlobal refuses any region other than US.
     */
    private boolean loginRmm;

    public DeployController(AccountInfo account, DeployClient.CodeInfo deployInfo) {
        this.account = account;
        this.deployInfo = deployInfo;
    }

    /**
     * Static and non-final, so task construction can be replaced, for example in tests. It is
     * shared by every controller instance.
     */
    static DeployTaskFactory taskFactory = new DeployTaskFactory();

    /**
     * Receives DeployTask completion. Intermediate reports with isFinished false are ignored.
     */
    private final FulongTask.TaskCallback taskListener = new FulongTask.TaskCallback() {
        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            if (!isFinished) return;

            // Result code 2 is taken as the success path. Every other code is translated by
            // DeployResult.fromDeployError, together with the task's result object and server
            // certificates.
            if (2 == resultCode) {
                DeployTask cast = (DeployTask)task;
                FulongDeployJson deployJson = cast.getDeployJson();
                log.trace("deployJson:{}", deployJson);
                // A null deploy JSON only logs and returns, so the caller gets no result in this
                // case.
                if (deployJson == null) {
                    log.error("Failed to parse deploy result");
                    return;
                }

                if (cast.getDeployJson().getDeploymentSettings() != null) {
                    if (deployJson.getDeploymentSettings().getInfraGenStatus() != null) {
                        GlobalLookup lookup = globalLookup;
                    }
                }

                // Custom HTTP headers from the deployment settings are applied to the shared
                // context, so later requests made with it carry them.
                if (cast.getDeployJson().getDeploymentSettings() != null) {
                    fulongContext.setCustomHttpHeader(
                            deployJson.getDeploymentSettings().getCustomHttpHeader()
                    );
                }

                FulongTeamsJson teamJson = cast.getTeamJson();
                // teamJson stays null when the deploy reply had no team code, because DeployTask
                // then never sends the team request. This case also ends without a callback.
                if (teamJson == null || teamJson.getBusinessTeam() == null) {
                    log.error("Failed to parse deploy team result");
                    return;
                }

                DeployClient.TeamInfo teamInfo = new DeployClient.TeamInfo();
                teamInfo.code = deployJson.getTeamCode();
                teamInfo.name = teamJson.getBusinessTeam().getName();
                teamInfo.owner = teamJson.getBusinessTeam().getOwner();
                teamInfo.id = teamJson.getBusinessTeam().getId();

                DeployClient.CodeInfo deployInfo;
                // Enterprise accounts get a copy of the deploy info carrying the API and relay
                // addresses that onRegionLookup wrote into the account.
                if (account.isEnterprise()) {
                    deployInfo = DeployController.this.deployInfo.toBuilder()
                            .setAddrApi(account.address)
                            .setAddrRelay(account.addressRelay)
                            .build();

                } else {
                    deployInfo = DeployController.this.deployInfo;
                }
                // The parsed deploy reply is serialized back to JSON as the result's data. This is
                // the same FulongDeployJson form that confirmCode parses.
                final String jsdump = new Gson().toJson(deployJson);
                callback.onResult(DeployResult.success(jsdump, teamInfo, deployInfo));
            } else {
                callback.onResult(DeployResult.fromDeployError(resultCode,
                        task.getResultObject(), task.getCertificates(), account.ignoreCert, account.address));
            }
        }
    };

    /**
     * Sends an unlink request with the session token when the context holds an access token. It is
     * started without a listener, so its outcome is neither awaited nor checked.
     */
    private void startAccountTask() {
        log.trace("");

        if (fulongContext != null && fulongContext.getAccessToken() != null) {
            UnlinkSrsApi api = new UnlinkSrsApi(fulongContext, fulongContext.getSessionToken());
            ResponseCapturingTask unlinkTask = new ResponseCapturingTask(fulongContext, api);
            unlinkTask.start();
        }
    }

    static class DeployTaskFactory {
        public DeployTask createTask(FulongContext fulongContext, String deployCode) {
            return new DeployTask(fulongContext, deployCode);
        }
    }

    /**
     * Handles the GlobalLookup answer. A non-empty list means success, and only its first entry is
     * used.
     */
    private void onRegionLookup(List<Fqdn> list, Object extraInfo) {
        log.trace("list:{}, extra info: {}", list, extraInfo);

        if (list != null && list.size() > 0) {
            Fqdn fqdn = list.get(0);
            log.info("Region:<{}> deploy", fqdn.getRegionCode());
            // Written into the shared account so that updateAccountConfig and the enterprise
            // branch of the task listener pick up this region's addresses.
            DeployController.this.account.address = fqdn.getApi();
            DeployController.this.account.addressRelay = fqdn.getApiRelay();
            DeployController.this.account.region = fqdn.getRegionCode();
            DeployController.this.account.addressPremium = fqdn.getApiPremium();

            // Tracking endpoints are optional, and each passes through StringUtils.decode before
            // use. A failure to apply one is only logged, so the region result is still reported.
            if (!TextUtils.isEmpty(fqdn.getTrackingApi())) {
                log.info("TrackingApi:{}", StringUtils.decode(fqdn.getTrackingApi()));
                try {
                    FulongTracking.getInstance().setApiUrl(StringUtils.decode(fqdn.getTrackingApi()));
                } catch (Exception e) {
                    log.warn("Failed to apply tracking api - {}", e.getMessage());
                }
            }

            if (!TextUtils.isEmpty(fqdn.getTrackingCas())) {
                log.info("TrackingCas:{}", StringUtils.decode(fqdn.getTrackingCas()));
                try {
                    RemoteTracking.getInstance().getTracker().setCasUrl(StringUtils.decode(fqdn.getTrackingCas()).toString());
                } catch (Exception e) {
                    log.warn("Failed to apply tracking cas - {}", e.getMessage());
                }
            }

            callback.onResult(new DeployResult(DeployResult.RESULT_REGION_FOUND));
        } else {
            // With a null or empty list, extraInfo must be a PortalLookupClient.LookupError. Its
            // code is mapped by DeployResult.fromLookupError, and the reported address comes from
            // the error, not from the account.
            PortalLookupClient.LookupError error = (PortalLookupClient.LookupError) extraInfo;
            int resultCode = error.result;
            com.galsario.streamer.portal.lookup.LookupError errCode = error.error;
            DeployResult deployResult = DeployResult.fromLookupError(resultCode, errCode, account.ignoreCert, errCode.address);
            callback.onResult(deployResult);
        }

    }

    @Override
    public void startDeploy() {
        log.trace("");

        // Without an address, whether set by onRegionLookup or supplied with the account, the
        // deploy returns with no callback.
        if (TextUtils.isEmpty(account.address)) {
            log.warn("No deploy address");
            return;
        }

        // The template is set on the current context before updateAccountConfig rebuilds it, so
        // setContext must already have supplied a context when a custom name is given.
        if (deployInfo.customName != null && !deployInfo.customName.isEmpty()) {
            String customTemplate = callback.onTemplateRequested(deployInfo.customName);
            fulongContext.setTemplate(customTemplate);
        }

        // Null counts as not disabled, so the capabilities are added unless disableCheckSrs is
        // explicitly true.
        if (deployInfo.disableCheckSrs == null || !deployInfo.disableCheckSrs) {
            PortalCapabilities.CSRS.add(74);
            PortalCapabilities.CSRS.add(7);
        }

        if (deployTask != null) {
            deployTask.setListener(null);
            deployTask.cancel();
        }

        // The context is rebuilt before the task is created, so the task gets the current address,
        // credentials and certificate trust.
        updateAccountConfig();
        deployTask = taskFactory.createTask(fulongContext, deployInfo.code);
        deployTask.startWithListener(taskListener);
    }

    @Override
    public void confirmCode(String deployJson) {
        log.trace("");
        FulongDeployJson deployRC;
        try {
            Gson gson = new Gson();
            deployRC = gson.fromJson(deployJson, FulongDeployJson.class);
        } catch (Exception e) {
            log.warn("Failed to parse deploy settings - {}", e.getMessage());
            return;
        }
        // A parse failure or missing deployment settings ends here with only a log. No callback is
        // made.
        if (deployRC == null || deployRC.getDeploymentSettings() == null) {
            log.warn("Empty deploy response, skip the login");
            return;
        }
        String strTeamCode = deployRC.getTeamCode();
        String strTagId = deployRC.getDeploymentSettings().getTagId() != null
                ? deployRC.getDeploymentSettings().getTagId().getSetting() : null;
        String strAlertProfile = deployRC.getDeploymentSettings().getAlertProfileId() != null
                ? deployRC.getDeploymentSettings().getAlertProfileId().getSetting() : null;

        // Team code and tag id are required. Alert profile and preference policy are optional and
        // are passed on as null when absent.
        if (strTeamCode == null || strTagId == null) {
            log.warn("Empty deploy attribute, skip the login");
            return;
        }

        // Remove previous Account Token
        startAccountTask();

        FulongDeployJson.FulongDeploySettingNode schedulerId = deployRC.getDeploymentSettings().getPreferencePolicyId();
        callback.onLoginRequested(strTagId, strAlertProfile, schedulerId != null ? schedulerId.getSetting() : null);
    }

    @Override
    public void cancel() {
        log.trace("");
        if (deployTask != null) {
            deployTask.setListener(null);
            deployTask.cancel();
            deployTask = null;
        }
        // Every cancel reports result -1, whether or not a task was running.
        callback.onResult(new DeployResult(-1));
    }

    @Override
    public void lookupGlobal() {
        log.trace("");
        String region = "US";
        // The region is whatever follows the first 12 characters of the code. A code of 12
        // characters or fewer keeps the US default, and a 14-character code yields its last two
        // characters.
        if (deployInfo.code.length() > 12) {
            try {
                region = deployInfo.code.substring(12);
            } catch (Exception e) {
                log.warn("Failed to parse region suffix - {}", e.getMessage());
                region = "US";
            }
        }
        log.debug("Deploy with region <{}>", region);

        // With loginRmm set, a non-US region, compared ignoring case, ends with
        // RESULT_REGION_BLOCKED and no lookup is made.
        if (loginRmm && !"US".equalsIgnoreCase(region)) {
            callback.onResult(new DeployResult(DeployResult.RESULT_REGION_BLOCKED));
        } else {
            if (globalLookup == null) {
                throw new UnsupportedOperationException("No global lookup implementation");
            }

            // The account's infra generation, when present, is pushed into the lookup before clear
            // and the region query. The answer arrives through onRegionLookup.
            if (account.infraGen != null) {
                globalLookup.setInfraGen(account.infraGen);
            }

            globalLookup.clear();
            globalLookup.lookupRegion(region, (list, extraInfo) -> onRegionLookup(list, extraInfo));
        }
    }

    @VisibleForTesting
    public void updateAccountConfig() {
        // The context is marked untrusted unless a trust store exists and holds an alias for the
        // account address. A stored alias for that address gives setCertUntrusted(false), while no
        // trust store leaves it true.
        boolean containsCertificate = false;
        // Without a trust store (a deploy that ignores the certificate) nothing is held.
        if (account.ignoreCert || trustStore != null)
            containsCertificate =  trustStore != null && trustStore.containsAlias(TrustStoreManager.getAliasFromUrl(account.address));

        // A new context is built from the previous one, which may be null, with the address after
        // StringUtils.decode and the account credentials. It replaces fulongContext for all later
        // calls.
        fulongContext = (new FulongContext.FulongClientBuilder(fulongContext))
                .setApiUrl(StringUtils.decode(account.address))
                .setCredentials(account.username, account.accountCode)
                .setCertUntrusted(!containsCertificate)
                .build();
    }

    @VisibleForTesting
    public FulongContext getContext() { return fulongContext; }

    /**
     * Each setter only stores its value and returns this for chaining. globalLookup is needed by
     * lookupGlobal, and callback by every operation.
     */
    public DeployController setCallback(DeployerCallback callback) {
        this.callback = callback;
        return this;
    }

    public DeployController setContext(FulongContext context) {
        this.fulongContext = context;
        return this;
    }

    public DeployController setGlobalLookup(GlobalLookup lookup) {
        this.globalLookup = lookup;
        return this;
    }

    public DeployController setLoginRmm(boolean login) {
        this.loginRmm = login;
        return this;
    }

    public DeployController setTrustStore(TrustStoreManager trustStore) {
        this.trustStore = trustStore;
        return this;
    }
}
