package messages;

import com.galsario.streamer.R;

/**
 * Texts of the system chat lines ChatTranscriptSender writes when a session starts or ends.
 */
public final class MessageResources {

    private MessageResources() {
    }

    public static final class StringIds {
        public static final int chatSessionEnded = R.string.chatSessionEnded;
        public static final int chatSessionStarted = R.string.chatSessionStarted;
        public static final int desktopSessionEnded = R.string.desktopSessionEnded;
        public static final int desktopSessionStarted = R.string.desktopSessionStarted;
        public static final int fileTransferSessionEnded = R.string.fileTransferSessionEnded;
        public static final int fileTransferSessionStarted = R.string.fileTransferSessionStarted;

        private StringIds() {
        }
    }
}
