package com.galsario.streamer.managedconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.update.UpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provider.Provider;

/**
 * Managed configuration (app restrictions an MDM pushes): deploys with the code and server the
 * restrictions carry, and again each time the MDM changes them, then has the service restart with
 * the new configuration.
 */
public class RestrictionsReceiver extends BroadcastReceiver {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final RestrictionsManager restrictionsManager;
    private final DeployClient deployClient;
    private final StreamerSettings settings;
    private Provider<UpdateManager> updaterProvider;

    public RestrictionsReceiver(Context context, RestrictionsManager restrictionsManager,
                                DeployClient deployClient, StreamerSettings settings) {
        this.context = context;
        this.restrictionsManager = restrictionsManager;
        this.deployClient = deployClient;
        this.settings = settings;
    }

    /**
     * Gives the add-on updater the restrictions' check-addon flag goes to.
     */
    public void setUpdaterProvider(Provider<UpdateManager> updaterProvider) {
        this.updaterProvider = updaterProvider;
    }

    public String getAction() {
        return Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED;
    }

    public boolean hasRestrictions() {
        Bundle restrictions = getRestrictions();
        return restrictions != null && !restrictions.isEmpty();
    }

    /**
     * Deploys with the restrictions' deploy code (nothing happens without one; the deploy client
     * skips a code and server it already holds).
     */
    public void applyRestrictions(boolean autoLogin) {
        DeployClient.CodeInfo codeInfo = new BundleDeployConfigSource(getRestrictions()).build();
        if (codeInfo == null) {
            logger.info("App restrictions without deploy code");
            return;
        }

        if (codeInfo.enableCheckAddon != null && updaterProvider != null) {
            UpdateManager updater = updaterProvider.get();
            if (updater != null) {
                updater.setEnabled(codeInfo.enableCheckAddon);
            }
        }

        AccountInfo accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.MDM);
        if (!TextUtils.isEmpty(codeInfo.addrApi)) {
            accountInfo.address = codeInfo.addrApi;
            accountInfo.setIgnoreCert(codeInfo.certIgnore);
        }
        if (!TextUtils.isEmpty(codeInfo.addrRelay)) {
            accountInfo.addressRelay = codeInfo.addrRelay;
        }
        logger.info("App restrictions deploy <{}> on server:<{}> relay:<{}>", codeInfo.code, codeInfo.addrApi, codeInfo.addrRelay);
        deployClient.deployWithMethod(accountInfo, codeInfo, autoLogin, DeployClient.DeployMethod.APP_CONFIG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!getAction().equals(intent.getAction())) return;
        logger.info("App restrictions changed");
        applyRestrictions(true);
        StreamerService.sendAppConfigChange(context);
    }

    private Bundle getRestrictions() {
        return restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
    }
}
