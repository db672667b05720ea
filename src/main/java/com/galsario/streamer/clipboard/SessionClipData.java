/*
 * Holds one clipboard entry exchanged with a session: a format code plus either inline bytes with
 * their byte size or a file descriptor. Factory methods build entries from text, HTML, images and
 * MIME descriptions. The typed getters return a value only when the format matches, reading the
 * bytes bounded by size. ClipboardHelper builds these for outgoing clips and reads them for
 * incoming ones. The CLIP_DESCRIPTOR constants are the negative codes
 * ClipSessionHandler.createDescriptor returns instead of a descriptor.
 */
package com.galsario.streamer.clipboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class SessionClipData {
    private static final Logger mLogger = LoggerFactory.getLogger("ST-Clipboard");

    private final int format;
    private byte[] data;
    /**
     * Byte count of data for inline formats, or the file size for a descriptor entry; the string
     * getters pass it as the read bound.
     */
    private int size;
    /**
     * Raw descriptor, or CLIP_DESCRIPTOR_NO_FD when the content is inline.
     */
    private int fd;

    // Formats: 1 plain text, 8 image (.bmp), 16 HTML, 64 image (.png), 128 MIME description
    @Retention(RetentionPolicy.SOURCE)
    @interface ClipFormatTag {
    }

    /**
     * Every entry starts without a descriptor; only newImageClip2 assigns one.
     */
    public SessionClipData(@ClipFormatTag int format) {
        this.format = format;
        this.fd = CLIP_DESCRIPTOR_NO_FD;
    }

    public static SessionClipData newTextClip(@NonNull String text) {
        SessionClipData data = new SessionClipData(1);
        // size counts the UTF-8 bytes; the readers below pass it as the bound.
        data.size = text.getBytes(StandardCharsets.UTF_8).length;
        data.data = text.getBytes(StandardCharsets.UTF_8);
        return data;
    }

    /**
     * Same encoding as text but with format 16; getHtml and getHtmlText read it back.
     */
    public static SessionClipData newHtmlClip(String htmlStr) {
        SessionClipData data = new SessionClipData(16);
        data.size = htmlStr.getBytes(StandardCharsets.UTF_8).length;
        data.data = htmlStr.getBytes(StandardCharsets.UTF_8);
        return data;
    }

    /**
     * Decodes the image from the descriptor, ignoring mimeType, and closes the descriptor after
     * encoding; size is the PNG byte count.
     */
    public static SessionClipData newImageClip(String mimeType, @NonNull ParcelFileDescriptor pfd) {
        // The image is sent re-encoded as PNG, so it goes out as format 64.
        SessionClipData data = new SessionClipData(64);
        try {
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            data.data = stream.toByteArray();
            data.size = stream.size();
            pfd.close();
        } catch (IOException e) {
            // ignore
        }
        return data;
    }

    /**
     * Passes the file by descriptor instead of bytes, as format 8 with no re-encoding; detaching
     * moves ownership of the descriptor to whoever receives the entry.
     */
    public static SessionClipData newImageClip2(String mimeType, @NonNull ParcelFileDescriptor pfd) {
        SessionClipData data = new SessionClipData(8);
        try {
            // getStatSize is -1 when the size is unknown. In that case, or above
            // Integer.MAX_VALUE, the entry keeps NO_FD and size 0, and the descriptor stays with
            // pfd.
            long streamSize = pfd.getStatSize();
            if (streamSize > -1 && streamSize <= Integer.MAX_VALUE) {
                data.size = (int) streamSize;
                data.fd = pfd.detachFd();
            }
        } catch (Exception e) {
            // ignore
        }
        return data;
    }

    /**
     * Returns null when there is neither a label nor any MIME type; a label alone or types alone
     * are enough to build an entry.
     */
    public static SessionClipData newMimeDescription(@Nullable String label, @Nullable Collection<String> mimeTypes) {
        if (null == label && (null == mimeTypes || mimeTypes.isEmpty())) {
            return null;
        }

        MimeDescription description = new MimeDescription();
        description.setLabel(label);

        if (mimeTypes != null) {
            for (String mimeType : mimeTypes) {
                description.addMimeType(mimeType);
            }
        }
        String gsonStr = GsonHolder.getGson().toJson(description);
        // An empty JSON string counts as a failure and yields null.
        if (!TextUtils.isEmpty(gsonStr)) {
            SessionClipData data = new SessionClipData(128);
            data.size = gsonStr.getBytes(StandardCharsets.UTF_8).length;
            data.data = gsonStr.getBytes(StandardCharsets.UTF_8);
            return data;
        } else {
            mLogger.warn("Gson from SessionClipDescription to string failed");
            return null;
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getFd() {
        return fd;
    }

    public int getFormat() {
        return format;
    }

    public String getHtml() {
        if (16 == format && null != data) {
            return HexUtils.readBoundedString(data, 0, size);
        }
        return null;
    }

    /**
     * Accepts both the text and HTML formats, which lets toString print either one.
     */
    public String getHtmlText() {
        if ((16 == format || 1 == format) && null != data) {
            return HexUtils.readBoundedString(data, 0, size);
        }
        return null;
    }

    public MimeDescription getMimeDescription() {
        if (128 == format && data != null) {
            // Parses the whole data array as JSON, not bounded by size; other formats get null.
            String gsonStr = new String(data, StandardCharsets.UTF_8);
            return GsonHolder.getGson().fromJson(gsonStr, MimeDescription.class);
        }
        return null;
    }

    public String getMimeDescriptionString() {
        if (128 == format && data != null) {
            return new String(data, StandardCharsets.UTF_8);
        }
        return null;
    }

    public int getSize() {
        return size;
    }

    public String getText() {
        if (1 == format && data != null) {
            return HexUtils.readBoundedString(data, 0, size);
        }
        return null;
    }

    /**
     * Prints the decoded text for formats 1 and 16 and the JSON for 128; image bytes are never
     * printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("SessionClipData{");
        {
            sb.append("format:" + format);
            sb.append(", size:" + size);
            sb.append(", fd:" + fd);

            switch (format) {
                case 1:
                case 16:
                    sb.append(", dataStr:[" + getHtmlText() + "]");
                    break;

                case 128: {
                    if (null != data) {
                        sb.append(", description:[" + getMimeDescriptionString() + "]");
                    }
                    break;
                }

                default:
                    break;
            }

        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * These codes are negative, so they cannot be confused with a valid descriptor. NO_FD means
     * the content comes inline, CANCEL refuses the transfer, and NOT_SUPPORTED marks an unknown
     * format.
     */
    public static final int CLIP_DESCRIPTOR_NO_FD = -1;
    public static final int CLIP_DESCRIPTOR_CANCEL = -2;
    public static final int CLIP_DESCRIPTOR_NOT_SUPPORTED = -3;
}
