package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.CheckUpdateRequest;
import com.galsario.fulong.json.FulongUpdateJson;
import com.galsario.fulong.response.ApiResponse;

import java.util.concurrent.Executor;

/**
 * Asks the server for an update of a product code and keeps the build it offers. Runs on the given
 * executor. Ends with RESULT_NO_UPDATE when the server has nothing for the code.
 */
public class CheckUpdateTask extends FulongTask {

    /** The final code when the server offers no build for the code (API code 40404). */
    public static final int RESULT_NO_UPDATE = 31;

    private final String code;
    private final String devUuid;
    private final String version;
    private volatile FulongUpdateJson updateInfo;

    public CheckUpdateTask(FulongContext context, Executor executor, String code, String devUuid, String version) {
        super(onExecutor(context, executor));
        this.code = code;
        this.devUuid = devUuid;
        this.version = version;
    }

    /** A copy of the context that runs on the executor and keeps the context's extra parameter. */
    private static FulongContext onExecutor(FulongContext context, Executor executor) {
        FulongContext copy = FulongContext.from(context).setExecutor(executor).build();
        copy.setExtraParam(context.getExtraParam());
        return copy;
    }

    /** The offered build, or null when none came. */
    public FulongUpdateJson getUpdateInfo() {
        return updateInfo;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        if (step == 0) {
            submitRequest(1, new CheckUpdateRequest(getConfig(), code, devUuid, version));
        } else if (result == RESULT_SUCCESS && resp.isSuccess() && resp.getData() instanceof FulongUpdateJson) {
            updateInfo = (FulongUpdateJson) resp.getData();
        }
        return super.onResult(step, api, result, resp);
    }

    @Override
    protected int adjustResultCode(int baseCode, int httpCode, int apiCode, ApiResponse response) {
        if (httpCode == 200 && apiCode == 40404) {
            return RESULT_NO_UPDATE;
        }
        return baseCode;
    }
}
