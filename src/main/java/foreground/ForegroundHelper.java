package foreground;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

/**
 * Puts a service in the foreground with its notification.
 */
public final class ForegroundHelper {

    private ForegroundHelper() {
    }

    /**
     * @param typed when true the service starts with foregroundType (Android 10+); otherwise with
     *              the types of its manifest entry.
     */
    public static void startForeground(Service service, int id, Notification notification,
                                       int foregroundType, boolean typed) {
        if (typed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundType);
        } else {
            service.startForeground(id, notification);
        }
    }
}
