package com.galsario.android.chat.view.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chatres.R;
import chatvm.ChatViewModel;

import com.galsario.android.chat.view.adapter.ChatMessageAdapter;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.chat.bean.ChatMessageWithExtra;
import com.galsario.streamer.service.ChatHistoryClient;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.utils.ui.AlertDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversation with the single peer named by ARG_USER_ID. Sending needs a live chat or desktop
 * session with that peer.
 */
public class ChatConversationFragment extends Fragment
{
    private RecyclerView messageList;
    private ChatMessageAdapter messageAdapter;
    private EditText inputField;
    private View sendButton;
    private String clientUserId;

    private ChatStatusListener sessionListener;
    // Session ids keyed by session type ordinal
    private final HashMap<Integer, Long> sessionIds = new HashMap<>();
    private ChatHistoryClient chatService;
    private SessionCallback streamerService;

    private static final String QUIT_TAG = "ChatSessionQuitTag";
    private static final String CLEAR_HISTORY_TAG = "ClearHistoryFragmentTag";
    private ChatViewModel viewModel;
    /**
     * Stops only the chat session. Desktop or file transfer sessions with the peer keep running,
     * and with no chat session recorded the confirm does nothing.
     */
    private final DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Long sessionId = sessionIds.get(SessionInfo.SessionType.CHAT.ordinal());
            if (sessionId != null) {
                sessionListener.stopSession(sessionId);
            }
        }
    };
    private final DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Without a peer id there is no history to clear.
            if (clientUserId != null) {
                viewModel.clearHistory(clientUserId);
            }
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Chat");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOGGER.trace("");

        viewModel = new ViewModelProvider(this).get(ChatViewModel.class);

        this.sessionListener = new ChatStatusListener(requireContext());
        streamerService = ((ServiceContext)requireActivity().getApplication()).getSessionManager();

        // Dialog listeners are not saved with the dialogs. Dialogs recreated after a configuration
        // change would otherwise do nothing on OK.
        restoreDialogListeners(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LOGGER.trace("");

        View view = inflater.inflate(R.layout.fragment_chat_conversation, container, false);

        setHasOptionsMenu(true);

        messageAdapter = new ChatMessageAdapter();

        messageList = view.findViewById(R.id.message_list);
        messageList.setLayoutManager(new LinearLayoutManager(requireContext()));
        messageList.setAdapter(messageAdapter);

        inputField = view.findViewById(R.id.message_input);

        sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this::sendMessage);

        // Without args, clientUserId stays null. No messages are observed, clearing does nothing,
        // and the session listener ignores every session that has a non-null peer.
        Bundle args = getArguments();
        if (args != null) {
            clientUserId = args.getString(ChatListFragment.ARG_USER_ID);
            viewModel.getMessagesFor(clientUserId).observe(getViewLifecycleOwner(), new Observer<List<ChatMessageWithExtra>>() {
                @Override
                public void onChanged(List<ChatMessageWithExtra> chatMessageWithExtras) {
                    if (chatMessageWithExtras == null) {
                        return;
                    }
                    messageAdapter.setMessages(chatMessageWithExtras);

                    // Scroll to the newest message
                    if (chatMessageWithExtras.size() > 0) {
                        messageList.scrollToPosition(chatMessageWithExtras.size() - 1);
                    }

                    if (clientUserId != null) {
                        // Runs on every update while the conversation is shown, and again in onStart.
                        viewModel.markAsRead(clientUserId);
                    }
                }
            });
        }

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so text of only spaces hides the send button.
                String text = s.toString().trim();
                if (sendButton == null) {
                    return;
                }

                if (text.isEmpty()) {
                    sendButton.setVisibility(View.GONE); // Hide send button when no text
                } else {
                    sendButton.setVisibility(View.VISIBLE); // Show send button when text is present
                }
            }
        });

        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is cleared while the field has focus. On blur it is restored from
                    // the current session state.
                    inputField.setHint("");
                } else {
                    inputField.setHint(getInputHint());
                }
            }
        });

        // Keep the last message visible when the list shrinks, e.g. when the keyboard opens
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    // Posted so the scroll runs after the current layout pass has finished.
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOGGER.trace("");

        // Pairs with the listener created in onCreate.
        sessionListener.release();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_clear_history == id) {
            showClearHistoryDialog();
        } else if (R.id.action_quit_chat == id) {
            showQuitDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.action_quit_chat);
        // The quit item is shown only while a chat session with this peer is recorded.
        // updateInputState invalidates the menu, so this check reruns after each session change.
        menuItem.setVisible(hasChatSession());
    }

    @Override
    public void onStart() {
        super.onStart();

        LOGGER.trace("");

        // chatService exists only after onStart has run. sendMessage and onStop use it without a null
        // check.
        chatService = new ChatHistoryClient(requireContext()) {
            @Override
            protected void onMessageSent(long sessionId, String text) {
                // When the id belongs to a session recorded for this peer, focus is reported as
                // false, otherwise as true.
                boolean inactive = sessionIds.containsValue(sessionId);
                streamerService.onFocusChanged(!inactive);
            }
        };

        if (clientUserId != null) {
            viewModel.markAsRead(clientUserId);
        }

        streamerService.onStop();
        streamerService.onFocusChanged(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        LOGGER.trace("");

        chatService.unbind();
        streamerService.onResume();
    }

    /**
     * Keys are SessionType ordinals, so reordering that enum changes the keys. Only one id is kept
     * per type, and a second start of the same type replaces the first.
     */
    private void putSession(int sessionType, long sessionId) {
        sessionIds.put(sessionType, sessionId);
    }

    private void removeSession(int sessionType) {
        // Removes the entry by type, whichever session id actually stopped.
        sessionIds.remove(sessionType);
    }

    private String getInputHint() {
        return getString(hasActiveSession() ? R.string.hint_type_message : R.string.hint_no_session);
    }

    /**
     * A chat session is preferred over a desktop one. File transfer sessions are tracked but never
     * used for sending.
     */
    private Long findSessionId() {
        if (sessionIds.containsKey(SessionInfo.SessionType.CHAT.ordinal())) {
            return sessionIds.get(SessionInfo.SessionType.CHAT.ordinal());
        } else if (sessionIds.containsKey(SessionInfo.SessionType.DESKTOP.ordinal())) {
            return sessionIds.get(SessionInfo.SessionType.DESKTOP.ordinal());
        }
        return null;
    }

    private boolean hasActiveSession() {
        return sessionIds.containsKey(SessionInfo.SessionType.CHAT.ordinal()) ||
               sessionIds.containsKey(SessionInfo.SessionType.DESKTOP.ordinal());
    }

    private boolean hasChatSession() {
        return sessionIds.containsKey(SessionInfo.SessionType.CHAT.ordinal());
    }

    private void updateInputState() {
        // Input is enabled only with a chat or desktop session. A file transfer session alone
        // leaves it disabled.
        inputField.setEnabled(hasActiveSession());
        inputField.setHint(getInputHint());
        sendButton.setEnabled(hasActiveSession());

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    private void sendMessage(View btnSend) {
        Editable text = inputField.getText();
        // Only an empty field is rejected, so text of only spaces is still sent.
        if (text.length() == 0) return;

        String message = text.toString();
        // The field is cleared before the session check, so text typed with no session is
        // discarded.
        inputField.setText("");

        Long sessionId = findSessionId();
        if (sessionId == null) return;

        chatService.sendMessage(sessionId, message);
    }

    // Re-attach the confirm listeners to dialogs recreated after a configuration change
    private void restoreDialogListeners(Bundle savedInstanceState) {
        LOGGER.trace("");

        if (savedInstanceState != null && getActivity() != null) {
            FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
            Fragment quitFragment = mFragmentManager.findFragmentByTag(QUIT_TAG);
            if (quitFragment != null) {
                // The cast holds as long as these tags are used only by the two show methods
                // below.
                final AlertDialogFragment dialog = (AlertDialogFragment)quitFragment;
                dialog.setPositiveListener(quitListener);
            }

            Fragment clearFragment = mFragmentManager.findFragmentByTag(CLEAR_HISTORY_TAG);
            if (clearFragment != null) {
                final AlertDialogFragment dialog = (AlertDialogFragment)clearFragment;
                dialog.setPositiveListener(clearListener);
            }
        }
    }

    private void showClearHistoryDialog() {
        LOGGER.trace("");

        AlertDialogFragment dialog = AlertDialogFragment.createBuilder()
                .setTitleResId(R.string.clear_history_title)
                .setMessageResId(R.string.clear_history_message)
                .setPositiveButtonResId(android.R.string.ok)
                .setNegativeButtonResId(android.R.string.cancel)
                .setCancelable(true)
                .build();

        dialog.setPositiveListener(clearListener);

        try {
            FragmentManager mFragmentManager = getParentFragmentManager();
            // If a dialog already exists under this tag, no second one is added, for example on a
            // double tap.
            if (mFragmentManager.findFragmentByTag(CLEAR_HISTORY_TAG) == null) {
                mFragmentManager.beginTransaction()
                        .add(dialog, CLEAR_HISTORY_TAG)
                        .show(dialog)
                        .commit();
            }
        } catch (Exception e) {
            // Any exception while adding the dialog is logged, and no dialog is shown.
            LOGGER.warn("Failed to show confirm dialog - {}", e.getMessage());
        }
    }

    private void showQuitDialog() {
        LOGGER.trace("");

        AlertDialogFragment dialog = AlertDialogFragment.createBuilder()
                .setTitleResId(R.string.quit_chat_title)
                .setMessageResId(R.string.quit_chat_message)
                .setPositiveButtonResId(android.R.string.ok)
                .setNegativeButtonResId(android.R.string.cancel)
                .setCancelable(true)
                .build();

        dialog.setPositiveListener(quitListener);

        try {
            FragmentManager mFragmentManager = getParentFragmentManager();
            // If a dialog already exists under this tag, no second one is added.
            if (mFragmentManager.findFragmentByTag(QUIT_TAG) == null) {
                mFragmentManager.beginTransaction()
                        .add(dialog, QUIT_TAG)
                        .show(dialog)
                        .commit();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to show confirm dialog - {}", e.getMessage());
        }
    }

    // Tracks the sessions of the peer shown in this conversation
    private class ChatStatusListener extends StreamerConnector {

        public ChatStatusListener(Context context) {
            super(context);

        }

        @Override
        public void onInfoChanged(ServiceInfo2 serviceInfo) { }

        @Override
        @UiThread
        public void onSessionChanged(SessionInfo sessionInfo) {
            if (sessionInfo == null) return;

            // Events that arrive before the fragment is attached are dropped. updateInputState
            // needs getString and the menu.
            if (getActivity() == null) {
                LOGGER.warn("fragment haven't attached yet");
                return;
            }

            if (SessionInfo.SessionType.CHAT != sessionInfo.sessionType
            &&  SessionInfo.SessionType.DESKTOP != sessionInfo.sessionType
            &&  SessionInfo.SessionType.FILE_TRANSFER != sessionInfo.sessionType) {
                return;
            }

            // Only sessions with this conversation's peer are tracked.
            if (!Objects.equals(clientUserId, sessionInfo.peerAccount)) {
                return;
            }

            switch (sessionInfo.sessionState) {
                case STATUS_SESSION_START:
                    putSession(sessionInfo.sessionType.ordinal(), sessionInfo.sessionId);
                    updateInputState();
                    break;

                case STATUS_SESSION_STOP:
                    removeSession(sessionInfo.sessionType.ordinal());
                    updateInputState();
                    break;

                default:
                    break;
            }
        }
    }
}
