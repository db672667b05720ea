package com.galsario.android.chat.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import chatres.R;

import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageGroup;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.service.SessionInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row per peer: its name (the user id when no name is known), the last message, a dot while
 * that message is unread and a mark while the peer has a live chat, desktop or file transfer
 * session.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    /**
     * Row clicks, reported with the row's view and its group.
     */
    public interface ItemClickListener {
        void onItemClick(View view, ChatMessageGroup msgGroup);

        void onItemLongClick(View view, ChatMessageGroup msgGroup);
    }

    private final List<ChatMessageGroup> items = new ArrayList<>();
    // Live session types per peer account
    private final Map<String, Set<SessionInfo.SessionType>> sessions = new HashMap<>();
    private ItemClickListener listener;

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Null clears the list.
     */
    public void setItems(List<ChatMessageGroup> groups) {
        items.clear();
        if (groups != null) {
            items.addAll(groups);
        }
        notifyDataSetChanged();
    }

    public void addSession(SessionInfo.SessionType type, String peerAccount) {
        Set<SessionInfo.SessionType> types = sessions.get(peerAccount);
        if (types == null) {
            types = EnumSet.noneOf(SessionInfo.SessionType.class);
            sessions.put(peerAccount, types);
        }
        types.add(type);
    }

    public void removeSession(SessionInfo.SessionType type, String peerAccount) {
        Set<SessionInfo.SessionType> types = sessions.get(peerAccount);
        if (types != null) {
            types.remove(type);
            if (types.isEmpty()) {
                sessions.remove(peerAccount);
            }
        }
    }

    /**
     * Redraws the rows after session changes.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ChatMessageGroup group = items.get(position);
        final ChatMessageWithExtra last = group.getLastMessage();

        String name = (last != null && last.user != null) ? last.user.getName() : null;
        holder.name.setText(name == null || name.isEmpty() ? group.getUserId() : name);
        holder.message.setText(last != null && last.message != null ? last.message.getText() : null);

        boolean unread = last != null && last.message != null
                && last.message.getStatus() == ChatMessageBean.MessageReadState.Message_Unread.ordinal();
        holder.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
        holder.live.setVisibility(sessions.containsKey(group.getUserId()) ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, group);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onItemLongClick(v, group);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;
        final View unread;
        final View live;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.chat_item_name);
            message = itemView.findViewById(R.id.chat_item_message);
            unread = itemView.findViewById(R.id.chat_item_unread);
            live = itemView.findViewById(R.id.chat_item_live);
        }
    }
}
