/*
 * Defines five int status values from 0 to 4; StatusCodeDef has SOURCE retention, so it is
 * discarded at compile time.
 */
package com.galsario.streamer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface StatusCodes {
    @Retention(RetentionPolicy.SOURCE)
    @interface StatusCodeDef {}

    int STATUS_STOPPED  = 0;
    int STATUS_STARTING = 1;
    int STATUS_RUNNING  = 2;
    int STATUS_PAUSED   = 3;
    int STATUS_ERROR    = 4;
}
