/*
 * Defines int key codes: 0 for no key and eight keys numbered 101 to 108, plus a marker annotation
 * that is dropped after compiling.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface KeyCodes {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int KEY_NONE = 0;

    int KEY_BACK = 101;
    int KEY_HOME = 102;
    int KEY_MENU = 103;
    int KEY_SEARCH = 104;
    int KEY_ENTER = 105;
    int KEY_TAB = 106;
    int KEY_ESCAPE = 107;
    int KEY_SPACE = 108;
}
