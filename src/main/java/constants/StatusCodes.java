/*
 * Defines int status codes: 0 for none, 200 alone, then 300 to 303, 400 to 402, and 500. For
 * example, STATUS_CREATED is 300 and STATUS_FORBIDDEN is 402.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface StatusCodes {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int STATUS_NONE = 0;

    int STATUS_OK = 200;
    int STATUS_CREATED = 300;
    int STATUS_ACCEPTED = 301;
    int STATUS_NO_CONTENT = 302;
    int STATUS_RESET = 303;

    int STATUS_BAD_REQUEST = 400;
    int STATUS_UNAUTHORIZED = 401;
    int STATUS_FORBIDDEN = 402;

    int STATUS_SERVER_ERROR = 500;
}
