/*
 * Sends one channel request for a pair of ids with enabled and reset flags, then keeps the
 * returned channel data. The flags are set once in the constructor and read when onResult runs
 * step 0, which builds the request and submits it as step 1. At step 1 the response data is cast
 * and stored only when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.ChannelRequest;
import com.galsario.fulong.json.FulongChannelJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class ChannelTask extends FulongTask  {
    private final int primaryId;
    private final int secondaryId;
    private boolean reset;
    private boolean enabled;
    private FulongChannelJson channelJson;

    public ChannelTask(FulongContext context, int primaryId, int secondaryId, boolean enabled, boolean reset) {
        super(context);
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.reset = reset;
        this.enabled = enabled;
    }

    /**
     * Null until step 1 stores a matching response.
     */
    public FulongChannelJson getChannelJson() {
        return channelJson;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Both ids go as decimal strings and the booleans as 1 or 0, e.g. enabled true and
                // reset false send setEnabled(1) and setReset(0).
                ChannelRequest request = new ChannelRequest.ChannelRequestBuilder(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId))
                        .setEnabled(enabled?1:0)
                        .setReset(reset?1:0)
                        .build();
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        channelJson = (FulongChannelJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }

}
