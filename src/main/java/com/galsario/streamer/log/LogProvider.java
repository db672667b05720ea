package com.galsario.streamer.log;

import android.content.Context;

import com.galsario.fulong.FulongContext;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Hands out the service's log uploader. The uploader reads the signed-in context and the log
 * files through the Callback set with setListener.
 */
public class LogProvider {

    /** What an upload needs from its host: the signed-in context and the log files to send. */
    public interface Callback {
        FulongContext getFulongContext();

        /** Each entry is a file name and an open stream of its content. */
        List<Map.Entry<String, InputStream>> getLogEntries();

        Context getContext();
    }

    private Callback callback;
    private LogUploader uploader;

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /** One uploader per provider, made on first use, so its state outlives each screen. */
    public synchronized LogUploader getUploader() {
        if (uploader == null) {
            uploader = new LogUploader(callback);
        }
        return uploader;
    }
}
