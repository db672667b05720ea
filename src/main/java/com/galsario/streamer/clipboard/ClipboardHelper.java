/*
 * Converts between the session's SessionClipData arrays and the Clipboard module's ClipContent, in
 * both directions. Incoming images are written through a descriptor from createClipFd into the
 * ClipboardProvider directory. toClipContent later locates that file with firstFile and exposes it
 * as a provider URI. Incoming CF_HTML can be cut down to its fragment with extractHtmlFragment.
 */
package com.galsario.streamer.clipboard;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import com.galsario.utils.clipboard.ClipContent;
import com.galsario.utils.clipboard.ClipboardProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipboardHelper {
    private static final Logger logger = LoggerFactory.getLogger("ST-Clip");

    /**
     * Returns a raw read-write descriptor that the caller owns. It returns NO_FD when root is
     * missing or not a directory, and CANCEL when the file cannot be created or opened.
     */
    public static int createClipFd(File root, String suffix) {
        if (root == null || !root.isDirectory()) { // check root
            return SessionClipData.CLIP_DESCRIPTOR_NO_FD;
        }
        // delete exist file at first
        final File[] children = root.listFiles();
        // Only the first listed entry is deleted, so the directory ends up holding a single clip
        // file only if it held at most one before.
        if (children != null && children.length >= 1) {
            boolean result = children[0].delete();
            logger.trace("delete old clipboard file result:{}", result);
        }
        // create new file
        final File file = new File(root, System.currentTimeMillis() + suffix);
        try {
            boolean result = file.createNewFile();
            logger.trace("create new clipboard file result:{}", result);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            // detachFd hands the descriptor over without closing it, so the caller becomes
            // responsible for closing it.
            return pfd.detachFd();
        } catch (IOException e) {
            logger.error("create new clipboard file failed!", e);
            return SessionClipData.CLIP_DESCRIPTOR_CANCEL;
        }
    }

    /**
     * Returns the part of CF_HTML text between the StartHTML and EndHTML header offsets. The input
     * comes back unchanged when either header is missing, negative, unparsable or out of range.
     */
    public static String extractHtmlFragment(String winHtml) {
        int startIdx = winHtml.indexOf("StartHTML:");
        if (startIdx < 0) return winHtml;

        int endIdx = winHtml.indexOf("EndHTML:");
        if (endIdx < 0) return winHtml;
        int start, end;
        try {
            // Each offset is the first whitespace-separated token after its label: for
            // StartHTML:0000000105 followed by a line break, trim and split give 0000000105, which
            // parses to 105.
            start = Integer.parseInt(
                    winHtml.substring(startIdx + "StartHTML:".length())
                            .trim()
                            .split("\\s+")[0]
            );
            end = Integer.parseInt(
                    winHtml.substring(endIdx + "EndHTML:".length())
                            .trim()
                            .split("\\s+")[0]
            );
            if (start < 0 || end < 0) return winHtml;
            logger.trace("start:{}, end:{}", start, end);
            // The offsets count UTF-8 bytes, not chars, so slicing is done on the encoded bytes.
            // With StartHTML 105 and EndHTML 200, bytes 105 through 199 (95 bytes) are decoded.
            // Bounds outside the array, or an end below the start, throw and land in the catch.
            byte[] utf8Bytes = winHtml.getBytes("UTF-8");
            logger.trace("string len:{}-{}", winHtml.length(), utf8Bytes.length);
            return new String(utf8Bytes, start, end - start, Charset.forName("UTF-8"));
        } catch (Exception e) {
            logger.warn("parse CF_html error!", e);
            return winHtml;
        }
    }

    @Nullable
    public static File firstFile(File root) {
        if (root == null || !root.isDirectory()) {
            return null;
        } else {
            final File[] children = root.listFiles();
            if (children == null || children.length < 1) {
                return null;
            }
            return children[0];
        }
    }

    /**
     * Convert from SessionClipData to Clipboard module ClipContent.
     *
     * @param clipDatas      Session clipboard content
     * @param context        Context to be used for convert
     * @param extractHtmlStr extractHtml option parsed from service option, pass true to do extractHtml
     * @return Clipboard ClipContent
     */
    @Nullable
    public static ClipContent toClipContent(@Nullable SessionClipData[] clipDatas, @Nullable Context context, boolean extractHtmlStr) {
        if (clipDatas == null || clipDatas.length == 0) {
            return null;
        }
        String textStr = null;
        Uri uri = null;
        String htmlStr = null;

        MimeDescription mimeDesc = null;

        // When several entries share a format, the last one wins.
        for (SessionClipData data : clipDatas) {
            final int format = data.getFormat();

            switch (format) {
                case 1:
                    textStr = data.getText();
                    break;

                case 16:
                    htmlStr = data.getHtml();
                    if (extractHtmlStr) {
                        htmlStr = extractHtmlFragment(htmlStr);
                    }
                    break;

                case 8:
                case 64:
                    // The image bytes are not read from data here. A positive fd only signals that
                    // an image was written, and the URI points at the first file in the clipboard
                    // directory.
                    if (data.getFd() > 0 && context != null) {
                        File first = firstFile(ClipboardProvider.getClipboardDir());
                        if (first != null) {
                            uri = ClipboardProvider.getUriForFile(context, first);
                        }
                    }
                    break;

                case 128: {
                    mimeDesc = data.getMimeDescription();
                    break;
                }

                default:
                    break;
            }
        }

        // A clip carrying only a MIME description and no content yields null.
        if (textStr == null && htmlStr == null && uri == null) {
            logger.warn("Invalid ClipContent.Item");
            return null;
        }

        // create clip items
        final String label;
        // The label falls back to an empty string when the description or its label is absent.
        if (null != mimeDesc && mimeDesc.getLabel() != null) {
            label = mimeDesc.getLabel();
        } else {
            label = "";
        }

        ClipContent.Builder builder = new ClipContent.Builder(label);
        // All found parts go into one item, so text, HTML and an image received together form a
        // single clip item.
        builder.addItem(ClipContent.Item.create(textStr, htmlStr, uri, null));

        if (null != mimeDesc && mimeDesc.getMimeTypes() != null) {
            for (String mimeType : mimeDesc.getMimeTypes()) {
                builder.addMimeType(mimeType);
            }
        }

        return builder.build();
    }

    /**
     * Convert from Clipboard module ClipContent to SessionClipData
     *
     * @param clipContent Clipboard ClipContent
     * @param context     Context to be used for convert
     * @return Session clipboard content
     */
    @Nullable
    public static SessionClipData[] toSessionClips(@Nullable ClipContent clipContent, Context context) {
        // Null, missing or empty items give null rather than an empty array.
        if (clipContent == null || clipContent.items == null || clipContent.items.isEmpty()) {
            return null;
        }
        List<SessionClipData> sessionClips = new ArrayList<>();
        // Each item adds up to three entries in order (text, HTML, image), so the array follows
        // item order.
        for (ClipContent.Item item : clipContent.items) {
            if (item.text != null) {
                sessionClips.add(SessionClipData.newTextClip(item.text));
            }
            if (item.html != null) {
                sessionClips.add(SessionClipData.newHtmlClip(item.html));
            }

            if (item.uri != null && context != null) {
                try {
                    String ext = context.getContentResolver().getType(item.uri);

                    // Only URIs whose resolved MIME type starts with image are sent. Other types,
                    // an unknown type, or a failure opening the file drop the image for that item
                    // without stopping the loop.
                    if (ext != null && ext.startsWith("image")) {
                        sessionClips.add(SessionClipData.newImageClip(ext, context.getContentResolver().openFileDescriptor(item.uri, "r")));
                    }
                } catch (Exception e) {
                    logger.error("read uri error!", e);
                }
            }
        }

        // append mime type description
        SessionClipData mimeDescClip = SessionClipData.newMimeDescription(clipContent.label, clipContent.mimeTypes);
        // The description is appended once after all items; it is null when there is no label and
        // no MIME type.
        if (null != mimeDescClip) {
            sessionClips.add(mimeDescClip);
        }

        return sessionClips.toArray(new SessionClipData[0]);
    }
}
