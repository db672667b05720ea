/*
 * Fetches a page of sessions for a pair of integer ids, with time range, page, page size and order
 * set through a builder. SsSessionTaskBuilder validates and formats its arguments and stores them
 * on the task through the static setters; build() returns that task. At step 0 onResult copies the
 * stored values into an SsSessionRequest, which is submitted as step 1. At step 1 the response
 * data is kept for getSessionJson when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SsSessionRequest;
import com.galsario.fulong.json.FulongSSSessionJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SsSessionTask extends FulongTask {
    private FulongSSSessionJson sessionJson;
    private final int primaryId;
    private final int secondaryId;
    /**
     * Null unless set by the builder. The null is passed to the request unchanged, as is a null
     * pageSize.
     */
    private Integer limit;
    private String endTime;
    private boolean descending;
    private Integer pageSize;
    private String beginTime;

    public SsSessionTask(FulongContext context, int primaryId, int secondaryId) {
        super(context);
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    public FulongSSSessionJson getSessionJson() {
        return sessionJson;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Read only when step 0 runs; builder calls after that point do not affect the
                // request already sent.
                SsSessionRequest request = new SsSessionRequest.SsSessionRequestBuilder(getConfig(), primaryId, secondaryId)
                                                        .setStartTime(beginTime)
                                                        .setEndTime(endTime)
                                                        .setPerPageSize(pageSize)
                                                        .setPage(limit)
                                                        .setOrder(descending)
                                                        .build();
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        sessionJson = (FulongSSSessionJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }

    static void setLimit(SsSessionTask task, Integer limit) {
        task.limit = limit;
    }

    static void setPageSize(SsSessionTask task, Integer pageSize) {
        task.pageSize = pageSize;
    }

    static void setEndTime(SsSessionTask task, String endTime) {
        task.endTime = endTime;
    }

    static void setBeginTime(SsSessionTask task, String beginTime) {
        task.beginTime = beginTime;
    }

    static void setDescending(SsSessionTask task, boolean descending) {
        task.descending = descending;
    }


    public static class SsSessionTaskBuilder {
        /**
         * Uses the JVM default time zone; e.g. startTime(0L) stores "1970-01-01 00:00:00" when
         * that zone is UTC.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        private final SsSessionTask task;

        public SsSessionTaskBuilder(FulongContext context, int primaryId, int secondaryId) {
            task = new SsSessionTask(context, primaryId, secondaryId);
        }

        public SsSessionTaskBuilder descending(boolean descending) {
            SsSessionTask.setDescending(task, descending);
            return this;
        }

        public SsSessionTaskBuilder limit(int limit) {
            // 1 and above pass; 0 or a negative throws and leaves limit unchanged.
            if (limit < 1) throw new IllegalArgumentException("only support 1 to M");
            setLimit(task,limit);
            return this;
        }

        public SsSessionTaskBuilder pageSize(int pageSize) {
            // Inclusive bounds: 10 through 100 pass, while 9 or 101 throws.
            if (pageSize < 10 || pageSize > 100) throw new IllegalArgumentException("only support 100>=size>=10");
            setPageSize(task, pageSize);
            return this;
        }

        /**
         * This method is named startTime but stores into beginTime, which the request sends
         * through setStartTime.
         */
        public SsSessionTaskBuilder startTime(long timestamp) {
            SsSessionTask.setBeginTime(task, dateFormat.format(new Date(timestamp)));
            return this;
        }

        public SsSessionTaskBuilder endTime(long timestamp) {
            SsSessionTask.setEndTime(task, dateFormat.format(new Date(timestamp)));
            return this;
        }


        /**
         * Returns the builder's own instance, not a copy.
         */
        public SsSessionTask build() {
            return task;
        }
    }
}
