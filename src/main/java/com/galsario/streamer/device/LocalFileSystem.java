package com.galsario.streamer.device;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.galsario.streamer.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileSystem implements PropertyStore {
    private static final Logger logger = LoggerFactory.getLogger("ST-File");


    private long lastAccessTime(String path) {
        long result = 0;
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributes fileAttributes = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
                FileTime lastAccessTme = fileAttributes.lastAccessTime();
                result = lastAccessTme.to(TimeUnit.SECONDS);
            } else {
                result = lastModifiedTime(path);
            }
        } catch (Exception e) {
            logger.warn("Failed to get file last access time <{}> - {}", path, e.getMessage());
        }
        return result;
    }

    private long creationTime(String path) {
        long result = 0;
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributes fileAttributes = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
                FileTime creationTime = fileAttributes.creationTime();
                result = creationTime.to(TimeUnit.SECONDS);
            } else {
                result = lastModifiedTime(path);
            }
        } catch (Exception e) {
            logger.warn("Failed to get file last changed time <{}> - {}", path, e.getMessage());
        }
        return result;
    }

    private long lastModifiedTime(String path) {
        long result = 0;
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributes fileAttributes = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
                final FileTime lastModifiedTime = fileAttributes.lastModifiedTime();
                result = lastModifiedTime.to(TimeUnit.SECONDS);
            } else {
                result = TimeUnit.MILLISECONDS.toSeconds(new File(path).lastModified());
            }
        } catch (Exception e) {
            logger.warn("Failed to get file last modified time <{}> - {}", path, e.getMessage());
        }
        return result;
    }

    /* By default, all eligible files will be listed (i.e. files whose names begin with a dot will be included). */
    @Override
    public String[] getStringArray(String path) {
        String[] result = null;
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        try {
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return null;
            }
            List<String> fileList = new ArrayList<>();
            for (File file : files) {
                fileList.add(file.getPath());
            }
            result = fileList.toArray(new String[0]);
        } catch (SecurityException e) {
            logger.warn("Failed to list files {} - {}", path, e.getMessage());
        }
        return result;
    }

    @Override
    public boolean isPresent(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (dir.exists()) {
            return false;
        }
        // Save for change parent directories attribute later
        List<String> filePaths = new ArrayList<>();
        do {
            filePaths.add(dir.getAbsolutePath());
            dir = dir.getParentFile();
        } while (dir != null && !dir.exists());
        boolean result = false;
        try {
            result = new File(path).mkdirs();
        } catch (SecurityException e) {
            logger.warn("Failed to create directory {} - {}", path, e.getMessage());
        }
        // Permission mode 0777
        if (result) {
            int mode = 0777;
            for (String filePath : filePaths) {
                FileUtils.changeMode(filePath, mode);
            }
        }
        return result;
    }

    //Create a file of the given size
    @Override
    public boolean putLong(String path, long fsize) {
        boolean result = true;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (fsize < 0) {
            return false;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(fsize);
            // Permission mode 0644
            int mode = 0644;
            FileUtils.changeMode(path, mode);
        } catch (IOException e) {
            result = false;
            logger.warn("Failed to create file {} size {} - {}", path, fsize, e.getMessage());
        }
        return result;
    }

    private static final int ST_FS_FILE_MIME_TYPE = 0x0000;    // String
    private static final int ST_FS_FILE_SIZE = 0x0001; // Long
    private static final int ST_FS_FILE_ACCESS_TIME = 0x0002; // Time
    private static final int ST_FS_FILE_MODIFIED_TIME = 0x0003; // Time
    private static final int ST_FS_FILE_CREATION_TIME = 0x0004; // Time

    @Override
    public Object getObject(String path, int id) {
        Object result = null;
        if (id == ST_FS_FILE_MIME_TYPE) {

            if (TextUtils.isEmpty(path)) {
                return null;
            }
            try {
                result = new File(path).isDirectory() ? "application/directory" : "application/octet-stream";
            } catch (Exception e) {
                logger.warn("Failed to get file mime type <{}> - {}", path, e.getMessage());
            }
        } else if (id == ST_FS_FILE_SIZE) {

            if (TextUtils.isEmpty(path)) {
                return 0;
            }
            try {
                result = new File(path).length();
            } catch (Exception e) {
                logger.warn("Failed to get file size <{}> - {}", path, e.getMessage());
            }
        } else if (id == ST_FS_FILE_ACCESS_TIME) {
            result = lastAccessTime(path);
        } else if (id == ST_FS_FILE_MODIFIED_TIME) {
            result = lastModifiedTime(path);
        } else if (id == ST_FS_FILE_CREATION_TIME) {
            result = creationTime(path);
        }
        return result;
    }

    /**
     * @param path Point to a file or folder (and check its existence)
     */
    @Override
    public boolean isDefined(String path) {
        boolean result = false;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            result = new File(path).exists();
        } catch (Exception e) {
            logger.warn("Failed to check file {} exist - {}", path, e.getMessage());

        }
        return result;
    }

    @Override
    public int compareValues(String path, String mode) {
        File file = new File(path);
        int fd = -1;
        try {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)).detachFd();
        } catch (IOException e) {
            logger.warn("Failed to open file {} mode {} - {}", path, mode, e.getMessage());

        }
        return fd;
    }

    @Override
    public boolean isEnabled(String path) {
        boolean result = false;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            result = new File(path).isDirectory();
        } catch (Exception e) {
            logger.warn("Failed to check directory {} - {}", path, e.getMessage());

        }
        return result;
    }

    //Remove a normal file, a folder or folder includes sub-files and sub-folders.
    @Override
    public boolean remove(String path) throws SecurityException, IllegalArgumentException {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file2 : files) {
                    remove(file2.getPath());
                }
            }
        }
        return file.delete();
    }

    //Rename a file or folder
    @Override
    public boolean putString(String srcPath, String dsrPath) throws SecurityException, IllegalArgumentException {
        if (TextUtils.isEmpty(srcPath)) {
            return false;
        }
        if (TextUtils.isEmpty(dsrPath)) {
            return false;
        }
        boolean result = false;
        try {
            result = new File(srcPath).renameTo(new File(dsrPath));
        } catch (Exception e) {
            logger.warn("Failed to rename file from <{}> to <{}> - {}", srcPath, dsrPath, e.getMessage());

        }
        return result;
    }
}
