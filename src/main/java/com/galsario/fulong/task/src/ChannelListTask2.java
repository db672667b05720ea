/*
 * Fetches a channel list for one integer argument and keeps the parsed reply for getChannelList.
 * On sequence 0 it submits the request as sequence 1. On sequence 1 it stores the data only for
 * code 2 with response code 20200, and every call returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SupportChannelListRequest;
import com.galsario.fulong.json.FulongChannelListJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class ChannelListTask2 extends FulongTask {
    private final int value;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongChannelListJson channelList;

    public ChannelListTask2(FulongContext context, int value) {
        super(context);
        this.value = value;
    }

    public FulongChannelListJson getChannelList() {
        return channelList;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The integer is sent as a decimal string, so 3 becomes "3".
                SupportChannelListRequest request = new SupportChannelListRequest(getConfig(), String.valueOf(value));
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type,
                                // and other response codes leave channelList unchanged.
                                channelList = (FulongChannelListJson)response.getData();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }
}
