package com.galsario.streamer.addon;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.system.Os;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.device.PropertyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file system of a document tree the user granted through the Storage Access Framework. It is
 * the twin of {@link com.galsario.streamer.device.LocalFileSystem}, with the same meaning of the
 * PropertyStore methods; paths are "/"-separated and relative to the tree, "/" being its root.
 */
public class ContentFileSystem implements PropertyStore {
    private static final Logger logger = LoggerFactory.getLogger("ST-File");

    private static final String MIME_DIRECTORY = "application/directory";
    private static final String MIME_FILE = "application/octet-stream";

    private final ContentResolver resolver;
    private final Uri treeUri;

    public ContentFileSystem(@NonNull Context context, @NonNull Uri treeUri) {
        this.resolver = context.getContentResolver();
        this.treeUri = treeUri;
    }

    private Uri documentUri(String documentId) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    private static List<String> segments(String path) {
        final List<String> names = new ArrayList<>();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static String parentPath(String path) {
        final List<String> names = segments(path);
        return names.isEmpty() ? null : "/" + TextUtils.join("/", names.subList(0, names.size() - 1));
    }

    private static String fileName(String path) {
        final List<String> names = segments(path);
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }

    /** Id of the child document with the name, or null. */
    @Nullable
    private String findChild(String parentId, String name) {
        final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
        try (Cursor cursor = resolver.query(children,
                new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return cursor.getString(0);
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to list document {} - {}", parentId, e.getMessage());
        }
        return null;
    }

    /** Document id of the path, or null when it does not exist. */
    @Nullable
    private String resolve(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        for (String name : segments(path)) {
            documentId = findChild(documentId, name);
            if (documentId == null) {
                return null;
            }
        }
        return documentId;
    }

    /** The document's mime type, size and last modified time (ms), or null. */
    @Nullable
    private Object[] query(String path) {
        final String documentId = resolve(path);
        if (documentId == null) {
            return null;
        }
        try (Cursor cursor = resolver.query(documentUri(documentId),
                new String[]{Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Object[]{cursor.getString(0), cursor.getLong(1), cursor.getLong(2)};
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to query document <{}> - {}", path, e.getMessage());
        }
        return null;
    }

    /** Creates the document in its existing parent folder; returns its uri or null. */
    @Nullable
    private Uri create(String path, String mimeType) {
        final String parentId = resolve(parentPath(path));
        if (parentId == null) {
            return null;
        }
        try {
            return DocumentsContract.createDocument(resolver, documentUri(parentId), mimeType, fileName(path));
        } catch (Exception e) {
            logger.warn("Failed to create document <{}> - {}", path, e.getMessage());
            return null;
        }
    }

    @Override
    public String[] getStringArray(String path) {
        final String documentId = resolve(path);
        if (documentId == null || !isEnabled(path)) {
            return null;
        }
        final List<String> files = new ArrayList<>();
        final String prefix = path.endsWith("/") ? path : path + "/";
        final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
        try (Cursor cursor = resolver.query(children, new String[]{Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                files.add(prefix + cursor.getString(0));
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to list files {} - {}", path, e.getMessage());
        }
        return files.isEmpty() ? null : files.toArray(new String[0]);
    }

    /** Creates the folder and its missing parents; false when it exists or creation fails. */
    @Override
    public boolean isPresent(String path) {
        if (TextUtils.isEmpty(path) || isDefined(path)) {
            return false;
        }
        String current = "";
        for (String name : segments(path)) {
            current = current + "/" + name;
            if (!isDefined(current) && create(current, Document.MIME_TYPE_DIR) == null) {
                return false;
            }
        }
        return true;
    }

    /** Creates (or truncates) the file at the given size. */
    @Override
    public boolean putLong(String path, long size) {
        if (TextUtils.isEmpty(path) || size < 0) {
            return false;
        }
        final String documentId = resolve(path);
        final Uri uri = documentId != null ? documentUri(documentId) : create(path, MIME_FILE);
        if (uri == null) {
            return false;
        }
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw")) {
            Os.ftruncate(pfd.getFileDescriptor(), size);
            return true;
        } catch (Exception e) {
            logger.warn("Failed to create file {} size {} - {}", path, size, e.getMessage());
            return false;
        }
    }

    /**
     * Kind 0 mime type, 1 size, 2–4 access, modified and creation time in seconds; a document
     * has only its modified time, which stands for all three.
     */
    @Override
    public Object getObject(String path, int kind) {
        final Object[] document = query(path);
        if (document == null) {
            return kind == Kind.KIND_1 ? 0L : null;
        }
        switch (kind) {
            case Kind.KIND_0:
                return Document.MIME_TYPE_DIR.equals(document[0]) ? MIME_DIRECTORY
                        : document[0] != null ? document[0] : MIME_FILE;
            case Kind.KIND_1:
                return document[1];
            case Kind.KIND_2:
            case Kind.KIND_3:
            case Kind.KIND_4:
                return TimeUnit.MILLISECONDS.toSeconds((Long) document[2]);
            default:
                return null;
        }
    }

    @Override
    public boolean isDefined(String path) {
        return resolve(path) != null;
    }

    /** Opens the file (created when the mode writes and it is missing) and returns its detached fd, or -1. */
    @Override
    public int compareValues(String path, String mode) {
        final String documentId = resolve(path);
        final Uri uri = documentId != null ? documentUri(documentId)
                : mode != null && mode.contains("w") ? create(path, MIME_FILE) : null;
        if (uri == null) {
            return -1;
        }
        try {
            final ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, mode);
            return pfd != null ? pfd.detachFd() : -1;
        } catch (Exception e) {
            logger.warn("Failed to open file {} mode {} - {}", path, mode, e.getMessage());
            return -1;
        }
    }

    @Override
    public boolean isEnabled(String path) {
        final Object[] document = query(path);
        return document != null && Document.MIME_TYPE_DIR.equals(document[0]);
    }

    /** Removes a file, or a folder with everything in it. */
    @Override
    public boolean remove(String path) {
        final String documentId = resolve(path);
        if (documentId == null) {
            return false;
        }
        final String[] children = getStringArray(path);
        if (children != null) {
            for (String child : children) {
                remove(child);
            }
        }
        try {
            return DocumentsContract.deleteDocument(resolver, documentUri(documentId));
        } catch (Exception e) {
            logger.warn("Failed to remove <{}> - {}", path, e.getMessage());
            return false;
        }
    }

    /** Renames a file or folder; into another folder it is moved first (Android 7 and later). */
    @Override
    public boolean putString(String srcPath, String dstPath) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
            return false;
        }
        final String documentId = resolve(srcPath);
        if (documentId == null) {
            return false;
        }
        try {
            Uri uri = documentUri(documentId);
            final String srcParent = parentPath(srcPath);
            final String dstParent = parentPath(dstPath);
            if (!TextUtils.equals(srcParent, dstParent)) {
                final String targetId = resolve(dstParent);
                if (targetId == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return false;
                }
                uri = DocumentsContract.moveDocument(resolver, uri,
                        documentUri(resolve(srcParent)), documentUri(targetId));
            }
            if (uri != null && !TextUtils.equals(fileName(srcPath), fileName(dstPath))) {
                uri = DocumentsContract.renameDocument(resolver, uri, fileName(dstPath));
            }
            return uri != null;
        } catch (Exception e) {
            logger.warn("Failed to rename file from <{}> to <{}> - {}", srcPath, dstPath, e.getMessage());
            return false;
        }
    }
}
