package util2;

import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The device's time-zone id, e.g. "Europe/Berlin".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
