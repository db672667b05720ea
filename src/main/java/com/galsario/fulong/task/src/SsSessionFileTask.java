/*
 * Fetches a page of session files for three integer ids, with time range, page, page size and
 * order set through a builder. SsSessionFileTaskBuilder creates the task, validates numeric
 * arguments, formats timestamps into strings and writes them through the static setters; build()
 * returns that same task. At step 0 onResult copies the stored values into an
 * SsSessionFileRequest, which is submitted as step 1. At step 1 it keeps the response data when
 * requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SsSessionFileRequest;
import com.galsario.fulong.json.FulongSSSessionFileJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SsSessionFileTask extends FulongTask {
    private FulongSSSessionFileJson sessionFileJson;
    private final int primaryId;
    private final int tertiaryId;
    private final int secondaryId;
    /**
     * Boxed, so it stays null when the builder never sets it, and that null is passed on to the
     * request.
     */
    private Integer limit;
    private String endTime;
    /**
     * Defaults to false when descending is never called.
     */
    private boolean descending;
    private Integer pageSize;
    private String beginTime;

    public SsSessionFileTask(FulongContext context, int primaryId, int secondaryId, int tertiaryId) {
        super(context);
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.tertiaryId = tertiaryId;
    }

    public FulongSSSessionFileJson getSessionFileJson() {
        return sessionFileJson;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Values are read only at step 0, so builder calls must be done before the task
                // runs. A task made with the public constructor sends null times and sizes and a
                // false order.
                SsSessionFileRequest request = new SsSessionFileRequest.SsSessionFileRequestBuilder(getConfig(), primaryId, secondaryId, tertiaryId)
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
                        sessionFileJson = (FulongSSSessionFileJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }

    static void setLimit(SsSessionFileTask task, Integer limit) {
        task.limit = limit;
    }

    static void setPageSize(SsSessionFileTask task, Integer pageSize) {
        task.pageSize = pageSize;
    }

    static void setEndTime(SsSessionFileTask task, String endTime) {
        task.endTime = endTime;
    }

    static void setBeginTime(SsSessionFileTask task, String beginTime) {
        task.beginTime = beginTime;
    }

    static void setDescending(SsSessionFileTask task, boolean descending) {
        task.descending = descending;
    }


    public static class SsSessionFileTaskBuilder {
        /**
         * Formats in the JVM default time zone, so the same timestamp can give different strings
         * on differently configured machines; e.g. 0L gives "1970-01-01 00:00:00" under UTC.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        private final SsSessionFileTask task;

        public SsSessionFileTaskBuilder(FulongContext context, int primaryId, int secondaryId, int tertiaryId) {
            task = new SsSessionFileTask(context, primaryId, secondaryId, tertiaryId);
        }

        public SsSessionFileTaskBuilder descending(boolean descending) {
            SsSessionFileTask.setDescending(task, descending);
            return this;
        }

        public SsSessionFileTaskBuilder limit(int limit) {
            // Accepts any value from 1 upward; 0 or a negative throws before the task is touched.
            if (limit < 1) throw new IllegalArgumentException("only support 1 to M");
            setLimit(task,limit);
            return this;
        }

        public SsSessionFileTaskBuilder pageSize(int pageSize) {
            // The range is inclusive: 10 and 100 pass, while 9 and 101 throw and leave the old
            // value in place.
            if (pageSize < 10 || pageSize > 100) throw new IllegalArgumentException("only support 100>=size>=10");
            setPageSize(task, pageSize);
            return this;
        }

        public SsSessionFileTaskBuilder beginTime(long timestamp) {
            SsSessionFileTask.setBeginTime(task, dateFormat.format(new Date(timestamp)));
            return this;
        }

        public SsSessionFileTaskBuilder endTime(long timestamp) {
            SsSessionFileTask.setEndTime(task, dateFormat.format(new Date(timestamp)));
            return this;
        }


        /**
         * Returns the same instance the builder keeps, so later builder calls still change it.
         */
        public SsSessionFileTask build() {
            return task;
        }
    }
}
