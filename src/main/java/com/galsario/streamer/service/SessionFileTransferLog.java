package com.galsario.streamer.service;

import java.io.File;

/**
 * Immutable record of one file transfer: direction, outcome, file, total size, bytes moved and a
 * timestamp, with a listener interface for passing records on.
 */
public class SessionFileTransferLog {
    public interface TransferLogListener {
        void onLog(SessionFileTransferLog log);
    }

    /**
     * True for an upload, false for a download.
     */
    public final boolean upload;
    public final boolean result;
    public final File file;
    public final long fileSize;
    /**
     * Bytes actually moved; this can be less than fileSize when result is false.
     */
    public final long transferSize;
    public final long timeStamp;

    @Override
    public String toString() {
        return "SessionFileTransferLog{" +
                "upload=" + upload +
                ", result=" + result +
                ", file='" + file + '\'' +
                ", fileSize=" + fileSize +
                ", transferSize=" + transferSize +
                ", timeStamp=" + timeStamp +
                '}';
    }

    /**
     * Private, so records can only be made through the builder, which copies each field once.
     */
    private SessionFileTransferLog(SessionFileTransferLogBuilder builder) {
        this.upload = builder.upload;
        this.result = builder.result;
        this.file = builder.file;
        this.fileSize = builder.fileSize;
        this.transferSize = builder.transferSize;
        this.timeStamp = builder.timeStamp;
    }

    /**
     * Any field whose setter is not called keeps Java's default: false, null or 0. Calling build
     * more than once gives separate records with the same values.
     */
    public static class SessionFileTransferLogBuilder {
        private boolean upload;
        private boolean result;
        private File file;
        private long fileSize;
        private long transferSize;
        private long timeStamp;

        public SessionFileTransferLog build() {
            return new SessionFileTransferLog(this);
        }

        public SessionFileTransferLogBuilder setFile(File file) {
            this.file = file;
            return this;
        }

        public SessionFileTransferLogBuilder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public SessionFileTransferLogBuilder setResult(boolean result) {
            this.result = result;
            return this;
        }

        public SessionFileTransferLogBuilder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public SessionFileTransferLogBuilder setTransferSize(long transferSize) {
            this.transferSize = transferSize;
            return this;
        }

        public SessionFileTransferLogBuilder setUpload(boolean upload) {
            this.upload = upload;
            return this;
        }
    }
}
