package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.solrovio.app1.chatPackage.ChatFragment;
import com.solrovio.app1.chatPackage.ChatList;
import com.solrovio.app1.chatPackage.Chat_Screen;
import com.solrovio.app1.chatPackage.HostGroupFragment;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.firebasePackage.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 10 (chat groups) and job 11 (group chat), against the stand-in server. */
public class ChatTest extends AppTest {

    private Chat_Screen openChatGroups() {
        signedIn("ann", "1", "5550100", "active", "gold");
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainScreenActivity main = next(MainScreenActivity.class);
        shadowOf(main).clickMenuItem(R.id.main_chat_menu);
        return next(Chat_Screen.class);
    }

    private static <T extends Fragment> T fragment(Chat_Screen screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(textId) != null ? row.findViewById(textId) : row.findViewById(R.id.chat_msg1);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void hostsAreFoundJoinedFollowedAndUnfollowed() throws Exception {
        Chat_Screen screen = openChatGroups();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_layoutHelp).getVisibility());

        HostGroupFragment hosts = fragment(screen, HostGroupFragment.class);
        hosts.getView().findViewById(R.id.fab_hg).performClick();
        idle();
        ListView hostList = hosts.getView().findViewById(R.id.listVw_hg);
        assertEquals("[Neighbourhood Watch, Night Walkers, First Aid]", rows(hostList, R.id.name_hg).toString());
        File picture = new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.MEDIA_GROUP_DIRECTORY) + "/watch.png");
        assertTrue(picture.length() > 0);

        hostList.getAdapter().getView(2, null, hostList).findViewById(R.id.join_hg).performClick();
        idle();
        assertTrue(server.followers.get("First Aid").contains("ann"));
        assertEquals("[Neighbourhood Watch, Night Walkers]", rows(hostList, R.id.name_hg).toString());
        ChatFragment followed = fragment(screen, ChatFragment.class);
        followed.LoadChatGroupList();
        ListView groupList = followed.getView().findViewById(R.id.listVw_cg);
        assertEquals("[First Aid]", rows(groupList, R.id.group_name).toString());

        groupList.performItemClick(groupList.getAdapter().getView(0, null, groupList), 0, 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatList.class.getName(), chat.getComponent().getClassName());
        assertEquals("First Aid", chat.getStringExtra("pchatname"));

        shadowOf(screen).clickMenuItem(R.id.id_unfollowall_menu);
        idle();
        // the server is told off the main thread
        for (int i = 0; i < 100 && !server.followers.get("First Aid").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.followers.get("First Aid").isEmpty());
        MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
        assertEquals(0, db.getEntry_G("all").getCount());
        assertEquals(View.VISIBLE, followed.getView().findViewById(R.id.layoutVacioHostChatLocal).getVisibility());
    }

    private ActivityController<ChatList> openChat(String group) {
        return Robolectric.buildActivity(ChatList.class, new Intent().putExtra("pchatname", group)
                .putExtra("fromNotification", "false")).setup();
    }

    @Test
    public void aGroupChatDownloadsSendsReceivesAndClears() {
        signedIn("ann", "1", "5550100", "active", "gold");
        otherUser("bob", "15550111");
        server.followers.put("First Aid", new java.util.LinkedHashSet<>(java.util.Arrays.asList("ann", "bob")));
        server.messages.put("First Aid", new ArrayList<>(java.util.Collections.singletonList(
                new String[]{"bob", "hi all", "2026-12-01 9:05:00"})));
        prefs.edit().putString("chatFontSize", "Large").commit();

        ActivityController<ChatList> controller = openChat("First Aid");
        ChatList chat = controller.get();
        idle();
        ListView list = chat.findViewById(R.id.listVw_msg);
        assertEquals("[hi all]", rows(list, R.id.chat_msg).toString());
        assertEquals(20f, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_msg)).getTextSize()
                / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals("First Aid", prefs.getString("pchathost", ""));

        chat.findViewById(R.id.id_emoticon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        EditText message = chat.findViewById(R.id.msgTosend);
        assertEquals("\uD83D\uDE00", message.getText().toString());

        message.setText("on my way");
        chat.sender_or_recorder(null);
        idle();
        assertEquals("on my way", server.messages.get("First Aid").get(1)[1]);
        assertTrue(server.log.get(0).startsWith("PUSH to bob: tipo=message group=First Aid msg=on my way"));
        View mine = list.getAdapter().getView(1, null, list);
        assertEquals("on my way", ((TextView) mine.findViewById(R.id.chat_msg1)).getText().toString());
        assertTrue(mine.findViewById(R.id.msg_send_icon).getBackground() != null);

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("s@gcm")
                .addData("tipo", "message").addData("group", "First Aid").addData("msg", "great")
                .addData("sender", "bob").build());
        idle();
        assertEquals("[hi all, on my way, great]", rows(list, R.id.chat_msg).toString());
        assertEquals(3, new MyDataBaseAdapter(app).open().getGroupMessagesLength("First Aid"));

        shadowOf(chat).clickMenuItem(R.id.clear_chat_menu);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.emptyChatlist).getVisibility());
        assertEquals(0, new MyDataBaseAdapter(app).open().getGroupMessagesLength("First Aid"));

        controller.pause().stop();
        assertEquals("none", prefs.getString("pchathost", ""));
    }

    @Test
    public void aGroupWithStoredMessagesShowsThemWithoutDownloading() {
        signedIn("ann", "1", "5550100", "active", "gold");
        server.messages.put("First Aid", new ArrayList<>(java.util.Collections.singletonList(
                new String[]{"bob", "from the server", "2026-12-01 9:05:00"})));
        new MyDataBaseAdapter(app).open().insertEntry_M("carl", "stored", "2026-12-02 10:00:00", "First Aid", "2");
        ChatList chat = openChat("First Aid").get();
        idle();
        assertEquals("[stored]", rows(chat.findViewById(R.id.listVw_msg), R.id.chat_msg).toString());
    }
}
