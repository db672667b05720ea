/*
 * Contract for reading and writing saved streamer settings such as access code, region,
 * resolution, frame rate and audio source, with clear for resetting them.
 */
package com.galsario.streamer.service;

/**
 * Persistent store for streamer's settings
 */
public interface StreamerSettingsStore {

    Integer getFrameRate();

    void setAccessCode(String code);

    String getAccessCode();

    void clear();

    boolean isScreenDimDisabled();

    void setAudioSource(String value);

    void setTouchEmulation(boolean touchEmulation);

    boolean isWatchPhoneState();

    void setHideTrayIcon(boolean hide);

    String getResolution();

    String getRegion();

    void setRegion(String value);
}
