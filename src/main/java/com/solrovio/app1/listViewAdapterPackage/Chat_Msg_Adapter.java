/*
 * Feeds the chat screen from parallel lists of messages, senders, dates, selection flags and send
 * statuses indexed by position. A row from "You" uses the local layout with a status icon, and any
 * other sender gets the layout that shows the sender's name. Each row shows a date header only
 * where the day differs from the row above and converts the stored time to a 12-hour form.
 */
package com.solrovio.app1.listViewAdapterPackage;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovio.app1.R;

import java.util.ArrayList;

public class Chat_Msg_Adapter extends BaseAdapter {

    private LayoutInflater inflter;
    private ArrayList<String> mychtMessages, mychtSenders, mychtDates, mychtStatuses;
    private ArrayList<Boolean> mychtSelects;

    /**
     * Message text size in sp, applied to every row.
     */
    private float chatSize;


    public Chat_Msg_Adapter(Context applicationContext, ArrayList<String> chtMessages, ArrayList<String> chtSenders, ArrayList<String> chtDates, ArrayList<Boolean> chtSelects, ArrayList<String> chtStatuses, Float iChatSize) {
        mychtSenders = chtSenders;
        mychtMessages = chtMessages;
        mychtDates = chtDates;
        mychtSelects = chtSelects;
        mychtStatuses = chtStatuses;
        inflter = (LayoutInflater.from(applicationContext));
        chatSize = iChatSize;


    }

    @Override
    public int getCount() {
        return mychtMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        String dateString = mychtDates.get(position);

        // Dates must be "yyyy-MM-dd HH:mm:ss", the form the messaging service writes; parts[0] is
        // the day and parts[1] the time, which getMsgTime needs.
        String parts[] = dateString.split(" ");//0 global//1 time
        //the date header shows where the day changes from the previous message
        String beforeDate = position > 0 ? mychtDates.get(position - 1).split(" ")[0] : "0000-00-00";

        // The literal sender "You" marks the user's own messages and picks the layout.
        if (mychtSenders.get(position).equals("You")) {

            view = inflter.inflate(R.layout.item_message_local, null);

            LinearLayout linearLayout = view.findViewById(R.id.lly_content_msg_item1);

            TextView chatMessage = view.findViewById(R.id.chat_msg1);
            TextView timeMessage = view.findViewById(R.id.msg_date1);

            //resize fonts
            chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, chatSize);//change to SP

            // The first row always shows its date because "0000-00-00" never equals a real day.
            if (!parts[0].equals(beforeDate)) {
                //get date
                TextView l = view.findViewById(R.id.msg_global_date1);
                l.setText(parts[0]);
                l.setVisibility(View.VISIBLE);
            } else {

                // Hidden explicitly here; the other-sender branch has no else, so that layout's
                // own default visibility applies.
                TextView l = view.findViewById(R.id.msg_global_date1);
                l.setVisibility(View.GONE);
            }

            // Selected rows are drawn half transparent on green; unselected rows keep the layout
            // background because each row is freshly inflated.
            if (mychtSelects.get(position)) {
                linearLayout.setAlpha(0.5f);
                linearLayout.setBackgroundColor(Color.GREEN);
            }

            chatMessage.setText(mychtMessages.get(position));

            timeMessage.setText(getMsgTime(parts));

            // Status "1" shows the done icon; any other value leaves the layout's default.
            if (mychtStatuses.get(position).equals("1")) {
                ImageView icon = view.findViewById(R.id.msg_send_icon);
                icon.setBackgroundResource(R.mipmap.ic_done);
            }

        } else {

            view = inflter.inflate(R.layout.item_chat_message, null);

            LinearLayout linearLayout = view.findViewById(R.id.rly_content_msg_item);

            TextView senderName = view.findViewById(R.id.sender_id);
            TextView chatMessage = view.findViewById(R.id.chat_msg);
            TextView timeMessage = view.findViewById(R.id.msg_date);

            //resize fonts
            chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, chatSize);//change to SP

            if (!parts[0].equals(beforeDate))
            {
                TextView l = view.findViewById(R.id.msg_global_date);
                l.setText(parts[0]);
                l.setVisibility(View.VISIBLE);

            }

            if (mychtSelects.get(position)) {
                linearLayout.setAlpha(0.5f);
                linearLayout.setBackgroundColor(Color.GREEN);
            }

            chatMessage.setText(mychtMessages.get(position));
            senderName.setText(mychtSenders.get(position));

            timeMessage.setText(getMsgTime(parts));
        }

        return view;
    }

    /**
     * Turns "HH:mm:ss" into 12-hour time. Example: "13:05:00" gives "1:05 PM", "12:30:00" gives
     * "12:30 PM", "00:15:00" gives "12:15 AM", and "09:07:00" gives "09:07 AM", since morning
     * hours reuse the original text with its leading zero.
     */
    private String getMsgTime(String[] parts) {
        String time;
        String newtime[] = parts[1].split(":");
        int hour = Integer.parseInt(newtime[0]);

        //convert to am/pm
        if (hour >= 12) {
            if (hour > 12) {
                hour -= 12;
            }
            time = hour + ":" + newtime[1] + " PM";
        } else
            time = (hour == 0 ? "12" : newtime[0]) + ":" + newtime[1] + " AM";


        return time;

    }
}
