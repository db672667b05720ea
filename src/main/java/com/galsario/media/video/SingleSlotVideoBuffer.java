/*
 * Hands video frames from a producer thread to a consumer thread through a single slot guarded by
 * one lock. onVideoBuffer fills the slot, first waiting until readFrame has taken the previous
 * frame. readFrame waits until a frame is present, copies it out and frees the slot, so producer
 * and consumer advance in lockstep. getFormat waits until the first format arrives. open must be
 * called before reads or writes take effect; close wakes every waiter, after which reads return
 * null and writes are dropped.
 */
package com.galsario.media.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSlotVideoBuffer implements VideoFrameListener, Openable {
    private static final Logger LOG             = LoggerFactory.getLogger("ST-Media");
    /**
     * When true, both the read and write paths log the whole frame and its last ten bytes.
     */
    private static       boolean DUMP_BUFFERS   = false;

    private volatile ByteBuffer              buffer;
    private volatile Decoder.VideoFormat  format;
    private volatile Decoder.VideoBufferInfo info;

    /**
     * Fixed at construction: true copies each inbound frame into a buffer owned here, false keeps
     * the caller's ByteBuffer object as it is.
     */
    private final boolean                    copy;
    private       boolean opened;

    /**
     * True means the slot is empty. It starts true so that the first write does not wait and the
     * first read does.
     */
    private boolean      consumed = true;
    /**
     * A zero-length array used only as the monitor for every wait and notification in this class.
     */
    private final byte[] lock     = new byte[0];

    public SingleSlotVideoBuffer(boolean copyBuffer) {
        this.copy = copyBuffer;
    }

    /**
     * Copies from position 0 up to the frame's limit and leaves both buffers at position 0, with
     * the destination flipped ready to read. A null frame returns the current slot buffer.
     */
    private ByteBuffer copyInto(ByteBuffer frame) {
        if (frame == null) return this.buffer;

        // (re)alloc the destination buffer if required
        if (buffer == null || buffer.capacity() < frame.capacity()) {
            // Reallocates only when the frame's capacity exceeds the slot buffer's, so later
            // frames of equal or smaller capacity reuse it.
            buffer = ByteBuffer.allocate(frame.capacity());
        }
        ((Buffer) frame).rewind();
        ((Buffer) buffer).clear();
        buffer.put(frame);
        ((Buffer) frame).rewind();
        ((Buffer) buffer).flip();
        return buffer;
    }

    private void resetState() {
    }

    private boolean isOpen() {
        return opened;
    }

    @Nullable
    @Override
    public Decoder.VideoFormat getFormat() throws IllegalStateException {
        synchronized (lock) {
            if (!isOpen())
                throw new IllegalStateException("Input had already closed or not opened yet");

            // Loops to recheck after spurious wakeups. close or an interrupt ends the wait, so the
            // result can still be null.
            while (isOpen() && format == null) {
                try {
                    LOG.debug("wait video fmt");
                    lock.wait();
                } catch (InterruptedException e) {
                    LOG.error("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return format;
        }
    }

    @Nullable
    @Override
    public Decoder.VideoBufferInfo readFrame(@NonNull ByteBuffer outBuffer) throws IllegalStateException {
        synchronized (lock) {
            if (!isOpen())
                throw new IllegalStateException("Input had already closed or not opened yet");

            // wait until a frame is available
            while (isOpen() && consumed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    LOG.error("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Tells a real frame apart from a wake caused by close or an interrupt; in those cases
            // nothing is taken and null is returned.
            if (!isOpen() || consumed) {
                return null;
            }

            Decoder.VideoBufferInfo ret_info = info;

            if (DUMP_BUFFERS) {
                LOG.trace("vbuffer:{}", buffer);
                ((Buffer) buffer).rewind();
                int remaining = buffer.remaining();
                byte[] arr = new byte[remaining];
                buffer.get(arr);
                LOG.debug("dump read buffer:\n{}", arr);
                int len = 10;
                arr = new byte[len];
                ((Buffer) buffer).rewind();
                ((Buffer) buffer).position(remaining - len);
                buffer.get(arr);
                LOG.info("dump the last ten bytes:{}", arr);
            }

            ((Buffer) buffer).rewind();
            ((Buffer) outBuffer).clear();
            // Copies the whole slot buffer into outBuffer. outBuffer needs room for the frame's
            // bytes, or put throws BufferOverflowException. outBuffer ends flipped for reading,
            // and the slot buffer is left rewound.
            outBuffer.put(buffer);
            ((Buffer) buffer).rewind();
            ((Buffer) outBuffer).flip();

            // mark the frame has been consumed
            consumed = true;
            // Wakes a producer blocked in onVideoBuffer waiting for the slot.
            lock.notifyAll();

            return ret_info;
        }
    }

    @Override
    public void onVideoFormat(@Nullable Decoder.VideoFormat videoFormat) {
        LOG.trace("format:{}", videoFormat);
        synchronized (lock) {
            // Equal formats are ignored. Waiters are woken only when the stored format was null,
            // because only getFormat waits on it.
            if (!Decoder.VideoFormat.equals(this.format, videoFormat)) {
                final boolean ready = (this.format != null);
                this.format = videoFormat;
                if (!ready) {
                    lock.notifyAll();
                }
            }
        }
    }

    @Override
    public void close() {
        LOG.trace("+");
        synchronized (lock) {
            // Clearing opened before notifying lets every woken waiter see the closed state and
            // leave its loop.
            opened = false;
            lock.notifyAll();
            info     = null;
            buffer   = null;
            consumed = true;
        }
        LOG.trace("-");
    }

    @Override
    public void onVideoBuffer(@Nullable Decoder.VideoBufferInfo videoBufferInfo, ByteBuffer byteBuffer) {
        synchronized (lock) {
            if (!isOpen()) {
                return;
            }

            if (videoBufferInfo == null) {
                // A missing info or buffer is replaced with defaults, so the reader still receives
                // a frame.
                videoBufferInfo = new Decoder.VideoBufferInfo(Decoder.DEFAULT_BUFFER_FLAGS, 0, 0, 0);
            }
            if (byteBuffer == null) {
                byteBuffer = ByteBuffer.allocate(0);
            }

            // wait until the previous frame has been consumed
            while (isOpen() && !consumed) {
                try {
                    LOG.debug("wait consumer");
                    lock.wait();
                } catch (InterruptedException e) {
                    LOG.trace("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // After close or an interrupt, the frame is dropped and the slot is left untouched.
            if (!isOpen() || !consumed) {
                return;
            }

            info = videoBufferInfo;
            // Without copy, readFrame later copies from the caller's own buffer, so it sees
            // whatever that buffer holds at read time.
            buffer = copy ? copyInto(byteBuffer) : byteBuffer;

            if (DUMP_BUFFERS) {
                LOG.trace("vbuffer:{}", buffer);
                ((Buffer) buffer).rewind();
                int remaining = buffer.remaining();
                byte[] arr = new byte[remaining];
                buffer.get(arr);
                LOG.debug("dump write buffer:\n{}", arr);
                int len = 10;
                arr = new byte[len];
                ((Buffer) buffer).rewind();
                ((Buffer) buffer).position(remaining - len);
                buffer.get(arr);
                LOG.info("dump the last ten bytes:{}", arr);
            }

            // mark the slot as filled so the reader can take it
            consumed = false;
            lock.notifyAll();
        }
    }

    /**
     * Get the number of queued frames in the reading buffer
     */
    @VisibleForTesting
    public int getPendingCount() {
        // Reads consumed without taking the lock, so the count can lag behind a concurrent read or
        // write.
        return ((consumed == false) ? 1 : 0);
    }

    @Override
    public void open() {
        LOG.trace("");
        synchronized (lock) {
            this.opened = true;
        }
    }
}
