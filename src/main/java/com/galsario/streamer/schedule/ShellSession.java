/*
 * Runs a session over a FileStore entry and turns its output into lines for a Listener. start()
 * takes the id from device.getRootDir() and opens a descriptor for it plus a pipe. A
 * ShellOutputPipe copies filtered text from that descriptor into the pipe's write end, and an
 * OutputReader on the executor passes each line from the read end to listener.onFinish. Because
 * reset(), cancelTask() and stop() use shellId, start() must come before them, and setListener()
 * must come before start() for the reader to receive the listener.
 */
package com.galsario.streamer.schedule;

import android.os.ParcelFileDescriptor;

import com.galsario.streamer.device.FileStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行任务
 */
public class ShellSession implements Scheduler {
    static private final Logger logger = LoggerFactory.getLogger("ST-Shell");

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null until start() runs.
     */
    private String shellId;
    private ShellOutputPipe outputPipe;
    private final FileStore device;
    private Listener listener;

    public ShellSession(FileStore shell) {
        this.device = shell;
    }

    @Override
    public void reset() {
        logger.trace("");
        // Sends the single byte 3 through device.writeBytes under shellId.
        device.writeBytes(shellId, new byte[]{3});
    }

    @Override
    public void setListener(Listener cb) {
        listener = cb;
    }

    @Override
    public void cancelTask(String cmd) {
        // Sends cmd as UTF-8 bytes, then reports progress 0 for that command.
        device.writeBytes(shellId, cmd.getBytes(StandardCharsets.UTF_8));
        if (listener != null) {
            listener.onProgress(cmd, 0);
        }
    }

    @Override
    public void start() {
        try {
            shellId = device.getRootDir();
            logger.trace("shell id :{}", shellId);
            ParcelFileDescriptor in = device.openDescriptor(shellId);
            ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
            outputPipe = new ShellOutputPipe();
            // With a null descriptor nothing is started, so no output is ever reported.
            if (in != null) {
                // The pipe reads from in and writes to out[1]; out[0] is the end the OutputReader
                // reads.
                outputPipe.open(in, out[1]);
                executor.execute( new OutputReader(out[0], listener));
            }
        } catch (IOException e) {
            logger.error("start shell error", e);
        }
    }

    @Override
    public void stop() {
        // Calls device.deleteFile for the session id first, then clears the pipe's running flag.
        device.deleteFile(shellId);
        if (outputPipe != null) {
            outputPipe.close();
        }
    }

    /**
     * Reads until end of stream, which comes once ShellOutputPipe closes the write end, or until
     * the thread is interrupted.
     */
    private static class OutputReader implements Runnable {
        private final Listener listener;

        private final ParcelFileDescriptor stream;

        public OutputReader(ParcelFileDescriptor stream, Listener cb) {
            this.stream = stream;
            this.listener = cb;
        }

        @Override
        public void run() {
            try {
                // FileReader uses the platform default charset, and readLine() splits on LF, CR or
                // CRLF without the terminator.
                BufferedReader reader = new BufferedReader(new FileReader(stream.getFileDescriptor()));
                String line;
                while (!Thread.interrupted() && (line = reader.readLine()) != null) {
                    if (listener != null) {
                        // Every line goes to onFinish; with no listener, lines are read and
                        // discarded.
                        listener.onFinish(line);
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to read output stream - {}", e.getMessage());
            } finally {
                logger.trace("read thread over!");
            }
        }
    }
}
