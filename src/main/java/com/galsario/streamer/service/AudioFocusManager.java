/*
 * Holds transient voice-call audio focus around a call and switches the audio mode while focus is
 * held. prepare requests focus and, only when it is granted, records the current mode and sets
 * MODE_IN_COMMUNICATION. abandonFocus releases focus with the same listener and puts the recorded
 * mode back. Both methods are synchronized and share the focusRequested flag, so a second call to
 * either one in a row does nothing more. AudioFocusManagerHolder hands out an instance that is set
 * from outside through the Provider interface.
 */
package com.galsario.streamer.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provider.Provider;

public class AudioFocusManager {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final AudioManager audioManager;

    /**
     * Mode captured when focus was granted. MODE_INVALID means no mode has been captured, and
     * abandonFocus then leaves the mode as it is.
     */
    private int previousMode = AudioManager.MODE_INVALID;

    private boolean focusRequested = false;

    public AudioFocusManager(Context context) {
        logger.trace("");
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Takes transient audio focus for the call and switches to MODE_IN_COMMUNICATION, keeping the
     * mode to restore in abandonFocus. Without focus the mode is left alone.
     */
    @SuppressLint("WrongConstant")
    public synchronized void prepare() {
        logger.trace("");
        // A repeated prepare returns here, so previousMode is not overwritten with
        // MODE_IN_COMMUNICATION, which would stop abandonFocus from restoring the earlier mode.
        if (focusRequested) {
            return;
        }
        final int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        logger.info("Request audio focus result:{}", result);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusRequested = true;
            previousMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    @SuppressLint("WrongConstant")
    public synchronized void abandonFocus() {
        logger.trace("");
        if (focusRequested) {
            focusRequested = false;
            logger.info("Abandon audio focus");
            audioManager.abandonAudioFocus(focusListener);
            if (previousMode != AudioManager.MODE_INVALID) {
                audioManager.setMode(previousMode);
            }
        }
    }

    /**
     * Only logs focus changes; losing focus neither abandons it nor restores the mode. Because it
     * is a single field, the same object goes to both requestAudioFocus and abandonAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            logger.trace("focus:{}", focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    logger.debug("Audio focus gain");
                    // do nothing
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    logger.debug("Audio focus lost");
                    // do nothing
                    break;
                default:
                    logger.warn("Unsupported audio focus:{}", focusChange);
            }
        }
    };

    public static class AudioFocusManagerHolder implements Provider<AudioFocusManager> {
        private AudioFocusManager manager;

        @Override
        public AudioFocusManager get() {
            // Returns null until setManager has been called.
            return manager;
        }

        public void setManager(AudioFocusManager manager) {
            this.manager = manager;
        }
    }
}
