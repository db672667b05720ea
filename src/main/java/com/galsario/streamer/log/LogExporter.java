package com.galsario.streamer.log;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provider.Provider;

/**
 * Lists the log files of the log directory as content URIs of the app's file provider, for
 * sharing or upload.
 */
public class LogExporter {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private Provider<File> logDirProvider;

    public LogExporter(Context context) {
        this.context = context;
    }

    public LogExporter setLogDirProvider(Provider<File> provider) {
        this.logDirProvider = provider;
        return this;
    }

    /** Returns one URI per log file; an unknown or empty directory gives an empty list. */
    public List<Uri> export() {
        List<Uri> uris = new ArrayList<>();
        File dir = logDirProvider != null ? logDirProvider.get() : null;
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return uris;
        }
        for (File file : files) {
            if (file.isFile()) {
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
            }
        }
        LOG.debug("export {} log files", uris.size());
        return uris;
    }
}
