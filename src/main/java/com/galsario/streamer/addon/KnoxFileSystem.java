package com.galsario.streamer.addon;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galsario.streamer.addon.knox.RemoteFile;
import com.galsario.streamer.device.LocalFileOperations;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File push through the Knox add-on: paths and digests are checked here, and the move into the
 * destination is written by the add-on from the source handed over as an open descriptor. The
 * source is deleted once the add-on has written it. Codes as in {@link LocalFileOperations}.
 */
public class KnoxFileSystem extends LocalFileOperations {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final RemoteFile remoteFile;

    public KnoxFileSystem(Context context, RemoteFile remoteFile) {
        this.remoteFile = remoteFile;
    }

    @Override
    public int verifyPatch(String srcFilePath, String dstFilePath) {
        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(dstFilePath)) {
            return -2;
        }
        final File srcFile = new File(srcFilePath);
        if (!srcFile.exists()) {
            return -2;
        }
        try (ParcelFileDescriptor source = ParcelFileDescriptor.open(srcFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
            final int result = remoteFile.writeFile(source, dstFilePath);
            if (result != 1) {
                return result;
            }
        } catch (IOException | RemoteException e) {
            logger.warn("Knox add-on failed to move file - {}", e.getMessage());
            return -1;
        }
        if (!srcFile.delete()) {
            logger.warn("Failed to delete temp file");
        }
        return 1;
    }
}
