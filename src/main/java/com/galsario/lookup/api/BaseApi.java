/*
 * Base for API descriptions that assemble an HttpRequest. The constructor seeds one
 * HttpRequest.Builder with the subclass's path, request code, name and method, plus fixed headers.
 * Subclasses and their builders then add params through setHeader and headers through addHeader.
 * buildRequest attaches the base URL and builds.
 */
package com.galsario.lookup.api;

import com.galsario.http.base.HttpRequest;
import com.galsario.http.utils.Preconditions;
import com.galsario.lookup.utils.StringUtils;
import v4.AppInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApi {

    protected static Logger logger = LoggerFactory.getLogger("ST-HTTP");

    /**
     * Writes day name, unpadded day, short month, year, 24-hour time and a literal GMT. Locale.US
     * keeps the names in English whatever the default locale is.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private String baseUrl;

    private final HttpRequest.Builder requestBuilder;

    /**
     * Calls overridable methods before the subclass is constructed, so overrides must not rely on
     * subclass fields. The Date header is fixed here at construction, not when buildRequest runs.
     */
    public BaseApi() {
        logger.trace("");
        requestBuilder = new HttpRequest.Builder()
                .setPath(getPath())
                .setRequestCode(getRequestCode())
                .setApiName(getApiName())
                .setMethod(getHttpMethod())
                .addHeader("Accept", "*/*")
                .addHeader("User-Agent", AppInfo.getInstance().getUserAgent())
                .addHeader("Accept-Language", getLocale())
                .addHeader("Content-Type", getContentType().value)
                .addHeader("Date", DATE_FORMAT.format(new Date()));
        if (!StringUtils.isEmpty(AppInfo.getInstance().getDevUuid())) {
            requestBuilder.addHeader("X-SP-DevUUID", AppInfo.getInstance().getDevUuid());
        }
    }

    /**
     * Goes to addParam, so the value becomes a request param and not an HTTP header; a null name
     * or value is ignored.
     */
    public final void setHeader(String name, String value) {
        if (name != null && value != null) {
            requestBuilder.addParam(name, value);
        }
    }

    public final void addHeader(String name, String value) {
        if (name != null && value != null) {
            requestBuilder.addHeader(name, value);
        }
    }

    public abstract String getPath();

    public String getLocale() {
        // Language and country joined by '-', as in en-US; a locale with no country gives en-.
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getRequestCode() {
        // Stays -1 unless a subclass supplies its own code.
        return -1;
    }

    public HttpRequest.ContentType getContentType() {
        return HttpRequest.ContentType.CONTENT_TYPE_URL;
    }

    public Type getResponseType() {
        return JSONObject.class;
    }

    public HttpRequest.Method getHttpMethod() {
        return HttpRequest.Method.GET;
    }

    public String getApiName() {
        return "unknown";
    }

    public void setBaseUrl(String baseUrl) {
        Preconditions.checkNotNull(baseUrl, "baseUrl == null");
        this.baseUrl = baseUrl;
    }

    public HttpRequest buildRequest() {
        // The base URL is read at build time, so setBaseUrl may come any time before this.
        // Repeated calls build from the same accumulated builder.
        return requestBuilder.setBaseUrl(getBaseUrl()).build();
    }
}
