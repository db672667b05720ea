package com.galsario.android.chat.view.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import chatres.R;

import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of one conversation as bubbles: sent ones at the end, received ones at the start under
 * the sender's name, system lines centred without a bubble.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {

    private final List<ChatMessageWithExtra> messages = new ArrayList<>();

    public void setMessages(List<ChatMessageWithExtra> list) {
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ChatMessageWithExtra item = messages.get(position);
        final int type = item.message != null ? item.message.getType()
                : ChatMessageBean.MessageOrigin.Message_System.ordinal();
        holder.text.setText(item.message != null ? item.message.getText() : null);

        if (type == ChatMessageBean.MessageOrigin.Message_Sent.ordinal()) {
            holder.row.setGravity(Gravity.END);
            holder.text.setBackgroundResource(R.drawable.chat_bubble_sent);
            holder.sender.setVisibility(View.GONE);
        } else if (type == ChatMessageBean.MessageOrigin.Message_Received.ordinal()) {
            holder.row.setGravity(Gravity.START);
            holder.text.setBackgroundResource(R.drawable.chat_bubble_received);
            String name = item.user != null ? item.user.getName() : null;
            holder.sender.setText(name);
            holder.sender.setVisibility(name == null || name.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            holder.row.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.text.setBackground(null);
            holder.sender.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final TextView sender;
        final TextView text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            row = (LinearLayout) itemView;
            sender = itemView.findViewById(R.id.chat_message_sender);
            text = itemView.findViewById(R.id.chat_message_text);
        }
    }
}
