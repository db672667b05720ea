/*
 * Runs system alert monitoring. The policy and profile are saved to option slots 33 and 34.
 * Starting reporting creates a dedicated handler thread whose looper drives a group of checkers,
 * schedules a periodic network-bound upload worker and registers a local broadcast receiver. On
 * each report broadcast, the receiver submits upload tasks to a cached thread pool when the quota
 * allows and a profile is bound, and submits a profile-solve task in both cases. Checker updates
 * are posted to the alert thread, so startReporting must run before any post. stopReporting resets
 * the checkers on that thread and then quits it.
 */
package com.galsario.streamer.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.alert.checker.CpuAlertChecker;
import com.galsario.streamer.alert.checker.FreeDiskChecker;
import com.galsario.streamer.alert.checker.MemoryChecker;
import com.galsario.streamer.alert.checker.OnlineChecker;
import com.galsario.streamer.alert.checker.PackageAddedChecker;
import com.galsario.streamer.alert.checker.PackageRemovedChecker;
import com.galsario.streamer.alert.db.AlertEventDatabase;
import com.galsario.streamer.alert.worker.UploadEventWorker;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.service.StreamerSettings;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager {
    private static final Logger log = LoggerFactory.getLogger("ST-Alert");

    /**
     * Local broadcast action that makes alertReceiver submit the upload and profile-solve tasks.
     */
    public static final String ACTION_REPORT_ALERT = "com.galsario.action.report.alert";

    /**
     * Used both as the unique periodic work name and as its tag, so enqueueing updates and
     * cancelling finds the same job.
     */
    private static final String UPLOAD_WORKER_NAME = "upload_worker";

    /**
     * Supplies the context used by upload tasks and the option store holding policy and profile
     * JSON; getContext may return null before the streamer is ready, which the receiver checks
     * before doing anything.
     */
    public interface AlertCondition {
        FulongContext getContext();

        StreamerSettings getService();
    }

    private final Context context;
    private final AlertCondition condition;
    private final ExecutorService executor;
    private final AlertRepository eventRepo;
    private final AlertTaskRunner solver;
    private final AlertQuota settings;
    /**
     * Created by startReporting and null until then, so posting to its looper requires reporting
     * to have started at least once.
     */
    private HandlerThread thread;
    /**
     * Replaced by a new group each time reporting starts.
     */
    private AlertCheckerGroup checkers;
    /**
     * True between startReporting and stopReporting; it keeps a second alert thread from being
     * started.
     */
    @VisibleForTesting
    public boolean running;

    /**
     * Runs on the thread that delivers local broadcasts and only submits work to the executor, so
     * no upload or database call blocks it.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a context nothing is submitted, not even the profile-solve task; the next
            // broadcast tries again.
            FulongContext ft = condition.getContext();
            if (ft == null) {
                log.warn("streamer not ready to report alert, wait next!");
                return;
            }

            // Uploads need both remaining API quota and a bound profile id. The two tasks share a
            // cached pool, so they may run at the same time.
            if (settings.isApiAllowed() && checkers.getProfileId() != null) {
                /* enqueue tasks of upload system alerts */
                executor.submit(new UploadSystemAlertsTask(
                        eventRepo, solver, ft, settings, checkers.getProfileId()));

                /* enqueue tasks of upload all unsolved alerts */
                executor.submit(new UploadUnsolvedAlertsTask(
                        eventRepo, solver, ft, settings, checkers.getProfileId()));
            } else {
                log.info("report over api max!");
            }

            /* enqueue tasks of clear profile */
            executor.submit(new ProfileSolveTask(eventRepo, checkers.getProfileId()));
        }
    };

    /**
     * Builds the quota from the private "system_alert" preferences, the Room database
     * "alert_event.db" on the application context, and the executor; no thread starts until
     * reporting starts.
     */
    public AlertManager(Context context, AlertCondition condition) {
        this.context = context;
        this.settings = new AlertQuota(context.getSharedPreferences("system_alert", Context.MODE_PRIVATE));
        this.condition = condition;

        solver = new AlertTaskRunner();
        AlertEventDatabase db = Room.databaseBuilder(context.getApplicationContext(),
                                                         AlertEventDatabase.class,
                                                         "alert_event.db").build();
        eventRepo = new zenlator.AlertManager(db.alertEventDao(), settings);
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Returns null for null input, so a cleared profile is stored as null in its option slot.
     */
    public static String toJson(FulongAlertProfileJson json) {
        if (json == null) {
            return null;
        }
        return GsonHolder.getGson().toJson(json);
    }

    /**
     * Owns the fixed set of checkers and the currently applied policy and profile; every checker
     * it creates posts its work to the looper given here.
     */
    private static class AlertCheckerGroup {
        private final Context context;
        private final AlertRepository eventRepo;
        private final Looper looper;
        private final AlertQuota settings;
        private Set<AlertRule> checkers;
        private FulongAlertProfileJson profile;
        private FulongPolicySystemAlert policy;

        public AlertCheckerGroup(Context context, AlertRepository eventRepo, Looper looper, AlertQuota settings) {
            this.context = context;
            this.eventRepo = eventRepo;
            this.looper = looper;
            this.settings = settings;
        }

        /**
         * Linear scan returning the first checker that accepts the item; null means no checker
         * handles it, and dispatchPolicy then skips that alert.
         */
        private AlertRule findChecker(FulongAlertProfileJson.Item item) {
            for (AlertRule checker : checkers) {
                if (checker.matches(item)) {
                    return checker;
                }
            }
            return null;
        }

        /**
         * Binds each policy entry, keyed by alert id, to its matching checker together with the
         * profile id; one checker can receive several bindings, one per alert id.
         */
        public void dispatchPolicy(FulongAlertProfileJson json) {
            if (json == null || json.getPolicy() == null) {
                return;
            }

            for (String alertID : json.getPolicy().keySet()) {
                FulongAlertProfileJson.Item item = json.getPolicy().get(alertID);
                AlertRule checker = findChecker(item);
                if (checker != null) {
                    checker.bind(json.getId(), alertID, item);
                }
            }
        }

        public String getProfileId() {
            if (profile != null) {
                return profile.getId();
            } else {
                return null;
            }
        }

        /**
         * A null setting or profile clears the stored policy and resets every checker, but the old
         * profile is kept, so getProfileId still returns its id. Because the policy becomes null,
         * the next non-null update always applies.
         */
        public void update(FulongPolicySystemAlert setting, FulongAlertProfileJson profile) {
            if (setting == null || profile == null) {
                this.policy = null;
                stopCheckers();
                return;
            }

            // Only the policy is compared, so an equal policy with a different profile changes
            // nothing.
            if (setting.equals(this.policy)) {
                return;
            }

            // Checkers are reset before the new quota and bindings are applied, so no task from
            // the previous policy survives.
            stopCheckers();
            this.profile = profile;
            this.policy = setting;
            settings.applyPolicy(setting);

            dispatchPolicy(profile);
        }

        /**
         * Must run before update or stopCheckers, which iterate this set; each checker gets the
         * shared repository and the alert looper.
         */
        public void createCheckers() {
            checkers = new HashSet<>();
            checkers.add(new CpuAlertChecker(eventRepo, looper));
            checkers.add(new MemoryChecker(context, eventRepo, looper));
            checkers.add(new FreeDiskChecker(eventRepo, looper));
            checkers.add(new PackageAddedChecker(context, eventRepo, looper));
            checkers.add(new PackageRemovedChecker(context, eventRepo, looper));
            checkers.add(new OnlineChecker(context, eventRepo, looper));
        }

        public void stopCheckers() {
            for (AlertRule rule: checkers) {
                rule.onReset();
            }
        }
    }

    /**
     * Empty or null text yields null, which restore treats as nothing to restore.
     */
    public static FulongAlertProfileJson parseAlertProfile(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GsonHolder.getGson().fromJson(json, FulongAlertProfileJson.class);
    }

    public static FulongPolicySystemAlert parseSystemAlertPolicy(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GsonHolder.getGson().fromJson(json, FulongPolicySystemAlert.class);
    }

    public static String policyToJson(FulongPolicySystemAlert policy) {
        if (policy == null) {
            return null;
        }
        return GsonHolder.getGson().toJson(policy);
    }

    /**
     * Stored events are deleted on the executor while the quota resets at once on the calling
     * thread; the two steps are not ordered with each other.
     */
    public void resetAlerts() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                eventRepo.deleteAll();
            }
        });

        settings.reset();
    }

    /**
     * Saves the policy to slot 33 and the profile to slot 34 before applying them, so restore can
     * later rebuild the same state. Null values are stored as null, and the checkers are then
     * cleared.
     */
    public void updateAlertSettings(FulongPolicySystemAlert policy, FulongAlertProfileJson profile) {
        log.trace("");

        if (condition == null) {
            log.warn("condition is null");
            return;
        }

        OptionHolder holder = condition.getService();
        holder.set(33, policyToJson(policy));
        holder.set(34, toJson(profile));

        // Starting here guarantees that the thread and checkers exist before the post below.
        if (!running) {
            startReporting();
        }

        // Runs after startReporting so that checkers has been created. Binding reads stored
        // events, which Room allows only off the main thread, so it runs on the alert thread.
        new Handler(thread.getLooper()).post(() -> checkers.update(policy, profile));
    }

    /**
     * Rebuilds state from the slots written by updateAlertSettings; if either slot is empty,
     * reporting is not started.
     */
    public void restore() {
        log.trace("");

        OptionHolder holder = condition.getService();
        String strPolicy = (String) holder.get(34);
        FulongAlertProfileJson profile = parseAlertProfile(strPolicy);

        String strSystemAlert = (String) holder.get(33);
        FulongPolicySystemAlert policy = parseSystemAlertPolicy(strSystemAlert);

        if (policy == null || profile == null) {
            return;
        }

        if (!running) {
            startReporting();
        }

        new Handler(thread.getLooper()).post(() -> checkers.update(policy, profile));
    }

    public void stop() {
        log.trace("");

        // Calling stop when not running does nothing, so repeated calls are harmless.
        if (!running) {
            return;
        }

        stopReporting();
    }

    /**
     * running, the thread and the checkers are set up before the condition check, so with a null
     * condition the checkers still work but no upload work is scheduled and no receiver is
     * registered.
     */
    private void startReporting() {
        running = true;
        thread = new HandlerThread("System-Alert");
        thread.start();

        checkers = new AlertCheckerGroup(context, eventRepo, thread.getLooper(), settings);
        checkers.createCheckers();

        if (condition == null) {
            log.warn("condition is null");
            return;
        }

        try {
            /* Set up WorkManager */
            Constraints constraints = new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build();

            // The repeat interval comes from the quota in seconds, and WorkManager raises
            // intervals below its own minimum. The first run waits six minutes and runs only on a
            // connected network.
            PeriodicWorkRequest request
                    = new PeriodicWorkRequest.Builder(UploadEventWorker.class,
                                                         settings.getApiInterval(), TimeUnit.SECONDS)
                                              .addTag(UPLOAD_WORKER_NAME)
                                              .setInitialDelay(6, TimeUnit.MINUTES)
                                              .setConstraints(constraints)
                                              .build();
            // UPDATE keeps an already enqueued job of this name and updates it with the new
            // request instead of adding a second one.
            WorkManager.getInstance(context)
                           .enqueueUniquePeriodicWork(UPLOAD_WORKER_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);

            LocalBroadcastManager.getInstance(context)
               .registerReceiver(alertReceiver, new IntentFilter(ACTION_REPORT_ALERT));
        } catch (Exception ignore) {
        }
    }

    /**
     * Checkers are reset on the alert thread, as resetting closes open events in Room, which
     * refuses the main thread; quitSafely runs that reset before the thread ends. Failures during
     * teardown are ignored.
     */
    private void stopReporting() {
        log.trace("");
        // Cleared first, so a later start creates a fresh thread and checker group.
        running = false;
        new Handler(thread.getLooper()).post(checkers::stopCheckers);

        try {
            thread.quitSafely();
            // Cancels the periodic upload by the unique name it was enqueued under; unregistering
            // stops report broadcasts from reaching the receiver.
            WorkManager.getInstance(context).cancelUniqueWork(UPLOAD_WORKER_NAME);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
        } catch (Exception ignore) {
        }
    }
}
