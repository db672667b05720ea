/*
 * Declares a URL ping check and a factory that builds one per connection type.
 */
package com.galsario.streamer.service;

public interface Pinger {
    enum ConnectionType {RELAY, WEBSOCKET}
    boolean ping(String url, boolean verify);

    interface PingerFactory {
        Pinger create(ConnectionType type);
    }
}
