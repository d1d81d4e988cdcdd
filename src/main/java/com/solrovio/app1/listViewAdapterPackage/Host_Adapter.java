/*
 * Feeds a list of host groups from name, topic and image-file arrays indexed by position, loading
 * each picture from the group media folder on external storage with a default when it is missing.
 * Each row's join button asks the owning HostGroupFragment to add that group, passing the row's
 * name and this adapter's context.
 */
package com.solrovio.app1.listViewAdapterPackage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrovio.app1.R;
import com.solrovio.app1.chatPackage.HostGroupFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class Host_Adapter extends BaseAdapter {
    private Context context;
    private String[] myhNames, myhTopics, myhImages;
    private LayoutInflater inflter;
    /**
     * The fragment that receives join clicks; rows call back into it rather than handling the join
     * here.
     */
    private HostGroupFragment hostGroupFragment;


    public Host_Adapter(Context applicationContext, String[] hNames, String[] hTopics, String[] hImages, HostGroupFragment fragment) {
        context = applicationContext;
        myhNames = hNames;
        myhTopics = hTopics;
        myhImages = hImages;
        inflter = (LayoutInflater.from(context));
        hostGroupFragment = fragment;
    }

    @Override
    public int getCount() {
        // The count comes from the names array, so the topic and image arrays must be at least as
        // long.
        return myhNames.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        view = inflter.inflate(R.layout.item_host, null);

        CircleImageView profile = view.findViewById(R.id.profile_hg);
        TextView name = view.findViewById(R.id.name_hg);
        TextView topic = view.findViewById(R.id.topic_hg);
        //validate if image exist
        String profilePic = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.MEDIA_GROUP_DIRECTORY) + File.separator + myhImages[position];
        // The path is built from external storage, the group media directory string and the stored
        // file name.
        File imgFile = new File(profilePic);

        if (imgFile.exists()) {

            profile.setImageURI(Uri.fromFile(imgFile));

        } else {
            profile.setImageResource(R.mipmap.ic_host_profile);
        }

        name.setText(myhNames[position]);
        topic.setText(myhTopics[position]);

        TextView join = view.findViewById(R.id.join_hg);
        // A new listener is set on each freshly inflated row, capturing that row's final position.
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the group's name from this row, not its topic or image.
                hostGroupFragment.AddtoServer(myhNames[position], context);
            }
        });
        return view;
    }
}
