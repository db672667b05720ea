/*
 * Handles the boot-completed broadcast by starting StreamerService, but only if a stored
 * preference is on and the app's DeployClient reports that it is registered. In every other case
 * it logs the reason and does nothing.
 */
package com.galsario.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.preference.StreamerPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {
  private final static Logger LOG = LoggerFactory.getLogger("ST-SRS");

  @Override
  public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Calling equalsIgnoreCase on the constant lets a null action fall through, and other
      // actions are ignored.
      if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {
          StreamerPreferences prefs = new StreamerPreferences(context.getApplicationContext());
          // The gate is isWatermarkEnabled(): when it returns false, nothing starts whatever the
          // deploy state.
          if (!prefs.isWatermarkEnabled()) {
              LOG.info("Receive BOOT_COMPLETED but not allow auto start server");
              return;
          }
          StreamerApp streamerApp = (StreamerApp)context.getApplicationContext();
          DeployClient portalMgr = streamerApp.getDeployClient();
          // A missing client is treated the same as an unregistered one.
          if (portalMgr != null && portalMgr.isRegistered()) {
              LOG.info("Receive BOOT_COMPLETED and auto start server");
              StreamerService.startRunService(context);
          } else {
              LOG.info("Receive BOOT_COMPLETED but not deployed");
          }
      }
  }
}
