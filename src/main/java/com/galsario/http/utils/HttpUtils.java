/*
 * Converts the library's HttpRequest into an OkHttp Request, and encodes parameter maps as form
 * bodies or query strings. toOkHttpRequest copies headers, URL, method and tag. For POST and PUT
 * it asks toBody for a body, which uses the raw body when there is one and otherwise falls back to
 * toFormBody.
 */
package com.galsario.http.utils;

import com.galsario.http.base.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import util2.StringUtils;

public class HttpUtils {

    private static final String CHARSET_NAME = "UTF-8";

    /**
     * A null map gives an empty form body. Entries with null values are skipped, and pairs follow
     * the map's iteration order.
     */
    public static RequestBody toFormBody(Map<String, String> formParams) {
        FormBody.Builder formEncoder = new FormBody.Builder(Charset.forName(CHARSET_NAME));
        if (formParams != null) {
            for (String key : formParams.keySet()) {
                String value = formParams.get(key);
                if (value != null) {
                    formEncoder.add(key, value);
                }
            }
        }
        return formEncoder.build();
    }

    /**
     * Joins key=value pairs with '&', skipping empty keys and null values. URLEncoder turns spaces
     * into '+', so key "a b" with value "x&y" becomes a+b=x%26y. A null or empty map yields an
     * empty array.
     */
    public static byte[] encodeQuery(Map<String, String> queryMap) throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        if (queryMap != null && !queryMap.isEmpty()) {
            for (String k : queryMap.keySet()) {
                String v = queryMap.get(k);

                if (StringUtils.isEmpty(k) || v == null) {
                    continue;
                }

                if (strBuilder.length() > 0) {
                    strBuilder.append("&");
                }
                strBuilder.append(URLEncoder.encode(k, CHARSET_NAME));
                strBuilder.append("=");
                strBuilder.append(URLEncoder.encode(v, CHARSET_NAME));
            }
        }

        // getBytes() uses the platform charset, but the percent-encoded text holds only ASCII
        // characters by now.
        return strBuilder.toString().getBytes();
    }

    /**
     * The raw body when the request has one, else the params as a form.
     */
    private static RequestBody toBody(HttpRequest request) {
        if (request.getBody() != null) {
            return RequestBody.create(request.getBody(), MediaType.parse(request.getBodyType()));
        }
        return toFormBody(request.getParams());
    }

    public static Request toOkHttpRequest(HttpRequest request) {
        Request.Builder builder = new Request.Builder();
        if (request != null) {
            if (request.getHeaders() != null) {
                for (String key : request.getHeaders().keySet()) {
                    String value = request.getHeaders().get(key);
                    if (value != null) {
                        // addHeader keeps repeated names rather than replacing them, and null
                        // values are skipped.
                        builder.addHeader(key, value);
                    }
                }
            }
            builder.url(request.getUrl());
            switch (request.getMethod()) {
                case GET:
                    builder.get();
                    break;
                // Params are sent as a form body only for POST and PUT; GET and DELETE carry them
                // in the query (HttpRequest.getUrl).
                case POST:
                    builder.post(toBody(request));
                    break;
                case PUT:
                    builder.put(toBody(request));
                    break;
                case DELETE:
                    builder.delete();
                    break;
                // Any other method leaves the builder at OkHttp's default, GET.
                default:
                    break;
            }
            // The caller's tag can be read back from the built Request through tag().
            builder.tag(request.getTag());
        }
        return builder.build();
    }

}
