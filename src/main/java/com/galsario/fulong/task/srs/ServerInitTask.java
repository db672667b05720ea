package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.ServerInitRequest;
import com.galsario.fulong.json.FulongServerInitJson;
import com.galsario.fulong.task.ResponseCapturingTask;

/**
 * Registers the device with the server (ServerInitRequest).
 */
public class ServerInitTask extends ResponseCapturingTask {
    public ServerInitTask(FulongContext context, FulongServerInitJson init) {
        super(context, new ServerInitRequest(context, init));
    }
}
