package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.DisconnectRequest;
import com.galsario.fulong.task.ResponseCapturingTask;

/**
 * Takes the device offline on the server (DisconnectRequest).
 */
public class DisconnectTask extends ResponseCapturingTask {
    public DisconnectTask(FulongContext context) {
        super(context, new DisconnectRequest(context));
    }
}
