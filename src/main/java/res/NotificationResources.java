package res;

import com.galsario.streamer.Constants;

/**
 * Ids of the service's status and alert notifications.
 */
public final class NotificationResources {

    private NotificationResources() {
    }

    public static final class Id {
        public static final int SERVICE_STATUS = Constants.Notifications.Ids.SERVICE_STATUS;
        public static final int SERVICE_ALERT = Constants.Notifications.Ids.SERVICE_ALERT;

        private Id() {
        }
    }
}
