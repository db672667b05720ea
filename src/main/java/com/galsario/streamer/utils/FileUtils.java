package com.galsario.streamer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import util2.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import res.ByteUnits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for files, folders, zip archives, size text and path strings. Paths are read as
 * POSIX unless FS_WINDOWS is passed.
 */
public class FileUtils {
    private static final Logger logger = LoggerFactory.getLogger("ST-Upload");

    public static class FormattedSize {
        public final String value;
        public final String units;

        public FormattedSize(String value, String units) {
            this.value = value;
            this.units = units;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Marker {}

    public static final int FS_POSIX = 0;
    public static final int FS_WINDOWS = 1;

    public static final char UNIX_SEPARATOR = '/';
    /** Windows separator character. */
    public static final char WINDOWS_SEPARATOR = '\\';

    /** Comparator that sorts {@link File} based on last modified in ascending order. */
    public static final Comparator<File> MODIFIED_ASC = FileUtils::compareModified;

    /** Comparator that sorts {@link File} based on last modified in descending order. */
    public static final Comparator<File> MODIFIED_DESC = FileUtils::compareModifiedDesc;

    /** Filter for video types. */
    public static final FileFilter VIDEO_FILTER = new FileFilter() {
        private final String[] extensions = { "mp4" };

        @Override
        public boolean accept(File file) {
            // Directories are accepted so that listFilesRecursive, which uses the same filter on
            // every level, can still descend into them.
            if (file.isDirectory()) {
                return true;
            }
            for(String ext : extensions) {
                // The match is on the name suffix only, lowercased with Locale.US so that
                // "CLIP.MP4" matches.
                if (file.getName().toLowerCase(Locale.US).endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }
    };



    /**
     * Each file is stored under its path inside the zipped folder, starting with that folder's
     * name, so files with the same name in different subfolders stay apart. The absPath argument
     * grows during recursion and is the entry name prefix; an empty one gives the base name.
     */
    private static void zipPath(
            final String absPath,
            final String fromPath,
            ZipOutputStream zout) throws Exception {
        byte[] buffer = new byte[1024];
        File fileToZip = new File(fromPath);
        if (fileToZip.isDirectory()) {
            zipDirectory(absPath, fromPath, zout);
        } else {
            try (FileInputStream fis = new FileInputStream(fromPath)) {
                ZipEntry ze = new ZipEntry(absPath.equals("")
                        ? fileToZip.getName() : absPath + "/" + fileToZip.getName());
                zout.putNextEntry(ze);;
                int len;
                // Copies until read returns 0 or -1. The entry is left open, and the next
                // putNextEntry or close ends it.
                while ((len = fis.read(buffer)) > 0) {
                    zout.write(buffer, 0, len);
                }
            }
        }
    }

    private static void zipDirectory(
            final String absPath,
            final String filepath,
            ZipOutputStream zout) throws Exception {
        File dir = new File(filepath);
        // list() gives null when the folder cannot be read, and then nothing from it is added.
        String[] flst = dir.list();
        if (flst != null) {
            for (String fileName : flst) {
                String fromPath = filepath + "/" + fileName;
                if (absPath.equals("")) {
                    zipPath(dir.getName(), fromPath, zout);
                } else {
                    zipPath(absPath + "/" + dir.getName(), fromPath, zout);
                }
            }
        }
    }

    /**
     * Request the kernel to change file mode bits.
     * @param path file path
     * @param mode file permission mode
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static void changeMode(String path, int mode) {
        try {
            // The mode is a POSIX bit mask, for example 0644 in octal. A failure is only logged,
            // so callers cannot tell it happened.
            Os.chmod(path, mode);
        } catch (ErrnoException e) {
            logger.warn("Failed to chmod <{}> to mode {} - {}", path, mode, e.getMessage());
        }
    }

    /**
     * Deletes files from the front of the list until the summed length fits in total. The list
     * must be mutable and ordered so that the file to drop first is at index 0, for example sorted
     * with MODIFIED_ASC. At least one file is always kept. A null or empty list, or a total of
     * zero or less, leaves everything as it is. Example: lengths 4, 3 and 5 with total 10 give
     * running sums 4, 7 and 12. The first file is deleted, and the retry on 3 and 5 sums to 8,
     * which fits.
     */
    public static void trimToTotalSize(@Nullable List<File> files, long total) {
        if (files == null || files.size() == 0) {
            return;
        }

        if (total <= 0) {
            return;
        }

        long sum = 0;
        for (File f : files) {
            sum = sum + f.length();
            if (sum > total) {
                if (files.size() > 1) {
                    // The file is taken off the list even when its delete fails, so the retry
                    // always works on a shorter list and ends.
                    File tmp = files.remove(0);

                    try {
                        if (!tmp.delete()) {
                            logger.warn("Delete pre-existed file:{} failed", tmp);
                        }
                    } catch (Exception e) {
                        logger.warn("Try to delete file exception:\n", e);
                    }

                    // delete the oldest file and re-try
                    trimToTotalSize(files, total);
                }
                // Leaving the loop right after remove(0) keeps the for-each loop from going on
                // over a list that has changed.
                break;
            }
        }
    }

    /**
     * Empties a folder but keeps the folder itself. A null or a plain file is left untouched.
     */
    public static void deleteRecursively(@Nullable File dst) {
        if(dst == null) {
            return;
        }
        if (!dst.isDirectory()) {
            return;
        }

        File[] fileList = dst.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        logger.warn("Delete file:{} failed", file);
                    }
                } else if (file.isDirectory()) {
                    deleteRecursively(file);
                    if (!file.delete()) {
                        logger.warn("Delete directory:{} failed", file);
                    }
                }
            }
        }
    }

