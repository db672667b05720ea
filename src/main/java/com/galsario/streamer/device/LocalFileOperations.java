/*
 * Performs local file-system checks and moves for a FileVerifier: testing whether a path exists as
 * a file or directory, comparing a file's digest with an expected signature, and moving a file by
 * copying it and then deleting the source. Each method reports its outcome as an integer code
 * instead of throwing.
 */
package com.galsario.streamer.device;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.galsario.streamer.utils.DigestUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileOperations extends FileVerifier {
    static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    // 1: type matches, 2: type differs, -1: path does not exist
    @Override
    public int checkPath(final String filePath, final boolean shouldDir) {
        final File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            return -1;
        }
        // Example: an existing directory checked with shouldDir false gives 2.
        return (targetFile.isDirectory() == shouldDir) ?
                1 : 2;
    }

    // 1: digest matches, 2: digest differs, 0: digest failed, -1: file does not exist
    @Override
    public int verifySignature(final String filePath, final String signature, final String algorithm) {
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            return -1;
        }
        try {
            String digest = DigestUtils.digestFile(targetFile, algorithm);
            // Case is ignored, so signatures that differ only in letter case still count as a
            // match.
            return signature.equalsIgnoreCase(digest) ?
                    1 : 2;
        } catch (Exception e) {
            // Any exception raised while digesting, not only I/O errors, maps to 0.
            LOG.error("fileSame error: {}", e.getMessage(), e);
            return 0;
        }
    }

    // Copies the source to the destination and deletes the source.
    // 1: moved, -1: I/O failure, -2: empty path or missing source
    @Override
    public int verifyPatch(String srcFilePath, String dstFilePath) {
        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(dstFilePath)) {
            return -2;
        }
        File srcFile = new File(srcFilePath);
        if (!srcFile.exists()) {
            return -2;
        }
        File tempFile = new File(dstFilePath);
        File tempDir = tempFile.getParentFile();
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        try {
            // An existing destination is removed first because createNewFile returns false when
            // the file already exists.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (!tempFile.createNewFile()) {
                LOG.warn("Failed to create target file - {}", tempFile);
                return -1;
            }
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte remotePatch[] = new byte[4096];
                try (InputStream is = new FileInputStream(srcFile)) {
                    int read;
                    // Copies in 4096-byte chunks; the nested try blocks close both streams before
                    // the source is deleted.
                    while ((read = is.read(remotePatch)) != -1) {
                        fos.write(remotePatch, 0, read);
                    }
                }
            }
            // A failed source delete is only logged, so the method still returns 1 and the source
            // stays alongside the copy.
            if (!srcFile.delete()) {
                LOG.warn("Failed to delete temp file");
            }
        } catch (IOException e) {
            LOG.warn("Failed to move file - {}", e.getMessage());
            return -1;
        }

        return 1;
    }
}
