/*
 * Schedules and runs update checks for two components, an add-on package and the SRS build, then
 * downloads what a check finds and either installs it or leaves it waiting for the user.
 * UpdateManager owns a periodic WorkManager job; when that job succeeds, its worker listener asks
 * the add-on updater to check, and callers can ask either updater directly through checkUpdate.
 * Each BaseUpdater runs a server check task and decides whether the answer is newer than the
 * device has. It then enqueues a DownloadWorker, observes its result and passes the file to the
 * condition's installer. Callers must call init, then start with a condition; each component's
 * progress is published as UpdateState LiveData.
 */
package com.galsario.streamer.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongReportStatusParamJson;
import com.galsario.fulong.json.FulongUpdateJson;
import com.galsario.fulong.task.CheckUpdateTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ReportStatusTask;
import com.galsario.streamer.schedule.PackageInstaller;
import com.galsario.streamer.update.worker.CheckUpdateWorker;
import com.galsario.streamer.update.worker.DownloadWorker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import listener.WorkListener;
import signature.Digests;
import signature.PackageSignatures;
import util2.StringUtils;

/**
 * Keeps at most one updater per component; either may be null when the config does not support it,
 * and every method that reaches an updater checks it for null first.
 */
public class UpdateManager {
    protected static final Logger LOG = LoggerFactory.getLogger("ST-Update");

    /**
     * What start needs from its caller: the server client for check and report tasks, the
     * installer used by install, and whether installing is allowed. isInstallAllowed is asked
     * again at each decision point, so its answer may change between a check and the end of its
     * download.
     */
    public interface UpdateCondition {
        FulongContext getFulongClient();

        PackageInstaller getInstaller();

        boolean isInstallAllowed();
    }

    /**
     * States an updater moves through: Idle, then Checking, then CheckFailed, NoAddonAvailable or
     * a download. A finished download ends in WaitInstall or in an install that returns to Idle.
     * Only DownloadError and WaitInstall carry data; toString is for logging.
     */
    public static abstract class UpdateState {

        public static final class Idle extends UpdateState {
            @Override
            @NonNull
            public String toString() {
                return "IDLE";
            }
        }

        public static final class Checking extends UpdateState {
            @Override
            @NonNull
            public String toString() {
                return "CHECKING";
            }
        }

        public static final class CheckFailed extends UpdateState {
            @Override
            @NonNull
            public String toString() {
                return "CHECK_FAILED";
            }
        }


        public static final class NoAddonAvailable extends UpdateState {
            @Override
            @NonNull
            public String toString() {
                return "NO_AVAILABLE_ADDON";
            }
        }

        public static final class DownloadError extends UpdateState {
            private final int errorCode;

            public DownloadError(int errorCode) {
                this.errorCode = errorCode;
            }

            public int getErrorCode() {
                return errorCode;
            }

            @NonNull
            @Override
            public String toString() {
                return "DOWNLOAD_ERROR{" +
                        "errorCode=" + errorCode +
                        '}';
            }
        }

        /**
         * Path is null when onCheckResult skipped the download; then the url is the only way to
         * reach the update.
         */
        public static final class WaitInstall extends UpdateState {
            private final String path;
            private final String packageName;
            private final String version;
            private final String url;

            public WaitInstall(String path,
                               String packageName,
                               String version,
                               String url) {
                this.path = path;
                this.packageName = packageName;
                this.version = version;
                this.url = url;
            }

            public String getPackageName() {
                return packageName;
            }

            public String getPath() {
                return path;
            }

            public String getUrl() {
                return url;
            }

            public String getVersion() {
                return version;
            }

            @NonNull
            @Override
            public String toString() {
                return "WAIT_INSTALL{" +
                        "path='" + path + '\'' +
                        ", packageName='" + packageName + '\'' +
                        ", version='" + version + '\'' +
                        ", url='" + url + '\'' +
                        '}';
            }
        }

        public enum VendorType {
            knox,
            zebra,
            platform
        }

