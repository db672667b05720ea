package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.session.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryBinderTest {

    /** A bound client sends a line to session 7 and then hears the controller's answer. */
    @Test
    public void sentAndReceivedMessagesReachSessionHistoryAndListeners() {
        final List<String> toPeer = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        Session session = toPeer::add;
        ChatHistoryBinder binder = new ChatHistoryBinder(Looper.getMainLooper())
                .setSessionLookup(id -> id == 7 ? session : null)
                .setSentListener((id, text, origin) -> events.add("store " + id + " " + text + " " + origin));
        ChatHistoryService service = binder;
        service.addListener(new ChatHistoryService.ChatHistoryListener() {
            @Override
            public void onSent(long id, String content) {
                events.add("in " + id + " " + content);
            }

            @Override
            public void onReceived(long id, String content) {
                events.add("out " + id + " " + content);
            }
        });

        service.sendMessage(7, "hello");
        assertEquals(List.of("hello"), toPeer);

        binder.onMessage(7, "hi there");
        assertEquals(1, service.getCount());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, service.getCount());
        assertTrue(service.getMessage(0).outbound);
        assertFalse(service.getMessage(1).outbound);
        assertEquals("hi there", service.getMessage(1).content);
        assertEquals(List.of(
                "out 7 hello",
                "store 7 hello " + ChatMessageBean.MessageOrigin.Message_Sent.ordinal(),
                "in 7 hi there",
                "store 7 hi there " + ChatMessageBean.MessageOrigin.Message_Received.ordinal()), events);

        // A message for a session that is gone is still kept in the history.
        service.sendMessage(9, "anyone?");
        assertEquals(3, service.getCount());
        assertEquals(1, toPeer.size());
    }
}
