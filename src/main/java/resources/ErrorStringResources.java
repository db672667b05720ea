package resources;

import com.galsario.streamer.R;

/**
 * Texts of the service's error chat lines.
 */
public final class ErrorStringResources {

    private ErrorStringResources() {
    }

    public static final class Strings {
        public static final int reboot_unsupported = R.string.reboot_unsupported;

        private Strings() {
        }
    }
}
