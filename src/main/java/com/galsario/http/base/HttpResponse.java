package com.galsario.http.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Status and body of one call, or the IOException that ended it (status -1 then).
 */
public class HttpResponse {

    private final int statusCode;
    private final IOException exception;
    private final Map<String, String> headers;
    private InputStream stream;
    private String body;

    private HttpResponse(int statusCode, InputStream stream, IOException exception, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.stream = stream;
        this.exception = exception;
        this.headers = headers;
    }

    /**
     * The message is logged by HttpInterceptor and not kept here; the call is the one that made
     * this response.
     */
    public static HttpResponse create(int code, String message, InputStream body, HttpCall call, Map<String, String> headers) {
        return new HttpResponse(code, body, null, headers);
    }

    public static HttpResponse error(HttpCall call, IOException e) {
        return new HttpResponse(-1, null, e, null);
    }

    /**
     * A response header by its name (any case), or null.
     */
    public String getHeader(String name) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public IOException getException() {
        return exception;
    }

    /**
     * Reads the whole body as UTF-8 on the first call and closes the stream; later calls return
     * the same text. Null when there is no body.
     */
    public synchronized String getBody() throws IOException {
        if (body == null && stream != null) {
            try (InputStream in = stream) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                stream = null;
            }
        }
        return body;
    }
}