        /**
         * Knox is tested before Zebra, in the same order AddonCodeProvider uses, so a device
         * matching both counts as Knox.
         */
        public VendorType resolveVendor(Context context) {
            if (VendorDetector.isKnoxPossible(context)) {
                return VendorType.knox;
            } else if (VendorDetector.isZebraDevice()) {
                return VendorType.zebra;
            } else {
                return VendorType.platform;
            }
        }
    }

    /**
     * Serves both as a tag and as the unique work name, so start replaces the scheduled check
     * instead of adding a second one.
     */
    private static final String TAG_CHECK_UPDATE = "check_update";
    /**
     * Shared by both updaters' downloads, so cancelling by this tag stops every download, not just
     * one component's.
     */
    private static final String TAG_DOWNLOAD_FILE = "download_file";

    protected Context context;
    /**
     * Read by init when it builds the default add-on code provider, so it must be set before init
     * to have any effect.
     */
    protected boolean internal;
    protected UpdateUrl config;
    protected UpdateCondition condition;
    /**
     * The default, 7 * 24 * 60, is 10080 minutes, one week; zero or less turns the periodic check
     * off in start.
     */
    protected int checkIntervalMinutes = 7 * 24 * 60; // WARNING: this value is also used in WorkRequest, repeat interval must higher than 15 minutes
    protected boolean enabled = true;
    /**
     * Checked only when the periodic job succeeds; checkUpdate runs whatever this says.
     */
    private boolean autoUpdate = true;
    /**
     * Read only in start, which turns it into each updater's autoInstall; a change needs another
     * start to take effect.
     */
    private int updateOption;

    private boolean initialized;
    private BaseUpdater srsUpdater;
    private BaseUpdater addonUpdater;
    /**
     * Id of the latest periodic request; the listener ignores successes reported for any other id.
     */
    private String checkWorkId;


    private ProductCodeProvider provider;

    /**
     * Only the add-on is checked from the periodic job; the SRS updater is never checked from
     * here.
     */
    private final WorkListener checkWorkListener = new WorkListener() {
        @Override
        public void onWorkSuccess(UUID id) {
            if (id.toString().equals(checkWorkId) && autoUpdate) {
                LOG.info("receive check work success info");
                checkUpdate(ComponentType.ADDON);
            }
        }
    };

    /**
     * Passed to both updaters, which run installs on it and hand it to their check tasks; an
     * add-on install can hold one thread for up to five minutes.
     */
    protected final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Starts a check on the chosen updater. A component with no updater is skipped. The check
     * starts on the main thread, since callers (the check worker, server commands) run on others
     * and only the main thread may set the state.
     */
    public void checkUpdate(ComponentType type) {
        switch (type) {
            case SRS:
                if (srsUpdater != null) {
                    new Handler(Looper.getMainLooper()).post(srsUpdater::isEnabled);
                }
                break;
            case ADDON:
                if (addonUpdater != null) {
                    new Handler(Looper.getMainLooper()).post(addonUpdater::isEnabled);
                }
                break;
        }
    }


