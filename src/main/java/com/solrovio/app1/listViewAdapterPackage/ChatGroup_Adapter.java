/*
 * Feeds a list of chat groups from parallel lists of names, topics, image file names and selection
 * flags, all read at the same position. Each row gets a highlighted border when selected and a
 * group picture taken from the group media folder on external storage, with a default picture when
 * the file is missing.
 */
package com.solrovio.app1.listViewAdapterPackage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrovio.app1.R;

import java.io.File;
import java.util.ArrayList;

public class ChatGroup_Adapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> mygpNames;
    private ArrayList<String> mygTopics;//topic
    private ArrayList<String> mygpImages;
    private LayoutInflater inflter;
    /**
     * Must hold at least as many entries as mygpNames, since getCount uses the names' size and
     * getView indexes every list by position.
     */
    private ArrayList<Boolean> mygpSelects;

    public ChatGroup_Adapter(Context applicationContext, ArrayList<String> gpNames, ArrayList<String> gpTopics, ArrayList<String> gpImages, ArrayList<Boolean> gpSelects) {
        context = applicationContext;
        mygpNames = gpNames;
        mygTopics = gpTopics;
        mygpImages = gpImages;
        mygpSelects = gpSelects;
        inflter = (LayoutInflater.from(context));

    }

    @Override
    public int getCount() {
        return mygpNames.size();
    }

    @Override
    public Object getItem(int position) {
        // Items aren't exposed through getItem or getItemId; callers work from the row position
        // and the lists they passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call and the recycled view is ignored, so no state
        // carries between rows.
        view = inflter.inflate(R.layout.item_chatgroup, null);
        RelativeLayout relativeLayout = view.findViewById(R.id.rly_content_cg_item);

        ImageView profile = view.findViewById(R.id.gcprofile_pic);

        TextView name = view.findViewById(R.id.group_name);
        TextView topic = view.findViewById(R.id.topic);
        // Selection picks one of two border drawables, so every row sets its background
        // explicitly.
        if(mygpSelects.get(position)){
            relativeLayout.setBackgroundResource(R.drawable.panicborder);
        }else
        {
            relativeLayout.setBackgroundResource(R.drawable.groupitem_border);
        }

        //validate if image exist
        String profilePic = Environment.getExternalStorageDirectory() + File.separator +context.getString(R.string.MEDIA_GROUP_DIRECTORY) + File.separator + mygpImages.get(position);
        // The stored value is only a file name; the path is built from external storage plus the
        // group media directory string.
        File imgFile = new File(profilePic);

        if (imgFile.exists()) {

            profile.setImageURI(Uri.fromFile(imgFile));

        } else {
            profile.setImageResource(R.drawable.buser);
        }

        name.setText(mygpNames.get(position));
        topic.setText(mygTopics.get(position));


        return view;
    }
}
