/*
 * Supplies a FileStore instance to code that needs file storage.
 */
package com.galsario.streamer.device;

public interface FileStoreProvider {
    FileStore getFileStore();
}
