/*
 * Shows the messages of one chat group and lets the user send, multi-select, delete and clear
 * them. Rows are held in parallel lists that are kept aligned by index, and Chat_Msg_Adapter reads
 * from them. Messages come from four places: the local database through LoadChatGroupList, the
 * server through DownloadMessages when the group has nothing stored, the user through
 * sender_or_recorder, and local broadcasts on "custom-event-name". Each source writes to the
 * database and then either rebuilds every list from it or appends one entry to each list. Send
 * status "0" marks a local message not yet confirmed, "1" one the server accepted, and "2" one
 * received. The "pchathost" preference holds the group name while the activity is started and
 * "none" after it stops.
 */
package com.solrovio.app1.chatPackage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.listViewAdapterPackage.Chat_Msg_Adapter;
import com.solrovio.app1.toolsPackage.Tools;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatList extends AppCompatActivity {

    SharedPreferences mypreferences;
    MyDataBaseAdapter dataBaseAdapter;
    /**
     * Number of rows checked in the current action mode. It becomes the action-mode title and the
     * figure in the delete toast, and it is reset to 0 when a delete runs or the mode ends.
     */
    int count = 0;
    View rootView;
    TextView emptyList, scroll_date;
    EmojIconActions emojIcon;
    ImageView emojiButton, camera_btn, send_record_btn;
    SharedPreferences.Editor editor;
    String uname, group_name, msgSender, msgMessage, msgDate;
    /**
     * Index i of chtMessages, chtSenders, chtDates and msgID describes the same message.
     * select_items holds the IDM values of the checked rows, not their positions.
     */
    ArrayList<String> chtMessages, chtSenders, chtDates, msgID, select_items;
    /**
     * Per-row checked flag for the adapter. It must grow and shrink with the other lists so that
     * indexes stay aligned.
     */
    ArrayList<Boolean> msgSelects;
    /**
     * Per-row send status: "0" sent locally, "1" confirmed by the server, "2" received.
     */
    ArrayList<String> msgStatuses;
    EmojiconEditText msg_to_send;
    ListView contList;
    Chat_Msg_Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        rootView = findViewById(R.id.activity_chat_list);
        emojiButton = findViewById(R.id.id_emoticon);
        msg_to_send = findViewById(R.id.msgTosend);
        emojIcon = new EmojIconActions(getApplicationContext(), rootView, emojiButton, msg_to_send);
        emojIcon.ShowEmojicon();
        camera_btn = findViewById(R.id.msg_camera_btn);
        send_record_btn = findViewById(R.id.recorder_send_btn);
        contList = findViewById(R.id.listVw_msg);
        emptyList = findViewById(R.id.emptyChatlist);
        scroll_date = findViewById(R.id.scroll_msg_global_date);

        //---------First preferences data update------//
        mypreferences = getSharedPreferences("UserPreference", MODE_PRIVATE);

        // The editor is kept in a field so that onStart and onStop can reuse it to rewrite
        // "pchathost".
        editor = mypreferences.edit();
        uname = mypreferences.getString("puser", "");
        String show_font_size = mypreferences.getString("chatFontSize", "");
        editor.putString("pchathost", group_name);
        editor.apply();

        // Font size defaults to 16. A stored "Small" gives 10, "Large" gives 20, and an empty or
        // any other value keeps 16.
        float font_size = 16f;

        if (show_font_size != null) {
            if (show_font_size.equals("Small"))
                font_size = 10f;

            else if (show_font_size.equals("Large"))
                font_size = 20f;
        }
        dataBaseAdapter = new MyDataBaseAdapter(getApplicationContext());
        // The adapter returned by open() is the one every later query uses.
        dataBaseAdapter = dataBaseAdapter.open();
        chtMessages = new ArrayList<>();
        chtSenders = new ArrayList<>();
        chtDates = new ArrayList<>();
        msgID = new ArrayList<>();
        msgSelects = new ArrayList<>();
        msgStatuses = new ArrayList<>();
        select_items = new ArrayList<>();
        // These list objects are handed over once. Afterwards the activity only clears and appends
        // to them and then calls notifyDataSetChanged or setAdapter. It never replaces them, so
        // the adapter and the activity keep seeing the same lists.
        adapter = new Chat_Msg_Adapter(getApplicationContext(), chtMessages,
                chtSenders, chtDates, msgSelects, msgStatuses, font_size);

        //----Main program start here------------//
        Intent intent = getIntent();

        if (intent != null) {
            group_name = intent.getStringExtra("pchatname");
            // The fromNotification extra decides which path runs below. The value "true" skips the
            // server and reads the stored messages straight away.
            String bundle_flag = intent.getStringExtra("fromNotification");

            setTitle(group_name);   //set group hoster name as ActionBAr Title

            // There are three paths. Opening from a notification loads the local rows. A group
            // with no stored messages downloads the latest ones, and the task reloads the list
            // when they arrive. Any other case loads the local rows and scrolls to the newest.
            if (bundle_flag.equals("true")) { //if bundle contains some info from notifications------
                LoadChatGroupList();  //load the messages from database table
            } else if (dataBaseAdapter.getGroupMessagesLength(group_name) == 0) {  //load latest messages from server

                String data1 = null;
                try {
                    // Builds the query f=limitmsg&fv=<group>. For a group named "My Group" the
                    // query ends in fv=My+Group, because URLEncoder turns a space into '+'.
                    data1 = URLEncoder.encode("f", "UTF-8") + "=" +
                            URLEncoder.encode("limitmsg", "UTF-8") + "&" +
                            URLEncoder.encode("fv", "UTF-8") + "=" +
                            URLEncoder.encode(group_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The download runs off the UI thread, and its result is handled in onPostExecute
                // on the UI thread.
                DownloadMessages task = new DownloadMessages(this);
                task.execute(getResources().getString(R.string.url) + "consulta.php?" + data1);
            } else {
                LoadChatGroupList();    //load chat group listviw
                scrollMyListViewToBottom();
            }
        }

//-------------FOR MESSAGES LIST VIEW---------------------------------------//
        contList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Capture total checked items
                if (checked) {
                    count++;

                    //Add items to remove
                    select_items.add(msgID.get(position));
                    msgSelects.set(position, true);

                } else {
                    count--;

                    //Drop items from the removal list
                    select_items.remove(msgID.get(position));
                    msgSelects.set(position, false);
                }

                // Set the CAB title according to total checked items
                mode.setTitle("" + count);

                // Notify the adapter WITH CHECKED CONTROLS SELECT CHANGES
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_context, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case R.id.delete:

                        //Remove selected items following the ids
                        for (String n : select_items) {
                            dataBaseAdapter.deleteEntry("m", n);
                            int group_position = msgID.indexOf(n);
                            msgID.remove(group_position);
                            chtMessages.remove(group_position);
                            chtSenders.remove(group_position);
                            chtDates.remove(group_position);
                            msgSelects.remove(group_position);
                            msgStatuses.remove(group_position);
                        }
                        adapter.notifyDataSetChanged();

                        // Show toast message (With no. of items deleted)
                        Toast.makeText(getApplicationContext(),
                                count + " Message deleted", Toast.LENGTH_SHORT).show();

                        // Clear items checked from list
                        select_items.clear();

                        count = 0;
                        // Close CAB
                        mode.finish();
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.

                count = 0;
                // Only the selection is cleared here; no rows are removed.
                select_items.clear();
                // Clears every flag set during the mode, so msgSelects is all false when the next
                // action mode begins.
                for (int n = 0; n < msgSelects.size(); n++) {
                    if (msgSelects.get(n)) {
                        msgSelects.set(n, false);
                    }
                }
            }
        });


        contList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Guards against an empty list. The stored date uses "yyyy-MM-dd HH:mm:ss", so the
                // text before the first space is the date part shown in the floating header.
                if (chtDates.size() > 0) {
                    scroll_date.setText(chtDates.get(firstVisibleItem).split(" ")[0]);
                }
            }
        });

        // The receiver is registered here and unregistered in onDestroy. It therefore also
        // receives broadcasts while the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        editor.putString("pchathost", group_name);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //---------reset status active (GROUP_LIST) ------------//
        editor.putString("pchathost", "none");
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chatlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.clear_chat_menu) {
            // After the group is cleared, the reload leaves the lists empty, and
            // is_GropuList_Empty swaps the list for the empty-list view.
            dataBaseAdapter.clearGroupChat(group_name);
            LoadChatGroupList();
        }
        return super.onOptionsItemSelected(item);
    }

    public void sender_or_recorder(View v) {
        String data1;
        String msgToSend, date;

        msgToSend = msg_to_send.getText().toString();
        // Locale.US keeps the digits ASCII; "HH" pads the hour so the stored dates sort by time.
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        // The row is appended to each list in the same field order LoadChatGroupList uses. Its
        // status stays "0" until the server confirms the upload.
        chtMessages.add(msgToSend);
        chtSenders.add("You");
        chtDates.add(date);
        msgSelects.add(false);
        msgStatuses.add("0");
        dataBaseAdapter.insertEntry_M("You", msgToSend, date, group_name, "0");
        msg_to_send.setText("");
        // This must follow insertEntry_M, because loadLastMessageID reads the IDM of the row just
        // inserted.
        msgID.add(loadLastMessageID());

        adapter.notifyDataSetChanged();
        scrollMyListViewToBottom();

        try {
            // Sends hoster_name, msg, sndr and plataform. msg is read back as the last entry of
            // chtMessages, which is the text appended above. For example, "hi there" is sent as
            // msg=hi+there, and sndr is the stored "puser" name.
            data1 = URLEncoder.encode("hoster_name", "UTF-8") + "=" + URLEncoder.encode(group_name, "UTF-8") + "&" +
                    URLEncoder.encode("msg", "UTF-8") + "=" + URLEncoder.encode(chtMessages.get(chtMessages.size() - 1), "UTF-8") + "&" +
                    URLEncoder.encode("sndr", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8") + "&" +
                    URLEncoder.encode("plataform", "UTF-8") + "=" + URLEncoder.encode("android", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            data1 = null;
            e.printStackTrace();
        }

        // adapter.getCount() - 1 is the index of the appended row; the task keeps that row's IDM
        // from msgID.
        UploadMessage task = new UploadMessage(this, adapter.getCount() - 1);
        task.execute(getResources().getString(R.string.url1) + "includes/save_message.php?" + data1);
    }

    /**
     * Queries the group's message IDs and returns the IDM of the cursor's last row. It returns
     * null when the cursor has no rows. The cursor is closed on both paths.
     */
    public String loadLastMessageID() {
        String idM = null;
        Cursor cursor = dataBaseAdapter.getLastMessageID(group_name);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            idM = cursor.getString(cursor.getColumnIndex("IDM"));
        }
        cursor.close();

        return idM;
    }


    /**
     * Uploads one sent message. The message's IDM is captured on the UI thread when the task is
     * built, so later reloads of msgID cannot change which row gets marked as sent.
     */
    private static class UploadMessage extends AsyncTask<String, Void, String> {
        private WeakReference<ChatList> activityReference;
        private String msgId;

        // only retain a weak reference to the activity
        UploadMessage(ChatList context, int position) {
            activityReference = new WeakReference<>(context);
            this.msgId = context.msgID.get(position);
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                // This fallback text is not JSON. onPostExecute then fails to parse it and catches
                // the error, so the message keeps status "0" and the list is not reloaded.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // Marks the message as sent once the server confirms the insert, then reloads the list.
        @Override
        protected void onPostExecute(String result) {

            ChatList activity = activityReference.get();
            try {
                JSONObject myJson = new JSONObject(result);
                // If the response has no "insert_bool" key, getBoolean throws and the catch below
                // skips the reload.
                boolean insert_ok = myJson.getBoolean("insert_bool");

                if (insert_ok) {
                    // Only a true flag marks the message "1". The list is reloaded in either case,
                    // so its statuses come from the database.
                    activity.dataBaseAdapter.updateEntry_M("1", msgId);
                }
                activity.LoadChatGroupList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the group's latest messages. The response is a JSON object whose values are message
     * objects under arbitrary keys, and the loop walks those keys through names().
     */
    private static class DownloadMessages extends AsyncTask<String, Void, String> {
        private WeakReference<ChatList> activityReference;

        // only retain a weak reference to the activity
        DownloadMessages(ChatList context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // Stores the downloaded messages and reloads the list.
        @Override
        protected void onPostExecute(String result) {

            ChatList activity = activityReference.get();
            try {

                JSONObject messages = new JSONObject(result);
                // For an empty object {}, names() returns null and length() is 0. The loop and the
                // toast are then skipped, and the reload shows the empty-list view.
                JSONArray jsonArray = messages.names();
                String msger, msg, date;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject json = messages.getJSONObject(jsonArray.getString(i));
                    msger = json.getString("msger");
                    msg = json.getString("msg");
                    date = json.getString("dt");
                    // Every downloaded message is stored with status "2", whoever sent it.
                    activity.dataBaseAdapter.insertEntry_M(msger, msg, date, activity.group_name, "2");
                }
                if (messages.length() > 0) {
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            "The last " + messages.length() + " messages of the chat group were downloaded", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                activity.LoadChatGroupList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds all six lists from the group's stored rows. Clearing them first prevents duplicates
     * when this runs again after a send, a download or a clear.
     */
    public void LoadChatGroupList() {
        Cursor cursor = dataBaseAdapter.getEntry_M(group_name);
        int records = cursor.getCount();

        msgID.clear();
        chtMessages.clear();
        chtSenders.clear();
        chtDates.clear();
        msgSelects.clear();
        msgStatuses.clear();

        if (records > 0) {
            // The cursor starts before the first row, so moveToNext visits every row once.
            while (cursor.moveToNext()) {
                chtMessages.add(cursor.getString(cursor.getColumnIndex("MSG")));
                chtSenders.add(cursor.getString(cursor.getColumnIndex("SENDER")));
                chtDates.add(cursor.getString(cursor.getColumnIndex("FECHA")));
                msgID.add(cursor.getString(cursor.getColumnIndex("IDM")));
                msgStatuses.add(cursor.getString(cursor.getColumnIndex("SENDSTATUS")));
                msgSelects.add(false);
            }
        }
        cursor.close();

        // With no rows only the empty-list view is shown. Otherwise the adapter is set again and
        // the list scrolls to the newest message.
        if (!is_GropuList_Empty()) {
            ListViewRefresh();
        }
    }

    public void ListViewRefresh() {
        contList.setAdapter(adapter);
        scrollMyListViewToBottom();
    }

    /**
     * Despite its name, this method also switches visibility: it hides the list and shows the
     * empty-list view when there are no rows, and does the reverse otherwise. The count comes from
     * the adapter, so it reflects the lists as last changed.
     */
    public boolean is_GropuList_Empty() {
        if (adapter.getCount() == 0) {
            contList.setVisibility(View.GONE);
            emptyList.setVisibility(View.VISIBLE);
            return true;
        } else {
            contList.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
            return false;
        }
    }

    private void scrollMyListViewToBottom() {
        // Posting defers the selection until the ListView has handled the pending layout, so the
        // newly added last row exists when it is selected.
        contList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                contList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Handles a message pushed while this screen exists. It overwrites group_name with the
     * broadcast's group, appends the message to every list with status "2", stores it, and then
     * appends its new IDM.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Later sends, downloads and reloads in this activity use the group named in this
            // broadcast.
            group_name = intent.getStringExtra("pchatname");
            msgMessage = intent.getStringExtra("pmessage");
            msgDate = intent.getStringExtra("pdate");
            msgSender = intent.getStringExtra("psender");

            chtMessages.add(msgMessage);
            chtSenders.add(msgSender);
            chtDates.add(msgDate);
            msgStatuses.add("2");   //as receive from other user
            msgSelects.add(false);

            dataBaseAdapter.insertEntry_M(msgSender, msgMessage, msgDate, group_name, "2");
            // This runs after the insert so that the IDM it reads belongs to the row just stored.
            msgID.add(loadLastMessageID());

            // The first message of an empty chat also has to show the list.
            if (!is_GropuList_Empty()) {
                ListViewRefresh();
            }
        }
    };

}
