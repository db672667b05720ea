package res;

import com.galsario.streamer.Constants;
import com.galsario.streamer.R;

/**
 * Resources of the size formatter and the certificate dialog, and the reboot notification id.
 */
public final class ByteUnits {

    private ByteUnits() {
    }

    public static final class ErrorStringResources {
        public static final int empty_entry = R.string.empty_entry;
        public static final int unit_bytes = R.string.unit_bytes;
        public static final int unit_gb = R.string.unit_gb;
        public static final int unit_kb = R.string.unit_kb;
        public static final int unit_mb = R.string.unit_mb;
        public static final int unit_pb = R.string.unit_pb;
        public static final int unit_tb = R.string.unit_tb;

        private ErrorStringResources() {
        }
    }

    public static final class LayoutResources {
        public static final int cert_detail = R.layout.cert_detail;

        private LayoutResources() {
        }
    }

    public static final class NotificationIds {
        public static final int SCHEDULE_REBOOT = Constants.Notifications.Ids.REBOOT;

        private NotificationIds() {
        }
    }
}
