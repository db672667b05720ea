package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.android.chat.view.ui.ChatActivity;
import com.galsario.android.chat.view.ui.ChatListFragment;
import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.chat.repository.ChatRepositoryImpl;
import com.galsario.streamer.preference.PreferenceViewActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Binding StreamerService gets the running service's own binder, as on a device (with storage). */
    public static StreamerService startStreamerService() {
        ShadowEnvironment.addExternalDir("storage");
        StreamerService service = Robolectric.buildService(StreamerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, StreamerService.class), service.onBind(new Intent()));
        return service;
    }

    /** A chat message from Ann as a session stores it. */
    private static void receive(MainActivity activity) {
        new ChatRepositoryImpl(activity).addMessage(new ChatMessageBean.Builder().setUserId("ann").setDeviceId("pc")
                        .setContent("hello").setType(ChatMessageBean.MessageOrigin.Message_Received.ordinal())
                        .setStatus(ChatMessageBean.MessageReadState.Message_Unread.ordinal()).build(),
                new ChatDeviceBean.Builder().setId("pc").setName("PC").build(),
                new ChatUserBean.Builder().setId("ann").setName("Ann").build());
    }

    /** As the deploy screen opens it on success. */
    public static MainActivity open() {
        startStreamerService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Two tabs; the chat tab's badge shows the unread count of the chat history. */
    @Test
    public void chatTabBadgeShowsUnreadCount() throws Exception {
        MainActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        TextView badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_badge);

        receive(activity);
        for (int i = 0; i < 200 && badge.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    /** The chat tab lists one row per peer; tapping it opens the conversation with that peer. */
    @Test
    public void chatTabRowOpensConversation() throws Exception {
        MainActivity activity = open();
        receive(activity);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView rows = null;
        for (int i = 0; i < 200 && (rows == null || rows.getChildCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            rows = activity.findViewById(R.id.recyclerView);
        }
        assertEquals("Ann", ((TextView) rows.getChildAt(0).findViewById(R.id.chat_item_name)).getText().toString());
        rows.getChildAt(0).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ann", chat.getStringExtra(ChatListFragment.ARG_USER_ID));
    }

    /** Settings opens the preference screen; close tells the app to close and ends the screen. */
    @Test
    public void menuOpensSettingsAndClose() {
        MainActivity activity = open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.MENU_SETTINGS));
        assertEquals(PreferenceViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.MENU_CLOSE));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.galsario.streamer.action.CLOSE", sent.get(sent.size() - 1).getAction());
        assertTrue(activity.isFinishing());
    }

    /** Touches injected on the session-auth buttons by a virtual device (id 0) answer nothing and hint the user. */
    @Test
    public void virtualTouchOnAuthAnswerIsDropped() {
        MainActivity activity = open();
        View accept = activity.findViewById(R.id.positiveButton);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(AppResources.StringIds.TOAST_HINT), ShadowToast.getTextOfLatestToast());
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.getAction(), "com.galsario.streamer.action.PERMISSION_ACCEPT".equals(sent.getAction()));
        }
    }
}
