/*
 * Raises an alert for each app that is uninstalled by listening for package-removed broadcasts.
 * bind registers the receiver and onReset unregisters it. The receiver skips removals that are
 * part of an update and posts the work to the given looper. There an AlertEvent carrying the
 * package name as its description is saved.
 */
package com.galsario.streamer.alert.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.streamer.alert.AlertEvent;
import com.galsario.streamer.alert.AlertRepository;
import com.galsario.streamer.alert.AlertRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageRemovedChecker extends AlertRule {

    private static final Logger LOG  = LoggerFactory.getLogger("ST-Alert");

    private final Context         context;
    private final AlertRepository repository;

    private String                alertId;
    private Handler               handler;

    public PackageRemovedChecker(Context context, AlertRepository repository, Looper looper) {
        this.context = context;
        this.repository = repository;
        this.handler = new Handler(looper);
    }

    @Override
    protected String getType() {
        return "sw_removed";
    }

    @Override
    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        super.bind(profileId, alertId, item);
        LOG.trace("");
        try {
            this.alertId = alertId;
            // These broadcasts carry a package: URI, and a filter without a matching data scheme
            // would not match them.
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addDataScheme("package");
            context.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            LOG.warn("start remove package alert failed!");
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        LOG.trace("");
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("");
            // EXTRA_REPLACING is true when the removal is part of an update, so only real
            // uninstalls raise an alert. A broadcast with no data URI is dropped here, before
            // getData is dereferenced later.
            if (intent != null && intent.getData() != null
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                handler.post(() -> notifyPackageRemoved(intent));
            }
        }

        private void notifyPackageRemoved(Intent intent) {
            // The scheme-specific part strips the scheme, so package:com.example.app yields
            // com.example.app.
            final String packageName = intent.getData().getSchemeSpecificPart();
            LOG.debug("package is removed:{}", packageName);
            final AlertEvent event = new AlertEvent(profileId, alertId, getType());
            event.setDesc(packageName);
            repository.saveEvent(event);
        }
    };
}
