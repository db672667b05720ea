package foreground;

import android.content.pm.ServiceInfo;

/**
 * Foreground-service types the service starts with (the manifest must declare each one).
 */
public final class ForegroundTypes {
    /** Plain foreground service: started without a type. */
    public static final int STANDARD = 0;
    public static final int MEDIA_PROJECTION = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    public static final int CALL = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

    private ForegroundTypes() {
    }
}
