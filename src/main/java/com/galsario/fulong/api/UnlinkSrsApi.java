/*
 * Builds a DELETE to "unlink_srs/<id>", with the id URL-encoded as one path segment, sent with the
 * session token.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class UnlinkSrsApi extends BaseApi {

    public UnlinkSrsApi(final FulongContext s, String srsKId) {
        super(s);
        try {
            // Spaces become %20; a null id makes encode throw, which is caught and logged, so no
            // path is set.
            String pair = URLEncoder.encode(srsKId, "UTF-8").replace("+", "%20");
            String path = String.format(Locale.US, "unlink_srs" + "/%s", pair);
            this.setPath(path);
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }

    }

    @Override
    public int getApiCode() {
        return API_UNLINK_SRS;
    }

    @Override
    public String getActionName() {
        return "unlink_srs";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }
}
