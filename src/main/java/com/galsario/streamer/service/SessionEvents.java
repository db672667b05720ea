/*
 * Contract for a session that can be started, stopped, connected, reported on and logged, with
 * outcomes delivered through EventListener callbacks. report takes a mode, a level and a set of
 * flag bits, each drawn from the constants declared here.
 */
package com.galsario.streamer.service;

import androidx.annotation.NonNull;

import com.galsario.fulong.FulongContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SessionEvents {
    /**
     * Source-only marker for int parameters that take a MODE_ constant. The compiler discards it,
     * so nothing checks the value at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Mode {
    }

    /**
     * The same kind of source-only marker, here for the LEVEL_ constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Kind {
    }

    int TYPE_0 = 0;
    int TYPE_1 = 1;

    @Kind
    int LEVEL_0 = 0;
    @Kind
    int LEVEL_1 = 1;
    @Kind
    int LEVEL_2 = 2;

    @Mode
    int MODE_0 = 0;
    @Mode
    int MODE_1 = 1;
    @Mode
    int MODE_2 = 2;
    @Mode
    int MODE_3 = 3;
    @Mode
    int MODE_4 = 4;

    /**
     * Each flag is a distinct bit, so several can be OR-ed into one long; for example, FLAG_1 |
     * FLAG_4 is 5.
     */
    long FLAG_1 = 0x0001L;
    long FLAG_2 = 0x0002L;
    long FLAG_4 = 0x0004L;
    long FLAG_8 = 0x0008L;
    long FLAG_16 = 0x0010L;
    long FLAG_32 = 0x0020L;

    void setListener(@NonNull EventListener listener);

    void removeListener(@NonNull EventListener listener);

    void start();

    void stop();

    void setMuted(boolean muted);

    void setPaused(boolean paused);

    void setAudio(boolean mute);

    void setName(String name);

    void update(int w, int h);

    void connect(@NonNull String host, @NonNull String address, String port, String passcode, boolean isRelay);

    void release();

    void setToken(@NonNull String token);

    boolean isRunning();

    boolean isConnected();

    void report(@Mode int mode, @Kind int level, long flags);

    /**
     * Takes the builder rather than a built record, so further setters can still be applied before
     * build.
     */
    void log(EventLog.EventLogBuilder logBuilder);

    interface EventListener {
        int CODE_1 = 1;
        int CODE_2 = 2;

        void onStart(String sessionId);

        void onStop(String sessionId, int code);

        void onProgress(int w, int h);

        void onFocus(boolean isActive);

        void onClose(String sessionId);

        void onError(String sessionId, int errorCode);

        void onEvent(String sessionId, int kind, int flags);

        void onSize(int w, int h);

        void onPair(String passcode, String pin);

        void onReady(String sessionId, String did, String connectId, String connectKey);

        void onSession(String operatorId, String rawMessage, FulongContext context);

        void onMessage(@NonNull String message);

        void onNotice(@NonNull String message);
    }
}
