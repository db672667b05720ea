/*
 * Builds a token-less request for an XML status file under the context's status URL, with the path
 * keyed by device model and locale, and parses the response strictly into FulongSystemcrisisXML.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.xml.FulongSystemcrisisXML;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Locale;

public class BeStatusApi extends BaseApi {

    /** The status host a context uses unless it is given another. */
    public static final String STATUS_BASE_URL = "https://be-status.service.example/";


    public BeStatusApi(FulongContext s) {
        super(s);

        final String model = s.getDeviceModel().toLowerCase(Locale.US);
        final String lang = Locale.getDefault().toString().replace('_', '-');
        // Replaces the base URL set by the superclass constructor, so API_PATH is not part of this
        // request.
        setBaseUrl(s.getStatusUrl());
        try {
            // URLEncoder turns spaces into "+", which is replaced with "%20" for use in a path,
            // e.g. model "Pixel 7" becomes "pixel%207", and locale en_US becomes "en-US".
            String strModel = URLEncoder.encode(model, "UTF-8").replace("+", "%20");
            String strLang = URLEncoder.encode(lang, "UTF-8").replace("+", "%20");
            String path = String.format("be-status/%s/%s/be-status.xml", strModel, strLang);
            this.setPath(path);
        } catch (UnsupportedEncodingException e) {
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }

    }

    @Override
    public int getApiCode() {
        return API_SYS_CRISIS_XML;
    }

    @Override
    public Type getResponseType() {
        return FulongSystemcrisisXML.class;
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }
    @Override
    public Boolean isStrictCheck() {
        return true;
    }

}
