package com.galsario.utils.clipboard;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Serves the files of the clipboard directory (cache/clipboard) to the apps that paste them, under
 * the authority "<package>.clipboard" (res/xml/clipboard_paths).
 */
public class ClipboardProvider extends FileProvider {
    private static volatile File clipboardDir;

    @Override
    public boolean onCreate() {
        File dir = new File(getContext().getCacheDir(), "clipboard");
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        clipboardDir = dir;
        return super.onCreate();
    }

    /**
     * Null until the provider has been created.
     */
    public static File getClipboardDir() {
        return clipboardDir;
    }

    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".clipboard", file);
    }
}