    /**
     * Enables or disables the feature. Disabling cancels all update work.
     *
     * @param enable try to enable or disable feature
     */
    public void setEnabled(boolean enable) {
        LOG.info("enable:{}", enable);
        // An unchanged value returns early, so repeated calls do not reschedule the periodic work.
        if (this.enabled == enable) {
            LOG.warn("skip same config:{}", enable);
            return;
        }

        this.enabled = enable;
        if (!enable) {
            stop();
        }

        // Disabling ran stop, which clears condition, so this is skipped. Enabling restarts only
        // when a condition was kept from an earlier start that returned because the feature was
        // off. After a stop, the caller must call start again.
        if (condition != null) {
            start(condition);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** Whether the periodic check looks for an update on its own; a check asked for still runs. */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * What a downloaded update gets from start on: 0 installs it where installing is allowed, any
     * other value leaves it waiting for the user to install.
     */
    public void setUpdateOption(int updateOption) {
        this.updateOption = updateOption;
    }


    /**
     * Returns null for a component whose updater was never set up, so callers must check before
     * observing.
     */
    public LiveData<UpdateState> getState(ComponentType component) {
        switch (component) {
            case SRS:
                return srsUpdater != null ? srsUpdater.isInitialized() : null;
            case ADDON:
                return addonUpdater != null ? addonUpdater.isInitialized() : null;
        }
        return null;
    }

    public void init(Context context, UpdateUrl config) {
        LOG.trace("");
        // Only the first call takes effect; later calls keep the first context and config.
        if (isInitialized()) {
            return;
        }

        this.context = context;
        this.config = config;

        // The product code is computed once, here. A provider set through setProductCodeProvider
        // after init is never asked.
        if (config.supportAddonUpdate) {
            if (provider == null) {
                provider = new AddonCodeProvider(context, internal);
            }
            addonUpdater = new AddonUpdater(this.context, this.config, executor, provider.get());
        }
        if (config.supportSrsUpdate) {
            // SRS takes its code from the config, not from a provider.
            srsUpdater = new SrsUpdater(this.context, this.config, executor, this.config.code);
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    /**
     * Sends reason 102 through the SRS updater. It needs start to have set a condition, because
     * reportStatus reads the server client from it.
     */
    public void reportSrsFailure(ComponentType component) {
        if (component == ComponentType.SRS && srsUpdater != null) {
            srsUpdater.reportStatus(102);
        }
    }

    public void setProductCodeProvider(ProductCodeProvider provider) {
        this.provider = provider;
    }

    public void setCheckIntervalMinutes(int duration) {
        LOG.info("duration:{}", duration);
        this.checkIntervalMinutes = duration;
        // PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS converted to minutes; a smaller value
        // is only logged and kept as given, and it takes effect at the next start.
        long minimum = TimeUnit.MILLISECONDS.toMinutes(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS);
        if (checkIntervalMinutes < minimum) {
            LOG.warn("UpdateManagerImpl, workManager limitation: The repeat interval must be >= {} minutes", minimum);
        }
    }

    /**
     * Replaces an updater. The condition and autoInstall reach the new updater only at the next
     * start, and the old updater's download is not stopped here.
     */
    @MainThread
    public void setUpdater(ComponentType type, BaseUpdater updater) {
        if (type == ComponentType.ADDON) {
            addonUpdater = updater;
        } else if (type == ComponentType.SRS) {
            srsUpdater = updater;
        }
    }

    public void start(@NonNull UpdateCondition condition) {
        // Throws unless init ran. The condition is stored even while disabled, so a later
        // setEnabled(true) can start with it.
        if (!isInitialized()) {
            throw new IllegalStateException("UpdateManager is not init!");
        }

        this.condition = condition;
        if (!enabled) {
            LOG.info("Update is disabled!");
            return;
        }

        if (addonUpdater != null) {
            addonUpdater.setCondition(condition);
            // For example, updateOption 0 gives autoInstall true; 1 gives false, so every finished
            // download ends in WaitInstall.
            addonUpdater.autoInstall = updateOption == 0;
        }

        if (srsUpdater != null) {
            srsUpdater.setCondition(this.condition);
            srsUpdater.autoInstall = updateOption == 0;
        }

        if (checkIntervalMinutes > 0) {
            // Only when checkIntervalMinutes is larger than 0, we do check update
            CheckUpdateWorker.setListener(checkWorkListener);

            PeriodicWorkRequest checkUpdateWork =
                    new PeriodicWorkRequest.Builder(CheckUpdateWorker.class, checkIntervalMinutes, TimeUnit.MINUTES)
                            .addTag(TAG_CHECK_UPDATE)
                            .build();
            // Taken before enqueueing so the listener matches this request; every start builds a
            // request with a fresh id.
            checkWorkId = checkUpdateWork.getId().toString();
            // CANCEL_AND_REENQUEUE drops any scheduled check, so a new interval from
            // setCheckIntervalMinutes is used from this start on.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            TAG_CHECK_UPDATE, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, checkUpdateWork);
            LOG.info("update-manager started");
        } else {
            LOG.info("skip by duration is 0");
        }
    }

    /**
     * Needs the context from init. With condition cleared, a later check ends in CheckFailed and a
     * finished download in WaitInstall until start runs again.
     */
    public void stop() {
        CheckUpdateWorker.setListener(null);
        WorkManager.getInstance(context).cancelUniqueWork(TAG_CHECK_UPDATE);

        if (addonUpdater != null) {
            addonUpdater.stopDownload();
        }
        if (srsUpdater != null) {
            srsUpdater.stopDownload();
        }

        condition = null;

        LOG.info("update-manager stopped");
    }

    /**
     * Runs one component's check, download and install cycle, with state as its only output.
     * setValue must run on the main thread, so work that ends elsewhere uses postValue or posts to
     * the main looper.
     */
    public static abstract class BaseUpdater {
        protected final Context context;
        protected UpdateUrl config;
        protected String workId;
        protected ExecutorService executor;
        protected UpdateCondition condition;
        /** Off, a downloaded update waits for the user even where installing is allowed. */
        boolean autoInstall = true;
        /**
         * Starts as Idle, so observers and the Checking guard in isEnabled see a value from the
         * first read.
         */
        protected final MutableLiveData<UpdateState> state = new MutableLiveData<>(new UpdateState.Idle());
        protected FulongUpdateJson updateInfo;
        /**
         * Set by startDownload; it stays null until the first download, which is why stopDownload
         * tests it.
         */
        private LiveData<WorkInfo> workInfoLiveData;
        private String filePath;
        private String productCode;


        public BaseUpdater(Context context,
                           UpdateUrl config,
                           ExecutorService executor,
                           String productCode) {
            this.context = context;
            this.config = config;
            this.executor = executor;
            this.productCode = productCode;
            File extDir = context.getExternalFilesDir(null);
            // Downloads go to a subfolder named after the component, ADDON or SRS, inside the
            // app's external files dir.
            this.filePath = new File(extDir, getType().name()).getAbsolutePath();
        }

        /**
         * Returns null without a condition or server client, which isEnabled turns into
         * CheckFailed. For the add-on under sop, the encoded update URL goes along as an extra
         * parameter.
         */
        private CheckUpdateTask createCheckTask(String code, String version) {
            if (condition != null && condition.getFulongClient() != null) {
                FulongContext fongContext = FulongContext.from(condition.getFulongClient()).build();
                if (config.sop && getType() == ComponentType.ADDON) {
                    fongContext.setExtraParam(StringUtils.encode(config.buildUrl()));
                }
                return new CheckUpdateTask(fongContext, executor, code, fongContext.getDevUuid(), version);
            } else {
                LOG.warn("condition is null");
                return null;
            }
        }

        protected abstract ComponentType getType();

        protected abstract boolean isValidUpdate(FulongUpdateJson updateInfo);

        protected abstract boolean hasNewVersion(FulongUpdateJson updateInfo);

        /**
         * Only codes 2 and 31 count as answers. Code 31, or a 2 whose update info fails
         * isValidUpdate, ends in NoAddonAvailable; any other code ends in CheckFailed. It uses
         * postValue, which works from any thread.
         */
        private void onCheckResult(FulongTask task, int resultCode, boolean triggerByUser) {
            LOG.trace("resultCode:{}, response:{}", resultCode, task.getLastResponse());
            if (resultCode == 2 || resultCode == 31) {
                if (resultCode == 31 || !isValidUpdate(((CheckUpdateTask) task).getUpdateInfo())) {
                    // nothing to update
                    LOG.info("no available addon");
                    state.postValue(new UpdateState.NoAddonAvailable());
                    return;
                }
                // Kept in the field because onWorkResult reads the package, version and url from
                // it once the download finishes.
                updateInfo = ((CheckUpdateTask) task).getUpdateInfo();
                boolean hasNewVersion = hasNewVersion(updateInfo);
                LOG.info("hasNewVersion:{}", hasNewVersion);
                if (!hasNewVersion) {
                    // no new version avaiable
                    state.postValue(new UpdateState.NoAddonAvailable());
                } else {
                    // Downloads when installing is allowed or when no app can open web links;
                    // otherwise only the url is published, in a WaitInstall with no path.
                    if (condition.isInstallAllowed() || !VendorDetector.canHandleWebLinks(context)) {
                        startDownload(updateInfo);
                    } else {
                        state.postValue(new UpdateState.WaitInstall(null, updateInfo.getPackageName(), updateInfo.getVersion(), updateInfo.getUrl()));
                    }
                }
            } else {
                LOG.error("check new addon failed!");
                state.postValue(new UpdateState.CheckFailed());
            }
        }

        /**
         * The checksum picked here matches the field isValidUpdate required: SHA-1 for SRS under
         * sop, SHA-256 otherwise. It also names the file, so a checksum abc gives abc.apk under
         * filePath.
         */
        private void startDownload(FulongUpdateJson updateInfo) {
            LOG.info("");
            String url = updateInfo.getUrl();
            String checkSum = updateInfo.getSha256();

            String checkSumType = "SHA-256";
            if (config.sop && getType() == ComponentType.SRS) {
                checkSum = updateInfo.getSha1();
                checkSumType = "SHA-1";
            }

            String fileName = checkSum + ".apk";
            // These keys are what DownloadWorker is given; worker_key returns in its output so
            // onWorkResult can tell which component finished.
            Data inputData = new Data.Builder()
                    .putString("worker_key", getType().name())
                    .putString("download_url", url)
                    .putString("download_dir", filePath)
                    .putString("check_sum", checkSum)
                    .putString("check_sum_type", checkSumType)
                    .putString("file_name", fileName)
                    .build();

            WorkRequest work = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setInputData(inputData)
                    .addTag(TAG_DOWNLOAD_FILE)
                    .build();
            workId = work.getId().toString();
            WorkManager.getInstance(context).enqueue(work);

            workInfoLiveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(work.getId());
            // observeForever must be called on the main thread, so the observer is attached there.
            new Handler(Looper.getMainLooper()).post(() -> {
                observeWork();
            });
        }

        /**
         * Needs a non-null condition. Sends one status, streamer_update_failure, with the given
         * reason code and the current local time. Locale.US keeps the timestamp digits ASCII
         * whatever the device locale is.
         */
        protected void reportStatus(int errorCode) {
            FulongContext fongContext = FulongContext.from(condition.getFulongClient()).build();
            FulongReportStatusParamJson requestParam = new FulongReportStatusParamJson();
            requestParam.setDevUUID(fongContext.getDevUuid());
            requestParam.setEmail(fongContext.getEmail());
            List<FulongReportStatusParamJson.Status> statuses = new ArrayList<>(1);
            FulongReportStatusParamJson.Status status = new FulongReportStatusParamJson.Status();
            status.setStatusCode("streamer_update_failure");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            status.setTimestamp(sdf.format(new Date()));
            FulongReportStatusParamJson.Status.DataObject dataObject = new FulongReportStatusParamJson.Status.DataObject();
            dataObject.setReasonCode(errorCode);
            status.setData(dataObject);
            statuses.add(status);
            requestParam.setStatusUpdate(statuses);
            new ReportStatusTask.Builder(fongContext, requestParam).build().start();
        }

        private final Observer<WorkInfo> workInfoObserver = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // Acts only once the work has finished, whatever its final state; earlier progress
                // updates are ignored.
                if (workInfo.getState().isFinished()) {
                    Data outputData = workInfo.getOutputData();
                    String key = outputData.getString("worker_key");
                    // A missing result reads as 0.
                    int result = outputData.getInt("result", 0);
                    String path = outputData.getString("extra_data");
                    onWorkResult(key, result, path);
                }
            }
        };

        private void observeWork() {
            workInfoLiveData.observeForever(workInfoObserver);
        }

        private void removeWorkObserver() {
            workInfoLiveData.removeObserver(workInfoObserver);
        }

        /**
         * Ignores results for the other component and any result that arrives with no update info.
         * Reached through the observer, it runs on the main thread, hence setValue. Result 0
         * installs when the condition allows it and autoInstall is on, and waits otherwise. Any
         * other result also publishes WaitInstall and then calls onDownloadFailed.
         */
        public void onWorkResult(String key, int result, @Nullable String path) {
            if (!getType().name().equals(key)) return;

            if (updateInfo == null) return;

            String packageName = updateInfo.getPackageName();
            String version = updateInfo.getVersion();
            String url = updateInfo.getUrl();

            if (result == 0) {
                if (condition != null && condition.isInstallAllowed() && autoInstall) {
                    LOG.info("begin install");
                    install(path, packageName, version, url);
                } else {
                    LOG.info("without install capability, set state to wait install");
                    state.setValue(new UpdateState.WaitInstall(path, packageName, version, url));
                }
            } else {
                LOG.error("download result:{}", result);
                state.setValue(new UpdateState.WaitInstall(path, packageName, version, url));
                onDownloadFailed();
            }
        }

        /**
         * Hook called after a failed download's WaitInstall is set; SrsUpdater uses it to report a
         * failure.
         */
        protected void onDownloadFailed() {
            //override it
        }

        /**
         * Starts checking for an update unless a check is already running.
         */
        public void isEnabled() {
            if (state.getValue() instanceof UpdateState.Checking) return;
            LOG.info("checking {} update", getType().name());
            state.setValue(new UpdateState.Checking());

            // productCode is fixed at construction, and getVersion supplies the local version sent
            // with the check.
            CheckUpdateTask checkTask = createCheckTask(productCode, getVersion());
            if (checkTask == null) {
                LOG.error("create check update task failed!");
                state.setValue(new UpdateState.CheckFailed());
            } else {
                checkTask.startWithListener((task, resultCode, finished) -> {
                    // The task also reports each step on its way (finished false); only its end
                    // is the check's result.
                    if (finished) {
                        onCheckResult(task, resultCode, false);
                    }
                });
            }
        }

        /**
         * @return the update state of this updater
         */
        public LiveData<UpdateState> isInitialized() {
            return state;
        }


        /**
         * Neither updater below overrides this, so both send "0".
         */
        protected String getVersion() {
            return "0";
        }

        protected abstract void install(String path, String packageName, String version, String url);

        public void setCondition(UpdateCondition condition) {
            this.condition = condition;
        }

        /**
         * Cancels the downloads of both components, since the tag is shared. Removing the observer
         * and resetting Checking to Idle are posted to the main thread, and only once some
         * download has started. The reset lets the next isEnabled call run instead of returning
         * early. Exceptions are logged, not thrown.
         */
        public void stopDownload() {
            try {
                if (workInfoLiveData != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        removeWorkObserver();
                        if (state.getValue() instanceof UpdateState.Checking) {
                            state.setValue(new UpdateState.Idle());
                        }
                    });
                }
                WorkManager.getInstance(context).cancelAllWorkByTag(TAG_DOWNLOAD_FILE);
            } catch (Exception e) {
                LOG.error("internal stop error", e);
            }
        }
    }

