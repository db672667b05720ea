/*
 * Requests authorization data for an account name and keeps the parsed reply for getXAuth. The
 * constructor is private, so XAuthTaskBuilder is the only way to create one, and it sets the name
 * without checking it. onResult submits the request on sequence 0 as sequence 1 and stores the
 * data for code 2 with response code 20200. adjustResultCode maps one status and inner-code pair
 * to 37.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.XAuthRequest;
import com.galsario.fulong.json.FulongXAuthJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class XAuthTask extends FulongTask {
    private String accountName;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongXAuthJson xAuth;

    private XAuthTask(FulongContext context) {
        super(context);
    }

    public FulongXAuthJson getXAuth() {
        return xAuth;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                XAuthRequest request = new XAuthRequest.XAuthRequestBuilder(getConfig(), accountName)
                                                .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type.
                                xAuth = (FulongXAuthJson)response.getData();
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

    @Override
    protected int adjustResultCode(int result, int statusCode, int innerCode, ApiResponse response) {
        // Both must hold: status 200 with inner code 41416 yields 37, while status 200 with 20200
        // keeps the incoming result.
        if (statusCode == 200 && innerCode == 41416) {
            return 37;
        }
        // Returns the incoming result unchanged without consulting the base implementation.
        return result;
    }

    public static class XAuthTaskBuilder {
        private XAuthTask task;

        public XAuthTaskBuilder(FulongContext context, String accountName) {
            task = new XAuthTask(context);
            // The name is stored as given, with no check for null or empty.
            task.accountName = accountName;
        }

        public XAuthTask build() {
            return task;
        }
    }
}
