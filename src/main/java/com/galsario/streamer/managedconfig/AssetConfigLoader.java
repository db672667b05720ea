package com.galsario.streamer.managedconfig;

import android.text.TextUtils;

import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.JsonDeployConfigSource;
import com.galsario.streamer.service.StreamerSettings;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys with the configuration shipped in the app's assets (config.deploy.json: deploy code,
 * gateway and relay), the same way an MDM deploy does.
 */
public class AssetConfigLoader {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private InputStream input;
    private DeployClient deployClient;
    private StreamerSettings settings;

    /** The JSON to read; the caller keeps and closes the stream. */
    public AssetConfigLoader setInput(InputStream input) {
        this.input = input;
        return this;
    }

    public AssetConfigLoader setDeployClient(DeployClient deployClient) {
        this.deployClient = deployClient;
        return this;
    }

    /** Where the MDM account the deploy runs with comes from. */
    public AssetConfigLoader setSettings(StreamerSettings settings) {
        this.settings = settings;
        return this;
    }

    /**
     * Nothing happens when the JSON holds no usable configuration; the deploy client skips a code
     * and server it already holds.
     */
    public void load() {
        DeployClient.CodeInfo codeInfo = new JsonDeployConfigSource(input).build();
        if (codeInfo == null || TextUtils.isEmpty(codeInfo.code)) {
            logger.info("Asset config without deploy code");
            return;
        }

        AccountInfo accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.MDM);
        if (!TextUtils.isEmpty(codeInfo.addrApi)) {
            accountInfo.address = codeInfo.addrApi;
            accountInfo.addressRelay = codeInfo.addrRelay;
            accountInfo.setIgnoreCert(codeInfo.certIgnore);
        }
        accountInfo.infraGen = codeInfo.infraGen;
        logger.info("Asset config deploy <{}> on server:<{}>", codeInfo.code, codeInfo.addrApi);
        deployClient.deployWithMethod(accountInfo, codeInfo, true, DeployClient.DeployMethod.APP_CONFIG);
    }
}
