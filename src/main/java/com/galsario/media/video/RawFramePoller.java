/*
 * Pulls raw frames from an Openable on one background thread and forwards each format and buffer
 * to the delegate listener. The thread opens the source, reports the format, sizes a direct buffer
 * for planar 4:2:0 frames, then reads into that buffer again and again. A format-changed flag
 * makes it reopen the source. A null format, a null buffer result or end-of-stream ends the
 * thread. stopPolling interrupts the worker and waits for it to finish.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawFramePoller extends VideoFrameListener.ForwardingVideoFrameListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    private final Openable source;
    private Thread workerThread;
    /**
     * The same buffer is reused across reopens and is only reallocated when a larger format needs
     * more room.
     */
    private ByteBuffer buffer;

    public RawFramePoller(VideoFrameListener listener, Openable source) {
        super(listener);
        this.source = source;
    }

    public void stopPolling() {
        try {
            if (workerThread != null) {
                // The interrupt only sets the flag the loops check, so join waits until the
                // current open or read returns.
                workerThread.interrupt();
                workerThread.join();
                workerThread = null;
            }
        } catch (InterruptedException e) {
            logger.warn("Failed to join worker", e);
            // The caller's interrupt status is restored. workerThread stays set, so a later
            // stopPolling can try again.
            Thread.currentThread().interrupt();
        }
    }

    public void startPolling() {
        // A second start while a worker exists is ignored. These fields are not synchronized.
        if (workerThread == null) {
            workerThread = new Thread(pollTask);
            workerThread.setName("Codec");
            workerThread.start();
        }
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            logger.info("+ start polling raw data for FFmpeg");
            polling:
            while (!Thread.currentThread().isInterrupted()) {
                Decoder.VideoFormat videoFormat = source.open();
                // A null format is still forwarded before the loop exits, so the listener sees the
                // end.
                onVideoFormat(videoFormat);

                if (videoFormat == null) {
                    logger.warn("exit for format invalid");
                    break;
                }

                logger.debug("width:{} height:{} rotate:{}",
                        videoFormat.width,
                        videoFormat.height,
                        videoFormat.rotate);

                // Assume YUV in planar with 4:2:0
                final int fourDotTwoZero = videoFormat.width * videoFormat.height * 3 / 2;

                if (buffer == null || buffer.capacity() < fourDotTwoZero) {
                    buffer = ByteBuffer.allocateDirect(fourDotTwoZero);
                }

                while (!Thread.currentThread().isInterrupted()) {
                    Decoder.VideoBufferInfo bufferInfo = source.read(buffer);
                    // The buffer is forwarded before its flags are checked, so the listener also
                    // receives the final buffer and the format-changed buffer.
                    onVideoBuffer(bufferInfo, buffer);

                    if (bufferInfo == null
                            || (bufferInfo.flags & Decoder.BUFFER_FLAG_END_OF_STREAM) > 0) {
                        logger.warn("exit for buffer invalid");
                        break polling;
                    }

                    if ((bufferInfo.flags & Decoder.BUFFER_FLAG_FORMAT_CHANGED) > 0) {
                        logger.warn("video format changed");
                        // This leaves only the inner loop, so the outer loop reopens the source
                        // and reports the new format.
                        break;
                    }
                }
            }
            logger.info("-");
        }
    };
}
