/*
 * Reports a session's lifecycle to a backend through SessionLogApi requests and turns the replies
 * into SessionEventListener calls. onSessionLog sends a type 1 request for a new session info, and
 * the reply's session id becomes logId. That id arms a Handler-driven loop in which updateRunnable
 * sends a type 3 request every intervalMillis. onStatusUpdate and onClosed each send a type 2
 * request, and onClosed also stops the loop. Requests are built by requestFactory and run by tasks
 * from taskFactory, and the replies go to taskCallback, which also reports a quality level.
 */
package com.galsario.streamer.service;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.galsario.fulong.Capability;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.srs.SessionLogApi;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.json.FulongSessionNodeJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import util2.StringUtils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReporter implements SessionController.SessionListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    /**
     * Builds the task that sends a request. It is paired with the static taskFactory field below,
     * which other code in this package can replace.
     */
    interface TaskFactory {
        FulongTask createTask(FulongContext context, BaseApi request);
    }

    interface RequestFactory {
        SessionLogApi.Builder createRequest(FulongContext context);
    }

    /**
     * Static and non-final, so replacing it changes how every SessionReporter instance builds
     * requests, not just one.
     */
    static RequestFactory requestFactory = new RequestFactory() {
        @Override
        public SessionLogApi.Builder createRequest(FulongContext context) {
            // Treats context.getStartTime() as a SystemClock.uptimeMillis value, and integer
            // division truncates: 65,999 ms elapsed gives a duration of 65.
            final long durationInSec = (SystemClock.uptimeMillis() - context.getStartTime()) / 1000;
            return new SessionLogApi.Builder(context)
                    .setDuration(durationInSec)
                    .setSession(context.getToken());
        }
    };
    /**
     * Static like requestFactory, so a replacement applies to all instances. The default wraps the
     * request in a ResponseCapturingTask, whose last response taskCallback reads.
     */
    static TaskFactory taskFactory = new TaskFactory() {
        @Override
        public FulongTask createTask(FulongContext context, BaseApi request) {
            return new ResponseCapturingTask(context, request);
        }
    };

    private final FulongContext                                context;
    private final Capability                                   capability;
    private final SessionController.SessionListener.SessionEventListener callback;

    /**
     * Set by onSessionLog and read by every later request and callback. Code that reaches these
     * paths with logId set but this still null fails with a NullPointerException.
     */
    private SessionLogInfo            sessionInfo;
    /**
     * Server-assigned id learned from a reply in taskCallback, not from sessionInfo. Null means no
     * reply has supplied one yet, and the update, close and file-transfer requests are skipped.
     * Nothing here resets it when a new session starts or closes.
     */
    private Long                      logId;

    /**
     * Starts at the constructor value and is replaced whenever a reply carries an interval in
     * seconds.
     */
    private long                      intervalMillis;
    /**
     * Cleared by onClosed so that replies arriving after close cannot restart the update loop
     * through scheduleUpdate. onSessionLog sets it back.
     */
    private boolean                   scheduleEnabled = true;

    private final Handler handler;

    public SessionReporter(Handler handler, FulongContext context,
                           Capability backendSrsCapability,
                           SessionController.SessionListener.SessionEventListener callback, long intervalMills) {
        logger.trace("interval:{}s", TimeUnit.MILLISECONDS.toSeconds(intervalMills));
        this.handler = handler;
        this.context = context;
        this.capability = backendSrsCapability;
        this.callback = callback;
        this.intervalMillis = intervalMills;
    }

    /**
     * Periodic update: sends a type 3 IN_PROGRESS request carrying logId, then reposts itself. The
     * period therefore follows intervalMillis whether or not the reply has arrived.
     */
    private final Runnable            updateRunnable  = new Runnable() {
        @Override
        public void run() {
            if (!hasLogId()) {
                logger.warn("skip session-update, no log id");
                return;
            }

            final SessionLogApi.Builder builder = requestFactory.createRequest(context)
                    .setType(String.valueOf(3))
                    .setStatus(SessionLogApi.LogStatus.IN_PROGRESS)
                    .setCategory(String.valueOf(sessionInfo.category))
                    .setSubCode(String.valueOf(sessionInfo.getSubCode()))
                    .setUuid(sessionInfo.uuid)
                    .setLogId(Long.toString(logId));
            final FulongTask task = taskFactory.createTask(context, builder.build());
            task.setListener(taskCallback);
            task.start();
            // The next run is queued right after the task starts, not after the reply, so slow
            // replies do not stretch the period.
            scheduleUpdate();
        }
    };

    /**
     * Shared handler for the replies to all four request kinds. It first dispatches any commands
     * and session data in a successful reply, then reports a quality level for every finished
     * task.
     */
    private final FulongTask.TaskCallback taskCallback = new FulongTask.TaskCallback() {
        @Override
        public void onTaskFinished(FulongTask task, int result, boolean isFinish) {
            // Intermediate notifications are ignored, so certificates and quality are reported
            // once per finished task.
            if (!isFinish) {
                return;
            }

            if (callback != null && task != null) {
                callback.onCertificates(task.getCertificates());
            }

            // map the task result code to the reported quality level
            final int quality;
            // Result to quality: 2 gives 0, 3 gives 3, 11, 12 or 13 give 2, and any other result
            // gives 1. For example, result 12 reports quality 2.
            switch (result) {
                case 2: {
                    // Only response code 20200 is inspected for commands and session data; any
                    // other code under result 2 still reports quality 0.
                    final ApiResponse response = task.getLastResponse();
                    if (response.getCode() == 20200) {
                        final FulongCommandJson jsonCommand = response.getCommandJson();
                        if (jsonCommand != null && callback != null) {
                            if (jsonCommand.isFileTransfer() != null) {
                                callback.onToggle(sessionInfo.logId, jsonCommand.isFileTransfer());
                            }

                            if (jsonCommand.isCopyPaste() != null) {
                                callback.onEnabledChanged(sessionInfo.logId, jsonCommand.isCopyPaste());
                            }

                            if (jsonCommand.getChatTranscript() != null) {
                                callback.onMessage(sessionInfo.logId, jsonCommand.getChatTranscript());
                            }

                            if (jsonCommand.getAggregatePermission() != null) {
                                callback.onNameChanged(sessionInfo.logId, jsonCommand.getAggregatePermission());
                            }

                            // Checked last among the command flags, so the other command callbacks
                            // above have already been made before onEnd is called.
                            if (jsonCommand.isDisconnSession()) {
                                callback.onEnd(sessionInfo.logId);
                            }
                        }

                        // The cast assumes a reply with this code carries FulongSessionNodeJson
                        // data. A null payload just skips the session handling.
                        final FulongSessionNodeJson fulongSession = (FulongSessionNodeJson) response.getData();
                        if (fulongSession != null) {
                            FulongSessionNodeJson.FulongSessionJson jsonSession = fulongSession.getSession();
                            if (jsonSession != null) {
                                final Long logId = jsonSession.getId();
                                if (logId != null) {
                                    logger.trace("fulong:session logId:{}", logId);
                                    // Acts only when the id changes. A repeated id from a periodic
                                    // update neither calls onDuration again nor resets the update
                                    // timer.
                                    if (!Objects.equals(SessionReporter.this.logId, logId)) {
                                        SessionReporter.this.logId = logId;

                                        if (callback != null) {
                                            callback.onDuration(sessionInfo.logId, SessionReporter.this.logId);
                                        }

                                        // The first id arriving here is what starts the update
                                        // loop; before it, updateRunnable is never posted.
                                        scheduleUpdate();
                                    }
                                } else if (callback != null) {
                                    // A session node with no id ends the session through onEnd.
                                    callback.onEnd(sessionInfo.logId);
                                }

                                final Integer interval = jsonSession.getInterval();
                                if (interval != null) {
                                    // Seconds to milliseconds: an interval of 30 becomes 30,000
                                    // ms, and a changed value reposts the pending update with the
                                    // new delay.
                                    final long intervalMillisChecked = TimeUnit.SECONDS.toMillis(interval);
                                    logger.trace("fulong:session interval:{}ms", intervalMillisChecked);
                                    if (intervalMillis != intervalMillisChecked) {
                                        intervalMillis = intervalMillisChecked;
                                        scheduleUpdate();
                                    }
                                }

                                final FulongServiceTokenJson.SessionControl sessionControl = jsonSession.getSessionControl();
                                if (callback != null && sessionControl != null) {
                                    callback.onProgress(sessionInfo.logId, sessionControl.maxDuration);
                                }

                                if (callback != null && !StringUtils.isEmpty(jsonSession.getUploadUrl())) {
                                    callback.onAlert(sessionInfo.logId, jsonSession.getUploadUrl());
                                }
                            }
                        }
                    }
                    // Reached for every result 2, whatever the response code was.
                    quality = 0;
                    break;
                }
                case 3:
                    quality = 3;
                    break;
                case 11:
                case 12:
                case 13:
                    quality = 2;
                    break;
                default:
                    quality = 1;
                    break;
            }
            // The first argument is always 0 here; the raw result is passed along with the mapped
            // quality.
            if (callback != null) {
                callback.onQualityChanged(0, quality, result);
            }
        }
    };

    private boolean hasLogId() {
        return logId != null;
    }

    /**
     * Removing before posting keeps at most one pending updateRunnable, so calls from the reply
     * handler and from updateRunnable itself restart the timer instead of stacking runs.
     */
    private void scheduleUpdate() {
        if (!scheduleEnabled) {
            logger.debug("skip schedule session-update");
            return;
        }
        logger.trace("interval:{}s", TimeUnit.MILLISECONDS.toSeconds(intervalMillis));
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, intervalMillis);
    }

    @Override
    public void onSessionLog(@NonNull SessionLogInfo info) {
        logger.trace("info:{}", info);
        // Info without a uuid is rejected before it can replace sessionInfo, so the current
        // session stays in effect.
        if (!info.hasUuid()) {
            logger.warn("skip session-start, invalid info:{}", info);
            return;
        }

        // Equality follows SessionLogInfo.equals. An identical repeat sends nothing, while a
        // different info replaces sessionInfo and sends a type 1 request even if logId is still
        // set from the previous session.
        if (!Objects.equals(sessionInfo, info)) {
            sessionInfo = info;
            final SessionLogApi.Builder builder = requestFactory.createRequest(context)
                    .setType(String.valueOf(1))
                    .setStatus(SessionLogApi.LogStatus.IN_PROGRESS)
                    .setCategory(String.valueOf(sessionInfo.category))
                    .setSubCode(String.valueOf(sessionInfo.getSubCode()))
                    .setItem(sessionInfo.item)
                    .setName(sessionInfo.name)
                    .setAccount(sessionInfo.account)
                    .setDeviceId(context.getDevUuid())
                    .setClientVersion(context.getAppVersion())
                    .setUuid(sessionInfo.uuid);

            // Recording fields are added only when recorded is true and both the relay record id
            // and the relay key are non-empty. The master key is optional on top of those two.
            if (info.recorded && !StringUtils.isEmpty(info.relayRecordId)
                    && !StringUtils.isEmpty(info.srsRelayKey)) {
                builder.setRelayRecordId(info.relayRecordId).setSrsRelayKey(info.srsRelayKey);
                if (!StringUtils.isEmpty(info.relayMasterKey)) {
                    builder.setRelayMasterKey(info.relayMasterKey);
                }
            }

            // Re-enables scheduling after an earlier onClosed, so the id in this request's reply
            // can start the loop again.
            scheduleEnabled = true;
            final FulongTask task = taskFactory.createTask(context, builder.build());
            task.setListener(taskCallback);
            task.start();
        } else {
            logger.trace("skip session-start, info identical");
        }
    }

    @Override
    public void onClosed() {
        logger.trace("");

        // Stops the loop before checking logId, so even a session that never got an id leaves
        // nothing posted.
        scheduleEnabled = false;
        handler.removeCallbacks(updateRunnable);

        if (!hasLogId()) {
            logger.warn("skip session-stop, no log id");
            return;
        }
        // Sends a type 2 SUCCESS request; logId itself is kept, so onStatusUpdate still works
        // after close.
        final SessionLogApi.Builder builder = requestFactory.createRequest(context)
                .setType(String.valueOf(2))
                .setStatus(SessionLogApi.LogStatus.SUCCESS)
                .setCategory(String.valueOf(sessionInfo.category))
                .setSubCode(String.valueOf(sessionInfo.getSubCode()))
                .setUuid(sessionInfo.uuid)
                .setLogId(Long.toString(logId));
        final FulongTask task = taskFactory.createTask(context, builder.build());
        // Runs the normal reply handling through super.onTaskFinished and then calls onStart. This
        // happens on every notification, including ones with isFinish false, which taskCallback
        // itself ignores.
        task.setListener(new ServerSyncManager.ForwardingCallback(taskCallback) {
            @Override
            public void onTaskFinished(FulongTask task, int result, boolean isFinish) {
                super.onTaskFinished(task, result, isFinish);
                if (callback != null) {
                    callback.onStart(sessionInfo.logId);
                }
            }
        });
        task.start();
    }

    @Override
    public void onStatusUpdate(@NonNull SessionFileTransferLog info) {
        logger.trace("info:{}", info);
        if (!hasLogId()) {
            logger.warn("skip session file-transfer, no log id");
            return;
        }

        // Whether the capability has entry 149 decides which code form the two SessionLogInfo code
        // getters return.
        final boolean supportQuicEvents =
                capability != null && capability.has(149);
        // Upload transfers use getReportCode and all others use getQuicReportCode, and both
        // receive the same capability flag.
        int subCode = info.upload ? sessionInfo.getReportCode(supportQuicEvents) : sessionInfo.getQuicReportCode(supportQuicEvents);
        String item = info.file.getName();
        // File names are capped at 255 characters; a 300-character name is cut to its first 255.
        if (item.length() > 255) {
            item = item.substring(0, 255);
        }

        // Sent as type 2 with category 1 regardless of sessionInfo.category. The status follows
        // info.result, and the detail is "fileSize,transferSize", such as "1048576,524288".
        final SessionLogApi.Builder builder = requestFactory.createRequest(context)
                .setType(String.valueOf(2))
                .setStatus(info.result ? SessionLogApi.LogStatus.SUCCESS : SessionLogApi.LogStatus.FAILURE)
                .setCategory(String.valueOf(1))
                .setSubCode(String.valueOf(subCode))
                .setUuid(sessionInfo.uuid)
                .setLogId(Long.toString(logId))
                .setItem(item)
                .setDetail(info.fileSize + "," + info.transferSize);

        final FulongTask task = taskFactory.createTask(context, builder.build());
        task.setListener(taskCallback);
        task.start();
    }

    /**
     * Lets tests inject state directly, bypassing the reply handling that normally sets it.
     */
    @VisibleForTesting
    public void setLogId(Long logId) {
        this.logId = logId;
    }

    @VisibleForTesting
    public void setSessionInfo(SessionLogInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
}
