/*
 * Runs one APK install job as a chain of states, each of which builds and runs the next directly
 * on the calling thread. A scheduled job first confirms the schedule with the server to obtain its
 * action, while a direct action starts at the download step. The APK is then downloaded into
 * downloadDir under its checksum name, or a matching cached copy is reused. After verification it
 * is installed through the host's installer, a zipped task log is uploaded and a result code is
 * reported. The builder must supply the service, directory, host and checker before run is called,
 * and a download-only task stops after verification without installing or reporting.
 */
package com.galsario.streamer.schedule;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongScheduleJson;
import com.galsario.fulong.service.DownloadService;
import com.galsario.fulong.service.UploadService;
import com.galsario.streamer.utils.ServerPayloadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkInstallTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private static final String APK_EXTENSION = ".apk";

    /**
     * Entry state, chosen by the constructor from the data type; run delegates to it.
     */
    private final ApkInstallState state;
    /**
     * Schedule time sent with the final report. For a schedule it is the schedule's setting
     * formatted with its zone; for a direct action it is the moment of construction, formatted as
     * date, time and numeric offset in US locale.
     */
    private final String timestamp;
    /**
     * Collects the step messages that ReportState zips and uploads as the task log.
     */
    private final TaskLog taskLog;

    /**
     * Set by the builder after construction, so the states can read them only once run is called;
     * the builder rejects null for each of these four objects.
     */
    private ScheduleService service;
    private File downloadDir;
    private ScheduleManager.ScheduleHost condition;
    private ScheduleManager.PackageChecker fileChecker;
    /**
     * When true, failures are not reported, no install follows, and a verified file ends the task.
     */
    private boolean justDownload;

    @Override
    public void run() {
        taskLog.log("begin run action");
        state.run();
    }

    /**
     * Accepts only a schedule, which starts at the confirm step, or an action, which starts at
     * download; any other type throws. The builder rejects null before calling this.
     */
    private ApkInstallTask(Object data) {
        if (data instanceof FulongScheduleJson) {
            FulongScheduleJson scheduleJson = (FulongScheduleJson) data;
            state = new ConfirmScheduleState(scheduleJson);

            timestamp = ServerPayloadUtils.formatDateTimeWithZone(scheduleJson.getSetting());
            taskLog = new TaskLog("schedule-apk-install");
        } else if (data instanceof FulongActionJson) {
            FulongActionJson actionJson = (FulongActionJson) data;
            state = new DownloadState(actionJson);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            timestamp = simpleDateFormat.format(new Date());
            taskLog = new TaskLog("action-apk-install");
        } else {
            throw new IllegalArgumentException("unsupported data type " + data.getClass().getSimpleName());
        }
    }

    /**
     * Compares canonical paths, so '..' segments or links in the checksum-derived name are
     * resolved first. The separator is appended so that a sibling whose name begins with the
     * directory name does not pass: with base /x/apk becoming /x/apk/, the file /x/apk2/a.apk is
     * rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reporting runs synchronously on the current thread, and the log upload finishes before the
     * result is sent.
     */
    private void reportResult(int result, FulongActionJson action) {
        LOG.trace("");
        ReportState reportState = new ReportState(result, action);
        reportState.run();
    }

    /**
     * Each step is one state whose run does its work and, on success, constructs and runs the next
     * state itself.
     */
    interface ApkInstallState {
        void run();
    }

    private class ConfirmScheduleState implements ApkInstallState {

        private final FulongScheduleJson schedule;

        public ConfirmScheduleState(FulongScheduleJson schedule) {
            LOG.trace("");
            this.schedule = schedule;
        }

        @Override
        public void run() {
            taskLog.log("begin run confirm state");
            String actionId = schedule.getActionId();
            String timestamp = ServerPayloadUtils.formatDateTime(schedule.getSetting());
            // Blocks until the server answers with the action to execute.
            FulongActionJson action = service.confirmSchedule(actionId, timestamp);
            // With no action there is no download and no report, so the server gets no result for
            // this run.
            if (action == null) {
                LOG.info("confirm-schedule result is null, task will stop");
                return;
            }
            taskLog.log("end confirm state");
            DownloadState downloadState = new DownloadState(action);
            downloadState.run();
        }
    }

    private class DownloadState implements ApkInstallState {

        private final FulongActionJson action;

        public DownloadState(FulongActionJson action) {
            LOG.trace("");
            this.action = action;
        }

        @Override
        public void run() {
            LOG.info("begin run download state of action: {}", action.getActionId());
            taskLog.log("begin run download state of action: " + action.getActionId());
            try {
                String checkSum = action.getChecksum();
                String url = action.getCommandUrl();
                taskLog.log("server file check sum: " + checkSum + "\n" + "download url: " + url);
                LOG.info("server file check sum :{}, url: {}", checkSum, url);
                // Naming the cache by checksum lets a later run, such as the real install after a
                // pre-download, find the file already fetched.
                File apkFile = new File(downloadDir, checkSum + APK_EXTENSION);
                if (!isInsideDir(downloadDir, apkFile)) {
                    throw new IllegalArgumentException("invalid download file name: " + checkSum);
                }

                // A verified cache is installed inside verifyFile and the task ends here; a
                // mismatched one is deleted so that it is fetched again.
                if (apkFile.exists()) {
                    taskLog.log("has local cache: " + apkFile.getName());
                    LOG.trace("has local cache :{}", apkFile.getName());
                    if (verifyFile(checkSum, apkFile)) {
                        return;
                    }
                    taskLog.log("local cache file is diff with server file, need download server file");
                    LOG.info("local cache file is diff with server file, need download server file");
                    apkFile.delete();
                }

                // createNewFile returns false if the file exists at this point; the task then ends
                // with no download and no report.
                if (!apkFile.createNewFile()) {
                    taskLog.log("failed to create cache file");
                    LOG.info("failed to create cache file");
                    return;
                }

                DownloadService.TaskInfo taskInfo = new DownloadService.TaskInfo.Builder(new URL(url), apkFile)
                        .setConnectTimeout(15000)
                        .setReadTimeout(30000)
                        .build();

                taskLog.log("begin download file");
                LOG.trace("begin download file");
                // Up to three attempts, with no pause between them.
                boolean result = service.downloadWithRetry(taskInfo, 3, 0);
                if (!result) {
                    taskLog.log("download failed:" + url);
                    LOG.info("download failed:{}", url);
                    if (justDownload) {
                        return;
                    }
                    reportResult(ScheduleService.RESULT_DOWNLOAD_FAILED, action);
                    return;
                }

                taskLog.log("download success:" + url);
                LOG.info("download success:{}", url);
                // On success verifyFile has already run the install, so only a mismatch falls
                // through. The damaged file stays on disk, and a later run deletes it once its own
                // verification fails.
                if (!verifyFile(checkSum, apkFile)) {
                    taskLog.log("checksum failed, the file is damaged.");
                    LOG.trace("checksum failed, the file is damaged.");
                    taskLog.log("end download state");

                    if (justDownload) {
                        return;
                    }
                    reportResult(ScheduleService.RESULT_CHECKSUM_FAILED, action);
                }
            } catch (Exception e) {
                LOG.error("run download state error!", e);
                taskLog.logError("run download state error", e);
                if (justDownload) return;
                reportResult(ScheduleService.RESULT_FAILURE, action);
            }
        }

        // Returns true when the file matches the checksum; unless only downloading, installs it right away.
        private boolean verifyFile(String checkSum, File apkFile) {
            boolean verifyOk = fileChecker.verifyChecksum(checkSum, apkFile);
            if (!verifyOk) {
                return false;
            }
            taskLog.log("end download state");
            if (justDownload) {
                return true;
            }
            InstallState installState = new InstallState(apkFile, action);
            installState.run();
            return true;
        }
    }

    private class InstallState implements ApkInstallState {

        private final File apkFile;
        private final FulongActionJson action;

        public InstallState(File installApk, FulongActionJson action) {
            LOG.trace("");
            this.apkFile = installApk;
            this.action = action;
        }

        @Override
        public void run() {
            taskLog.log("begin run install state");
            LOG.info("begin run install state");
            try {
                // The host supplies the installer; its install return value is mapped to a result
                // code below.
                PackageInstaller packageInstaller = condition.getTaskFactory();
                PackageInfo packageInfo = getApkInfo(apkFile.getAbsolutePath());
                // getPackageArchiveInfo yields null for a file the platform cannot parse as a
                // package, and that is reported as a failure.
                if (packageInfo == null) {
                    LOG.error("can not resolve apk info");
                    taskLog.log("can not resolve apk info");
                    reportResult(ScheduleService.RESULT_FAILURE, action);
                    return;
                }
                String pkg = packageInfo.packageName;
                // The uninstall result is only logged; the install goes ahead whatever it returns.
                if (needsPreUninstall(action, packageInfo)) {
                    int unResult = packageInstaller.uninstall(pkg);
                    taskLog.log("run pre uninstall result: " + unResult);
                    LOG.info("uninstall result:{}", unResult);
                }

                taskLog.log("begin run install");
                LOG.trace("begin run install");
                // Tells the installer whether the package is already present, that is, whether
                // this install replaces an existing one.
                boolean alreadyInstalled = isPackageInstalled(pkg);
                int result = packageInstaller.install(apkFile, alreadyInstalled);
                taskLog.log("run install result: " + result);
                LOG.trace("install result:{}", result);
                // Installer code 0 becomes RESULT_SUCCESS (1); any other code becomes
                // RESULT_FAILURE (0).
                reportResult(result == 0 ? ScheduleService.RESULT_SUCCESS : ScheduleService.RESULT_FAILURE, action);
            } catch (Exception e) {
                LOG.error("run install state error!", e);
                taskLog.logError("run install state error", e);
                reportResult(ScheduleService.RESULT_FAILURE, action);
            }
        }

        /**
         * Linear scan of all installed packages; TextUtils.equals also treats two nulls as equal.
         */
        private boolean isPackageInstalled(String pkg) {
            List<PackageInfo> list = condition.getPackageManager().getInstalledPackages(0);
            for (PackageInfo info : list) {
                if (TextUtils.equals(info.packageName, pkg)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads the action's JSON parameters, for example {"pre_uninstall":true}. Empty
         * parameters, a missing or false key, or malformed JSON all yield false.
         */
        private boolean needsPreUninstall(FulongActionJson action, PackageInfo packageInfo) {
            String params = action.getParameters();
            if (TextUtils.isEmpty(params)) {
                return false;
            }
            try {
                LOG.trace("params:{}", params);
                taskLog.log("action params: " + params);
                JSONObject json = new JSONObject(params);
                if (json.optBoolean("pre_uninstall", false)) {
                    // From Android 12 on, uninstall is requested without asking the checker first
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        return true;
                    }
                    // Before Android 12 the checker decides, and uninstall is requested only if it
                    // reports the package as installed.
                    boolean isInstalled = fileChecker.isInstalled(packageInfo.packageName);
                    LOG.debug("need uninstall:{}, pack:{}", isInstalled, packageInfo.packageName);
                    return isInstalled;
                }
            } catch (JSONException e) {
                LOG.warn("parse action params<{}> error", params);
            }
            return false;
        }

        /**
         * GET_ACTIVITIES also fills in the archive's activity list; only packageName is read from
         * the result.
         */
        private PackageInfo getApkInfo(String filePath) {
            PackageManager pm = condition.getPackageManager();
            return pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        }
    }

    /**
     * Final state: uploads the log, then reports the result code together with whether that upload
     * succeeded.
     */
    private class ReportState implements ApkInstallState {

        private final FulongActionJson action;
        private final int result;

        public ReportState(int result, FulongActionJson action) {
            LOG.trace("");
            this.action = action;
            this.result = result;
        }

        @Override
        public void run() {
            taskLog.log("begin run report state");

            boolean uploadResult = uploadLog();
            LOG.info("upload log result:{}", uploadResult);
            // Uses the task-level timestamp set in the constructor, not the string built in the
            // confirm step.
            service.reportActionLog(action, timestamp, result, uploadResult);
        }

        // Zips the task log and uploads it; the temporary zip is always removed.
        private boolean uploadLog() {
            taskLog.log("begin upload log");
            LOG.info("begin upload log");
            String uploadLogFile = action.getUploadLog();
            // The zip is named after the hash of the upload target string, so the name may begin
            // with a minus sign, as in -12345.zip.
            File logZipFile = new File(downloadDir, uploadLogFile.hashCode() + ".zip");
            try {
                // If a file of that name already exists, the upload is skipped and false is
                // returned, and the finally block still deletes that file.
                if (!logZipFile.createNewFile()) {
                    taskLog.log("failed to zip log");
                    LOG.info("failed to zip log");
                    return false;
                }
                // This block closes the zip stream before the upload starts, so the file is
                // complete on disk; finish writes the zip's central directory.
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(logZipFile));
                     ByteArrayInputStream inputStream = new ByteArrayInputStream(taskLog.getContent().getBytes())) {
                    zipOutputStream.putNextEntry(new ZipEntry("install-apk.log"));
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        zipOutputStream.write(buf, 0, len);
                    }
                    zipOutputStream.closeEntry();
                    zipOutputStream.finish();
                }

                UploadService.TaskInfo taskInfo = new UploadService.TaskInfo.Builder(uploadLogFile, logZipFile)
                        .setConnectTimeout(10 * 1000)
                        .setReadTimeout(15 * 1000)
                        .setContentType("application/octet-stream")
                        .build();
                // Up to three attempts, with ten seconds between them.
                return service.uploadWithRetry(taskInfo, 3, 10);
            } catch (Exception e) {
                LOG.error("upload log error!", e);
                return false;
            } finally {
                if (logZipFile.exists()) {
                    logZipFile.delete();
                }
            }
        }
    }


    /**
     * Collects the dependencies and copies them into the task after construction. build throws for
     * null data or for any missing dependency, checked in the order service, directory, host,
     * checker. justDownload defaults to false.
     */
    static class ApkInstallTaskBuilder {

        private final Object data;
        private ScheduleService service;
        private File downloadDir;
        private ScheduleManager.ScheduleHost condition;
        private ScheduleManager.PackageChecker checker;
        private boolean justDownload;

        public ApkInstallTaskBuilder(Object data) {
            this.data = data;
        }

        public ApkInstallTask build() {
            if (data == null) throw new IllegalArgumentException("data is null");
            ApkInstallTask task = new ApkInstallTask(data);
            if (service != null) {
                task.service = service;
            } else {
                throw new IllegalArgumentException("flService is null");
            }
            if (downloadDir != null) {
                task.downloadDir = downloadDir;
            } else {
                throw new IllegalArgumentException("dlDir is null");
            }
            if (condition != null) {
                task.condition = condition;
            } else {
                throw new IllegalArgumentException("condition is null");
            }
            if (checker != null) {
                task.fileChecker = checker;
            } else {
                throw new IllegalArgumentException("checker is null");
            }
            task.justDownload = justDownload;
            return task;
        }

        public ApkInstallTaskBuilder setService(ScheduleService service) {
            this.service = service;
            return this;
        }

        public ApkInstallTaskBuilder setDownloadDir(File dir) {
            this.downloadDir = dir;
            return this;
        }

        public ApkInstallTaskBuilder setCondition(ScheduleManager.ScheduleHost condition) {
            this.condition = condition;
            return this;
        }

        public ApkInstallTaskBuilder setChecker(ScheduleManager.PackageChecker checker) {
            this.checker = checker;
            return this;
        }

        public ApkInstallTaskBuilder setJustDownload(boolean justDownload) {
            this.justDownload = justDownload;
            return this;
        }
    }
}
