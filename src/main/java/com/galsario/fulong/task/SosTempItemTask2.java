/*
 * Sends one UpdateSosTempRequest built from the type, key, name and extra values given at
 * construction. It keeps the returned FulongSOSTempItemJson when the API answers 20200, and four
 * API codes set a 2000 ms delay instead. Every path ends in the base class's onResult.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UpdateSosTempRequest;
import com.galsario.fulong.json.FulongSOSTempItemJson;
import com.galsario.fulong.response.ApiResponse;

public class SosTempItemTask2 extends FulongTask {

    private static final int ITEM_TYPE = 1;

    /**
     * Null until a 20200 reply has been stored.
     */
    private FulongSOSTempItemJson sosTempItem;

    /**
     * Passed unchanged, in this order, to UpdateSosTempRequest.
     */
    private int type;
    private String key;
    private String name;
    private String extra;

    public SosTempItemTask2(FulongContext client,
                            int type,
                            String key,
                            String name,
                            String extra) {
        super(client);
        this.type = type;
        this.key = key;
        this.name = name;
        this.extra = extra;
    }

    public FulongSOSTempItemJson getSosTempItem() {
        return sosTempItem;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                submitRequest(1, new UpdateSosTempRequest(getConfig(),
                                                                                  type,
                                                                                  key,
                                                                                  name,
                                                                                  extra));
                break;
            }
            case 1: {
                // The reply code is read only when executeResult is 2.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 20200:
                        // The cast relies on the request's data being a FulongSOSTempItemJson.
                        sosTempItem = (FulongSOSTempItemJson) cb.getData();
                        break;

                    case 40417:
                    case 41401:
                    case 41403:
                    case 41404:
                        // Only these codes delay; other codes leave sosTempItem as it was.
                        setDoDelay(2000L);
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

}
