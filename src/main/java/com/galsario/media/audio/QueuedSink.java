/*
 * Decouples callers from the delegate: write copies each frame's buffer into a queue, and a worker
 * thread created by start takes the items in order and forwards them. With a positive capacity,
 * the oldest queued frames are dropped to make room; otherwise the queue grows without bound. stop
 * interrupts and joins the worker, then discards whatever is still queued. open is not overridden,
 * so it reaches the delegate at once on the caller's thread.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueuedSink extends AudioSink.Forwarder {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    static class QueuedItem {
        public final AudioFrame info;
        public final ByteBuffer buffer;

        public QueuedItem(AudioFrame info, ByteBuffer buffer) {
            this.info = info;
            this.buffer = buffer;
        }
    }

    /**
     * -1 by default, and any value of 0 or below turns dropping off.
     */
    private int capacity = -1;

    private BlockingQueue<QueuedItem> queue;

    private Thread worker;
    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    QueuedItem item = queue.take();
                    if (item == null) {
                        continue;
                    }

                    // Calls Forwarder.write directly, because this class's own write would put the
                    // item back on the queue.
                    QueuedSink.super.write(item.info, item.buffer);
                }
            } catch (InterruptedException e) {
                logger.warn("Failed to take item from the queue - {}", e.getMessage());
            }
        }
    };

    public QueuedSink(AudioSink delegate) {
        super(delegate);
        logger.trace("");

        queue = new LinkedBlockingQueue<>();
    }

    public QueuedSink(AudioSink delegate, int capacity) {
        super(delegate);
        this.capacity = capacity;

        queue = new LinkedBlockingQueue<>();
    }

    @Override
    public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
        if (capacity > 0) {
            try {
                // drop the oldest items while the queue is full
                while (queue.size() >= capacity) {
                    queue.poll(0, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                logger.warn("Failed to take item from the queue - {}", e.getMessage());
            }
        }

        // The copy has the source's full capacity and starts at index 0, so info.offset still
        // points at the same bytes. For example, a source with capacity 4096 and limit 1024 gives
        // a copy holding bytes 0 to 1023 with limit 1024. The source is rewound afterwards, so its
        // position ends at 0.
        ByteBuffer buf = ByteBuffer.allocate(buffer.capacity());

        buffer.rewind();
        buf.put(buffer);
        buffer.rewind();
        buf.flip();

        try {
            // The AudioFrame is queued as the same object, not as a copy.
            queue.put(new QueuedItem(info, buf));
        } catch (InterruptedException e) {
            logger.warn("Failed to insert item to the queue - {}", e.getMessage());
        }
    }

    public void stop() {
        logger.trace("");

        if (worker != null) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                logger.warn("Failed to join thread - {}", e.getMessage());
            }
            worker = null;
        }

        queue.clear();
    }

    public void start() {
        logger.trace("");

        if (worker != null) {
            logger.warn("Thread has been started!");
            stop();
        }

        worker = new Thread(workerTask, "SinkWorker");
        worker.start();
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
