package com.galsario.streamer.log;

import androidx.annotation.Nullable;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UploadLogApi;
import com.galsario.fulong.api.UploadResultApi;
import com.galsario.fulong.json.FulongUploadLogJson;
import com.galsario.fulong.service.UploadService;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.utils.observable.ObservableValue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the log files: asks the server for an upload URL and session code ("upload_log"), PUTs
 * each file there, and reports the outcome for the session code. Observers are told each state
 * change; a failed upload goes back to INIT with an error code.
 */
public class LogUploader extends ObservableValue<LogUploader.UploadState> {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public enum UploadState {
        INIT, STARTED, SUCCESS
    }

    private final LogProvider.Callback callback;
    private String sessionCode;
    private Integer errorCode;

    LogUploader(LogProvider.Callback callback) {
        this.callback = callback;
        setValue(UploadState.INIT);
    }

    public UploadState getState() {
        return getValue();
    }

    public String getSessionCode() {
        return sessionCode;
    }

    @Nullable
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(@Nullable Integer errorCode) {
        this.errorCode = errorCode;
    }

    /** Starts an upload unless one is running. */
    public synchronized void startUpload() {
        if (getState() == UploadState.STARTED) {
            LOG.debug("upload in progress");
            return;
        }
        final FulongContext context = callback.getFulongContext();
        if (context == null) {
            LOG.warn("upload log not ready");
            fail(UploadService.RESULT_ERROR);
            return;
        }
        errorCode = null;
        setValue(UploadState.STARTED);
        UploadLogApi api = new UploadLogApi.UploadLogBuilder(context, UploadLogApi.UploadReason.UPLOAD_RESON_USER).build();
        new ResponseCapturingTask(context, api).startWithListener(new FulongTask.TaskCallback() {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
                if (!finished) {
                    return;
                }
                FulongUploadLogJson json = resultCode == FulongTask.RESULT_SUCCESS && task.getLastResponse() != null
                        ? (FulongUploadLogJson) task.getLastResponse().getData() : null;
                if (json == null || json.getUploadUrl() == null) {
                    LOG.warn("upload log request failed:{}", resultCode);
                    fail(resultCode);
                    return;
                }
                sendFiles(context, json);
            }
        });
    }

    /** Same as startUpload; the server's upload request comes in this way. */
    public void upload() {
        startUpload();
    }

    private void sendFiles(final FulongContext context, final FulongUploadLogJson json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                UploadService service = new UploadService();
                List<Map.Entry<String, InputStream>> entries = callback.getLogEntries();
                for (Map.Entry<String, InputStream> entry : entries) {
                    UploadService.TaskInfo info = new UploadService.TaskInfo.Builder(
                            json.getUploadUrl() + entry.getKey(), entry.getValue())
                            .setFileName(entry.getKey())
                            .setMethod("PUT")
                            .build();
                    ok &= service.uploadSync(info, null, null);
                }
                int result = ok ? UploadService.RESULT_OK : UploadService.RESULT_ERROR;
                new ResponseCapturingTask(context, new UploadResultApi(context, json.getSessionCode(), result)).start();
                if (ok) {
                    sessionCode = json.getSessionCode();
                    setValue(UploadState.SUCCESS);
                } else {
                    fail(result);
                }
            }
        }, "log-upload").start();
    }

    private void fail(int code) {
        errorCode = code;
        setValue(UploadState.INIT);
        notifyObservers();
    }
}
