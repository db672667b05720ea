package com.galsario.streamer.session;

/**
 * Names of the connection types the engine reports for a session (SessionInfo.connectionType),
 * for logs. Types 0 and 1 are the basic ones (ConnectionTypeUtils), 11 is the QUIC connection
 * (SessionLogInfo reports it as such); any other type is named by its number.
 */
public final class ConnectionTypeNames {
    public static final int BASIC = 0;
    public static final int BASIC_1 = 1;
    public static final int QUIC = 11;

    private ConnectionTypeNames() {
    }

    public static String nameOf(int type) {
        switch (type) {
            case BASIC:
                return "BASIC";
            case BASIC_1:
                return "BASIC_1";
            case QUIC:
                return "QUIC";
            default:
                return String.valueOf(type);
        }
    }
}
