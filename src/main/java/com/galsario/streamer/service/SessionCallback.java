/*
 * Lets a session report its lifecycle changes, focus changes and incoming chat messages with their
 * device and user details, and report its current state as an int.
 */
package com.galsario.streamer.service;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;

/**
 * Session status callback on state, etc.
 */
public interface SessionCallback {

    void onStart();

    void onStop();

    void onPause();

    void onFocusChanged(boolean hasFocus);

    void onResume();

    void onMessage(ChatMessageBean msg, ChatDeviceBean deviceBean, ChatUserBean userBean);

    int getState();
}
