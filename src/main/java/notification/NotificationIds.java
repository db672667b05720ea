package notification;

import com.galsario.streamer.Constants;

/**
 * Notification ids under the names the service posts them with.
 */
public final class NotificationIds {

    private NotificationIds() {
    }

    public static final class NotifyId {
        public static final int EXIT = Constants.Notifications.Ids.EXIT;
        public static final int REBOOT = Constants.Notifications.Ids.REBOOT;

        private NotifyId() {
        }
    }

    public static final class Type {
        public static final int VOICE_CALL = Constants.Notifications.Ids.VOICE_CALL;

        private Type() {
        }
    }
}
