package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.bean.ChatUserBean;

import java.util.List;

import chatvm.ChatViewModel;
import chatvm.ChatViewModelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionSinkTest {

    /** A message a session peer sends reaches the app's chat sink: it is stored, read back as LiveData, and notified. */
    @Test
    public void incomingMessageIsStoredAndNotified() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        app.getSessionManager().onMessage(new ChatMessageBean.Builder().setUserId("carol").setDeviceId("lab")
                        .setContent("ping").setType(ChatMessageBean.MessageOrigin.Message_Received.ordinal())
                        .setStatus(ChatMessageBean.MessageReadState.Message_Unread.ordinal()).build(),
                new ChatDeviceBean.Builder().setId("lab").setName("lab-pc").build(),
                new ChatUserBean.Builder().setId("carol").setName("Carol").build());

        ChatViewModel chats = new ChatViewModel(app);
        List<ChatMessageWithExtra> stored = ChatViewModelTest.await(chats.getMessagesFor("carol"), l -> l.size() == 1);
        assertEquals("ping", stored.get(0).message.getText());
        assertEquals("lab-pc", stored.get(0).device.getName());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(shown.stream().anyMatch(n -> "Carol".equals(shadowOf(n).getContentTitle().toString())
                && "ping".equals(shadowOf(n).getContentText().toString())));

        // the chat database is process-wide: leave it as found
        chats.clearHistory("carol");
        ChatViewModelTest.await(chats.getMessagesFor("carol"), List::isEmpty);
    }
}
