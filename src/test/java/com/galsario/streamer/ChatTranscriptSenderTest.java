package com.galsario.streamer;

import static org.junit.Assert.assertEquals;

import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.service.SessionInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import chatvm.ChatViewModel;
import chatvm.ChatViewModelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTranscriptSenderTest {

    /** A chat session starting and stopping, as the service reports it to the app, leaves two system lines in the peer's chat. */
    @Test
    public void chatSessionStartAndStopAreWrittenToThePeersChat() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        SessionInfo.Builder session = new SessionInfo.Builder().setId(7).setSessionType(SessionInfo.SessionType.CHAT)
                .setPeerAccount("dave").setPeerDisplayName("Dave").setPeerUuid("pc").setPeerName("dave-pc");
        app.getRemoteCallback().onSessionInfo(session.setState(StreamerService.SessionStatus.STATUS_SESSION_START).build());
        app.getRemoteCallback().onSessionInfo(session.setState(StreamerService.SessionStatus.STATUS_SESSION_STOP).build());

        ChatViewModel chats = new ChatViewModel(app);
        List<ChatMessageWithExtra> lines = ChatViewModelTest.await(chats.getMessagesFor("dave"), l -> l.size() == 2);
        // Both lines carry the same time here (the test clock stands still), so their order is open.
        Set<String> texts = new HashSet<>();
        for (ChatMessageWithExtra line : lines) {
            texts.add(line.message.getText());
            assertEquals(ChatMessageBean.MessageOrigin.Message_System.ordinal(), line.message.getType());
        }
        assertEquals(Set.of("Chat session started.", "Chat session ended."), texts);

        // the chat database is process-wide: leave it as found
        chats.clearHistory("dave");
        ChatViewModelTest.await(chats.getMessagesFor("dave"), List::isEmpty);
    }
}
