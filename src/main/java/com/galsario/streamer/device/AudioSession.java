/*
 * Binds one AudioEncoder to an AudioCapture as a sink for a given channel, and is built through
 * AudioSessionBuilder. Attaching adds the encoder as a sink, which can start capture, and then
 * opens the encoder; detaching removes the sink and closes the encoder. attach does the hookup
 * only for AR sessions but always sets the attached flag, which refresh checks before re-attaching
 * on non-AUDIO channels. AUDIO channels re-attach on every refresh. Mute state is passed to the
 * capture as a per-sink mute on the encoder.
 */
package com.galsario.streamer.device;

import androidx.annotation.RequiresPermission;

import com.galsario.media.audio.AudioEncoder;
import com.galsario.streamer.StreamerGlobal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioSession {
    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Only when true does attach add the encoder as a sink right away.
     */
    private final boolean arSession;
    private final StreamerGlobal.ChannelType channel;
    private final AudioCapture capture;

    private AudioEncoder encoder;

    private boolean muted = false;
    private boolean attached = false;


    private AudioSession(AudioSessionBuilder builder) {
        arSession = builder.arSession;
        channel = builder.channel;
        capture = builder.capture;
        encoder = builder.encoder;
    }

    /**
     * The sink is added before the encoder is opened; if either the capture or the encoder is
     * null, nothing happens.
     */
    private void attachEncoder() {
        if (capture != null && encoder != null) {
            capture.addSink(encoder);
            encoder.open();
        }
    }

    /**
     * Needs the capture to be an AndroidAudioCapture; there, a running capture is restarted on the
     * new source.
     */
    @RequiresPermission("android.permission.RECORD_AUDIO")
    public void setAudioSourceType(AudioCapture.AudioSourceType audioSourceType) {
        ((AndroidAudioCapture) capture).setSourceType(audioSourceType);
    }


    public void mute() {
        if (capture != null) {
            if (!muted) {
                capture.setMute(encoder, true);
            }
        }
    }

    public void unmute() {
        if (capture != null) {
            if (!muted) {
                capture.setMute(encoder, false);
            }
        }
    }

    public void detachEncoder() {
        if (capture != null) {
            if (encoder != null) {
                // With AndroidAudioCapture, removing the last sink also stops recording and any
                // projection.
                capture.removeSink(encoder);
                encoder.close();
            }
        }
    }

    /**
     * Runs once; later calls return until setAttached(false) clears the flag.
     */
    public void attach() {
        if (attached) {
            return;
        }
        // Non-AR sessions are only marked attached here; their encoder is hooked up by a later
        // refresh.
        if (arSession) {
            attachEncoder();
        }
        attached = true;
    }

    public void refresh() {
        // AUDIO channels re-attach the encoder on every refresh; other channels only after attach.
        if (StreamerGlobal.ChannelType.AUDIO.equals(channel)) {
            if (capture != null) {
                if (encoder != null) {
                    capture.addSink(encoder);
                    encoder.open();
                }
            }
        } else {
            if (attached) {
                attachEncoder();
            }
        }
    }

    /**
     * Forwards the mute state and records it; capture must be non-null here, unlike in mute and
     * unmute.
     */
    public void setMuted(boolean muted) {
        capture.setMute(encoder, muted);
        this.muted = muted;
    }


    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    /**
     * Unset fields stay null or false and build checks nothing; a null capture or encoder makes
     * attach, refresh and detach do nothing.
     */
    public static class AudioSessionBuilder {
        private StreamerGlobal.ChannelType channel;
        private AudioCapture capture;
        private AudioEncoder encoder;
        private boolean arSession;

        public AudioSessionBuilder setChannel(StreamerGlobal.ChannelType channel) {
            this.channel = channel;
            return this;
        }

        public AudioSessionBuilder setCapture(AudioCapture capture) {
            this.capture = capture;
            return this;
        }

        public AudioSessionBuilder setEncoder(AudioEncoder encoder) {
            this.encoder = encoder;
            return this;
        }

        public AudioSessionBuilder setArSession(boolean arSession) {
            this.arSession = arSession;
            return this;
        }

        public AudioSession build() {
            return new AudioSession(this);
        }

    }
}
