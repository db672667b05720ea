package com.galsario.android.chat.view.ui;

import com.galsario.streamer.chat.bean.ChatMessageWithExtra;

/**
 * Callback for a chosen user. The implementer receives the whole message with its extra data.
 */
public interface ChatSelectionListener {
    void onUserSelected(ChatMessageWithExtra message);
}