    /**
     * An existing zipFile is overwritten. A directory in the list adds all files under it, named
     * as described in zipPath.
     */
    public static void zipFiles(List<File> listFiles, String zipFile) throws FileNotFoundException, IOException, Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    zipDirectory("", file.getAbsolutePath(), zos);
                } else {
                    zipPath("", file.getAbsolutePath(), zos);
                }
            }
            zos.flush();
        }
    }

    /**
     * Returns true only when the whole copy and the flush finished. An existing newPath is
     * truncated, and a failure can leave it partly written.
     */
    public static boolean copyFile(@NonNull String oldPath, @NonNull String newPath) {
        boolean result = false;
        try {
            try (InputStream fis = new FileInputStream(oldPath);
                 FileOutputStream fos = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteRead);
                }
                fos.flush();
                result = true;
            }
        } catch (Exception e) {
            logger.warn("copy file error - {}", e.getMessage());
        }
        return result;
    }

    /**
     * The File is returned even when mkdirs failed, so callers must check isDirectory themselves.
     */
    public static File createTmpFolder(String path) {
        File tmpFolder = new File(path);
        if (!tmpFolder.exists()) {
            if (!tmpFolder.isDirectory()) {
                try {
                    if (!tmpFolder.mkdirs()) {
                        logger.warn("Failed to create folder:{}", tmpFolder);
                    }
                    logger.trace("createTmpFolder:{}", tmpFolder);
                } catch (Exception e) {
                    logger.warn("Create a tmp dir exception - {}", e.getMessage());
                }
            }
        }
        return tmpFolder;
    }

    /**
     * Only files directly inside the folder are deleted. A non-empty subfolder makes its own
     * delete fail, and then the folder delete fails too. Both failures are only logged.
     */
    public static void deleteTmpFolder(File tmpFolder) {
        logger.trace("deleteTmpFolder:{}", tmpFolder);
        if (tmpFolder == null) {
            return;
        }
        if (tmpFolder.exists()) {
            if (tmpFolder.isDirectory()) {
                String[] children = tmpFolder.list();
                if (children != null) {
                    for (String file : children) {
                        File f = new File(tmpFolder, file);
                        if (!f.delete()) {
                            logger.warn("Delete tmp file:{} failed", f);
                        }
                    }
                }
            }
            try {
                if (!tmpFolder.delete()) {
                    logger.warn("Delete tmp folder:{} failed", tmpFolder);
                }
            } catch (Exception e) {
                logger.warn("delete tmp folder exception - {}", e.getMessage());
            }
        }
    }


    /**
     * Moves up one unit while the value is above 900, dividing by 1024 each time. Example:
     * 1,000,000 bytes gives 976.56 KB, which is above 900, so it becomes 0.95 MB and prints as
     * "0.95". The sign is removed first and put back when formatting.
     */
    public static FormattedSize toFormattedSize(Resources res, long bytes, int flags) {
        final boolean isNegative = (bytes < 0);
        float result = isNegative ? -bytes : bytes;

        long mult = 1;
        int unitId = ByteUnits.ErrorStringResources.unit_bytes;

        if (result > 900) {
            unitId = ByteUnits.ErrorStringResources.unit_kb;
            mult = 1024;
            result = result / 1024;
        }
        if (result > 900) {
            unitId = ByteUnits.ErrorStringResources.unit_mb;
            mult = 1024 * 1024;
            result = result / 1024;
        }
        if (result > 900) {
            unitId = ByteUnits.ErrorStringResources.unit_gb;
            mult = 1024 * 1024 * 1024;
            result = result / 1024;
        }
        if (result > 900) {
            unitId = ByteUnits.ErrorStringResources.unit_tb;
            mult = 1024L * 1024 * 1024 * 1024;
            result = result / 1024;
        }
        if (result > 900) {
            unitId = ByteUnits.ErrorStringResources.unit_pb;
            mult = 1024L * 1024 * 1024 * 1024 * 1024;
            result = result / 1024;
        }

        // bit 0 of flags selects fewer fraction digits
        String roundFormat;
        // A plain byte count (mult == 1) is always shown without a fraction.
        if (mult == 1 || result >= 100) {
            roundFormat = "%.0f";

        } else if (result < 1) {
            roundFormat = "%.2f";

        } else if (result < 10) {
            if ((flags & 1) != 0) {
                roundFormat = "%.1f";
            } else {
                roundFormat = "%.2f";
            }
        } else {
            if ((flags & 1) != 0) {
                roundFormat = "%.0f";
            } else {
                roundFormat = "%.2f";
            }
        }

        // String.format here uses the default locale, so the decimal separator follows the device
        // setting.
        String roundedString = String.format(roundFormat, (isNegative ? -result : result));
        return new FormattedSize(roundedString, res.getString(unitId));
    }

    public static String formatDate(long msec) {
        // A new SimpleDateFormat is made on every call because instances are not thread-safe. The
        // time is shown in the default time zone.
        return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(msec);
    }

    /**
     * Extract destination file's extension name
     * @param destAbsFile destination file name
     * @return a valid name string for success or null for failure
     */
    public static final String getExtension(String destAbsFile) {
        if(StringUtils.isEmpty(destAbsFile)) {
            return null;
        }
        // Only the last name part is checked, so a dot in a folder name is ignored. "a.tar.gz"
        // gives "gz", "name." gives "", and ".rc" gives "rc".
        final String filename = new File(destAbsFile).getName();
        final int idx = filename.lastIndexOf('.');
        return idx >= 0 ? filename.substring(idx + 1) : null;
    }

    /**
     * Extract destination file's pure name
     * @param destAbsFile abs destination file name
     * @return a valid name string for success or null for failure
     */
    public static String getFileName(String destAbsFile, @Marker int fsType) {
        if(destAbsFile == null) {
            return null;
        }
        // Windows paths are split by hand because java.io.File on Android only knows '/'. Example:
        // "C:\dir\file.txt\" gives "file.txt".
        if (FS_WINDOWS == fsType) {
            final String processedPath = trimTrailingSeparator(destAbsFile, WINDOWS_SEPARATOR);
            if(processedPath == null) {
                return null;
            }
            int lastPeriod = processedPath.lastIndexOf(WINDOWS_SEPARATOR);
            return (lastPeriod != -1) ? processedPath.substring(lastPeriod + 1) : processedPath;
        }

        return new File(destAbsFile).getName();
    }

    /**
     * Formats file size
     *
     * @param size file size in bytes
     * @return formatted file size
     */
    public static String formatSize(Context context, long size) {
        return formatSizeWithFlags(context, size, 0);
    }

    /**
     * Formats file size
     *
     * @param size file size in bytes
     * @param flags flags
     * @return formatted file size
     */
    public static String formatSizeWithFlags(Context context, long size, int flags) {
        // A null context gives an empty string rather than an exception.
        if(context == null) {
            return "";
        }
        final FormattedSize formattedSize = FileUtils.toFormattedSize(context.getResources(), size, flags);
        return String.format(Locale.getDefault(), "%s %s", formattedSize.value, formattedSize.units);
    }

    /**
     * The total also counts the length reported for each subfolder entry, not only file contents.
     * The folder passed in is not counted itself.
     */
    public static long getFolderSize(@Nullable File dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long ret = 0;
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile()) {
                    ret += file.length();
                } else if (file.isDirectory()) {
                    ret += file.length();
                    ret += getFolderSize(file);
                }
            }
        }
        return ret;
    }

    /** Get Mime Type of file. */
    public static @Nullable String getMimeType(String destPath) {
        String extension = getExtension(destPath);
        if(StringUtils.isEmpty(extension)) {
            return null;
        }
        // A null result means the extension is not known to the platform table.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Gets the parent path of given {@code absPath}
     * @param absPath env-specific absolute file path (like "/path/to/file.tmp")
     * @return the parent path of given {@code absPath} (like "/path/to") or null w/ invalid given {@code absPath}
     */
    public static String getParentPath(String absPath, @Marker int fsType) {
        if(absPath == null) {
            return null;
        }
        // Example: "C:\a\b\" is trimmed to "C:\a\b" and gives "C:\a". A path with no separator,
        // such as "C:", gives null.
        if (FS_WINDOWS == fsType) {
            final String processedPath = trimTrailingSeparator(absPath, WINDOWS_SEPARATOR);
            if(processedPath == null) {
                return null;
            }
            int lastPeriod = processedPath.lastIndexOf(WINDOWS_SEPARATOR);
            return (lastPeriod != -1) ? processedPath.substring(0, lastPeriod) : null;
        }

        return new File(absPath).getParent();
    }

    /**
     * Compares by modified attribute in <b>ASC</b>.
     * @param file1 file1
     * @param file2 file2
     * @return a negative integer, zero, or a positive integer as the first argument is less
     *         than, equal to, or greater than the second.
     * @throws NullPointerException if an argument is null
     */
    private static int compareModified(File file1, File file2) {
        return Long.compare(file1.lastModified(), file2.lastModified());
    }

    /**
     * Compares by modified attribute in <b>DESC</b>.
     * @param file1 file1
     * @param file2 file2
     * @return a negative integer, zero, or a positive integer as the first argument is less
     *         than, equal to, or greater than the second.
     * @throws NullPointerException if an argument is null
     */
    private static int compareModifiedDesc(File file1, File file2) {
        // Negating the ascending result reverses the order.
        return -(Long.compare(file1.lastModified(), file2.lastModified()));
    }

    /**
     * List files recursively.
     * @param parent parent dir.
     * @param recursive recursively
     * @param filter file filter (could be null)
     * @return list of files
     */
    public static List<File> listFilesRecursive(File parent, boolean recursive, @Nullable FileFilter filter) {
        if (parent == null) {
            return new ArrayList<>();
        }
        if (!parent.isDirectory()) {
            return new ArrayList<>();
        }
        List<File> files = new ArrayList<>();
        File[] children = parent.listFiles(filter);
        if(children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child);
                } else if (recursive && child.isDirectory()) {
                    files.addAll(listFilesRecursive(child, true, filter));
                }
            }
        }
        return files;
    }

    /**
     * Removes every trailing separator. "a\\" gives "a", and a path made only of separators, or an
     * empty one, gives "". A root such as "/" also becomes "".
     */
    public static String trimTrailingSeparator(String path, @Marker char separator) {
        if(path == null) {
            return null;
        }
        final int len = path.length();
        int endIndex = len;
        while(endIndex > 0) {
            final char c = path.charAt(endIndex - 1);
            if(separator != c) {
                break;
            }
            endIndex--;
        }
        return (endIndex <= 0) ? "" : path.substring(0, endIndex);
    }
}
