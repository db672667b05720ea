/*
 * Runs one file-distribution job as a chain of steps. A schedule object starts at
 * ConfirmStateStep, which asks the ScheduleService to confirm the schedule and, if an action comes
 * back, continues into DownloadStep. An action object starts at DownloadStep directly.
 * DownloadStep fetches each listed file into a per-run folder, checks its SHA-256, moves it to its
 * destination and records a result code for each file. FinishStep then reports the overall result
 * with the timestamp and deletes the folder.
 */
package com.galsario.streamer.schedule;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongFileInfo;
import com.galsario.fulong.json.FulongScheduleJson;
import com.galsario.fulong.json.FulongScheduleResultParamJson;
import com.galsario.fulong.service.DownloadService;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.utils.ServerPayloadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final TaskStep step;
    /**
     * Sent with the final report. A schedule uses its configured setting time with zone; an action
     * uses the time the task was built.
     */
    private final String timestamp;
    private ScheduleService service;
    private File downloadRoot;
    private ScheduleManager.ScheduleHost condition;
    private ScheduleManager.PackageChecker checker;
    private StringBuilder log;
    /**
     * Set at the start of DownloadStep.run and read by FinishStep. Both steps share this task's
     * instance.
     */
    private File actionDir;

    private interface TaskStep {
        void run();
    }

    private void finish(int result, FulongActionJson action, List<FulongScheduleResultParamJson.DataObject.DownloadResult> ret) {
        FinishStep finishStep = new FinishStep(result, action, ret);
        finishStep.run();
    }

    private void appendLog(String log) {
        if (this.log == null) {
            this.log = new StringBuilder();
        }
        this.log.append(log).append("\n");
    }

    @Override
    public void run() {
        appendLog("begin run action");
        step.run();
    }

    private ScheduleTask(Object data) {
        LOG.trace("");
        if (data instanceof FulongScheduleJson) {
            LOG.info("start schedule file");
            FulongScheduleJson scheduleJson = (FulongScheduleJson) data;
            this.step = new ConfirmStateStep(scheduleJson);
            this.timestamp = ServerPayloadUtils.formatDateTimeWithZone(scheduleJson.getSetting());
        } else if (data instanceof FulongActionJson) {
            LOG.info("start action file");
            FulongActionJson downloadStep = (FulongActionJson) data;
            this.step = new DownloadStep(downloadStep);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            this.timestamp = sdf.format(new Date());
        } else {
            // The builder has already rejected null, so only an object of another class reaches
            // this line.
            throw new IllegalArgumentException("unsupported data type " + data.getClass().getSimpleName());
        }
    }


    private class ConfirmStateStep implements TaskStep {
        private final FulongScheduleJson schedule;

        public ConfirmStateStep(FulongScheduleJson schedule) {
            LOG.trace("");
            this.schedule = schedule;
        }

        @Override
        public void run() {
            appendLog("begin run confirm state");
            try {
                String actionId = schedule.getActionId();
                String setting = ServerPayloadUtils.formatDateTime(schedule.getSetting());
                FulongActionJson confirmRet = service.confirmSchedule(actionId, setting);
                // A null confirmation ends the task quietly: no download happens and no result is
                // reported.
                if (confirmRet == null) {
                    LOG.info("confirm state result is null, task will stop");
                    return;
                }
                DownloadStep downloadStep = new DownloadStep(confirmRet);
                downloadStep.run();
            } catch (Exception e) {
                LOG.error("run confirm state error!", e);
            }

        }
    }

    private class DownloadStep implements TaskStep {
        private final FulongActionJson action;
        /**
         * Per-file codes: 1 means an identical file was already present, 2 downloaded and moved,
         * -1 different file present with overwrite off, -2 parent check or temp file creation
         * failed, -3 download failed, -5 checksum mismatch, -10 move failed.
         */
        private List<FulongScheduleResultParamJson.DataObject.DownloadResult> results;
        private int retryCount;
        private FileVerifier device;

        public DownloadStep(FulongActionJson act) {
            LOG.trace("");
            this.action = act;
        }

        private FulongScheduleResultParamJson.DataObject.DownloadResult newResult(String dstPath, int result) {
            FulongScheduleResultParamJson.DataObject.DownloadResult dlRet =
                    new FulongScheduleResultParamJson.DataObject.DownloadResult();
            dlRet.destPath = dstPath;
            dlRet.result = result;
            return dlRet;
        }

        /**
         * @return true represent download success, false represent download failed;
         */
        private boolean downloadFile(FulongFileInfo fileInfo) throws MalformedURLException {
            String dstPath = fileInfo.getDestPath();
            boolean createDir = fileInfo.isCreateDir();
            boolean overWrite = fileInfo.isOverwrite();
            String fileCheckSum = fileInfo.getChecksum();


            // When the destination exists and its SHA-256 matches, the file counts as a success
            // and no download happens.
            if (FileVerifier.RESULT_PASS == device.checkPath(dstPath, false)) {
                if (FileVerifier.STATUS_VALID == device.verifySha256Signature(dstPath, fileCheckSum)) {
                    LOG.debug("file exists and is the same one, skip download");
                    results.add(newResult(dstPath, 1));
                    return true;
                }
                if (!overWrite) {
                    results.add(newResult(dstPath, -1));
                    return false;
                }
            }
            // With createDir off, the parent directory must already pass checkPath. For example,
            // "/data/x/y.bin" checks "/data/x".
            if (!createDir) {
                int lastSeparator = dstPath.lastIndexOf(File.separator);
                String dirPath = dstPath.substring(0, lastSeparator);
                if (FileVerifier.RESULT_FAIL == device.checkPath(dirPath, true)) {
                    results.add(newResult(dstPath, -2));
                    return false;
                }
            }
            // The temp file is named after the expected checksum. Any file already there is
            // deleted and recreated empty before the download starts.
            File downloadFile = new File(actionDir, fileCheckSum);
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
            try {
                boolean newFile = downloadFile.createNewFile();
                if (!newFile) {
                    throw new IOException("Should not happen");
                }
            } catch (IOException e) {
                appendLog("create new file failed!");
                results.add(newResult(dstPath, -2));
                return false;
            }

            URL fileUrl = new URL(fileInfo.getFileUrl());
            DownloadService.TaskInfo downloadRequest = new DownloadService.TaskInfo.Builder(fileUrl, downloadFile)
                    .setConnectTimeout(15000)
                    .setReadTimeout(30000)
                    .build();
            // The retry count comes from the action's downloadRetry value.
            boolean download = service.downloadWithRetry(downloadRequest, retryCount, 0);
            if (!download) {
                LOG.error("download<{}> failed!", fileInfo.getFileUrl());
                results.add(newResult(dstPath, -3));
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                return false;
            }
            LOG.info("download<{}> success!", fileInfo.getFileUrl());
            //verify checkSum of file ;

            boolean checkSum = checker.verifyChecksum(fileCheckSum, downloadFile);
            if (!checkSum) {
                results.add(newResult(dstPath, -5));
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                return false;
            }
            LOG.info("begin move:<{}> to <{}>", downloadFile.getName(), dstPath);
            int tryToMove = device.verifyPatch(downloadFile.getAbsolutePath(), dstPath);
            LOG.info("move:<{}> to <{}>, result:{}", downloadFile.getName(), dstPath, tryToMove);
            // Only STATUS_SIGNED from verifyPatch counts as a successful move; every other value
            // records -10 and deletes the temp file.
            if (tryToMove == FileVerifier.STATUS_SIGNED) {
                results.add(newResult(dstPath, 2));
                return true;
            } else {
                results.add(newResult(dstPath, -10));
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                return false;
            }
        }

        @Override
        public void run() {
            LOG.trace("");
            appendLog("begin run download state");
            results = new ArrayList<>();
            retryCount = action.getDownloadRetry();
            device = condition.getFileManager();
            // The folder name joins the current milliseconds with the action id, so repeated runs
            // of the same action get separate folders.
            actionDir = new File(downloadRoot, "action_dir" + System.currentTimeMillis() + action.getActionId());
            if (!actionDir.exists()) {
                actionDir.mkdir();
            }
            List<FulongFileInfo> files = action.getFiles();
            if (files == null || files.isEmpty()) {
                LOG.error("action<{}> file list is empty!", action.getActionId());
                // An empty or missing file list reports result 0 with a null results list.
                finish(0, action, null);
                return;
            }

            boolean appAllSuccess = true;

            for (FulongFileInfo file : files) {
                boolean fileDownloadSuccess = false;
                try {
                    fileDownloadSuccess = downloadFile(file);
                } catch (MalformedURLException e) {
                    appAllSuccess = false;
                    LOG.error("download url format error {}", file.getFileUrl());
                }
                // Once false, the flag stays false, so result 1 is reported only when every file
                // succeeded.
                if (appAllSuccess && !fileDownloadSuccess) appAllSuccess = false;
            }

            finish(appAllSuccess ? 1 : 0, action, results);
        }
    }

    private class FinishStep implements TaskStep {

        private final int result;
        private final List<FulongScheduleResultParamJson.DataObject.DownloadResult> results;
        private final FulongActionJson action;

        public FinishStep(int result,
                          FulongActionJson action,
                          List<FulongScheduleResultParamJson.DataObject.DownloadResult> results) {
            LOG.trace("");
            this.result = result;
            this.action = action;
            this.results = results;
        }

        @Override
        public void run() {
            LOG.trace("");
            service.reportScheduleResult(this.action, timestamp, this.result, false, this.results);
            // File.delete removes a directory only when it is empty.
            if (actionDir.exists()) {
                actionDir.delete();
            }
        }
    }

    static class ScheduleTaskBuilder {
        private final Object data;
        private ScheduleService service;
        private File downloadDir;
        private ScheduleManager.ScheduleHost condition;
        private ScheduleManager.PackageChecker checker;

        public ScheduleTaskBuilder(Object data) {
            this.data = data;
        }

        /**
         * The ScheduleTask constructor runs before the remaining checks, so an unsupported data
         * type throws before service, folder, host or checker are checked.
         */
        public ScheduleTask build() {
            if (data == null) {
                throw new IllegalArgumentException("data is null");
            }
            ScheduleTask task = new ScheduleTask(data);
            if (service == null) {
                throw new IllegalArgumentException("flService is null");
            }
            task.service = service;
            if (downloadDir == null) {
                throw new IllegalArgumentException("dlDir is null");
            }
            task.downloadRoot = downloadDir;
            if (condition == null) {
                throw new IllegalArgumentException("condition is null");
            }
            task.condition = condition;
            if (checker == null) {
                throw new IllegalArgumentException("checker is null");
            }
            task.checker = checker;
            return task;
        }

        public ScheduleTaskBuilder withChecker(ScheduleManager.PackageChecker checker) {
            this.checker = checker;
            return this;
        }

        public ScheduleTaskBuilder withCondition(ScheduleManager.ScheduleHost condition) {
            this.condition = condition;
            return this;
        }

        public ScheduleTaskBuilder withDownloadDir(File dlDir) {
            this.downloadDir = dlDir;
            return this;
        }

        public ScheduleTaskBuilder withService(ScheduleService flService) {
            this.service = flService;
            return this;
        }
    }
}
