/*
 * Restarts the streaming service after the app package is replaced, but only when the watermark
 * preference is on and the deploy client is registered. In every other case it only logs.
 */
package com.galsario.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.preference.StreamerPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageReplacedBroadcastReceiver extends BroadcastReceiver {
	private static final Logger LOGGER = LoggerFactory.getLogger("ST-SRS");

	@Override
	public void onReceive(Context context, Intent intent) {
		StreamerPreferences pref = new StreamerPreferences(context.getApplicationContext());
		/*
		 * Auto start StreamerService when updated app
		 */
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(intent.getAction())
				&& pref.isWatermarkEnabled()) {
			DeployClient deployClient = ((StreamerApp) context.getApplicationContext()).getDeployClient();
			if (deployClient != null && deployClient.isRegistered()) {
				LOGGER.info("Receive ACTION_MY_PACKAGE_REPLACED and auto start StreamerService");
				StreamerService.startRunService(context);
			} else {
				LOGGER.info("Receive ACTION_MY_PACKAGE_REPLACED but not deployed");
			}
		}
	}
}
