/*
 * Checks a status endpoint for a system notice. Step 0 sends a BeStatusApi pointed at the config's
 * status URL, and step 1 keeps the parsed XML when the request succeeded with HTTP 200. The
 * fromCache flag stored alongside it feeds computeResultCode, which ties the result code to
 * whether the reply was fresh.
 */
package com.galsario.fulong.task;

import androidx.annotation.NonNull;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.BeStatusApi;
import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.xml.FulongSystemcrisisXML;

import java.net.HttpURLConnection;

public class SystemCrisisTask extends FulongTask {

    private FulongSystemcrisisXML crisisXml;
    private boolean fromCache;

    public SystemCrisisTask(FulongContext client) {
        super(client);
    }

    @NonNull
    public String getBaseUrl() {
        return getConfig().getStatusUrl();
    }

    /**
     * Builds a new FulongNotificationJson from the XML info on each call; returns null if no
     * successful reply was stored.
     */
    public FulongNotificationJson getNotification() {
        if (crisisXml != null) {
            return new FulongNotificationJson(crisisXml.getInfo());
        }
        return null;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                BeStatusApi beStatusApi = new BeStatusApi(getConfig());
                // The API's base URL is replaced with the status URL from getBaseUrl.
                beStatusApi.setBaseUrl(getBaseUrl());
                submitRequest(1, beStatusApi);
                break;
            }
            case 1: {
                // This task checks the response's own execution result and HTTP status rather than
                // the executeResult argument.
                if (cb.getExecutionResult() == TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC
                        && HttpURLConnection.HTTP_OK == cb.getHttpResult()) {
                    crisisXml = (FulongSystemcrisisXML) cb.getData();
                    fromCache = cb.isFromCache();
                }

                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

    @Override
    protected int computeResultCode(int httpCode, int apiCode) {
        // a fresh (not cached) response gets result 2
        if (httpCode == HttpURLConnection.HTTP_OK && !fromCache) {
            return 2;
        }
        // Cached replies and non-200 codes fall back to the base mapping; fromCache stays false
        // until a successful step 1 has stored it.
        return super.computeResultCode(httpCode, apiCode);
    }

}
