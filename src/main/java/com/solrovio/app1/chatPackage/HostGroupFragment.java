package com.solrovio.app1.chatPackage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.listViewAdapterPackage.Host_Adapter;
import com.solrovio.app1.toolsPackage.GetHostPhoto;
import com.solrovio.app1.toolsPackage.Tools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

//this fragment represents a page in the Chat Group Discovery activity
//Here we do the loading and insertion of the group capabilities and configurations needed, also
//here we do the offline loading of all the groups currently available using the local SQLITE database.
public class HostGroupFragment extends Fragment {
    //Interfaces references
    OnHostGroupAddedListener mCallback;

    //Different objects references used in the fragment
    FloatingActionButton fab; //this represents the fab button when the user is inside the group discovery page.
    LinearLayout linearLayout; //this represents the empty group list graphics
    ListView contList; //this is the listview that shows the groups available to join.
    String uname;

    //Arrays to hold the data for the custom listview adapter
    String[] hostNames;
    String[] hostTopics;
    String[] hostImages;
    static HostGroupFragment thisFragment; //load a fragment reference
    Host_Adapter adapter; //references the adapter created for the listview
    MyDataBaseAdapter dataBaseAdapter; //references the database object

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) { //when the fragment is created, load the fragment layout and start some important record and methods


        View view = inflater.inflate(R.layout.fragment_host_group, container, false); //create the fragment reference using the layout.
        contList = view.findViewById(R.id.listVw_hg); //assign the listview of groups.
        fab = view.findViewById(R.id.fab_hg); //assign the fab button to be able to load the groups in search.
        linearLayout = view.findViewById(R.id.layoutVacioHostChatOnline); //assign of empty group graphics.

        // The fab click hands this static reference to the task, so a result is applied to
        // whichever instance of this fragment was created last.
        thisFragment=this; //record the reference of this fragment to use in others classes that instantiate methods and information from this fragment.

        //Create empty arrays
        hostNames = new String[0];
        hostTopics = new String[0];
        hostImages = new String[0];
        dataBaseAdapter = new MyDataBaseAdapter(getContext()); //instantiate the database with the current fragment context to link and use methods and processes involved with them.
        dataBaseAdapter = dataBaseAdapter.open(); //open the database in an editable form.
        try { //loads the current user if this fragment is linked to an activity
            // Without an attached context getContext() is null and the empty catch swallows the
            // failure, leaving uname at its previous value (null on first creation).
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
            uname = sharedPreferences.getString("puser", "");
        }catch (Exception e){
        }
        // This needs contList, linearLayout and an opened dataBaseAdapter, so it must run after
        // the lookups and open() above.
        this.LoadHostList(); //Loads the list of host/groups available to join if they are currently in the database.
        fab.setOnClickListener(new View.OnClickListener() { //this instance is executed when another host is required to be searched, so we need to load all of the groups currently in the server database so we can see them and added to our interface and insert them into our database.
            @Override
            public void onClick(View v) {
                String data = null;
                String priority = "f";
                String fv = "groupchat";
                String updates = "1";
                try {
                    // Builds "f=groupchat&fv=1". UTF-8 is always supported by Java, so the catch
                    // is not reached in practice.
                    data = URLEncoder.encode(priority, "UTF-8") + "=" + URLEncoder.encode(fv, "UTF-8")
                            + "&" + URLEncoder.encode("fv", "UTF-8") + "=" + URLEncoder.encode(updates, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                HostGroupConsulta consulta = new HostGroupConsulta(thisFragment); //create the object to start an asynctask and search from the server the groups and store them into our database if there are groups in the server database.
                consulta.execute(getResources().getString(R.string.url) + "consulta.php?" + data);
            }
        });
        contList.setOnItemClickListener(new AdapterView.OnItemClickListener() { //item clicks do nothing here.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });
        return view; //return the fragment inflation for Android to load it, setup and create the fragment.
    }

    public interface OnHostGroupAddedListener { //interface used (callback) to load the host or groups in the listview once there is an update.
        void onHostAdded(boolean flag);
    }

    //This asynctask is used to search groups in the server database so we can add them if we want to this current user.
    private static class HostGroupConsulta extends AsyncTask<String, Void, String> {
        /**
         * A weak reference lets a destroyed fragment be collected while the request runs; get()
         * then returns null and the resulting exception is caught and only printed.
         */
        private WeakReference<HostGroupFragment> fragmentWeakReference; //reference of the object and the main aspects included in it.

        HostGroupConsulta(HostGroupFragment context) {
            fragmentWeakReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... url) {
            String result = "";
            try {
                result = Tools.downloadUrl(url[0]); //try to get a result from the server into the variable.
            } catch (IOException e) {
                // "error" skips the parsing in onPostExecute, which then reloads the list.
                return "error";
            }
            return result; //return the string to post execute.
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            HostGroupFragment holder = fragmentWeakReference.get(); //get the current fragment object reference.
            try {
                // Only the literal reply "error" skips parsing; the list is then still reloaded
                // from the local database.
                if (!(result.equals("error"))) { //if JSONS were sent
                    // Each element must itself be an array of [name, topic, image, sid], for
                    // example ["g1","t1","g1.png",7]; any other shape throws and stops the loop.
                    JSONArray array = new JSONArray(result); //format them into an array with the results, one entry per group.
                    // These arrays are rebuilt again by LoadHostList below, so what the list shows
                    // always comes from the database rows, not from this reply.
                    holder.hostNames = new String[array.length()]; //create array of arrays with one dimension to handle all the information that came in the server
                    holder.hostTopics = new String[array.length()];
                    holder.hostImages = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) { //get the information from the server into the arrays and them insert it into the database with information about the groups' host
                        holder.hostNames[i] = array.getJSONArray(i).getString(0);
                        holder.hostTopics[i] = array.getJSONArray(i).getString(1);
                        holder.hostImages[i] = array.getJSONArray(i).getString(2);
                        Integer groupSid = array.getJSONArray(i).getInt(3);
                        // GROUPNAME is the primary key, so a group already stored makes the insert
                        // fail. The photo is downloaded only for groups new to the local table.
                        boolean inserted = holder.dataBaseAdapter.insertEntry_G(holder.hostNames[i], holder.hostTopics[i], holder.hostImages[i], groupSid);
                        if(inserted){
                            holder.downloadGroupProfile(holder.hostImages[i]);
                        }
                    }
                }
                // Reloads only rows still marked "unfollow", so server groups the user already
                // follows do not appear here.
                holder.LoadHostList(); //update the current listview with the groups added in our local database.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) //once the fragment is shown in the activity, we make the interface reference used locally part of the current activity where this fragment is configured
    {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnHostGroupAddedListener, otherwise attaching
            // fails with a ClassCastException.
            mCallback = (OnHostGroupAddedListener) activity; //mkae the respective interface reference
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHostGroupAddedListener");
        }
    }

    private void downloadGroupProfile(String image) //this is used to get the image form a DIRECTORY on the server and store it loccally
    {
        GetHostPhoto getPic = new GetHostPhoto(getContext(),image); //create task of getting the profile pic of the group from the server and retrieve it.
        // The image name is appended to the path as given by the server, without URL encoding.
        getPic.execute(getResources().getString(R.string.url1)+"resources/images/profiles/userchat/" + image);
    }

    public void LoadHostList() //this is used in OnCreate method to get the local database information so we can load the current listview or groups and start configuring them.
    {
        int gCount;
        // Only groups the user has not joined. New rows get "unfollow" from the column default.
        Cursor hostsCursor = dataBaseAdapter.getEntry_G("unfollow"); //get the established groups we haven't started to communicates with yet
        gCount = hostsCursor.getCount(); //count the not followed groups in our local database
        // Arrays are sized to the row count, so index i matches the i-th cursor row.
        hostNames = new String[gCount]; //create variable arrays to handle all of the database data
        hostTopics = new String[gCount];
        hostImages = new String[gCount];
        if (gCount > 0) { //if we have information in the database get them and then insert them in the arrays and these arrays will be then used to create the listview of information.
            int i=0;
            while (hostsCursor.moveToNext()){
                hostNames[i] = hostsCursor.getString(hostsCursor.getColumnIndex("GROUPNAME"));
                hostTopics[i] = hostsCursor.getString(hostsCursor.getColumnIndex("GROUPTOPIC"));
                hostImages[i] = hostsCursor.getString(hostsCursor.getColumnIndex("GROUPIMAGE"));
                i=i+1;
            }
        }
        hostsCursor.close(); //close the cursor of the database to free resources.
        // When empty, only the visibility changes and the previous adapter stays on the now hidden
        // list.
        if (!this.is_GropuList_Empty()) { //if there are elements in the database, create the listview.
            this.ListViewRefresh();
        }
    }

    public void ListViewRefresh(){ //creates the adapter with the current arrays configured in the method above to start creating the listview.
        adapter = new Host_Adapter(getContext(), hostNames, hostTopics, hostImages,this);
        contList.setAdapter(adapter);
    }

    /**
     * This has side effects: it switches between the empty graphic and the list, so it must be
     * called whenever the arrays change.
     */
    public boolean is_GropuList_Empty() { //configuration to show or not the text element that tells the user there is no chat hosts available to join.
        if (hostNames.length == 0) {
            linearLayout.setVisibility(View.VISIBLE);
            contList.setVisibility(View.GONE);
            return true;
        } else {
            linearLayout.setVisibility(View.GONE);
            contList.setVisibility(View.VISIBLE);
            return false;
        }

    }

    //this add the groups chosen locally by this user to his groups he is interested in, as his group chat hosts.
    public void AddtoServer(String gname, Context context) {
        // Both the preferences and the URL string come from the passed context, not from this
        // fragment's own context.
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreference", Context.MODE_PRIVATE); //get the shared preferences of the ocal system
        String uname = sharedPreferences.getString("puser", "");
        String data = null;
        try { //create the address parameters with the user and group names for the asynctask to post the followed group into the server.
            // Builds "un=<user>&hn=<group>"; spaces become "+", so group "My Group" is sent as
            // "hn=My+Group".
            data = URLEncoder.encode("un", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8")
                    + "&" + URLEncoder.encode("hn", "UTF-8") + "=" + URLEncoder.encode(gname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The group name is kept in the task so the matching local row can be marked once the
        // server answers.
        HostGroup_AddServer addSer = new HostGroup_AddServer(this, gname); //create the asynctask object to post into the server the data required.
        addSer.execute(context.getString(R.string.url) + "cliente_hosters_registro.php?" + data);
    }

    public static class HostGroup_AddServer extends AsyncTask<String, Void, String> {
        private WeakReference<HostGroupFragment> fragmentWeakReference;
        String hostn;
        HostGroup_AddServer(HostGroupFragment context, String hostn) {
            fragmentWeakReference = new WeakReference<>(context);
            this.hostn = hostn;
        }

        @Override
        protected String doInBackground(String... url) { //do this asynctask into the server and return a variable presenting the results of the integration of the data into the server.
            String result = "";
            try {
                result = Tools.downloadUrl(url[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            HostGroupFragment holder = fragmentWeakReference.get();
            try {
                // The reply must be a JSON object with a boolean "result". Anything else throws,
                // is only printed and shows no toast.
                if ((new JSONObject(result)).getBoolean("result")) { //tries to get the data from the result variable in the server to promt the user.
                    // Setting "follow" removes the group from this fragment's list at the reload
                    // below.
                    int isUpdate = holder.dataBaseAdapter.updateEntry_G("status", "follow", hostn);
                    // GROUPNAME is unique, so at most one row changes. With 0 rows nothing is
                    // shown and the listener is not called.
                    if (isUpdate == 1) { //once added, we present a message to the user thet he now is in a group chat in which he is interested.
                        holder.LoadHostList();
                        Toast.makeText(holder.getContext(), "Host added successful", Toast.LENGTH_SHORT).show();
                        // mCallback is set in onAttach, so this relies on the fragment still being
                        // attached.
                        holder.mCallback.onHostAdded(true);
                    }
                }else //or if the server did not accept it, just promt the user that a mistake ocurred.
                    Toast.makeText(holder.getContext(), "Sorry, a mistake ocurred adding the host. Please try again.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
