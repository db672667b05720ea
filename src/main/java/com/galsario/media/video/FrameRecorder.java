/*
 * Wraps another decoder listener, passes every callback on to it, and writes each decoded output
 * frame as raw bytes to a file in an output directory. onFormatChanged stores the current video
 * format and resets the frame counter. onOutputBuffer copies the frame into a reusable array and
 * names the file from that format's width and height, so a format must have been reported before
 * the first frame arrives.
 */
package com.galsario.media.video;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * toolkit for record frame data to files
 */
public class FrameRecorder extends DecoderListener.ForwardingDecoderListener {
    private final Logger log = LoggerFactory.getLogger("ST-Media");

    public enum RecordMode {
        ALL,
        LAST,
    }

    private final File outputDir;
    /**
     * LAST, the default, writes every frame to the same file so only the latest survives; ALL adds
     * the frame index to the name.
     */
    private RecordMode mode = RecordMode.LAST;
    private int frameIndex;
    private Decoder.VideoFormat format;
    private byte[] frameBytes;

    public FrameRecorder(DecoderListener listener) {
        super(listener);
        outputDir = Environment.getExternalStorageDirectory();
        log.debug("RECORD to <{}>", outputDir);
    }

    public FrameRecorder(DecoderListener listener, File outputDir) {
        super(listener);
        this.outputDir = outputDir;
        log.debug("RECORD to <{}>", outputDir);
    }

    public FrameRecorder setMode(RecordMode mode) {
        log.trace("value:{}", mode);
        this.mode = mode;
        return this;
    }

    /**
     * Called back from Decoder when a new decoded frame is ready
     *
     * @param decoder Decoder which notify the data
     * @param info    information about the notified data
     * @param buffer  data notified
     */
    @Override
    public void onOutputBuffer(Decoder decoder, Decoder.VideoBufferInfo info, final ByteBuffer buffer) {
        // The wrapped listener is called first, before this method moves the buffer's position.
        super.onOutputBuffer(decoder, info, buffer);
        log.trace("decoder:{} info:{} format:{}", decoder, info, buffer);

        // The array only grows, so after a 1024-byte frame a 512-byte frame reuses it and only its
        // first 512 bytes are written.
        if (frameBytes == null || frameBytes.length < info.size) {
            frameBytes = new byte[info.size];
        }

        ((Buffer) buffer).position(info.offset);
        // Reading advances the buffer position to offset plus size.
        buffer.get(frameBytes, 0, info.size);

        log.debug("RECORD frame index:{} offset:{} size:{} pts:{}", frameIndex, info.offset, info.size, info.pts);

        final String filename;
        if (mode == RecordMode.ALL) {
            // For example, a 1920x1080 format and frame index 3 give example_1920_1080.frame.3.
            filename = String.format(Locale.US, "example_%d_%d.frame.%d", format.width, format.height, frameIndex);
        } else {
            filename = String.format(Locale.US, "example_%d_%d.frame", format.width, format.height);
        }
        try (OutputStream os = new FileOutputStream(new File(outputDir, filename))) {
            os.write(frameBytes, 0, info.size);
        } catch (IOException e) {
            // A write failure is only logged, and the frame index still advances.
            log.warn("Failed to output file - {}", e.getMessage());
        }

        frameIndex++;
    }

    /**
     * Called back from Decoder when output format changed
     *
     * @param decoder Decoder which notify the format
     * @param format  about new format
     */
    @Override
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat format) {
        super.onFormatChanged(decoder, format);
        log.trace("decoder:{} format:{}", decoder, format);

        // Counting restarts, so ALL mode file names begin again at 0 for the new format.
        frameIndex = 0;
        this.format = format;
    }
}
