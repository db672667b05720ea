/*
 * Sends a ServiceNameRequest carrying the service name given at construction and keeps nothing
 * from the reply. Step 0 submits it as step 1; at step 1 with result 2, codes 40417, 40422, 41401,
 * 41403, 41404 and 42404 call sleep(2000L) as the retry hook. Each call returns the base class
 * onResult value.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.ServiceNameRequest;
import com.galsario.fulong.response.ApiResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNameTask extends FulongTask {
    /**
     * Static logger named ST-Fulong, the same name SyncTask logs under.
     */
    private static Logger logger = LoggerFactory.getLogger("ST-Fulong");

    private String serviceName;

    public ServiceNameTask(FulongContext fulongContext, String serviceName) {
        super(fulongContext);
        this.serviceName = serviceName;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                // serviceName is passed unchecked, so a null name reaches the request as null.
                submitRequest(1, new ServiceNameRequest(this.getConfig(), this.serviceName));
                break;
            case 1:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                            case 42404:
                                // do retry
                                sleep(2000L);
                                break;
                        }
                        break;
                }
                break;

        }
        return super.onResult(step, api, result, resp);
    }
}
