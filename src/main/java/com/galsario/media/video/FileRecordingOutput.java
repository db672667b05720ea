/*
 * Records every config block and frame that passes through the output chain into two files, and
 * still forwards each call to the wrapped output. The data file gets the raw bytes back to back.
 * The index file gets, for each record, a 4-byte length followed by an 8-byte timestamp, so a
 * reader can split the data file by walking the index 12 bytes at a time. If opening either file
 * fails, writes to that file are skipped, but forwarding carries on. close() closes both streams
 * before closing the rest of the chain.
 */
package com.galsario.media.video;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRecordingOutput extends FrameOutput.FrameOutputBase {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private FileOutputStream dataStream;
    private DataOutputStream indexStream;
    /**
     * Scratch copy shared by both write methods; it grows when a record is longer than any before
     * it and never shrinks.
     */
    private byte[] buffer;

    public FileRecordingOutput(FrameOutput out, File outputDir) {
        super(out);

        // The file id is the creation time in whole seconds, e.g. 12345678 ms gives the id 12345.
        String recordId = Long.toString(System.currentTimeMillis() / 1000);
        File dataFile = new File(outputDir, "examplecast_" + recordId + ".data");
        File indexFile = new File(outputDir, "examplecast_" + recordId + ".index");

        LOG.info("index:<{}>", indexFile);
        LOG.info("data:<{}>", dataFile);

        // If the second open throws, dataStream is already set and indexStream stays null, so
        // later writes reach the data file only.
        try {
            dataStream = new FileOutputStream(dataFile);
            indexStream = new DataOutputStream(new FileOutputStream(indexFile));
        } catch (Exception e) {
            LOG.warn("Failed to open file - {}", e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            if (indexStream != null) {
                indexStream.close();
            }
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (Exception e) {
            LOG.warn("Failed to close file - {}", e.getMessage());
        }
        super.close();
    }

    @Override
    public void writeConfig(ByteBuffer buffer, int off, int length) {
        try {
            if (this.buffer == null || this.buffer.length < length) {
                this.buffer = new byte[length];
            }

            // Copies length bytes starting at off, then puts the position back to where mark
            // recorded it, so the buffer the wrapped output receives still has its original
            // position.
            buffer.mark();
            buffer.position(off);
            buffer.get(this.buffer, 0, length);
            buffer.reset();

            if (indexStream != null) {
                // Config records carry timestamp 0 in the index because they have no presentation
                // time.
                indexStream.writeInt(length);
                indexStream.writeLong(0);
            }

            if (dataStream != null) {
                dataStream.write(this.buffer, 0, length);
            }
        } catch (Exception e) {
            LOG.warn("Failed to write config - {}", e.getMessage());
        }
        // Forwarding runs even after a failed write, because the catch above only logs.
        super.writeConfig(buffer, off, length);
    }

    @Override
    public void writeFrame(ByteBuffer buffer, int off, int length, long timeUsec, int flag) {
        try {
            if (this.buffer == null || this.buffer.length < length) {
                this.buffer = new byte[length];
            }

            buffer.mark();
            buffer.position(off);
            buffer.get(this.buffer, 0, length);
            buffer.reset();

            if (indexStream != null) {
                indexStream.writeInt(length);
                // Frames keep the caller's timeUsec, so the index lines up with the presentation
                // times.
                indexStream.writeLong(timeUsec);
            }

            if (dataStream != null) {
                dataStream.write(this.buffer, 0, length);
            }
        } catch (Exception e) {
            LOG.warn("Failed to write frame - {}", e.getMessage());
        }
        super.writeFrame(buffer, off, length, timeUsec, flag);
    }
}
