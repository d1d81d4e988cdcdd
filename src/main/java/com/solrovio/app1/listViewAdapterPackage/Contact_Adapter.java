/*
 * Feeds a contact list from parallel lists of names, emergency texts, image URI strings and
 * selection flags, all read at the same position. Each row is freshly inflated, shaded when
 * selected and transparent otherwise, and shows its picture from the stored URI.
 */
package com.solrovio.app1.listViewAdapterPackage;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovio.app1.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class Contact_Adapter extends BaseAdapter {
    //ArrayList
    private ArrayList<String> mycontNames, mycontEmergencies, mycontImages;
    /**
     * Indexed with the same positions as the name list, so it must be at least as long.
     */
    private ArrayList<Boolean> mycontSelects;
    private LayoutInflater inflter;

    public Contact_Adapter(Context applicationContext, ArrayList<String> contNames, ArrayList<String> contEmergencies, ArrayList<String> contImages, ArrayList<Boolean> contSelects) {
        mycontNames = contNames;
        mycontEmergencies = contEmergencies;
        mycontImages = contImages;
        mycontSelects = contSelects;
        inflter = (LayoutInflater.from(applicationContext));

    }

    @Override
    public int getCount() {
        return mycontNames.size();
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

        // A new row is inflated for each call; the recycled view passed in isn't reused.
        view = inflter.inflate(R.layout.item_contact, null);
        LinearLayout linearLayout = view.findViewById(R.id.lly_content_contact_item);

        CircleImageView imgcontImage =  view.findViewById(R.id.dprofile_pic);
        TextView txtcontName =  view.findViewById(R.id.dcontact_name);
        TextView txtcontEmergencies =  view.findViewById(R.id.emergencies_item);


        // Both branches set a background, since the same row state must not depend on a previous
        // row.
        if (mycontSelects.get(position)) {
            linearLayout.setBackgroundResource(R.color.common_google_signin_btn_text_dark_disabled);
        } else {
            linearLayout.setBackgroundResource(android.R.color.transparent);

        }

        // Unlike the group adapters, the stored value is a full URI string, parsed directly rather
        // than joined to a folder path.
        imgcontImage.setImageURI(Uri.parse(mycontImages.get(position)));

        txtcontName.setText(mycontNames.get(position));
        txtcontEmergencies.setText(mycontEmergencies.get(position));

        return view;
    }
}
