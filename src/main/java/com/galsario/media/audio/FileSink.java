/*
 * Writes every frame's bytes to a file while forwarding the frame to its delegate, and can also
 * record each frame's size in an index file. The constructor opens the streams. write appends to
 * them until a frame flagged FLAG_END or FLAG_END_ABORT arrives, then closes and drops them, so
 * later frames are only forwarded. finalize closes whatever is still open.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSink extends AudioSink.Forwarder {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    private OutputStream output;
    private DataOutputStream index;
    /**
     * Scratch array reused across writes; it is replaced only when too small, so it grows to the
     * largest frame size seen.
     */
    private byte[] buffer;

    public FileSink(AudioSink delegate, File file) {
        this(delegate, file, null);
    }

    public FileSink(AudioSink delegate, File file, File idxFile) {
        super(delegate);
        logger.trace("");

        try {
            output = new FileOutputStream(file);
            logger.info("Open output file - {}", file.getAbsolutePath());

            if (idxFile != null) {
                index = new DataOutputStream(new FileOutputStream(idxFile));
                logger.info("Open index file - {}", idxFile.getAbsolutePath());
            }

        } catch (FileNotFoundException e) {
            // When the main file fails to open, the exception also skips opening the index file,
            // so both stay null and write only forwards frames.
            logger.warn("Failed to open output file - {}", e.getMessage());
        }
    }

    @Override
    public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
        logger.debug("flags:{} offset:{} size:{} timestamp:{}", info.flags, info.offset, info.size, info.timestamp);

        try {
            if (this.buffer == null || this.buffer.length < info.size) {
                this.buffer = new byte[info.size];
            }

            // Reads size bytes starting at info.offset, which leaves the buffer's position at
            // offset + size when it is passed on to the delegate.
            buffer.position(info.offset);
            buffer.get(this.buffer, 0, info.size);

            if (output != null) {
                output.write(this.buffer, 0, info.size);
            }

            if (index != null) {
                // DataOutputStream writes each size as four big-endian bytes, so the index holds
                // one 4-byte length per frame, including the end frame.
                index.writeInt(info.size);
            }

            if (info.flags == AudioFrame.FLAG_END_ABORT || info.flags == AudioFrame.FLAG_END) {
                if (output != null) {
                    output.close();
                    output = null;
                }

                if (index != null) {
                    index.close();
                    index = null;
                }
            }

        } catch (IOException e) {
            logger.warn("Failed to write output file - {}", e.getMessage());
        }

        // Runs even after an IOException, so a failed file write never keeps the frame from
        // reaching the delegate.
        super.write(info, buffer);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.trace("");

        try {
            if (output != null) {
                output.close();
            }
            if (index != null) {
                index.close();
            }
        } catch (Exception e) {
            logger.warn("Failed to close output file - {}", e.getMessage());
        }
    }
}
