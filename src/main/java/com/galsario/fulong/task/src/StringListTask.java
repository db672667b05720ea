/*
 * Asks for a list of names for one key and keeps the list from the reply for getNames. On sequence
 * 0 the request is submitted as sequence 1. On sequence 1 with code 2, names is set from
 * response.getList() whatever the response code, and every call returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UpgradeSrsRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

import java.util.List;

public class StringListTask extends FulongTask {
    private final String key;

    /**
     * Null until a sequence-1 call with code 2 arrives, and no other path assigns it.
     */
    private List<String> names;

    public StringListTask(FulongContext context, String key) {
        super(context);
        this.key = key;
    }

    public List<String> getNames() {
        return names;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // key is passed unchanged as the request's only argument besides the
                // configuration.
                UpgradeSrsRequest request = new UpgradeSrsRequest(getConfig(), key);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The 20200 case and the default do the same thing, so with code
                                // 2, 20200 and 40416 alike replace names with response.getList().
                                names = response.getList();
                                break;

                            default:
                                names = response.getList();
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
