/*
 * Declares storage for a device id, server URL and token, plus clearing and a retry count.
 */
package com.galsario.streamer.service;

public interface ConfigStore {
    String getDeviceId();

    void setDeviceId(String deviceId);

    String getServerUrl();

    void setServerUrl(String url);

    String getToken();

    void setToken(String token);

    void clear();

    Integer getRetryCount();
}
