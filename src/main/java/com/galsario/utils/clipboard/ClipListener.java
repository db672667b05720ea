package com.galsario.utils.clipboard;

/**
 * Told of each clip that lands on the clipboard from another source.
 */
public interface ClipListener {
    void onClipChanged(ClipContent content);
}
