package com.galsario.streamer;

/**
 * Constants shared by the app's components.
 */
public final class Constants {

    private Constants() {
    }

    public static final class Notifications {
        /**
         * Ids of the app's notifications. Each notification has one id, whichever holder its
         * poster reads it from (NotificationIds, NotificationResources, ByteUnits.NotificationIds,
         * VoiceCallConst).
         */
        public static final class Ids {
            public static final int SERVICE_STATUS = 1;
            public static final int SERVICE_ALERT = 2;
            public static final int EXIT = 3;
            public static final int REBOOT = 4;
            public static final int CHAT = 5;
            public static final int OVERLAY_PERMISSION = 6;
            public static final int STORAGE_PERMISSION = 7;
            public static final int VOICE_CALL = 8;
            public static final int SESSION_PERMISSION = 9;

            private Ids() {
            }
        }
    }

    public static final class VoiceCallConst {
        public static final int VOICE_NOTIFY_ID = Notifications.Ids.VOICE_CALL;

        private VoiceCallConst() {
        }
    }
}
