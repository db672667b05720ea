/*
 * Fetches a channel list for one target id with a fixed command word, using one request step and
 * one result step. The private constructor is reached only through createSs and transfer, which
 * differ just in the command string passed on to ChannelListRequest. At step 0 the request is
 * built and submitted as step 1. At step 1 the data is kept for getChannelList when requestCode is
 * 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.ChannelListRequest;
import com.galsario.fulong.json.FulongChannelListJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class ChannelListTask extends FulongTask {
    private final int targetId;
    private FulongChannelListJson channelList;
    private final String command;

    private ChannelListTask(FulongContext context, int targetId, String command) {
        super(context);
        this.targetId = targetId;
        this.command = command;
    }

    public static ChannelListTask createSs(FulongContext context, int targetId) {
        return new ChannelListTask(context, targetId,"create_ss");
    }

    public static ChannelListTask transfer(FulongContext context, int targetId) {
        return new ChannelListTask(context, targetId,"transfer");
    }

    /**
     * Null until step 1 stores a matching response.
     */
    public FulongChannelListJson getChannelList() {
        return channelList;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // targetId is sent as its decimal string, e.g. 42 becomes "42".
                ChannelListRequest request = new ChannelListRequest.ChannelListRequestBuilder(getConfig(), String.valueOf(targetId))
                        .setCommand(command)
                        .build();
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        channelList = (FulongChannelListJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }
}
