/*
 * Shows the account settings list with two actions. Editing opens EditProfile. Deleting asks for
 * confirmation, calls deletDB on the local database adapter and then sends a delete request for
 * the user to the server. The user name is read from the UserPreference store in onCreate and
 * later sent as the u parameter of that request. An empty name stops the deletion with a toast.
 */
package com.solrovio.app1.settingsPackage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.listViewAdapterPackage.Settings_Adapter;
import com.solrovio.app1.toolsPackage.DelectAccountServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccountSttngActivity extends AppCompatActivity{
    private ListView contList;
    /**
     * The labels double as keys: the click handler compares them by equality, so renaming one here
     * without changing onItemClick leaves that row doing nothing. Positions must line up with
     * iconList.
     */
    private String[] actionList= {"Edit account","Delete my account"};
    private int[] iconList =
            {R.drawable.editcontact1blue, R.mipmap.ic_delete_forever};
    /**
     * Overwritten in onCreate with the saved puser value, which is the empty string when no user
     * has been stored.
     */
    private String uname="user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sttng_account);
        SharedPreferences mySharedPref =getSharedPreferences("UserPreference",
                MODE_PRIVATE);
        uname = mySharedPref.getString("puser","");

        contList = findViewById(R.id.listVw_account);
        Settings_Adapter ContAdapter =
                new Settings_Adapter(getApplicationContext(), iconList, actionList);
        contList.setAdapter(ContAdapter);
        contList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dispatch goes by the label at the clicked position, not by the index itself.
                if (actionList[position].equals("Delete my account")){
                    DeleteAccount();
                }
                else if (actionList[position].equals("Edit account")){
                    Intent i = new Intent(getApplicationContext(),
                            EditProfile.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Only the Delete button leads to DeletePreference; Cancel just closes the dialog, so nothing
     * is removed without confirmation.
     */
    private void DeleteAccount(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons and title
        builder.setTitle("Deleting account").
                setMessage("Are you sure that you want to leave Acme Guard?").
                setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeletePreference();
            }
        });

        // Set up the button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    private void DeletePreference(){
        // An empty name means no account is saved, so neither the local data nor the server is
        // touched.
        if(uname.equals("")){
            Toast.makeText(getApplicationContext(), "Opss!!!, you should not be here...",
                    Toast.LENGTH_SHORT).show();
        }
        else {
            MyDataBaseAdapter myDataBaseAdapter = new MyDataBaseAdapter(this);
            myDataBaseAdapter.open();
            // The success toast appears only when open() left a database handle and deletDB
            // reports true; the server request is sent either way.
            if (myDataBaseAdapter.db != null){
                if (myDataBaseAdapter.deletDB()){
                    Toast.makeText(getApplicationContext(), "ContactsActivity information deleted",
                            Toast.LENGTH_SHORT).show();
                }
            }

            Toast.makeText(getApplicationContext(), "Deleting account on the server",
                    Toast.LENGTH_SHORT).show();

            String params=null;
            try {
                // Builds the query part, e.g. a name "ann lee" becomes u=ann+lee.
                params = URLEncoder.encode("u", "UTF-8")
                        + "=" + URLEncoder.encode(uname, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The URL is the url string resource followed by udelete.php?u=..., fetched by
            // DelectAccountServer with the application context; its reply is handled there, not in
            // this activity.
            new DelectAccountServer(
                    this.getApplicationContext()).execute(getResources()
                    .getString(R.string.url)+"udelete.php?"+params);
        }
    }
}
