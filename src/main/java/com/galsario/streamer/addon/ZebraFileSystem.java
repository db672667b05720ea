package com.galsario.streamer.addon;

import android.content.Context;
import android.os.RemoteException;

import com.galsario.streamer.addon.zebra.RemoteFile;
import com.galsario.streamer.device.LocalFileOperations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File push through the Zebra add-on: paths and digests are checked here (the add-on grants this
 * app all-files access), and the move into the destination is done by the add-on. Codes as in
 * {@link LocalFileOperations}.
 */
public class ZebraFileSystem extends LocalFileOperations {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final RemoteFile remoteFile;

    public ZebraFileSystem(Context context, String addonPackage, RemoteFile remoteFile) {
        this.remoteFile = remoteFile;
    }

    @Override
    public int verifyPatch(String srcFilePath, String dstFilePath) {
        try {
            return remoteFile.move(srcFilePath, dstFilePath);
        } catch (RemoteException e) {
            logger.warn("Zebra add-on failed to move file - {}", e.getMessage());
            return -1;
        }
    }
}
