package com.galsario.utils.clipboard;

/**
 * A clipboard shared by several sources, each named by an id: a clip set by one source is passed
 * to the listeners of the others.
 */
public interface Clipboard {
    void setClip(String sourceId, ClipContent content);

    void addListener(String sourceId, ClipListener listener);

    void removeListener(String sourceId);

    void release();
}
