/*
 * Gives the UI chat sessions, per-sender messages and an unread total by handing each request to
 * one repository built from the Application. The session list and unread count are fetched once in
 * the constructor, and the same LiveData objects are returned on every call. The write methods go
 * straight through to the repository.
 */
package chatvm;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galsario.streamer.chat.bean.ChatMessageGroup;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.chat.repository.ChatRepositoryImpl;

import java.util.List;

public class ChatViewModel extends AndroidViewModel {

    private final ChatRepositoryImpl repository;
    private final LiveData<List<ChatMessageGroup>> chats;
    private final LiveData<Integer> unreadCount;

    public ChatViewModel(Application app) {
        super(app);
        repository = new ChatRepositoryImpl(app);
        chats = repository.getSessions();
        unreadCount = repository.getUnreadCount();
    }

    public LiveData<List<ChatMessageGroup>> getChats() {
        return chats;
    }

    /**
     * Not cached: each call goes back to the repository with the given sender id.
     */
    public LiveData<List<ChatMessageWithExtra>> getMessagesFor(String senderId) {
        return repository.getMessages(senderId);
    }

    public LiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    public void markAsRead(String senderId) {
        repository.markAsRead(senderId);
    }

    public void clearHistory(String senderId) {
        repository.deleteMessages(senderId);
    }
}
