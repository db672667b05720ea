package chatvm;

import android.app.Application;

import androidx.lifecycle.b_2;
import androidx.lifecycle.v0_2;

import com.galsario.streamer.chat.bean.ChatMessageGroup;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.repository.ChatRepositoryImpl;

import java.util.List;

/**
 * Exposes chat data from a ChatRepositoryImpl built on the application it receives.
 */
public class ChatViewModel extends b_2 {

    private final ChatRepositoryImpl repository;
    private final v0_2<List<ChatMessageGroup>> chats;
    private final v0_2<Integer> unreadCount;

    public ChatViewModel(Application app) {
        super(app);
        repository = new ChatRepositoryImpl(app);
        // The session and unread-count holders are fetched once here, and every getter call
        // returns the same instances. getMessagesFor, by contrast, asks the repository again on
        // each call.
        chats = repository.getSessions();
        unreadCount = repository.getUnreadCount();
    }

    public v0_2<List<ChatMessageGroup>> getChats() {
        return chats;
    }

    public v0_2<List<ChatMessageWithExtra>> getMessagesFor(String senderId) {
        return repository.getMessages(senderId);
    }

    public v0_2<Integer> getUnreadCount() {
        return unreadCount;
    }

    public void markAsRead(String senderId) {
        repository.markAsRead(senderId);
    }

    public void clearHistory(String senderId) {
        repository.deleteMessages(senderId);
    }
}
