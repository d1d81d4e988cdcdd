/*
 * Lists the groups the user follows, read from the local database, and lets the user unfollow
 * several at once through a multi-choice action mode. Four parallel lists hold each row's name,
 * topic, image and checked flag at a shared index, and LoadChatGroupList clears and refills them
 * in place. A database adapter opened in onCreateView and closed in onDestroyView serves both
 * loading and deleting. Tapping a row opens that group's chat. An empty list switches to a
 * placeholder layout and notifies the host activity, which onAttach requires to implement
 * OnEmptyGropuListListener.
 */
package com.solrovio.app1.chatPackage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.listViewAdapterPackage.ChatGroup_Adapter;
import com.solrovio.app1.toolsPackage.Tools;

import java.util.ArrayList;


public class ChatFragment extends Fragment {

	/**
	 * Set in onAttach and used in onCreateView when no groups were loaded.
	 */
	OnEmptyGropuListListener mCallback;
	ListView contList;
	LinearLayout linearLayout;
	MyDataBaseAdapter dataBaseAdapter;
	ChatGroup_Adapter adapter;
	/**
	 * Names of the rows checked in the current action mode; deletion works through this list.
	 */
	ArrayList<String> select_items;
	ArrayList<String> gpNames, gpTopics, gpImages;
	ArrayList<Boolean> gpSelects;
	/**
	 * Number of checked rows, shown in the action mode title and in the unfollow toast.
	 */
	int count = 0;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =  inflater.inflate(R.layout.fragment_chat, container , false);
		contList = rootView.findViewById(R.id.listVw_cg);
		linearLayout = rootView.findViewById(R.id.layoutVacioHostChatLocal);
		//db connection
		dataBaseAdapter = new MyDataBaseAdapter(getContext());
		dataBaseAdapter = dataBaseAdapter.open();

		select_items = new ArrayList<>();
		gpNames = new ArrayList<>();
	    gpTopics = new ArrayList<>();
	    gpImages = new ArrayList<>();
	    gpSelects = new ArrayList<>();
	    // The adapter is given these list objects themselves, which is why they are later cleared
	    // and refilled rather than replaced.
	    adapter=new ChatGroup_Adapter(getContext(), gpNames, gpTopics, gpImages, gpSelects);


		LoadChatGroupList();
		contList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chat is identified by the name text shown in the row, not by its position.
				String pchatname = ""+((TextView)view.findViewById(R.id.group_name)).getText();
				Intent j=new Intent(getContext(),ChatList.class);
				j.putExtra("pchatname",pchatname);
				j.putExtra("fromNotification","false");
				startActivity(j);
			}
		});
		contList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Checking two rows and then unchecking one leaves count at 1 and the title as 1
				// items selected.
				if(checked){
					count++;
					select_items.add(gpNames.get(position));
					//seting the value to true
					gpSelects.set(position,true);
				}else{
					count--;
					// Removal is by name, so if two groups share a name, the first equal entry is
					// removed.
					select_items.remove(gpNames.get(position));
					//same to false
					gpSelects.set(position,false);
					}
				mode.setTitle(count+" items selected");
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				//inflate the menu
				mode.getMenuInflater().inflate(R.menu.menu_context, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that nothing in the menu changed after creation.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()){
					case R.id.delete:
						// The stored user name, or an empty string if none is stored, is sent with
						// each unfollow.
						String user = getContext().getSharedPreferences("UserPreference", Context.MODE_PRIVATE).getString("puser", "");
						for(String selecionado  : select_items) {
							// The server is told while the row still holds the group's GROUPSID.
							Tools.ServerUnfollowHost(user, dataBaseAdapter.db.query(MyDataBaseAdapter.G_TABLE_NAME, new String[]{"GROUPSID"},
									"GROUPNAME=?", new String[]{selecionado}, null, null, null), getContext());
							// indexOf finds the first group with that name, and the row is dropped
							// at that index from all four lists so they stay aligned.
							dataBaseAdapter.deleteEntry("g",selecionado);
							int position = gpNames.indexOf(selecionado);
							gpNames.remove(position);
							gpTopics.remove(position);
							gpImages.remove(position);
							gpSelects.remove(position);
						}
						// Reloads from the database while groups remain; when none remain,
						// is_GropuList_Empty itself has already switched to the placeholder.
						if(!(is_GropuList_Empty()))
							LoadChatGroupList();
						// count still holds the number of checked rows here; it is reset only
						// after the toast.
						Toast.makeText(getContext(),count+" Group unfollowed",
								Toast.LENGTH_SHORT).show();
						select_items.clear();
						//counter
							count = 0;
						// Finishing the mode triggers onDestroyActionMode, which clears the flags
						// and selection again.
						mode.finish();
						return true;
					default:
						return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				//restore positions visuals and data
				count = 0;
				// Clears the check flags and the selection however the mode ends, including cancel
				// without delete.
				select_items.clear();
				for (int i = 0; i< gpSelects.size(); i++) {
					if (gpSelects.get(i)) {
						gpSelects.set(i, false);
					}
				}//Restarting variables//
				adapter.notifyDataSetChanged();
			}
		});
		// Checked only after the first load, so deletions that later empty the list do not notify
		// the host.
		if(gpNames.isEmpty()){
			mCallback.onGroupListEmpty();
		}
		return rootView;
	}
	@Override
	public void onDestroyView() {
		// Closes the connection opened in onCreateView, which loading and deleting use until this
		// point.
		dataBaseAdapter.close();
		super.onDestroyView();
	}
	public interface OnEmptyGropuListListener {
		void onGroupListEmpty();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails at attach time if the host activity does not implement the listener.
			mCallback = (OnEmptyGropuListListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnEmptyGropuListListener");
		}

	}
	public void LoadChatGroupList(){
		// Reads the follow rows; the lists are cleared even when the query returns no rows.
		Cursor cursor = dataBaseAdapter.getEntry_G("follow");
		int NoOfRows = cursor.getCount();
		gpNames.clear();
		gpTopics.clear();
		gpImages.clear();
		gpSelects.clear();
		if(NoOfRows > 0) {
			while (cursor.moveToNext()) {
				gpNames.add(cursor.getString(cursor.getColumnIndex("GROUPNAME")));
				gpTopics.add(cursor.getString(cursor.getColumnIndex("GROUPTOPIC")));
				gpImages.add(cursor.getString(cursor.getColumnIndex("GROUPIMAGE")));
				gpSelects.add(false);
			}
		}
		cursor.close();
		// each time refresh the group list view
		if(!(is_GropuList_Empty())) {
			ListViewRefresh();
		}
	}
	public void ListViewRefresh(){
		contList.setAdapter(adapter);
	}
	/**
	 * As a side effect, switches between the placeholder and the list view, and returns true when
	 * there are no group names.
	 */
	public boolean is_GropuList_Empty() {
		if (gpNames.size()==0) {
			linearLayout.setVisibility(View.VISIBLE);
			contList.setVisibility(View.GONE);

			return true;
		}
		linearLayout.setVisibility(View.GONE);
		contList.setVisibility(View.VISIBLE);
		return false;
	}

}
