/*
 * Defines seven int event codes in two runs, 200 to 203 and 400 to 402, with a marker annotation
 * kept only in source.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface EventCodes {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int EVENT_A = 200;
    int EVENT_B = 201;
    int EVENT_C = 202;
    int EVENT_D = 203;

    int EVENT_E = 400;
    int EVENT_F = 401;
    int EVENT_G = 402;
}
