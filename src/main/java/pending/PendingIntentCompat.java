package pending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * PendingIntents the app hands to notifications: immutable (required from Android 12) and
 * updating the extras of an existing one with the same request code.
 */
public final class PendingIntentCompat {
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    private PendingIntentCompat() {
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent, FLAGS);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(context, requestCode, intent, FLAGS);
    }
}
