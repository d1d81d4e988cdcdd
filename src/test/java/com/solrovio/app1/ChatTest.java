/*
 * Drives the chat screens end to end on Robolectric: the group screen's pager, host search,
 * joining and unfollowing, then a group's message list with sending, receiving, deleting and
 * clearing. Tests sign in through the parent class and open screens either from the main menu or
 * directly by Intent. They then read results from three places: the server object's followers,
 * messages and log, the local database through MyDataBaseAdapter, and the rows that list adapters
 * build. Helpers turn adapter rows into strings so a whole list is checked with one assertEquals,
 * and clock-driven helpers let posted work and pager movement finish before anything is read.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Job 10 (chat groups) and job 11 (group chat), against the stand-in server. */
public class ChatTest extends AppTest {

    /**
     * Signs in as an active gold account before the menu is used, so the chat screen opens with
     * that account's state.
     */
    private Chat_Screen openChatGroups() {
        signedIn("ann", "1", "5550100", "active", "gold");
        return fromMainMenu(R.id.main_chat_menu, Chat_Screen.class);
    }

    /**
     * Scans the fragments held by the activity's support manager and returns the first one of the
     * given class; a missing fragment fails the test with the class's simple name instead of
     * returning null.
     */
    private static <T extends Fragment> T fragment(Chat_Screen screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Each row is built with getView and a null convertView, so it is a fresh view bound from the
     * adapter's current data; a null adapter yields an empty list. Rows lacking textId are read
     * from chat_msg1, where the user's own messages put their text, so a mixed chat still reads as
     * one list, for example [hi all, on my way, great].
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(textId) != null ? row.findViewById(textId) : row.findViewById(R.id.chat_msg1);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    /** Frames drawn as a display draws them, so the pager settles. */
    private static void frames(android.app.Activity screen) {
        // The bitmap is sized to the decor view, so the window must already be laid out:
        // Bitmap.createBitmap throws on a zero width or height.
        View window = screen.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms advance the main looper about 960 ms, drawing once per step so
        // animations that advance on draw can reach their end.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /**
     * Taps the search button and lets posted work run before the host list is looked up, so the
     * list read afterwards holds the found groups.
     */
    private ListView findHosts(HostGroupFragment hosts) {
        hosts.getView().findViewById(R.id.fab_hg).performClick();
        idle();
        return hosts.getView().findViewById(R.id.listVw_hg);
    }

    private void join(Chat_Screen screen, ListView hostList, int position) {
        // Clicks the join button on a row freshly bound for that position, then idles and draws
        // frames so the page change caused by joining has settled before the caller reads either
        // list.
        hostList.getAdapter().getView(position, null, hostList).findViewById(R.id.join_hg).performClick();
        idle();
        frames(screen);
    }

    /** Waits for the server to be told off the main thread. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, and stops early once done
        // is true; the condition is checked once more after the loop, so a change during the last
        // sleep still passes and a condition that never held fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void hostsAreFoundJoinedFollowedAndUnfollowed() throws Exception {
        Chat_Screen screen = openChatGroups();
        // The help layout is visible when the screen first opens.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_layoutHelp).getVisibility());
        ((ViewPager) screen.findViewById(R.id.container)).setCurrentItem(1);
        // Page 1 holds the host search; the frames let the pager finish moving there before its
        // fragment is used.
        frames(screen);

        HostGroupFragment hosts = fragment(screen, HostGroupFragment.class);
        ListView hostList = findHosts(hosts);
        // The search lists three groups, in this order.
        assertEquals("[Neighbourhood Watch, Night Walkers, First Aid]", rows(hostList, R.id.name_hg).toString());
        File picture = new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.MEDIA_GROUP_DIRECTORY) + "/watch.png");
        // File.length() is 0 for a missing file, so a length above zero shows the group picture
        // was written with data during the search.
        assertTrue(picture.length() > 0);

        // Position 2 is First Aid; joining it adds the user to the group's followers on the
        // server, drops it from the host list and puts it on the followed list.
        join(screen, hostList, 2);
        assertTrue(server.followers.get("First Aid").contains("ann"));
        assertEquals("[Neighbourhood Watch, Night Walkers]", rows(hostList, R.id.name_hg).toString());
        ChatFragment followed = fragment(screen, ChatFragment.class);
        ListView groupList = followed.getView().findViewById(R.id.listVw_cg);
        assertEquals("[First Aid]", rows(groupList, R.id.group_name).toString());

        // Tapping the followed row starts ChatList with the group's name in the pchatname extra.
        groupList.performItemClick(groupList.getAdapter().getView(0, null, groupList), 0, 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatList.class.getName(), chat.getComponent().getClassName());
        assertEquals("First Aid", chat.getStringExtra("pchatname"));

        // Unfollow-all empties the server's follower set, every local group row and both lists.
        // The server side is reached off the main thread, hence await before the other checks.
        shadowOf(screen).clickMenuItem(R.id.id_unfollowall_menu);
        idle();
        await(() -> server.followers.get("First Aid").isEmpty());
        MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
        assertEquals(0, db.getEntry_G("all").getCount());
        assertEquals(View.VISIBLE, followed.getView().findViewById(R.id.layoutVacioHostChatLocal).getVisibility());
        assertEquals(View.VISIBLE, hosts.getView().findViewById(R.id.layoutVacioHostChatOnline).getVisibility());

        // the groups are found and joined again
        ((ViewPager) screen.findViewById(R.id.container)).setCurrentItem(1);
        frames(screen);
        join(screen, findHosts(hosts), 2);
        assertEquals("Host added successful", ShadowToast.getTextOfLatestToast());
        // groupList is the reference taken before unfollowing, so this also checks that the
        // followed list is refreshed in place; a replaced ListView would leave this one stale.
        assertEquals("[First Aid]", rows(groupList, R.id.group_name).toString());
    }

    @Test
    public void deletingSelectedGroupsUnfollowsThemOnTheServer() throws Exception {
        // Signs in before the groups are stored, then opens the chat screen so its followed list
        // is built from these two rows.
        signedIn("ann", "1", "5550100", "active", "gold");
        MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
        // Each group is stored locally as followed and listed on the server with the user as its
        // only follower, so deletion can be checked on both sides.
        for (String[] group : new String[][]{{"Night Walkers", "2"}, {"First Aid", "3"}}) {
            server.followers.put(group[0], new java.util.LinkedHashSet<>(java.util.Collections.singletonList("ann")));
            db.insertEntry_G(group[0], "topic", "none.png", Integer.valueOf(group[1]));
            db.updateEntry_G("status", "follow", group[0]);
        }
        ListView groupList = fragment(fromMainMenu(R.id.main_chat_menu, Chat_Screen.class), ChatFragment.class).getView().findViewById(R.id.listVw_cg);

        // a row checked and then let go is not deleted
        groupList.setItemChecked(1, true);
        // Finishing the action mode must drop row 1's check; if it didn't, both rows would be
        // deleted and the toast would count 2.
        mode(groupList).finish();
        groupList.setItemChecked(0, true);
        // Delete from the mode's menu unfollows only row 0, Night Walkers: the toast counts 1,
        // First Aid stays listed and keeps its follower on the server.
        mode(groupList).getMenu().performIdentifierAction(R.id.delete, 0);
        assertEquals("1 Group unfollowed", ShadowToast.getTextOfLatestToast());
        assertEquals("[First Aid]", rows(groupList, R.id.group_name).toString());
        await(() -> server.followers.get("Night Walkers").isEmpty());
        assertTrue(server.followers.get("First Aid").contains("ann"));
    }

    private ActivityController<ChatList> openChat(String group) {
        return Robolectric.buildActivity(ChatList.class, new Intent().putExtra("pchatname", group)
                .putExtra("fromNotification", "false")).setup();
    }

    @Test
    public void aGroupChatDownloadsSendsReceivesAndClears() {
        signedIn("ann", "1", "5550100", "active", "gold");
        // Two followers make the second one the push target, and the one stored server message is
        // what the screen downloads on opening.
        otherUser("bob", "15550111");
        server.followers.put("First Aid", new java.util.LinkedHashSet<>(java.util.Arrays.asList("ann", "bob")));
        server.messages.put("First Aid", new ArrayList<>(java.util.Collections.singletonList(
                new String[]{"bob", "hi all", "2026-12-01 09:05:00"})));
        // The Large font setting gives message text 20 sp, checked below by dividing the pixel
        // size by scaledDensity.
        prefs.edit().putString("chatFontSize", "Large").commit();

        ActivityController<ChatList> controller = openChat("First Aid");
        ChatList chat = controller.get();
        idle();
        ListView list = chat.findViewById(R.id.listVw_msg);
        assertEquals("[hi all]", rows(list, R.id.chat_msg).toString());
        assertEquals(20f, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_msg)).getTextSize()
                / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // While the chat is open pchathost holds the group's name; stopping the activity sets it
        // to none.
        assertEquals("First Aid", prefs.getString("pchathost", ""));

        // Choosing the first item of the emoticon dialog puts that item's text into the message
        // box.
        chat.findViewById(R.id.id_emoticon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        EditText message = chat.findViewById(R.id.msgTosend);
        assertEquals("\uD83D\uDE00", message.getText().toString());

        message.setText("on my way");
        // sender_or_recorder sends the box's text: it is stored on the server after the downloaded
        // message, at index 1, pushed to the other follower, and shown as the user's own row with
        // its send icon set.
        chat.sender_or_recorder(null);
        idle();
        assertEquals("on my way", server.messages.get("First Aid").get(1)[1]);
        assertTrue(server.log.get(0).startsWith("PUSH to bob: tipo=message group=First Aid msg=on my way"));
        View mine = list.getAdapter().getView(1, null, list);
        assertEquals("on my way", ((TextView) mine.findViewById(R.id.chat_msg1)).getText().toString());
        assertTrue(mine.findViewById(R.id.msg_send_icon).getBackground() != null);

        // An incoming push, built as the messaging service receives one, adds a third row and a
        // third stored message for the group.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("s@gcm")
                .addData("tipo", "message").addData("group", "First Aid").addData("msg", "great")
                .addData("sender", "bob").build());
        idle();
        assertEquals("[hi all, on my way, great]", rows(list, R.id.chat_msg).toString());
        assertEquals(3, new MyDataBaseAdapter(app).open().getGroupMessagesLength("First Aid"));

        // Clearing shows the empty view and deletes the group's stored messages.
        shadowOf(chat).clickMenuItem(R.id.clear_chat_menu);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.emptyChatlist).getVisibility());
        assertEquals(0, new MyDataBaseAdapter(app).open().getGroupMessagesLength("First Aid"));

        // Pausing then stopping is the lifecycle step that resets pchathost.
        controller.pause().stop();
        assertEquals("none", prefs.getString("pchathost", ""));
    }

    @Test
    public void aMessageSentAfterOneOfNineIsTheOneMarkedSent() {
        signedIn("ann", "1", "5550100", "active", "gold");
        ChatList chat = openChat("First Aid").get();
        idle();
        // The default zone is saved and restored in finally so later tests run with the real zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Hours 9 and 10 send one message before and one after the hour takes two digits.
            for (int hour : new int[]{9, 10}) {
                // the phone's clock reads hour:30
                long sinceMidnight = new java.util.Date().getTime() % 86400000L;
                TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + 30) * 60000L - sinceMidnight), "local"));
                ((EditText) chat.findViewById(R.id.msgTosend)).setText("at " + hour);
                chat.sender_or_recorder(null);
                idle();
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        // Both sent messages must end marked sent ('1'), not only the first.
        assertEquals(2, new MyDataBaseAdapter(app).open().db.rawQuery(
                "select 1 from MESSAGES where SENDSTATUS='1'", null).getCount());
    }

    @Test
    public void onlyCheckedMessagesAreDeletedAndASendStillPendingIsMarkedSent() throws Exception {
        signedIn("ann", "1", "5550100", "active", "gold");
        MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
        // Two messages from another sender are stored before the chat opens, so the list starts
        // with rows a and b.
        db.insertEntry_M("carl", "a", "2026-12-02 10:00:00", "First Aid", "2");
        db.insertEntry_M("carl", "b", "2026-12-02 10:01:00", "First Aid", "2");
        ChatList chat = openChat("First Aid").get();
        idle();
        ListView list = chat.findViewById(R.id.listVw_msg);
        list.setItemChecked(0, true);
        // Row 0 is checked and then released by finishing the mode, so it must not be deleted
        // later.
        mode(list).finish();
        ((EditText) chat.findViewById(R.id.msgTosend)).setText("c");
        // The send starts without idle, so its sent-status update is still pending when b is
        // deleted.
        chat.sender_or_recorder(null);

        list.setItemChecked(1, true);
        mode(list).getMenu().performIdentifierAction(R.id.delete, 0);
        // Deletion shrinks the list at once, before the pending send adds c.
        assertEquals(2, list.getCount());
        idle();
        assertEquals("[a, c]", rows(list, R.id.chat_msg).toString());
        // The pending send still marks c sent, exactly once, after the delete.
        assertEquals(1, db.db.rawQuery("select 1 from MESSAGES where MSG='c' and SENDSTATUS='1'", null).getCount());
    }

    @Test
    public void aGroupWithStoredMessagesShowsThemWithoutDownloading() {
        signedIn("ann", "1", "5550100", "active", "gold");
        // The server holds a message for the group, but because local messages exist, the list
        // shows only those.
        server.messages.put("First Aid", new ArrayList<>(java.util.Collections.singletonList(
                new String[]{"bob", "from the server", "2026-12-01 09:05:00"})));
        MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
        db.insertEntry_M("carl", "stored", "2026-12-02 10:00:00", "First Aid", "2");
        db.insertEntry_M("carl", "later", "2026-12-02 11:00:00", "First Aid", "2");
        db.insertEntry_M("carl", "next day", "2026-12-03 09:00:00", "First Aid", "2");
        ChatList chat = openChat("First Aid").get();
        idle();
        ListView list = chat.findViewById(R.id.listVw_msg);
        assertEquals("[stored, later, next day]", rows(list, R.id.chat_msg).toString());

        // a row drawn after a later one still shows a date only where the day changes
        list.getAdapter().getView(2, null, list);
        // Row 2 is bound first so the adapter sees rows out of order; row 1 falls on row 0's day
        // and hides its date, while row 0 shows it.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.msg_global_date).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.msg_global_date).getVisibility());
    }
}
