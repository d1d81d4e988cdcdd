package com.solrovio.app1.listViewAdapterPackage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovio.app1.R;

public class Settings_Adapter extends BaseAdapter {
    private int[] myIcons;
    private String[] myActions;
    private LayoutInflater inflter;

    public Settings_Adapter(Context applicationContext, int[] icons, String[] actions) {
        myIcons = icons;
        myActions = actions;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return myActions.length;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        view = inflter.inflate(R.layout.item_settings, null);
        ImageView icon = view.findViewById(R.id.iconList_sttg);
        TextView action = view.findViewById(R.id.actionList_sttg);
        icon.setImageResource(myIcons[position]);
        action.setText(myActions[position]);
        return view;
    }
}