    /**
     * Builds the add-on product code from the vendor: Knox gives android-addon:samsung and Zebra
     * gives android-addon:zebra. Other devices get a digest of the platform signature. When
     * internal is set, _internal is appended, as in android-addon:zebra_internal.
     */
    private static class AddonCodeProvider implements ProductCodeProvider {
        private static final String ADDON_PREFIX = "android-addon:";
        private final Context context;
        private final boolean internal;

        public AddonCodeProvider(Context context, boolean internal) {
            this.context = context;
            this.internal = internal;
        }

        @Override
        public String get() {
            String code;
            if (VendorDetector.isKnoxPossible(context)) {
                code = ADDON_PREFIX + "samsung";
            } else if (VendorDetector.isZebraDevice()) {
                code = ADDON_PREFIX + "zebra";
            } else {
                // derive the code from the platform signing certificate; none is known when the
                // platform package cannot be read
                Signature[] signatures = new PackageSignatures(context).getSignatures("android");
                // Only the first signature is digested; with none, the code becomes
                // android-addon:platform.
                code = ADDON_PREFIX + (signatures != null && signatures.length > 0
                        ? Digests.digest(signatures[0].toByteArray(), Digests.SHA256)
                        : UpdateState.VendorType.platform.name());
            }
            return internal ? code + "_internal" : code;
        }
    }

