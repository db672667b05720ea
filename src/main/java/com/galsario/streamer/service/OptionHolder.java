/*
 * Option store addressed by small integer codes, whose listeners hear of changes through typed
 * callbacks and one generic callback. Options are written and read through set and get, and the
 * SourceOnly annotation limits their code parameter to the OPTION constants for lint checks.
 */
package com.galsario.streamer.service;

import android.graphics.Point;

import androidx.annotation.IntDef;

import com.galsario.streamer.device.AudioCapture;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OptionHolder {

    /**
     * No-op version of every listener callback, so a listener can extend it and override only the
     * events it needs.
     */
    class OptionListenerAdapter implements OptionListener {
        public OptionListenerAdapter() {
        }

        @Override
        public void onName(String val) {
        }

        @Override
        public void onEnabled(boolean val) {
        }

        @Override
        public void onAddress(String val) {
        }

        @Override
        public void onResolution(Point val) {
        }

        @Override
        public void onCode(String val) {
        }

        @Override
        public void onMuted(boolean val) {
        }

        @Override
        public void onDeviceType(AudioCapture.AudioSourceType type) {
        }

        @Override
        public void onLockChanged(boolean val) {

        }

        @Override
        public void onLocked(boolean val) {

        }

        @Override
        public void onOptionChanged(int param, Object val) {

        }

        @Override
        public void onControl(int val) {

        }

        @Override
        public void onTransportType(StreamerSettings.AuthType transporeType) {

        }

        @Override
        public void onQuality(int val) {

        }

        @Override
        public void onAccepted(boolean accepted) {

        }

        @Override
        public void onBitrate(long val) {

        }

        @Override
        public void onAudioEnabled(boolean b) {

        }
    }

    /**
     * One callback per kind of option, plus onOptionChanged, which receives an int and an untyped
     * value in the same shape as the arguments of set.
     */
    interface OptionListener {
        void onTransportType(StreamerSettings.AuthType transporeType);

        void onBitrate(long val);

        void onName(String val);

        void onEnabled(boolean val);

        void onAddress(String val);

        void onQuality(int val);

        void onAudioEnabled(boolean val);

        void onResolution(Point val);

        void onCode(String val);

        void onMuted(boolean val);

        void onDeviceType(AudioCapture.AudioSourceType type);

        void onLockChanged(boolean val);

        void onLocked(boolean val);

        void onOptionChanged(int param, Object val);

        void onControl(int val);

        void onAccepted(boolean accepted);
    }

    /**
     * Option codes are consecutive values from 0x00 to 0x26 (0 to 38), each named by its own
     * number; the group from 26 to 38 is declared first but follows 25 numerically.
     */
    int OPTION_26 = 0x1a;
    int OPTION_27 = 0x1b;
    int OPTION_28 = 0x1c;
    int OPTION_29 = 0x1d;
    int OPTION_30 = 0x1e;
    int OPTION_31 = 0x1f;
    int OPTION_32 = 0x20;
    int OPTION_33 = 0x21;
    int OPTION_34 = 0x22;
    int OPTION_35 = 0x23;
    int OPTION_36 = 0x24;
    int OPTION_37 = 0x25;
    int OPTION_38 = 0x26;
    int OPTION_0 = 0x00;
    int OPTION_1 = 0x01;
    int OPTION_2 = 0x02;
    int OPTION_3 = 0x03;
    int OPTION_4 = 0x04;
    int OPTION_5 = 0x05;
    int OPTION_6 = 0x06;
    int OPTION_7 = 0x07;
    int OPTION_8 = 0x08;
    int OPTION_9 = 0x09;
    int OPTION_10 = 0x0a;
    int OPTION_11 = 0x0b;
    int OPTION_12 = 0x0c;
    int OPTION_13 = 0x0d;
    int OPTION_14 = 0x0e;
    int OPTION_15 = 0x0f;
    int OPTION_16 = 0x10;
    int OPTION_17 = 0x11;
    int OPTION_18 = 0x12;
    int OPTION_19 = 0x13;
    int OPTION_20 = 0x14;
    int OPTION_21 = 0x15;

    int OPTION_22 = 0x16;
    int OPTION_23 = 0x17;

    int OPTION_24 = 0x18;
    int OPTION_25 = 0x19;

    /**
     * With SOURCE retention the check exists only for lint and the compiler; at run time set and
     * get accept any int, so implementations receive codes outside this list unchecked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            OPTION_0, OPTION_1, OPTION_2, OPTION_3, OPTION_4, OPTION_5
            , OPTION_6, OPTION_7, OPTION_8, OPTION_9, OPTION_10, OPTION_11
            , OPTION_12, OPTION_13, OPTION_14, OPTION_15, OPTION_16, OPTION_17
            , OPTION_18, OPTION_19, OPTION_20, OPTION_21, OPTION_22, OPTION_23
            , OPTION_24, OPTION_25

            , OPTION_26, OPTION_27, OPTION_28, OPTION_29, OPTION_30, OPTION_31
            , OPTION_32, OPTION_33, OPTION_34, OPTION_35, OPTION_36, OPTION_37
            , OPTION_38
    })
    public @interface SourceOnly {
    }

    /**
     * The value is an untyped Object, so callers and implementations must agree on each option's
     * type, and get returns it the same way for the caller to cast.
     */
    void set(@SourceOnly int param, Object val);

    Object get(@SourceOnly int param);


    void addListener(OptionListener listener);

    void removeListener(OptionListener listener);

    void registerListener(OptionListener listener);

    void release();
}
