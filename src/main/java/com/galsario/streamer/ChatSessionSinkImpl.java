/*
 * Receives session callbacks, stores each incoming chat message through the repository and decides
 * whether to pass it on to the notifier. A counter raised by onStop and lowered by onResume is
 * exposed as getState(); a message is forwarded only while that counter is zero or while the flag
 * from onFocusChanged is true. onStart cancels the notifier and onPause clears the repository.
 */
package com.galsario.streamer;

import android.content.Context;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.chat.repository.ChatRepositoryImpl;
import com.galsario.streamer.service.SessionCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatSessionSinkImpl implements SessionCallback {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final ChatRepositoryImpl repository;
    private final ChatNotifier store;

    private boolean suppressed = false;
    /**
     * Never goes below zero, because onResume returns early when it is already 0. Example: onStop,
     * onStop, onResume leaves it at 1.
     */
    private int pendingCount = 0;

    public ChatSessionSinkImpl(Context context, ChatNotifier notifier) {
        this.context = context;
        this.store = notifier;
        this.repository = new ChatRepositoryImpl(context);
    }

    @Override
    public void onStart() {
        store.cancel();
    }

    @Override
    public void onStop() {
        pendingCount += 1;
    }

    @Override
    public void onPause() {
        repository.clear();
    }

    @Override
    public void onFocusChanged(boolean suppressed) {
        this.suppressed = suppressed;
    }

    @Override
    public void onResume() {
        // An onResume without a matching onStop leaves the counter at 0.
        if (pendingCount < 1) {
            return;
        }
        pendingCount -= 1;
    }

    @Override
    public void onMessage(ChatMessageBean message, ChatDeviceBean device, ChatUserBean user) {
        // The user may be null here; only the message and device are required.
        if (message == null || device == null) {
            return;
        }
        // Every accepted message is stored, even when it is not forwarded below.
        ChatMessageWithExtra messageWithExtra = repository.addMessage(message, device, user);
        // Example: after one unmatched onStop the state is 1, so the message is forwarded only if
        // onFocusChanged(true) was the last focus call.
        if (suppressed || getState() == 0) {
            store.onUserSelected(messageWithExtra);
        }
    }

    @Override
    public int getState() {
        return pendingCount;
    }
}
