package com.galsario.android.chat.view.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.streamer.MainActivityTest;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.service.ChatHistoryClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The conversation opened from the chat list, titled with the peer, keeps send hidden while the
     * field is blank and shows it for text.
     */
    @Test
    public void sendHiddenWhileFieldIsBlank() {
        StreamerService service = MainActivityTest.startStreamerService();
        Intent bind = ChatHistoryClient.createBindIntent(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(service, StreamerService.class), service.onBind(bind));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatListFragment.ARG_USER_ID, "tech@example.com")
                .putExtra(ChatListFragment.ARG_USER_NAME, "Tech");
        AppCompatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tech", activity.getSupportActionBar().getTitle().toString());

        EditText input = activity.findViewById(R.id.message_input);
        View send = activity.findViewById(R.id.send_button);
        input.setText("   ");
        assertEquals(View.GONE, send.getVisibility());

        input.setText("hello");
        assertEquals(View.VISIBLE, send.getVisibility());
        // With no live session of the peer, the typed text is dropped and nothing is stored
        send.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemCount());
    }
}
