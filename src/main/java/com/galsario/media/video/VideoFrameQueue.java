/*
 * Buffers decoded video frames between a producer and a consumer with a fixed pool of entries that
 * move between a free queue and a filled queue. onVideoBuffer takes a free entry, stores the frame
 * in it and queues it as filled. readFrame takes the oldest filled entry, copies it out and
 * returns the entry to the free queue. All waiting and waking goes through the filled queue's
 * monitor, so a producer waits once every entry is filled and a consumer waits when none is. open
 * creates the entries and must come first; close wakes all waiters and empties both queues.
 */
package com.galsario.media.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoFrameQueue implements VideoFrameListener, Openable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Entries ready for reuse. Together with filled, it holds the entries that open created.
     */
    private final LinkedBlockingQueue<BufferEntry> free;
    /**
     * Entries waiting for the reader, in arrival order. Its monitor also guards opened and format.
     */
    private final LinkedBlockingQueue<BufferEntry> filled;

    private final int       capacity;

    private volatile Decoder.VideoFormat format;
    private boolean                      opened;
    private final boolean                copyBuffers;

    /**
     *
     * @param capacity number of frame entries the queue holds
     * @param copyBuffer make a copy of the inbound buffer before putting it to the queue
     */
    public VideoFrameQueue(int capacity, boolean copyBuffer) {
        this.capacity       = capacity;
        // A capacity below 1 makes the LinkedBlockingQueue constructor throw
        // IllegalArgumentException here.
        this.filled         = new LinkedBlockingQueue<>(capacity);
        this.free           = new LinkedBlockingQueue<>(capacity);
        this.copyBuffers    = copyBuffer;
    }

    /**
     * Reuses dest when it is large enough and otherwise allocates a buffer of src's capacity.
     * Entries start with zero-capacity buffers, so the first copy into each entry allocates. Both
     * buffers end at position 0, with dest flipped for reading.
     */
    private ByteBuffer copyInto(ByteBuffer src, ByteBuffer dest) {
        if (src == null) return dest;
        if (dest == null || dest.capacity() < src.capacity()) {
            dest = ByteBuffer.allocate(src.capacity());
        }
        ((Buffer) src).rewind();
        ((Buffer) dest).clear();
        dest.put(src);
        ((Buffer) src).rewind();
        ((Buffer) dest).flip();
        return dest;
    }

    /**
     * A mutable holder recycled between the two queues; its info and buffer are overwritten each
     * time it is filled.
     */
    private class BufferEntry {
        @NonNull
        private Decoder.VideoBufferInfo info;
        @NonNull
        private ByteBuffer buffer;

        public BufferEntry(@NonNull Decoder.VideoBufferInfo info, @NonNull ByteBuffer buffer) {
            this.info   = info;
            this.buffer = buffer;
        }
    }

    private boolean isOpen() {
        return opened;
    }

    @Nullable
    @Override
    public Decoder.VideoFormat getFormat() throws IllegalStateException {
        synchronized (filled) {
            if (!isOpen())
                throw new IllegalStateException("Input had already closed or not opened yet");

            // Ends on the first non-null format, on close, or on an interrupt, so null can still
            // be returned.
            while (isOpen() && format == null) {
                try {
                    LOG.debug("wait video fmt");
                    filled.wait();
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
    public Decoder.VideoBufferInfo readFrame(@NonNull ByteBuffer byteBuffer) throws IllegalStateException {
        synchronized (filled) {
            if (!isOpen())
                throw new IllegalStateException("Input had already closed or not opened yet");

            final BufferEntry bufferEntry;
            Decoder.VideoBufferInfo info = null;

            bufferEntry = lookupFilled();

            // bufferEntry is null when lookupFilled stopped because of close or an interrupt, and
            // then null is returned.
            if (isOpen() && bufferEntry != null) {
                ((Buffer) bufferEntry.buffer).rewind();
                ((Buffer) byteBuffer).clear();
                // byteBuffer needs room for the entry's bytes, or put throws
                // BufferOverflowException.
                byteBuffer.put(bufferEntry.buffer);
                ((Buffer) bufferEntry.buffer).rewind();
                ((Buffer) byteBuffer).flip();
                info = bufferEntry.info;

                free.offer(bufferEntry);
                // Wakes producers blocked in lookupFree now that an entry is free again.
                filled.notifyAll();
            }

            return info;
        }
    }

    /**
     * Take a filled entry, waiting until one is available
     */
    private BufferEntry lookupFilled() {
        BufferEntry bufferEntry = null;

        while (isOpen()) {
            // Uses poll rather than take. take would block while holding the filled monitor, and
            // then no producer could enter to add an entry.
            if ((bufferEntry = filled.poll()) != null) break;
            try {
                // wait releases the filled monitor so producers can run, and the loop rechecks
                // after each wake.
                filled.wait();
            } catch (InterruptedException e) {
                LOG.error("Exception:\n", e);
                Thread.currentThread().interrupt();
                break;
            }
        }

        return bufferEntry;
    }


    @Override
    public void onVideoFormat(@Nullable Decoder.VideoFormat videoFormat) {
        LOG.trace("format:{}", videoFormat);
        synchronized (filled) {
            if (!Decoder.VideoFormat.equals(this.format, videoFormat)) {
                final boolean ready = (this.format != null);
                this.format = videoFormat;
                if (!ready) {
                    // Only getFormat waits on the format, and only while it is null, so waiters
                    // are woken only on the change away from null.
                    filled.notifyAll();
                }
            }
        }
    }

    @Override
    public void close() {
        LOG.trace("+");
        synchronized (filled) {
            opened = false;
            // Woken waiters see opened as false and return without an entry. Both queues are
            // emptied here, dropping any unread frames.
            filled.notifyAll();
            filled.clear();
            free.clear();
        }
        LOG.trace("-");
    }

    @Override
    public void onVideoBuffer(@Nullable Decoder.VideoBufferInfo videoBufferInfo, ByteBuffer byteBuffer) {
        synchronized (filled) {
            if (!isOpen()) {
                return;
            }

            if (videoBufferInfo == null) {
                videoBufferInfo = new Decoder.VideoBufferInfo(Decoder.DEFAULT_BUFFER_FLAGS, 0, 0, 0);
            }
            if (byteBuffer == null) {
                byteBuffer = ByteBuffer.allocate(0);
            }

            BufferEntry bufferEntry = null;

            bufferEntry = lookupFree();

            // A null entry means close or an interrupt ended the wait, and the frame is dropped.
            if (isOpen() && bufferEntry != null) {
                bufferEntry.info    = videoBufferInfo;
                // Without copying, the entry holds the caller's buffer itself, and its earlier
                // buffer is discarded.
                bufferEntry.buffer  = copyBuffers ? copyInto(byteBuffer, bufferEntry.buffer) : byteBuffer;

                // Notifies readers waiting in lookupFilled.
                if (filled.offer(bufferEntry)) {
                    filled.notifyAll();
                }
            }
        }
    }

    /**
     * Get the number of queued frames in the reading buffer
     */
    @VisibleForTesting
    public int getQueuedCount() {
        // Counts filled entries only; an entry that readFrame is copying has already left the
        // queue.
        return filled.size();
    }

    /**
     * Take a free entry, waiting until one is available
     */
    private BufferEntry lookupFree() {
        BufferEntry bufferEntry = null;

        while (isOpen()) {
            // With capacity 3, a producer can run three frames ahead of the reader, and the fourth
            // call waits here until readFrame returns an entry to free.
            if ((bufferEntry = free.poll()) != null) break;
            try {
                filled.wait();
            } catch (InterruptedException e) {
                LOG.error("Exception:\n", e);
                Thread.currentThread().interrupt();
                break;
            }
        }

        return bufferEntry;
    }

    @Override
    public void open() {
        LOG.trace("");
        synchronized (filled) {
            opened = true;
            // Each open offers capacity fresh entries. Offers past the free queue's bound return
            // false, so free never holds more than capacity entries.
            for (int i = 0; i < capacity; i++) {
                BufferEntry bufferEntry = new BufferEntry(new Decoder.VideoBufferInfo(), ByteBuffer.allocate(0));
                free.offer(bufferEntry);
            }
        }
    }
}
