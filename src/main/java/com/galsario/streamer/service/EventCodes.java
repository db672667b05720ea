/*
 * Integer codes for session, relay and lifecycle events, with a check for which of them belong to
 * session handling.
 */
package com.galsario.streamer.service;

public class EventCodes {

    public static final int EVENT_SESSION_START = 30101;

    public static final int EVENT_SESSION_END = 30102;

    public static final int EVENT_SESSION_ERROR = 30103;

    public static final int EVENT_RELAY_START = 30201;

    public static final int EVENT_RELAY_END = 30202;

    public static final int EVENT_STARTUP = 90001;

    public static final int EVENT_SHUTDOWN = 90002;


    /**
     * True for the three session codes, both relay codes and EVENT_SHUTDOWN; EVENT_STARTUP and any
     * unknown code give false.
     */
    public static boolean isSessionEvent(int eventCode) {
        switch (eventCode) {
            case EVENT_SESSION_START:
            case EVENT_SESSION_END:
            case EVENT_SESSION_ERROR:
            case EVENT_RELAY_START:
            case EVENT_RELAY_END:
            case EVENT_SHUTDOWN:
                return true;
            default:
                return false;
        }
    }
}
