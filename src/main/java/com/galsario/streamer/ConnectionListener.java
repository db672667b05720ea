package com.galsario.streamer;

public interface ConnectionListener {
    /**
     * Register {@link ConnectionCallback} to listening connection events
     *
     * @param callback listening
     */
    void addListener(ConnectionCallback callback);

    /**
     * Unregister {@link ConnectionCallback} from listening connection events
     *
     * @param callback remove
     */
    void removeListener(ConnectionCallback callback);

    /**
     * Receives status changes with a reason code, and a notice when the connection closes.
     */
    interface ConnectionCallback {
        void onStatusChanged(int status, int reason);

        void onClosed();
    }
}
