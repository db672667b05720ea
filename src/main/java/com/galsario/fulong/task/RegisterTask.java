/*
 * Sends one IapPurchaseApi request carrying the device and app details given to the constructor,
 * and asks for a delay on a set of API codes. Step 0 builds the request from the stored strings
 * and step 1 inspects the reply. No response data is kept, so callers learn the outcome only
 * through the base class.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.IapPurchaseApi;
import com.galsario.fulong.response.ApiResponse;

public class RegisterTask extends FulongTask {

    /**
     * Values passed unchanged to IapPurchaseApi in constructor order; none are checked for null or
     * empty here.
     */
    private String deviceId;
    private String deviceName;
    private String osVersion;
    private String model;
    private String locale;
    private String language;
    private String appVersion;
    private String platform;
    private String channel;

    public RegisterTask(FulongContext client,
                        String deviceId,
                        String deviceName,
                        String osVersion,
                        String model,
                        String locale,
                        String language,
                        String appVersion,
                        String platform,
                        String channel) {
        super(client);
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.osVersion = osVersion;
        this.model = model;
        this.locale = locale;
        this.language = language;
        this.appVersion = appVersion;
        this.platform = platform;
        this.channel = channel;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                // Argument order must match the IapPurchaseApi constructor, since all nine are
                // plain strings and a swap would not be caught by the compiler.
                submitRequest(1, new IapPurchaseApi(getConfig(),
                        deviceId, deviceName, osVersion, model, locale, language, appVersion, platform, channel));
                break;
            }
            case 1: {
                // API codes are examined only when executeResult is 2.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 40402:
                    case 40409:
                    case 40416:
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                    case 50503:
                        // Each listed code sets a 2000 ms delay; any other code, success included,
                        // changes nothing here before the base class handles the result.
                        setDoDelay(2000L);
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

}
