/*
 * Base for audio sinks that gates writes on an open flag and a mute flag, and defers opening until
 * a format is known. The source reports the format through the four-argument open. If open() was
 * called earlier with no format, it sets pendingOpen and the format report finishes the open.
 * Subclasses supply doOpen, doWrite, doClose and doSetMuted, and each of these runs under this
 * object's lock.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAudioPlayer implements AudioSink {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Set when open() runs before any format has arrived, and cleared once the four-argument open
     * completes the open.
     */
    private boolean pendingOpen = false;
    private boolean opened = false;
    private boolean muted = false;
    private AudioFormat2 format;

    protected abstract void doClose(boolean await);

    protected abstract void doWrite(AudioFrame frame, ByteBuffer data);

    protected abstract void doOpen(int sampleRate, @AudioConstants.FormatDef int sampleBits, int frameSize, @AudioConstants.ModeDef int numChannels);

    public synchronized BaseAudioPlayer close() {
        return closeWait(true);
    }

    /**
     * Calls doClose only when the player is open and passes await through unchanged; a second
     * close just logs.
     */
    public synchronized BaseAudioPlayer closeWait(boolean await) {
        LOG.debug("waitClose:{}", await);
        if (!opened) {
            LOG.warn("Already closed");
            return this;
        }
        doClose(await);
        opened = false;
        return this;
    }

    @Override
    public void open(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.debug("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}",
                sampleRate, sampleBits, frameSize, numChannels);
        // Each report replaces the stored format, but a player that is already open keeps the
        // format it opened with until it is closed and reopened.
        format = new AudioFormat2(sampleRate, sampleBits, frameSize, numChannels);
        // This method is not synchronized itself; the deferred open() call takes the lock.
        if (pendingOpen) {
            open();
            pendingOpen = false;
        }
    }

    @Override
    public synchronized void write(@NonNull AudioFrame frame, @NonNull ByteBuffer data) {
        if (!opened) {
            LOG.error("Player is not opened!!!");
            return;
        }
        // Muted frames are dropped here and never reach doWrite.
        if (muted) {
            return;
        }
        doWrite(frame, data);
    }

    /**
     * Hook with no default behaviour; seek calls it only while the player is open.
     */
    protected void onSeek(long position) {

    }

    protected void onVolumeChanged(int vol, int maxVol) {

    }

    public boolean isOpen() {
        return opened;
    }

    public synchronized void seek(long position) {
        if (!opened) {
            LOG.error("Player is not opened!!!");
            return;
        }
        onSeek(position);
    }

    public synchronized BaseAudioPlayer open() {
        LOG.trace("");
        if (opened) {
            LOG.warn("Already opened");
            return this;
        }
        AudioFormat2 format = this.format;
        // With no format yet, opening is deferred rather than failing, and the returned player
        // stays closed until the format arrives.
        if (format == null) {
            pendingOpen = true;
            LOG.info("Audio format is not set, pending open player");
            return this;
        }
        // opened is set only after doOpen returns, so an exception there leaves the player closed.
        doOpen(format.sampleRate, format.sampleBits, format.frameSize, format.channels);
        opened = true;
        return this;
    }

    /**
     * Set player mute or un-mute
     *
     * @param mute set true for mute, false for un-mute
     * @return this
     */
    public synchronized BaseAudioPlayer setMuted(boolean mute) {
        muted = mute;
        doSetMuted(mute);
        return this;
    }

    protected abstract void doSetMuted(boolean mute);

    /**
     * Notify volume changed
     *
     * @param vol    current volume
     * @param maxVol the maximum volume which can be set
     */
    public synchronized BaseAudioPlayer setVolume(int vol, int maxVol) {
        onVolumeChanged(vol, maxVol);
        return this;
    }

    /**
     * Integer codes for doOpen's sampleBits (FORMAT_*) and numChannels (MODE_*) parameters, with
     * source-only marker annotations for them.
     */
    public interface AudioConstants {
        int FORMAT_8BIT = 0;
        int FORMAT_16BIT = 1;
        int FORMAT_24BIT = 2;
        int FORMAT_32BIT = 3;
        int FORMAT_FLOAT = 4;

        int MODE_NONE = 0;
        int MODE_ONE = 1;
        int MODE_TWO = 2;
        int MODE_THREE = 3;

        @Retention(RetentionPolicy.SOURCE)
        @interface FormatDef {

        }

        @Retention(RetentionPolicy.SOURCE)
        @interface ModeDef {

        }
    }
}