    /**
     * Updates a separate package, judging whether an update is newer by that package's installed
     * version code.
     */
    public static class AddonUpdater extends BaseUpdater {
        private final Object installLock = new Object();

        public AddonUpdater(Context context,
                            UpdateUrl config,
                            ExecutorService executor,
                            String productCode) {
            super(context, config, executor, productCode);
        }

        @Override
        protected ComponentType getType() {
            return ComponentType.ADDON;
        }

        @Override
        protected boolean isValidUpdate(FulongUpdateJson updateInfo) {
            // Needs the package name, the url and the SHA-256, which is the checksum startDownload
            // uses for the add-on.
            return updateInfo != null && updateInfo.getPackageName() != null && updateInfo.getUrl() != null &&
                    updateInfo.getSha256() != null;
        }

        @Override
        protected boolean hasNewVersion(FulongUpdateJson updateInfo) {
            // The remote version must be a whole version code. For example, remote 120 against
            // installed 118 is new, but against 120 or 125 it is not. A package that is not
            // installed, or a null or non-numeric version, counts as new.
            String packageName = updateInfo.getPackageName();
            String version = updateInfo.getVersion();
            LOG.trace("package:{} version:{}", packageName, version);

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    long version_code;
                    // Below API level S the int versionCode is read; from S on, the long code is
                    // read.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                        version_code = packageInfo.versionCode;
                    } else {
                        version_code = packageInfo.getLongVersionCode();
                    }
                    if (Long.parseLong(version) <= version_code) {
                        LOG.info("remote version<{}> low than local version<{}>", version, version_code);
                        return false;
                    } else {
                        LOG.debug("local version:{}({})", packageInfo.versionName, version_code);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.warn("package <{}> not found - {}", packageName, e.getMessage());
            } catch (NumberFormatException e) {
                LOG.warn("package <{}> version code invalid - {}", packageName, e.getMessage());
            }
            return true;
        }

