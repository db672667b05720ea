package com.galsario.http;

import com.galsario.lookup.json.HttpLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;

/**
 * Logs each request and its response on the ST-HTTP logger, as much as the option asks for.
 */
public class HttpInterceptor implements Interceptor {

    public static final int OPTION_NONE = 0;
    /** Request line and response status. */
    public static final int OPTION_BASIC = 1;
    /** As basic, plus the headers both ways. */
    public static final int OPTION_HEADERS = 2;

    private static final Logger logger = HttpLogger.getLogger();

    private int option = OPTION_BASIC;

    public HttpInterceptor setOption(int option) {
        this.option = option;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (option == OPTION_NONE) {
            return chain.proceed(request);
        }
        logger.debug("--> {} {} {}", request.method(), request.url(), request.tag());
        if (option >= OPTION_HEADERS) {
            logger.debug("{}", request.headers());
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        logger.debug("<-- {} {} {} ({} ms)", response.code(), response.message(), request.url(),
                (System.nanoTime() - start) / 1000000);
        if (option >= OPTION_HEADERS) {
            logger.debug("{}", response.headers());
        }
        return response;
    }
}
