package com.galsario.streamer.clipboard;

import androidx.annotation.Nullable;

/**
 * Receives clips converted from the local clipboard for the session with the given id.
 */
public interface ClipSink {
    /**
     * clipDatas is null when the content had no items.
     */
    void onClips(long id, @Nullable SessionClipData[] clipDatas);
}
