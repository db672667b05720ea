package com.galsario.android.chat.view.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import chatres.R;
import chatvm.ChatViewModel;

import com.galsario.android.chat.view.adapter.ChatListAdapter;
import com.galsario.streamer.chat.bean.ChatMessageGroup;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.ServiceInfo2;

import java.util.List;

import chatbinding.ChatListBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists one chat group per peer. A click opens ChatActivity for that peer, a long click offers to
 * clear its history, and live sessions are marked in the adapter.
 */
public class ChatListFragment extends Fragment implements ChatListAdapter.ItemClickListener {
    /**
     * These are the extra keys read by ChatActivity and ChatConversationFragment. ChatActivity
     * repeats the values as literals.
     */
    public static final String ARG_USER_ID = "KEY_CLIENT_USER_ID";
    public static final String ARG_USER_NAME = "KEY_CLIENT_USER_NAME";
    public static final String ARG_DEVICE_NAME = "KEY_CLIENT_DEVICE_NAME";

    private ChatViewModel viewModel;
    private ChatListBinding binding;
    private ChatListAdapter adapter;

    private ChatSessionListener sessionListener;
    private SessionCallback streamerService;
    /**
     * Kept so that onStart can report the real foreground state again right after calling onStop.
     */
    private boolean inForeground = false;

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Chat");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so session events can arrive while adapter is still
        // null. onSessionChanged checks for that. The listener is released in onDestroy.
        this.sessionListener = new ChatSessionListener(requireContext());

        viewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        // Assumes the application implements ServiceContext. Any other application class throws
        // ClassCastException here.
        streamerService = ((ServiceContext)requireActivity().getApplication()).getSessionManager();
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ChatListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionListener.release();
    }

    private void clearHistory(String clientUserId) {
        viewModel.clearHistory(clientUserId);
    }

    @Override
    public void onItemLongClick(View itemView, ChatMessageGroup msgGroup) {
        PopupMenu popup = new PopupMenu(requireContext(), itemView, Gravity.RIGHT);
        popup.inflate(R.menu.menu_chat_item);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_clear_chat) {
                    // Clears the history of the group that was long-pressed, using its user id.
                    clearHistory(msgGroup.getUserId());
                }
                // Returns true for every item, so any click counts as handled.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onItemClick(View view, ChatMessageGroup msgGroup) {
        // Only the user id is always set. Name and device come from the last message and are left
        // out when it or its parts are null, so ChatActivity falls back to the id for the title.
        Bundle bundle = new Bundle();
        bundle.putString(ARG_USER_ID, msgGroup.getUserId());
        if (msgGroup.getLastMessage() != null) {
            ChatMessageWithExtra lastMsg = msgGroup.getLastMessage();
            if (lastMsg.user != null) {
                bundle.putString(ARG_USER_NAME, lastMsg.user.getName());
            }
            if (lastMsg.device != null) {
                bundle.putString(ARG_DEVICE_NAME, lastMsg.device.getName());
            }
        }

        Intent intent = new Intent(requireContext(), ChatActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.inForeground = true;
        // onStart and onStop call streamerService without this check, so they depend on onCreate
        // having run first.
        if (streamerService != null) {
            streamerService.onFocusChanged(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.inForeground = false;
        if (streamerService != null) {
            streamerService.onFocusChanged(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        streamerService.onStop();
        // onStop is reported first, then the focus state is put back to what onResume or onPause last
        // recorded.
        streamerService.onFocusChanged(inForeground);
    }

    @Override
    public void onStop() {
        super.onStop();
        streamerService.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LOGGER.trace("");

        adapter = new ChatListAdapter();
        adapter.setItemClickListener(this);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);
        // The list stays visible until the first data arrives.
        binding.recyclerView.setVisibility(View.VISIBLE);
        binding.emptyView.setVisibility(View.GONE);

        viewModel.getChats().observe(getViewLifecycleOwner(), new Observer<List<ChatMessageGroup>>() {
            @Override
            public void onChanged(List<ChatMessageGroup> chatMessageWithExtras) {
                // The adapter receives the list even when it is null or empty. Only the visibility
                // of the two views changes.
                adapter.setItems(chatMessageWithExtras);
                if (chatMessageWithExtras == null || chatMessageWithExtras.isEmpty()) {
                    binding.recyclerView.setVisibility(View.GONE);
                    binding.emptyView.setVisibility(View.VISIBLE);
                } else {
                    binding.recyclerView.setVisibility(View.VISIBLE);
                    binding.emptyView.setVisibility(View.GONE);
                }
            }
        });

    }

    // Tracks which peers currently have a chat, desktop or file transfer session
    private class ChatSessionListener extends StreamerConnector {

        public ChatSessionListener(Context context) {
            super(context);
        }

        @Override
        public void onInfoChanged(ServiceInfo2 serviceInfo) {
        }

        @Override
        @UiThread
        public void onSessionChanged(SessionInfo sessionInfo) {
            // Only chat, desktop and file transfer sessions are tracked. All other types and
            // states are ignored.
            if (sessionInfo == null) return;

            if (SessionInfo.SessionType.CHAT != sessionInfo.sessionType
            &&  SessionInfo.SessionType.DESKTOP != sessionInfo.sessionType
            &&  SessionInfo.SessionType.FILE_TRANSFER != sessionInfo.sessionType) {
                return;
            }

            switch (sessionInfo.sessionState) {
                case STATUS_SESSION_START:
                    // Events that arrive before onViewCreated builds the adapter are dropped, not
                    // queued.
                    if (adapter != null) {
                        adapter.addSession(sessionInfo.sessionType, sessionInfo.peerAccount);
                        adapter.refresh();
                    }
                    break;

                case STATUS_SESSION_STOP:
                    if (adapter != null) {
                        adapter.removeSession(sessionInfo.sessionType, sessionInfo.peerAccount);
                        adapter.refresh();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
