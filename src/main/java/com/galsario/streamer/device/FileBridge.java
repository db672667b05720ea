package com.galsario.streamer.device;

import androidx.annotation.Keep;

/**
 * The file channel object handed to the native engine, which calls the store methods for the
 * remote user's file operations.
 */
@Keep
public class FileBridge extends ForwardingFileSystem {

    public FileBridge(PropertyStore store) {
        super(store);
    }
}
