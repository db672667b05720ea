package com.galsario.fulong.task.srs;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.NetworkChangedRequest;
import com.galsario.fulong.json.FulongServerInitJson;
import com.galsario.fulong.task.ResponseCapturingTask;

/**
 * Tells the server the device's network interfaces changed (NetworkChangedRequest).
 */
public class NetworkChangedTask extends ResponseCapturingTask {
    public NetworkChangedTask(FulongContext context, FulongServerInitJson init) {
        super(context, new NetworkChangedRequest(context, init));
    }
}
