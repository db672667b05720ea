package com.galsario.streamer.update.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galsario.fulong.service.DownloadService;
import com.galsario.streamer.utils.DigestUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads one file into download_dir/file_name and checks it against check_sum (hex, of the
 * check_sum_type algorithm). A file already there with the right checksum is kept and not fetched
 * again. The output carries worker_key back, result (0 when the file is there and correct) and
 * extra_data, the file's path.
 */
public class DownloadWorker extends Worker {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Update");

    public static final int RESULT_OK = 0;
    public static final int RESULT_BAD_INPUT = 1;
    public static final int RESULT_DOWNLOAD_FAILED = 2;
    public static final int RESULT_CHECKSUM_MISMATCH = 3;

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String key = input.getString("worker_key");
        String url = input.getString("download_url");
        String dir = input.getString("download_dir");
        String checkSum = input.getString("check_sum");
        String checkSumType = input.getString("check_sum_type");
        String fileName = input.getString("file_name");

        File file = dir == null || fileName == null ? null : new File(dir, fileName);
        int result;
        if (file == null || url == null || checkSum == null || checkSumType == null) {
            result = RESULT_BAD_INPUT;
        } else if (file.exists() && matches(file, checkSum, checkSumType)) {
            LOG.info("already downloaded:{}", file);
            result = RESULT_OK;
        } else {
            result = download(url, file, checkSum, checkSumType);
        }
        LOG.info("download {} result:{}", key, result);
        Data output = new Data.Builder()
                .putString("worker_key", key)
                .putInt("result", result)
                .putString("extra_data", file != null ? file.getAbsolutePath() : null)
                .build();
        return result == RESULT_OK ? Result.success(output) : Result.failure(output);
    }

    private int download(String url, File file, String checkSum, String checkSumType) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            LOG.error("cannot create {}", dir);
            return RESULT_DOWNLOAD_FAILED;
        }
        DownloadService.TaskInfo info;
        try {
            info = new DownloadService.TaskInfo.Builder(new URL(url), file).build();
        } catch (MalformedURLException e) {
            LOG.error("bad url:{}", url);
            return RESULT_BAD_INPUT;
        }
        if (!new DownloadService().downloadSync(info)) {
            return RESULT_DOWNLOAD_FAILED;
        }
        if (!matches(file, checkSum, checkSumType)) {
            LOG.error("checksum mismatch, file deleted:{}", file.delete());
            return RESULT_CHECKSUM_MISMATCH;
        }
        return RESULT_OK;
    }

    private static boolean matches(File file, String checkSum, String checkSumType) {
        try {
            return checkSum.equalsIgnoreCase(DigestUtils.digestFile(file, checkSumType));
        } catch (Exception e) {
            LOG.error("checksum error", e);
            return false;
        }
    }
}
