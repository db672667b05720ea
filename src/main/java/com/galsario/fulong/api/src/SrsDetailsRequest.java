/*
 * Requests the details of one server by its code and reads the reply as FulongServerDetailJson
 * (action srs_details, code 39). The code is percent-encoded into the path 'servers/<code>'.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongServerDetailJson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Locale;

public class SrsDetailsRequest extends BaseApi {

    public SrsDetailsRequest(FulongContext config, String srsCode) {
        super(config);
        try {
            // Spaces end up as %20 rather than '+': 'ab c' gives 'servers/ab%20c'.
            srsCode = URLEncoder.encode(srsCode, "UTF-8").replace("+",
                    "%20");
            setPath(String.format(Locale.US, "servers/%s", srsCode));
        } catch (UnsupportedEncodingException e) {
            // Encoding failures, including a null srsCode, are only logged and leave setPath
            // uncalled.
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }
    }

    @Override
    public int getApiCode() {
        return 39;
    }

    @Override
    public Type getResponseType() {
        return FulongServerDetailJson.class;
    }

    @Override
    public String getActionName() {
        return "srs_details";
    }
}
