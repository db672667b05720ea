/*
 * Runs a recurring device inventory scan and uploads stored inventory files on request. A Handler
 * message drives the cycle. Each time it is handled, the scan is submitted to a shared executor
 * unless it is still running, the next run is queued for around 3 a.m. the next day, and cleanup
 * of old files is enqueued with WorkManager. setEnabled, resume, pause and rescheduleDelayed add
 * or remove that message, and mEnable decides whether it may be posted. Upload requests run on the
 * same executor, upload one file per requested date and report the per-date statuses back to the
 * server.
 */
package com.galsario.streamer.inventory;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongInventoryResultJson;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.srs.SrsInventoryTask;
import com.galsario.fulong.upload.InventoryUploader;
import com.galsario.streamer.addon.ProviderManager;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryManager implements Handler.Callback {
    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private static final int MSG_RUN_INVENTORY = 1;

    /**
     * Receives the upload URL and the server's certificate chain when an upload returns the
     * untrusted code; it is called on the executor thread.
     */
    public interface UntrustedCertCallback {
        void onUntrustedServer(String url, X509Certificate[] certs);
    }

    private final Context appContext;
    private final ProviderManager Manager;

    private final InventoryStorage Storage;
    private final Handler mHandler;
    /**
     * Reused for the scheduled cycle only; upload requests create their own scan instance.
     */
    private final InventoryTask scanTask;
    /**
     * pause leaves this unchanged, so resume can restart the cycle afterwards.
     */
    private boolean mEnable;
    /**
     * Planned time of the next run in epoch milliseconds, as computed at the last schedule; 0
     * until the first run.
     */
    private long mNextTime;
    private UntrustedCertCallback mUntrustedCertCallback;
    /**
     * Static, so every instance shares one executor for scans and uploads.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newScheduledThreadPool(0);

    public InventoryManager(Context appContext, ProviderManager inventoryData) {
        this.appContext = appContext;
        this.Storage = new InventoryStorage(appContext);
        this.Manager = inventoryData;
        // Handler(Callback) binds to the looper of the constructing thread, so that thread must
        // have a looper, and handleMessage runs there.
        this.mHandler = new Handler(this);
        this.scanTask = new InventoryTask();
    }

    private void uploadResults(FulongContext ctx, List<FulongInventoryResultJson.Result> results) {
        //上报给服务器
        FulongInventoryResultJson results2Server = new FulongInventoryResultJson();
        results2Server.setResults(results);
        results2Server.setDevUuid(ctx.getDevUuid());
        // The outcome is only logged through uploadCallback; nothing is retried.
        new SrsInventoryTask.Builder(ctx, results2Server).build().startWithListener(uploadCallback);
    }

    private final FulongTask.TaskCallback uploadCallback = (task, resultCode, isFinished) -> onUploadFinished(task, resultCode, isFinished);

    private void onUploadFinished(FulongTask task, int resultCode, boolean isFinished) {
        LOG.info("upload inventory result:{}, finish:{}", resultCode, isFinished);
    }

    private void scheduleNextInventory() {
        // Clears any queued run first so a manual trigger and the timer do not both fire.
        mHandler.removeMessages(MSG_RUN_INVENTORY);

        // A scan still in progress is not started again, but the next run is scheduled either way.
        if (!scanTask.isRunning()) {
            EXECUTOR.execute(scanTask.configure(Manager.getInventoryDevice(), Storage));
        }

        // mNextTime is 03:00:00 the next day, while the delay keeps the current minutes: at 14:25
        // both add 13 hours, so the message fires at 03:25 while mNextTime reads 03:00.
        mNextTime = InventoryStorage.nextRunTime();
        LOG.debug("Schedule next inventory task at time:{}", mNextTime);
        mHandler.sendEmptyMessageDelayed(MSG_RUN_INVENTORY, InventoryStorage.delayToNextRun());
    }

    public void scheduleDeleteOldFiles() {
        LOG.trace("");
        File dir = Storage.getFolder();
        if (dir != null) {
            Data inputData = new Data.Builder()
                    .putString("dir_path", Storage.getFolder().getAbsolutePath())
                    .putString("date_format", InventoryStorage.DATE_PATTERN)
                    .putInt("keep_time", InventoryStorage.MAX_AGE_DAYS)
                    .build();

            Constraints constraints = new Constraints.Builder()
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(InventoryDeleteWorker.class)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .build();
            // KEEP drops this request while a worker with the same unique name is still queued or
            // running, so repeated cycles do not stack cleanups.
            WorkManager.getInstance(appContext)
                    .enqueueUniqueWork("InventoryDeleteWorker", ExistingWorkPolicy.KEEP, request);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RUN_INVENTORY: {
                scheduleNextInventory();
                scheduleDeleteOldFiles();
                break;
            }
        }
        return false;
    }

    public void setEnabled(boolean enable) {
        // Repeating the current state is a no-op, so enabling twice does not post a second run.
        if (enable == mEnable) {
            return;
        }
        mEnable = enable;
        if (enable) {
            mHandler.sendEmptyMessage(MSG_RUN_INVENTORY);
        } else {
            mHandler.removeMessages(MSG_RUN_INVENTORY);
        }
    }

    /**
     * Runs the pending inventory task right away if its scheduled time has already passed.
     */
    public void resumePendingTask() {
        LOG.debug("mEnable:{} mNextTime:{}", mEnable, mNextTime);
        if (!mEnable) {
            return;
        }
        // Fires early only when a run is still queued although its planned time has passed;
        // otherwise the existing schedule stands.
        if (mHandler.hasMessages(MSG_RUN_INVENTORY) && InventoryStorage.isDue(mNextTime)) {
            LOG.debug("Execute pending inventory task at time:{}", mNextTime);
            mHandler.removeMessages(MSG_RUN_INVENTORY);
            mHandler.sendEmptyMessage(MSG_RUN_INVENTORY);
        }
    }

    public void enqueueReports(List<FulongReportInventory> ids, FulongContext context) {
        if (ids != null && !ids.isEmpty()) {
            EXECUTOR.execute(new InventoryUploadTask(context, ids));
        }
    }

    public void rescheduleDelayed() {
        if (!mEnable) {
            return;
        }

        mHandler.removeMessages(MSG_RUN_INVENTORY);
        // Replaces any pending run with one five seconds from now.
        mHandler.sendEmptyMessageDelayed(MSG_RUN_INVENTORY,
                DateUtils.SECOND_IN_MILLIS * 5);

    }

    public class InventoryUploadTask implements Runnable {
        private final List<FulongReportInventory> ids;
        private final FulongContext fulongContext;

        public InventoryUploadTask(FulongContext fulongContext, List<FulongReportInventory> ids) {
            this.ids = ids;
            this.fulongContext = fulongContext;
        }

        @Override
        public void run() {
            List<FulongInventoryResultJson.Result> results = new ArrayList<>();
            for (FulongReportInventory item : ids) {
                String date = item.getDate();
                String uploadUrl = item.getUpdloadUrl();
                FulongInventoryResultJson.Result resultItem = new FulongInventoryResultJson.Result();
                resultItem.setDate(date);

                //判断是当天的数据，需要重新扫描一次
                if (Storage.isToday(date)) {
                    //表示需要重新扫描上报
                    if (Storage.getFileForDate(date) == null || item.isRescan()) {
                        // For today's date, a missing file or an explicit rescan request runs a
                        // fresh scan synchronously on this thread before the file is looked up
                        // again.
                        new InventoryTask()
                                .configure(Manager.getInventoryDevice(), Storage)
                                .run();
                    }
                }
                // Looked up again because the scan above may just have written it; a date without
                // a file is reported as RESULT_NO_DATA.
                File file = Storage.getFileForDate(date);
                if (file == null) {
                    //标记为无此日志
                    resultItem.setStatus(FulongInventoryResultJson.Result.RESULT_NO_DATA);
                    results.add(resultItem);
                    continue;
                }
                InventoryUploader uploader = new InventoryUploader(file, uploadUrl);
                uploader.setCredential(fulongContext.getToken());
                // 1 means uploaded, -2 means the server was not trusted, and any other value is
                // reported as failed.
                int res = uploader.upload();
                // -2: the upload server is not trusted
                if (res == -2) {
                    LOG.warn("untrusted upload inventory file server!");
                    if (mUntrustedCertCallback != null) {
                        mUntrustedCertCallback.onUntrustedServer(uploadUrl, uploader.getCertificates());
                    }
                    // An untrusted server ends the whole task: results collected so far are never
                    // reported and later dates are skipped.
                    return;
                }
                resultItem.setStatus(res == 1 ? FulongInventoryResultJson.Result.RESULT_COMMPLETE :
                        FulongInventoryResultJson.Result.RESULT_FAILED);
                results.add(resultItem);
            }
            //上报结果
            uploadResults(fulongContext, results);
        }

    }

    public void setUntrustedCallback(UntrustedCertCallback callback) {
        mUntrustedCertCallback = callback;
    }

    public void resume() {
        LOG.trace("+");
        if (mEnable) {
            mHandler.sendEmptyMessage(MSG_RUN_INVENTORY);
        }
        LOG.trace("-");
    }

    public void pause() {
        LOG.trace("+");
        mHandler.removeMessages(MSG_RUN_INVENTORY);
        LOG.trace("-");
    }
}
