/*
 * Binds to StreamerService with a chat-history action as soon as it is built, and once connected
 * registers a private listener that passes sent and received events to overridable hooks. Reads
 * and sends go through the connected service. Before the connection exists, reads return null or 0
 * and sends are only logged. The owner must call unbind to release the binding and remove the
 * listener.
 */
package com.galsario.streamer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsario.streamer.StreamerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatHistoryClient implements ServiceConnection {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;

    private ChatHistoryService service;

    /**
     * Passes service events to the protected hooks, so subclasses override those hooks rather than
     * implementing the listener interface.
     */
    private final ChatHistoryService.ChatHistoryListener listener = new ChatHistoryService.ChatHistoryListener() {
        @Override
        public void onSent(long id, String messageString) {
            onMessageSent(id, messageString);
        }

        @Override
        public void onReceived(long id, String messageString) {
            onMessageReceived(id, messageString);
        }
    };

    public ChatHistoryClient(Context context) {
        this.context = context;

        final Intent intent = createBindIntent(context);
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection arrives
        // later, so calls made right after construction see no service.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public static Intent createBindIntent(Context context) {
        final Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("ACTION_BIND_CHAT_HISTORY");
        return intent;
    }

    public final ChatHistoryService.ChatMessage getMessage(int index) {
        final ChatHistoryService service = this.service;
        return service == null ? null : service.getMessage(index);
    }

    public final int getMessageCount() {
        final ChatHistoryService service = this.service;
        return service == null ? 0 : service.getCount();
    }

    protected void onMessageSent(long id, String content) {

    }

    protected void onMessageReceived(long id, String content) {

    }

    /**
     * An explicit unbind does not bring onServiceDisconnected, so the listener has to be removed
     * here.
     */
    public final void unbind() {
        logger.trace("");
        context.unbindService(this);
        final ChatHistoryService service = this.service;
        if (service != null) {
            service.removeListener(listener);
        }
    }

    public final void sendMessage(long id, String content) {
        final ChatHistoryService service = this.service;
        if (service != null) {
            service.sendMessage(id, content);
        } else {
            logger.warn("ChatHistoryService haven't bind yet");
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        service = (ChatHistoryService) binder;
        service.addListener(listener);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (service != null) {
            service.removeListener(listener);
            service = null;
        }
    }
}
