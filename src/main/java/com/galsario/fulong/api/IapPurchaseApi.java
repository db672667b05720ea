/*
 * Builds the POST to "purchase" that sends an in-app purchase's SKU, price, currency, timestamp,
 * transaction token, receipt data and a device summary, using the session token.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import util2.StringUtils;
import com.galsario.fulong.FulongEnv;

public class IapPurchaseApi extends BaseApi {


    /**
     * Purchase API for IAP
     */
    public IapPurchaseApi(final FulongContext s, String sku, String price, String currency, String timestamp, String token, String signatureData, String oem, String store, String model) {
        super(s);
        this.setPath("purchase");
        addParam("sku", sku);
        addParam("price", price);
        addParam("currency", currency);
        addParam("timestamp", timestamp);
        addParam("transaction", token);
        addParam("receipt", signatureData);
        // Comma-separated key=value summary, e.g. store "s", model "m" and OS version "13" give
        // "store=s,device=m,os=2,osver=13".
        String info="store="+store;
        info+=","+"device="+model;
        info+=","+"os=2";
        info+=","+"osver="+ FulongEnv.getInstance().getDeviceInfo().getOsVersion();
        addParam("info",info);
        // oem is sent only when it is not null or empty.
        if(!StringUtils.isEmpty(oem)) {
            addParam("oem", oem);
        }
    }

    @Override
    public int getApiCode() {
        return API_IAP;
    }

    @Override
    public String getActionName() {
        return "iap";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

}
