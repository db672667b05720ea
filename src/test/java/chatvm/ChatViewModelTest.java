package chatvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageGroup;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.chat.repository.ChatRepositoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ChatViewModelTest {

    /** Observes until Room has delivered a value that passes the check (Room queries off the main thread). */
    public static <T> T await(LiveData<T> live, Predicate<T> check) throws InterruptedException {
        live.observeForever(v -> { });
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = live.getValue();
            if (value != null && check.test(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no matching value: " + live.getValue());
    }

    private static void receive(ChatRepositoryImpl repo, String user, String device, String text)
            throws InterruptedException {
        Thread.sleep(2); // distinct message times keep the time order certain
        repo.addMessage(new ChatMessageBean.Builder().setUserId(user).setDeviceId(device).setContent(text)
                        .setType(ChatMessageBean.MessageOrigin.Message_Received.ordinal())
                        .setStatus(ChatMessageBean.MessageReadState.Message_Unread.ordinal()).build(),
                new ChatDeviceBean.Builder().setId(device).setName(device + "-pc").build(),
                new ChatUserBean.Builder().setId(user).setName(user + " name").build());
    }

    @Test
    public void storedMessagesComeBackAsLiveDataPerPeer() throws Exception {
        ChatRepositoryImpl repo = new ChatRepositoryImpl(RuntimeEnvironment.getApplication());
        ChatViewModel model = new ChatViewModel(RuntimeEnvironment.getApplication());
        receive(repo, "alice", "dev1", "hello");
        receive(repo, "bob", "dev2", "hi there");
        receive(repo, "alice", "dev1", "are you there?");

        List<ChatMessageWithExtra> alice = await(model.getMessagesFor("alice"), l -> l.size() == 2);
        assertEquals("hello", alice.get(0).message.getText());
        assertEquals("alice name", alice.get(1).user.getName());
        assertEquals("dev1-pc", alice.get(1).device.getName());

        List<ChatMessageGroup> chats = await(model.getChats(), l -> l.size() == 2);
        ChatMessageGroup aliceChat = chats.get(0).getUserId().equals("alice") ? chats.get(0) : chats.get(1);
        assertEquals("are you there?", aliceChat.getLastMessage().message.getText());
        await(model.getUnreadCount(), n -> n == 3);

        model.markAsRead("alice");
        await(model.getUnreadCount(), n -> n == 1);
        model.clearHistory("bob");
        assertTrue(await(model.getChats(), l -> l.size() == 1).get(0).getUserId().equals("alice"));
    }
}
