/*
 * Handles two broadcasts sent to the streamer app from outside. A run request, under either the
 * platform ACTION_RUN or the app's own run action, starts the streamer service only when the
 * application's deploy client exists and reports itself registered. A deploy request turns the
 * intent extras into deploy code info. It lays that info's server and relay addresses over the
 * account loaded for MDM management mode, then hands both to the deploy client as an intent-driven
 * deploy.
 */
package com.galsario.streamer.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.service.StreamerSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceRunBroadcastReceiver extends BroadcastReceiver {

    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private static final String RUN_ACTION = "com.galsario.streamer.api.RUN";
    private static final String DEPLOY_ACTION = "com.galsario.streamer.api.DEPLOY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is ignored, as is any action the switch below does not match.
        if (intent == null) return;
        if (intent.getAction() == null) return;

        switch (intent.getAction()) {
            case android.content.Intent.ACTION_RUN:
            case RUN_ACTION: {
                StreamerApp app = (StreamerApp) context.getApplicationContext();
                DeployClient portal = app.getDeployClient();

                // With no deploy client, or before registration, the run request is only logged
                // and nothing is started.
                if (portal != null && portal.isRegistered()) {
                    logger.info("ACTION_RUN Force start streamer service");
                    StreamerService.startRunService(context);
                } else {
                    logger.info("Receive ACTION_RUN but not deployed");
                }

                break;
            }
            case DEPLOY_ACTION: {
                logger.info("ACTION_DEPLOY Force deploy streamer service");
                StreamerApp app = (StreamerApp) context.getApplicationContext();
                BundleDeployConfigSource deployConfigSource = new BundleDeployConfigSource(intent.getExtras());
                DeployClient.CodeInfo codeInfo = deployConfigSource.build();
                // When build() returns null, the deploy request ends after the log line above.
                if (null != codeInfo) {
                    AccountInfo accountInfo = app.getServiceSettings()
                            .loadAccount(StreamerSettings.ManagementMode.MDM);
                    // The certificate-ignore flag is applied only together with a non-empty API
                    // address; with an empty address the account keeps both its loaded address and
                    // its certificate setting.
                    if (!TextUtils.isEmpty(codeInfo.addrApi)) {
                        accountInfo.address = codeInfo.addrApi;
                        accountInfo.setIgnoreCert(codeInfo.certIgnore);
                    }
                    if (!TextUtils.isEmpty(codeInfo.addrRelay))
                        accountInfo.addressRelay = codeInfo.addrRelay;

                    // The edited account is only passed on through deployWithMethod; if the deploy
                    // client is null, nothing here stores the changes.
                    DeployClient portal = app.getDeployClient();
                    if (portal != null) {
                        logger.info("Broadcast receiver deploy <{}> on server:<{}> relay:<{}> {}",
                                codeInfo.code,
                                codeInfo.addrApi,
                                codeInfo.addrRelay,
                                codeInfo.certIgnore ? "without certificate verify" : "");
                        portal.deployWithMethod(accountInfo, codeInfo, true,
                                DeployClient.DeployMethod.INTENT);
                    }
                }
                break;
            }
        }
    }
}