        /**
         * Matches the installed code exactly as a string, so version 120 matches code 120 but 0120
         * does not; a missing package gives false.
         */
        private boolean isInstalledVersion(String packageName, String version) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    long version_code;
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                        version_code = packageInfo.versionCode;
                    } else {
                        version_code = packageInfo.getLongVersionCode();
                    }
                    if (version.equals(String.valueOf(version_code))) {
                        return true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.debug("package<{}> not found", packageName);
            }
            return false;
        }

        @Override
        protected void install(final String path, final String packageName, final String version, final String url) {
            LOG.trace("path:{}", path);
            // Runs on the executor because it blocks for up to 300000 ms, five minutes, waiting
            // for the install broadcast.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Without a condition or an installer nothing runs, and the state is left as
                    // it is.
                    if (condition != null && condition.getInstaller() != null) {
                        boolean installResult = false;
                        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                        filter.addAction("android.intent.action.PACKAGE_REPLACED");
                        filter.addDataScheme("package");
                        PackageReceiver receiver = new PackageReceiver(packageName);
                        // The receiver wakes the wait below when the target package is added or
                        // replaced; the finally block unregisters it even when install throws.
                        context.registerReceiver(receiver, filter);
                        try {
                            condition.getInstaller().install(new File(path), true);
                            LOG.info("waiting install addon");
                            synchronized (installLock) {
                                // Returns on the broadcast or at the timeout; either way, the
                                // result below comes from the package manager, not from how the
                                // wait ended.
                                installLock.wait(300000);
                            }
                            LOG.info("over install");
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            context.unregisterReceiver(receiver);
                        }
                        // Success means the installed code now equals the downloaded version;
                        // otherwise the file is offered again as WaitInstall.
                        installResult = isInstalledVersion(packageName, version);
                        LOG.info("install addon result:{}", installResult);
                        if (!installResult) {
                            LOG.info("install failed, set state to wait install");
                            state.postValue(new UpdateState.WaitInstall(path, packageName, version, url));
                        } else {
                            state.postValue(new UpdateState.Idle());
                        }
                    }
                }
            });
        }

        /**
         * Reacts only to the one package this install waits for; broadcasts for other packages are
         * ignored.
         */
        private class PackageReceiver extends BroadcastReceiver {
            private final String targetPackage;

            public PackageReceiver(String packageName) {
                this.targetPackage = packageName;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction()) ||
                        "android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())) {
                    LOG.info("receive broadcast for package add or replaced");
                    if (intent.getData() != null) {
                        String packageName = intent.getData().getSchemeSpecificPart();
                        if (targetPackage.equals(packageName)) {
                            synchronized (installLock) {
                                // notifyAll on the shared lock wakes every waiting install, and
                                // each then checks its own package's version.
                                installLock.notifyAll();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the SRS build itself, comparing remote versions against config.version.
     */
    public static class SrsUpdater extends BaseUpdater {

        public SrsUpdater(Context context,
                          UpdateUrl config,
                          ExecutorService executor,
                          String productCode) {
            super(context, config, executor, productCode);
        }

        @Override
        protected ComponentType getType() {
            return ComponentType.SRS;
        }

        @Override
        protected boolean isValidUpdate(FulongUpdateJson updateInfo) {
            // Needs the url and the checksum startDownload will use: SHA-1 under sop, SHA-256
            // otherwise.
            return updateInfo != null && updateInfo.getUrl() != null && (config.sop ? updateInfo.getSha1() != null : updateInfo.getSha256() != null);
        }

        @Override
        protected boolean hasNewVersion(FulongUpdateJson updateInfo) {
            String version = updateInfo.getVersion();
            LOG.trace("version:{}", version);
            boolean hasNewVersion = false;
            try {
                LOG.info("local:{}, remote:{}", config.version, version);
                // Dot-separated parts are compared as numbers where both are numeric, otherwise
                // in case-insensitive string order, so it is newer only when local sorts before
                // remote. A null remote version throws and is treated as no update.
                if (compareVersions(config.version, version) < 0) {
                    // a new version available
                    hasNewVersion = true;
                }
            } catch (Exception e) {
                LOG.warn("compare version failed!");
            }
            return hasNewVersion;
        }

        /**
         * Missing parts count as "0". For example, 1.2 vs 1.10 compares 2 with 10 and returns a
         * negative number, and 1.2 vs 1.2.0 returns 0. 1.2a vs 1.2b compares the strings 2a and
         * 2b. Only the sign of the result matters.
         */
        private static int compareVersions(String a, String b) {
            String[] x = a.split("\\.");
            String[] y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                String p = i < x.length ? x[i] : "0";
                String q = i < y.length ? y[i] : "0";
                int c;
                try {
                    c = Long.compare(Long.parseLong(p), Long.parseLong(q));
                } catch (NumberFormatException e) {
                    // Used as soon as either part is not a long, so 10 vs x compares as text.
                    c = p.compareToIgnoreCase(q);
                }
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        }

        @Override
        protected void install(final String path, final String packageName, final String version, final String url) {
            LOG.trace("path:{}", path);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (condition != null && condition.getInstaller() != null) {
                        try {
                            LOG.info("start install srs");
                            // The outcome is not checked. An exception is logged and leaves the
                            // build waiting for install.
                            condition.getInstaller().install(new File(path), true);
                            state.postValue(new UpdateState.Idle());
                        } catch (Exception e) {
                            LOG.error("error:{}", e.getMessage(), e);
                            state.postValue(new UpdateState.WaitInstall(path, packageName, version, url));
                        }
                    }
                }
            });
        }

        @Override
        protected void onDownloadFailed() {
            // Reason 201 is sent after every failed SRS download.
            reportStatus(201);
        }
    }
}
