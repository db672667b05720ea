/*
 * Declares storage operations for saving files with bundle metadata, deleting, writing bytes,
 * giving a root directory and opening descriptors.
 */
package com.galsario.streamer.device;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;

public interface FileStore {
    String saveFile(File from, Bundle fileInfo);

    void deleteFile(String basePath);

    void writeBytes(String path, byte[] data);

    String getRootDir();

    ParcelFileDescriptor openDescriptor(String srcPath);
}
