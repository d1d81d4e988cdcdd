/*
 * Shows the signed-in user's profile and their emergency contacts. The contacts are kept in a
 * local table reached through dataBaseAdapter and are also sent to a server by HTTP GET requests
 * whose base address comes from R.string.url. The parallel lists contNames, contEmergencies,
 * contImages and contSelect hold one row each at the same index, back the Contact_Adapter, and
 * must always change together. Adding a contact goes from the device contact picker through the
 * READ_CONTACTS check to renderContact, then through ContactoConsulta; editing goes through
 * updateContact and ContactoUpdate; multi-select deletion removes rows locally and then tells the
 * server. The refresh menu sends the device's mobile numbers so that ContactoRefresh and dbRefresh
 * can bring the local table in line with the server's reply, and the profile photo can be replaced
 * from the camera or the gallery.
 */
package com.solrovio.app1.contactPackage;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.listViewAdapterPackage.Contact_Adapter;
import com.solrovio.app1.toolsPackage.MultiSpinner;
import com.solrovio.app1.toolsPackage.Tools;
import com.solrovio.app1.toolsPackage.UploadContact;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity {
    /**
     * Profile values read from the "UserPreference" preferences in onCreate. username is sent as
     * the owner in every server request, and photodir holds the profile picture path, which is
     * replaced after a camera or gallery result.
     */
    String username, uname, ulastname, uphone, uccode, photodir, client_status;
    /**
     * Filled by ContactoRefresh from the server reply and read by dbRefresh. Numbers whose status
     * is "deleted" go into contact_number_del; the others go into the two _gral arrays, with
     * number and status at the same index.
     */
    String[] contact_number_gral, contact_status_gral, contact_number_del;
    TextView tv_name, tv_cell, filterContact;
    CircleImageView profileImageVw;
    LinearLayout layoutEmpty, layoutHas, rlayout, layoutHelp, layoutHelpContent;
    ListView contList;
    /**
     * list_items holds the names checked in the current action mode. The other three lists are the
     * row data shown by the adapter and are aligned by index with contSelect.
     */
    ArrayList<String> list_items, contNames, contEmergencies, contImages;
    /**
     * One selection flag per row, at the same index as contNames, so the adapter can draw checked
     * rows differently.
     */
    ArrayList<Boolean> contSelect;
    /**
     * Device phone-book entries collected by getContactsInfo and aligned by index. dbRefresh finds
     * a number in contactNumbers and takes the name and photo URI at the same index.
     */
    ArrayList<String> contactNames, contactNumbers, contactPhotos;
    /**
     * Display names and ids of the emergency types, read from two string-array resources and used
     * together by index. The spinner receives both lists, and the update listener maps a selection
     * index back to an elist name.
     */
    List<String> elist, idelist;
    /**
     * Ids the spinner receives as unavailable: "be" and "me" for the "silver" plan, and otherwise
     * the single entry "none".
     */
    String[] unselect_elist;
    /**
     * Comma-joined names of the emergency types left unchecked in the update dialog. The spinner
     * listener builds this value and it is sent as the "uet" parameter.
     */
    String unselect_eStr = "";
    /**
     * Set to false when the update dialog opens and to true once the spinner reports a selection.
     * In the save handler, a changed name replaces this value with the result of a uniqueness
     * check.
     */
    boolean canupdate;
    Contact_Adapter adapter;
    /**
     * Request codes that let onActivityResult tell the camera result and the gallery result apart.
     */
    private final int PHOTO_CODE = 200, SELECT_PICTURE = 300;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 101;
    /**
     * Request code for the device contact picker started by addContact.
     */
    private static final int PICK_CONTACT_REQUEST = 1;
    /**
     * Number of rows checked in the current action mode. It is shown in the mode title and reset
     * to 0 when the mode ends or after a delete.
     */
    int count = 0;
    /**
     * Whether the help overlay is visible. The help menu item toggles it and lay_help_click clears
     * it.
     */
    boolean helpShow = false;
    /**
     * Points to the spinner of the most recently opened dialog. Both renderContact and
     * updateContact overwrite it, and their save handlers read the chosen item from it.
     */
    MultiSpinner multiSpinner;
    Animation animationIn, animationOut;
    MyDataBaseAdapter dataBaseAdapter;
    /**
     * Reference to the activity for the anonymous listeners that start AsyncTasks, because inside
     * those listeners "this" is the listener.
     */
    ContactsActivity thisActivity;

    /**
     * The picked contact, kept between onActivityResult and onRequestPermissionsResult so the add
     * dialog can still open after the user grants READ_CONTACTS.
     */
    Uri contactUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        thisActivity = this;

        tv_name = findViewById(R.id.textName);
        tv_cell = findViewById(R.id.textPhone);
        profileImageVw = findViewById(R.id.profileImageVw);
        rlayout = findViewById(R.id.linLayout_contact);
        layoutEmpty = findViewById(R.id.layoutVacioContact);
        layoutHas = findViewById(R.id.layoutTieneContact);
        contList = findViewById(R.id.listVw);
        filterContact = findViewById(R.id.contact_filter);
        layoutHelp = findViewById(R.id.layoutHelp);
        layoutHelpContent = findViewById(R.id.layoutHelpContent);
        animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        animationOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);

        // Each key falls back to the empty string when it is absent. The checks below
        // (client_status, photodir) compare against text instead of testing for null.
        SharedPreferences preferences = getSharedPreferences("UserPreference", MODE_PRIVATE);
        username = preferences.getString("puser", "");
        uname = preferences.getString("pname", "");
        ulastname = preferences.getString("plastname", "");
        uphone = preferences.getString("pphone", "");
        uccode = preferences.getString("pccode", "");
        photodir = preferences.getString("pphoto", "");
        client_status = preferences.getString("ppaymentplan", "");

        // Get all the emergency type
        elist = Arrays.asList(getResources().getStringArray(R.array.emerg_array));
        // Entry i of idelist is the id of entry i of elist; the spinner and onItemsSelected depend
        // on both arrays having the same order and length.
        idelist = Arrays.asList(getResources().getStringArray(R.array.emergID_array));

        // Emergency options to select -> according to the payment status
        if (client_status.equals("silver")) {
            unselect_elist = new String[] {"be", "me"};        // Silver: unavailable emergency Burglary and Medical
        } else {
            unselect_elist = new String[] {"none"};
        }

        tv_name.setText(uname + " " + ulastname);
        tv_cell.setText("(" + uccode + ") " + uphone);

        // Photo
        if (!photodir.equals("") && new File(photodir).exists()) {
            // Runs only when a path is stored and the file still exists; otherwise the layout's
            // own image stays. Tools decodes the file with a requested size of 100 by 100.
            profileImageVw.setImageBitmap(Tools.decodeSampledBitmapFromString(photodir, 100, 100));
        }

        contactNames = new ArrayList<>();
        contactNumbers = new ArrayList<>();
        contactPhotos = new ArrayList<>();

        // Get the emergency contact list
        dataBaseAdapter = new MyDataBaseAdapter(this);
        // The adapter returned by open() replaces the first reference. All later queries go
        // through it, and onDestroy closes it.
        dataBaseAdapter = dataBaseAdapter.open();
        list_items = new ArrayList<>();
        contNames = new ArrayList<>();
        contEmergencies = new ArrayList<>();
        contImages = new ArrayList<>();
        contSelect = new ArrayList<>();
        // The adapter is built over the four row lists. Later code changes those lists in place
        // and then calls notifyDataSetChanged or ListViewRefresh to redraw.
        adapter = new Contact_Adapter(getApplicationContext(), contNames, contEmergencies, contImages, contSelect);

        // First load from the local table. Through is_GropuList_Empty, this also chooses between
        // the empty layout and the list layout.
        LoadContactList(dataBaseAdapter.getEntry_E());

        // Only a notice; the screen still loads and works from the local table.
        if (!Tools.checkConnectivity(getApplicationContext())) {
            Snackbar.make(rlayout, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        contList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row is resolved by its name. The name is looked up with the key "usern", and
                // the text "NOT EXIST" means there is no match, in which case no dialog opens.
                String contact_Uname = contNames.get(position);
                String phone = dataBaseAdapter.getSinlgeEntry_E(contact_Uname, "usern");
                if (!phone.equals("NOT EXIST")) {
                    updateContact(contact_Uname, phone, position);
                }

            }
        });

        contList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Track the selected items and update the title in the CAB
                if (checked) {
                    // Checking a row adds its name to list_items and sets its flag; unchecking
                    // reverses both, so list_items always mirrors the checked rows.
                    count++;
                    list_items.add(contNames.get(position));
                    contSelect.set(position, true);

                } else {
                    count--;
                    list_items.remove(contNames.get(position));
                    contSelect.set(position, false);
                }
                // For example, checking two rows and then unchecking one sets the title to "1
                // items selected".
                mode.setTitle(count + " items selected");
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // inflate menu, get the MenuInflater
                MenuInflater inflater = mode.getMenuInflater();
                // inflate menu resource
                inflater.inflate(R.menu.menu_context, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // not used
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Only the delete item is handled; any other item returns false and leaves the
                // mode open.
                if (item.getItemId() == R.id.delete) {
                    StringBuilder sb = new StringBuilder();
                    int contNum = 0;
                    // Each checked name has its phone collected, its local row deleted, and its
                    // index removed from all four lists so they stay aligned. The index is looked
                    // up again by name on every pass because earlier removals shift positions.
                    for (String name: list_items) {
                        String phone = dataBaseAdapter.getSinlgeEntry_E(name, "usern");
                        if (!phone.equals("NOT EXIST")) {
                            sb.append(phone);
                            sb.append(",");
                            contNum++;
                        }
                        dataBaseAdapter.deleteEntry("e", name);
                        int position = contNames.indexOf(name);
                        contNames.remove(position);
                        contEmergencies.remove(position);
                        contImages.remove(position);
                        contSelect.remove(position);
                    }
                    // The trailing comma is trimmed: phones a and b build "a,b," and are sent as
                    // "a,b". When no phone was found, no request is made.
                    String cont = sb.toString();
                    if (contNum > 0) {
                        if (cont.charAt(cont.length()-1) == ',') {
                            cont= cont.substring(0, cont.length()-1);
                        }
                        try {
                            // Parameters u (the owner) and ps (the comma-joined phones) go to
                            // cdelete.php. DelectContact ignores the reply, so the local delete
                            // stands whether or not the server succeeds.
                            String tempParams = URLEncoder.encode("u", "UTF-8")+ "=" + URLEncoder.encode(username, "UTF-8")
                                    + "&" + URLEncoder.encode("ps", "UTF-8")+ "=" + URLEncoder.encode(cont, "UTF-8");
                            String url = getApplicationContext().getResources().getString(R.string.url)+"cdelete.php?" + tempParams;
                            new DelectContact().execute(url);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // When no rows are left, is_GropuList_Empty switches to the empty layout;
                    // otherwise the adapter is set again to redraw the list.
                    if (!is_GropuList_Empty()) {
                        ListViewRefresh();
                    }
                    // count still holds the number of checked rows here because it is reset only
                    // on the next lines.
                    Toast.makeText(getApplicationContext(), count + " Items removed", Toast.LENGTH_SHORT).show();
                    list_items.clear();
                    count = 0;
                    // finish() leads to onDestroyActionMode, which clears the selection state
                    // again.
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs both after a delete and when the mode is cancelled. It clears the selection
                // and every flag so that no row stays drawn as selected.
                count = 0;
                // Clears list_items so that the next action mode starts with no names carried
                // over.
                list_items.clear();

                for (int Counter = 0; Counter < contSelect.size(); Counter++) {
                    if (contSelect.get(Counter)) {
                        contSelect.set(Counter, false);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.contact_contacts_menu:
                // Reloads every row from the local table, which also clears any filter applied
                // through filter_menu.
                Cursor cursor = dataBaseAdapter.getEntry_E();
                LoadContactList(cursor);
                return true;
            case R.id.contact_help_menu:
                // The first press shows the overlay and slides its content in; the second press
                // slides it out and hides the layout 500 ms later, so the out animation can run
                // before the view disappears.
                if (!helpShow) {
                    layoutHelp.setVisibility(View.VISIBLE);
                    layoutHelpContent.startAnimation(animationIn);
                    helpShow = true;
                } else {
                    layoutHelpContent.startAnimation(animationOut);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layoutHelp.setVisibility(View.GONE);
                        }
                    }, 500);
                    helpShow = false;
                }
                return true;
            case R.id.contact_invite_menu:
               appShare();
                return true;

            case R.id.contact_refresh_menu:
                if (!Tools.checkConnectivity(getApplicationContext())) {
                    // Offline, only a warning dialog is shown and no request is made.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ContactsActivity.this)
                        .setTitle("No Internet Connection")
                        .setIcon(R.mipmap.ic_cloud_off)
                        .setMessage("We warned you that there is no connection to internet. " +
                                "Make sure Wi-Fi or cellular data is turned on an try again.");

                    dialog.setNeutralButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.create().show();

                } else {
                    // Send the contact list to the server to check the emergency avaialbles
                    String ps = getContactsInfo();
                    String url = getResources().getString(R.string.url) + "phones_contact.php?ps=" + ps;
                    // ContactoRefresh parses the reply, fills the contact_*_gral and
                    // contact_number_del arrays, and calls dbRefresh.
                    new ContactoRefresh(this).execute(url);

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database connection opened in onCreate.
        dataBaseAdapter.close();
    }

    /**
     * Takes a View, as a click handler does. It hides the help overlay in the same way as the
     * second press of the help menu item and marks it hidden.
     */
    public void lay_help_click(View view) {
        layoutHelpContent.startAnimation(animationOut);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutHelp.setVisibility(View.GONE);
            }
        }, 500);
        helpShow = false;
    }

    /**
     * The picker's result arrives in onActivityResult under PICK_CONTACT_REQUEST, which checks the
     * permission before calling renderContact.
     */
    public void addContact(View view) {
        // Launch the contacts list
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
    }


    /**
     * Builds the add dialog prefilled from the picked device contact. Saving checks the input and
     * the local table, then hands the work to ContactoConsulta, which inserts the row and
     * registers the contact with the server.
     */
    private void renderContact(Uri contactUri) {
        final Dialog dialog = new Dialog(ContactsActivity.this);
        dialog.setContentView(R.layout.dialog_addcontact);
        dialog.setTitle("Add Contact");
        final EditText editTextUserName = dialog.findViewById(R.id.addcontact_name);
        final EditText editTextPhone = dialog.findViewById(R.id.addphone);
        final ImageView addphoto = dialog.findViewById(R.id.addprofile_pic);
        Button btnSave = dialog.findViewById(R.id.addcontactBtn);
        multiSpinner = dialog.findViewById(R.id.espinner);
        String contactName = Tools.getName(getApplicationContext(), contactUri);
        String phone = Tools.getPhone(getApplicationContext(), contactUri);
        // The photo URI from Tools is kept as text: it is shown in the dialog now and later stored
        // as the contact's image.
        String uri = Tools.getPhoto(getApplicationContext(), contactUri).toString();
        // Set the picture
        addphoto.setImageURI(Uri.parse(uri));
        // Set Name
        editTextUserName.setText(contactName);
        // Set the phone
        editTextPhone.setText(phone);
        // Set the emergency
        try {
            // The spinner starts with "le" preselected, and the ids in unselect_elist are passed
            // as unavailable. Any exception during setup is swallowed, and the dialog still opens.
            multiSpinner.setItems(elist, idelist, new String[] {"le"}, "Select contact emergency", unselect_elist, new MultiSpinner.MultiSpinnerListener() {
                @Override
                public void onItemsSelected(boolean[] selected) {

                }
            });
        }
        catch (Exception e) {}

        btnSave.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String uphone;
                    String name = editTextUserName.getText().toString();
                    uphone = editTextPhone.getText().toString();
                    // The spinner's text for the chosen item is what gets stored locally and sent
                    // to the server as the emergency.
                    String emergency = multiSpinner.getSelectedItem().toString();
                    // validating the input
                    if (name.equals("")) {
                        editTextUserName.setError("User name is requiered!");
                        return;
                    }

                    // A phone shorter than 11 characters, formatting included, is rejected.
                    // Because return comes before dismiss, the dialog stays open so the user can
                    // correct it.
                    if (uphone.length() < 11) {
                        editTextPhone.setError("Invalid phone number!");
                        return;
                    }

                    // Verify if the name and the phone exist in the data base
                    String userExist = dataBaseAdapter.getSinlgeEntry_E(name, "usern");

                    if (userExist.equals("NOT EXIST")) {
                        String phoneExist = dataBaseAdapter.getSinlgeEntry_E(uphone.replaceAll("[^\\d]", ""), "phone");

                        if (phoneExist.equals("NOT EXIST")) {

                            // Check if the phone exist in the server.
                            String fv = uphone.replaceAll("[^\\d]", "");
                            String tempParams;
                            try {
                                // Asks consulta.php with f=phone and fv set to the digits.
                                // ContactoConsulta inserts the contact locally whatever the answer
                                // and sets its status from the reply.
                                tempParams = URLEncoder.encode("fv", "UTF-8")+ "=" + URLEncoder.encode(fv, "UTF-8");
                                tempParams += "&" + URLEncoder.encode("f", "UTF-8")+ "=" + URLEncoder.encode("phone", "UTF-8");
                                String url = getResources().getString(R.string.url) + "consulta.php?" + tempParams;
                                new ContactoConsulta(thisActivity, name, uphone, emergency, uri).execute(url);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Opss, incompenssible mistake...", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "This contact phone number exits", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "This contact name exits", Toast.LENGTH_LONG).show();
                    }
                    // The dialog closes after a duplicate message or after the request starts;
                    // only the two validation errors keep it open.
                    dialog.dismiss();
                }
            }
        );
        // show the new contact dialog
        dialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the READ_CONTACTS request is handled. If it is granted, the dialog opens for the
        // contactUri saved in onActivityResult; if it is denied, only a toast is shown.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We can query the contacts.
                renderContact(contactUri);
            } else {
                Toast.makeText(this, "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the shared contact dialog in update mode for the row at pos. It restores the saved
     * emergency selection and sends the new name, emergencies and unchecked types to cupdate.php
     * through ContactoUpdate, which changes the local row only when the server confirms.
     */
    private void updateContact(final String contact_Uname, final String phone, final int pos) {

        final Dialog dialog = new Dialog(ContactsActivity.this);
        dialog.setContentView(R.layout.dialog_addcontact);
        dialog.setTitle("Update Contact");
        final EditText editTextUserName = dialog.findViewById(R.id.addcontact_name);
        final EditText editTextPhone = dialog.findViewById(R.id.addphone);
        final ImageView addphoto = dialog.findViewById(R.id.addprofile_pic);
        Button btnSave = dialog.findViewById(R.id.addcontactBtn);
        multiSpinner = dialog.findViewById(R.id.espinner);
        btnSave.setText(R.string.btnSignIn_update);

        // Set Name
        editTextUserName.setText(contact_Uname);
        // Set the phone
        editTextPhone.setText(phone);
        // The phone cannot be edited because it identifies the contact: it is used for the
        // emergency lookup and sent as "cp" to the server.
        editTextPhone.setEnabled(false);
        // Set the picture
        addphoto.setImageURI(Uri.parse(contImages.get(pos)));
        // Reset for every dialog; only a spinner selection or a free new name can set it to true
        // before saving.
        canupdate = false;
        // Set the emergency
        String emg = dataBaseAdapter.getEmergenciesEntry_E(phone);
        String[] listID = null;
        if (!emg.equals("Select emergency")) {
            // Splitting on a bare comma keeps the space after each comma, so only the first item
            // is matched without a leading space; for example, "Lost, Accident" splits into "Lost"
            // and " Accident", giving le and ae.
            String[] emgItems = emg.trim().split(",");
            if (emgItems.length > 0) {
                listID = new String[emgItems.length];
                for (int i=0; i < emgItems.length; i++) {
                    int code;
                    switch (emgItems[i]) {
                        case "Lost":
                            code = 0;
                            break;
                        case " Rape":
                            code = 1;
                            break;
                        case " Accident":
                            code = 2;
                            break;
                        case " Burglary":
                            code = 3;
                            break;
                        case " Medical":
                            code = 4;
                            break;
                        default:
                            code = -1;
                    }
                    // Turns the code into a spinner id. A code of -1 matches no case and leaves
                    // that slot of listID null.
                    switch (code) {
                        case 0:
                            listID[i] = "le";
                            break;
                        case 1:
                            listID[i] = "re";
                            break;
                        case 2:
                            listID[i] = "ae";
                            break;
                        case 3:
                            listID[i] = "be";
                            break;
                        case 4:
                            listID[i] = "me";
                            break;
                    }
                }
            }
        }

        // Whenever the selection changes, this rebuilds unselect_eStr from the unchecked entries
        // and sets canupdate. For example, with five types and flags
        // {true,false,true,false,false}, it joins the elist names at indexes 1, 3 and 4.
        multiSpinner.setItems(this.elist, this.idelist, listID, "Select contact emergency", unselect_elist, new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {
                try {
                    unselect_eStr = "";
                    for (int i = 0; i < selected.length; i++) {
                        if (!selected[i]) {
                            unselect_eStr += elist.get(i) + ",";
                        }
                    }
                    if (unselect_eStr.endsWith(",")) {
                        unselect_eStr = unselect_eStr.substring(0, unselect_eStr.length()-1);
                    }
                    canupdate = true;
                } catch (Exception e) {}
            }
        });


        btnSave.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked before any validation. Offline, a warning dialog
                        // appears and the update dialog stays open.
                        if (!Tools.checkConnectivity(getApplicationContext())) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ContactsActivity.this)
                                    .setTitle("No Internet Connection")
                                    .setIcon(R.mipmap.ic_cloud_off)
                                    .setMessage("We warned you that there is no connection to internet. " +
                                            "Make sure Wi-Fi or cellular data is turned on an try again.");

                            dialog.setNeutralButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            dialog.create().show();
                            return;
                        }

                        String uphone;
                        String name = editTextUserName.getText().toString();
                        uphone = editTextPhone.getText().toString();
                        String uemergency = multiSpinner.getSelectedItem().toString();

                        // validating the input
                        if (name.equals("")) {
                            editTextUserName.setError("User name is requiered!");
                            return;
                        }

                        // Verify if the new name exist in the data base
                        if (!name.equals(contact_Uname)) {
                            String userExist = dataBaseAdapter.getSinlgeEntry_E(name, "usern");
                            canupdate = (userExist.equals("NOT EXIST")) ? true : false;
                        }
                        if (canupdate) {
                            String tempParams;
                            try {
                                // Sends un (owner), cp (phone), et (chosen emergency text) and uet
                                // (unchecked type names). ContactoUpdate writes locally only if
                                // the reply has update true.
                                tempParams = URLEncoder.encode("un", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8") + "&" + URLEncoder.encode("cp", "UTF-8") + "=" + URLEncoder.encode(uphone, "UTF-8") + "&" + URLEncoder.encode("et", "UTF-8") + "=" + URLEncoder.encode(uemergency, "UTF-8") + "&" + URLEncoder.encode("uet", "UTF-8") + "=" + URLEncoder.encode(unselect_eStr, "UTF-8");
                                String url = getResources().getString(R.string.url) + "cupdate.php?" + tempParams;
                                new ContactoUpdate(thisActivity, name, uphone, uemergency, pos).execute(url);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText (getApplicationContext(), "Opss, incompenssible mistake...", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "This contact name/phone exits", Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }
                }
        );
        // show the new contact dialog
        dialog.show();
    }

    /**
     * Replaces the row lists with the cursor's rows and appends a false flag for each one. An
     * empty cursor leaves the lists as they are. The cursor is closed in both cases, so callers
     * must not use it afterwards.
     */
    public void LoadContactList(Cursor cursor) {
        // Fill the contact lists from the cursor
        if (cursor.getCount() > 0) {
            setTitle("Contacts");

            contNames.clear();
            contEmergencies.clear();
            contImages.clear();

            while (cursor.moveToNext()) {
                // Columns are read by name. If a column is missing, getColumnIndex returns -1 and
                // the read fails.
                contNames.add(cursor.getString(cursor.getColumnIndex("CONTACTNAME")));
                contEmergencies.add(cursor.getString(cursor.getColumnIndex("EMERGENCY")));
                contImages.add(cursor.getString(cursor.getColumnIndex("IMAGE")));
                contSelect.add(false);
            }
        } else {
            setTitle("Contacts");
        }
        cursor.close();

        if (!is_GropuList_Empty()) {
            ListViewRefresh();
        }
    }

    /**
     * Like LoadContactList, but keeps only rows whose emergency text contains word. The test is a
     * regular expression "(.*)word(.*)"; for example, "Medical" matches "Lost, Medical".
     */
    public void LoadFilterContactList(Cursor cursor, String word) {
        if (cursor.getCount() > 0) {
            setTitle("Contacts");

            contNames.clear();
            contEmergencies.clear();
            contImages.clear();

            while (cursor.moveToNext()) {
                String emg = cursor.getString(cursor.getColumnIndex("EMERGENCY"));
                if (emg.matches("(.*)" + word + "(.*)")) {
                    contNames.add(cursor.getString(cursor.getColumnIndex("CONTACTNAME")));
                    contEmergencies.add(cursor.getString(cursor.getColumnIndex("EMERGENCY")));
                    contImages.add(cursor.getString(cursor.getColumnIndex("IMAGE")));
                    contSelect.add(false);
                }
            }
        } else {
            setTitle("Contacts");
        }
        cursor.close();
        if (!is_GropuList_Empty()) {
            ListViewRefresh();
        }
    }


    /**
     * Besides answering whether contNames is empty, it shows either the empty layout or the list
     * layout as a side effect.
     */
    public boolean is_GropuList_Empty() {
        if (contNames.size() == 0) {
            layoutEmpty.setVisibility(View.VISIBLE);
            layoutHas.setVisibility(View.GONE);
            return true;
        } else {
            layoutEmpty.setVisibility(View.GONE);
            layoutHas.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Setting the same adapter again makes the list redraw from the current row lists.
     */
    public void ListViewRefresh() {
        contList.setAdapter(adapter);
    }

    /**
     * Chooses rows by the title of the tapped popup item. "Contact" shows all rows, "Unavailable"
     * queries by status, and the five type names filter by emergency text. When a query has no
     * rows, a toast appears and both the list and the filter label stay as they were; any other
     * title does nothing.
     */
    public void filter_menu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.contact_filter_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CharSequence filter = item.getTitle();
                if (filter.equals("Contact")) {
                    Cursor cursor_contact = dataBaseAdapter.getEntry_E();
                    if (cursor_contact != null) {
                        if (cursor_contact.getCount() > 0) {
                            LoadContactList(cursor_contact);
                            filterContact.setText(filter);
                        } else {
                            Toast.makeText(getApplicationContext(), "No contact " + filter + " found", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (filter.equals("Unavailable")) {
                    Cursor cursor_status = dataBaseAdapter.getUnavailableEntry_E("Unavailable");
                    if (cursor_status != null) {
                        if (cursor_status.getCount() > 0) {
                            LoadContactList(cursor_status);
                                filterContact.setText(filter);
                        } else {
                            Toast.makeText(getApplicationContext(), "No contact " + filter + " found", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else if (filter.equals("Lost") || filter.equals("Rape") || filter.equals("Accident") || filter.equals("Burglary") || filter.equals("Medical")) {
                    Cursor cursor_filter = dataBaseAdapter.getEntry_E();
                    if (cursor_filter != null) {
                        if (cursor_filter.getCount() > 0) {
                            LoadFilterContactList(cursor_filter, filter.toString());
                            filterContact.setText(filter);
                        } else {
                            Toast.makeText(getApplicationContext(), "No contact " + filter + " found", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                return true;
            }
        });

        popup.show();
    }

    public void invite_friends(View view) {
        appShare();
    }

    /**
     * Downloads the server's view of the device's numbers. It expects JSON with "phonelist" (a
     * JSON array text, or the marker "Ningun registro") and "cant_del", the count of entries whose
     * status is "deleted".
     */
    private static class ContactoRefresh extends AsyncTask<String, Void, String> {
        private WeakReference<ContactsActivity> activityReference;

        ContactoRefresh(ContactsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                // On IOException the task returns a plain message instead of JSON. onPostExecute
                // then fails to parse it, logs the error, and only redraws the list.
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // onPostExecute display the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The task holds the activity only weakly and stops if the activity has already been
            // collected.
            ContactsActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }

            try {
                JSONObject jsonObject =  new JSONObject(result);
                if (!jsonObject.getString("phonelist").equals("Ningun registro")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("phonelist"));

                    int num_del = jsonObject.getInt("cant_del");
                    int k = 0, i;
                    activity.contact_number_del = new String[num_del];
                    // The arrays are sized from cant_del. For example, 5 entries with cant_del 2
                    // give a delete array of 2 and status and number arrays of 3, which the loop
                    // fills using two separate indexes, k and respSize.
                    activity.contact_status_gral = new String[jsonArray.length()-num_del];
                    activity.contact_number_gral = new String[jsonArray.length()-num_del];
                    int respSize = 0;
                    for (i=0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        if (object.getString("status").equals("deleted")) {
                            activity.contact_number_del[k] = object.getString("number");
                            k++;
                        } else {
                            activity.contact_number_gral[respSize] = object.getString("number");
                            activity.contact_status_gral[respSize] = object.getString("status");
                            respSize++;
                        }

                    }

                    // Runs only when the server returned a list; the marker text skips the local
                    // reconciliation.
                    activity.dbRefresh();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!activity.is_GropuList_Empty()) {
                activity.ListViewRefresh();
            }
        }
    }

    /**
     * Sends the edit to the server and, if the reply has update true, saves the new name and
     * emergency locally and updates the row at pos in memory.
     */
    private static class ContactoUpdate extends AsyncTask<String, Void, String> {
        private WeakReference<ContactsActivity> activityReference;

        String contName, contPhone, contEmergency;
        int pos;

        ContactoUpdate(ContactsActivity context, String name, String phone, String emergency, int position) {
            activityReference = new WeakReference<>(context);
            contName = name;
            contPhone = phone;
            contEmergency = emergency;
            pos = position;
        }

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // onPostExecute display the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            ContactsActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean update = jsonObject.getBoolean("update");
                if (update) {
                    // Only a return value of 1 from the local update changes the in-memory row and
                    // shows the success toast.
                    int de1 = activity.dataBaseAdapter.updateEntry_E(contName, contPhone, contEmergency);
                    if (de1 == 1) {
                        Toast.makeText(activity.getApplicationContext(), "The contact has been updated", Toast.LENGTH_LONG).show();
                        activity.contNames.set(pos, contName);
                        activity.contEmergencies.set(pos, contEmergency);
                        activity.ListViewRefresh();
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Sorry, there is some problem with the server, please try again.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The list redraws even when the reply could not be parsed, so the screen matches the
            // row lists either way.
            if (!activity.is_GropuList_Empty()) {
                activity.ListViewRefresh();
            }
        }
    }

    /**
     * Asks the server whether the new contact's phone is known. It then stores the contact locally
     * with status "Available" or "Unavailable" and appends it to the row lists.
     */
    private static class ContactoConsulta extends AsyncTask<String, Void, String> {
        private WeakReference<ContactsActivity> activityReference;
        String contName, contPhone, contEmergency, contStatus, contImage;
        ContactoConsulta(ContactsActivity activity, String name, String phone, String emergency, String image) {
            activityReference = new WeakReference<>(activity);
            contName = name;
            contPhone = phone;
            contEmergency = emergency;
            contImage = image;
        }

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // onPostExecute display the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            ContactsActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // 0. Extract json object result
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean contCheck = jsonObject.getBoolean("result");
                // When the reply has result true, the status is "Available" and the contact is
                // also registered with the server through saveContact. A false result, or a reply
                // that is not JSON, gives "Unavailable".
                if (contCheck) {
                    contStatus = "Available";
                    String fv = contPhone.replaceAll("[^\\d]", "");
                    try {
                        activity.saveContact(activity.username, fv, contEmergency);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activity.getApplicationContext(), "Contact add successfully", Toast.LENGTH_LONG).show();
                } else {
                    contStatus = "Unavailable";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                contStatus = "Unavailable";
            }
            // The phone is stored as digits only, the same form renderContact used for the
            // duplicate check. The four lists are appended together so they stay aligned.
            activity.dataBaseAdapter.insertEntry_E(contPhone.replaceAll("[^\\d]", ""), contName, contEmergency, contStatus, contImage);
            activity.contNames.add(contName);
            activity.contEmergencies.add(contEmergency);
            activity.contImages.add(contImage);
            activity.contSelect.add(false);
            if (!activity.is_GropuList_Empty()) {
                activity.ListViewRefresh();
            }
        }
    }


    public void photoscreen(View view) {
        // Opens PhotoFullScreenActivity without passing any data.
        Intent i = new Intent(this, PhotoFullScreenActivity.class);
        startActivity(i);
    }


    public void changePhoto(View view) {
        // Comparing with == works here because the tapped entry is one of these same literal
        // strings; any exception in the chosen action is shown as a toast.
        final CharSequence[] options = {"Take photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(ContactsActivity.this);
        builder.setTitle("Profile photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    // Opciones para editar la foto de perfil
                    if (options[item] == "Take photo") {
                        openCamera();
                    } else if (options[item] == "Choose from Gallery") {
                        openGallery();
                    } else if (options[item] == "Cancel") {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    // Open Camera -> View temporal picture
    private void openCamera() {
        // The camera writes to a fixed temporary file inside the profile media folder on external
        // storage. The result of mkdirs is ignored, and the exists check below decides whether to
        // continue.
        File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.MEDIA_PROFILE_DIRECTORY));
        file.mkdirs();

        String path = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.MEDIA_PROFILE_DIRECTORY) + File.separator + getString(R.string.TEMPORAL_PICTURE_NAME);
        File newFile = new File(path);

        // The camera flow needs the picture folder to exist. The temporary picture file's URI is
        // passed as EXTRA_OUTPUT so the camera writes to that path.
        if (!file.exists()) {
            Toast.makeText(this, "Sorry, the app can't reach the foto.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The result arrives in onActivityResult under PHOTO_CODE, which reads the picture back
        // from the same fixed path.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = Uri.fromFile(newFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, PHOTO_CODE);

    }

    // Open gallery to choose a photo
    private void openGallery() {
        // Continues only when Tools reports external storage as writable, because the chosen image
        // is later copied into the profile folder.
        if (Tools.isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.MEDIA_PROFILE_DIRECTORY));
            file.mkdirs();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // The chooser returns under SELECT_PICTURE with the picked image's URI in the result
            // data.
            startActivityForResult(Intent.createChooser(intent, "Select image"), SELECT_PICTURE);
        } else {
            Toast.makeText(this, "The external storage is unavailable to read and/or write", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Handles three request codes: the camera photo, the gallery image, and the picked device
        // contact. Every branch acts only on RESULT_OK.
        switch (requestCode) {
            case PHOTO_CODE:
                if (resultCode == RESULT_OK) {
                    // Show the temporal photo taken by the camera
                    photodir = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.MEDIA_PROFILE_DIRECTORY) + File.separator + getString(R.string.TEMPORAL_PICTURE_NAME);
                    Tools.decodeBitmap(photodir, profileImageVw);
                }
                break;
            case SELECT_PICTURE:
                if (resultCode == RESULT_OK) {
                    Uri outputFileUri = data.getData();
                    // The picked image is copied to the same temporary path. If the copy throws,
                    // the branch stops before the image view and "pphoto" are updated.
                    photodir = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.MEDIA_PROFILE_DIRECTORY) + File.separator + getString(R.string.TEMPORAL_PICTURE_NAME);
                    File file = new File(photodir);
                    try {
                        file.createNewFile();
                        Tools.copyFile(new File(Tools.getRealPathFromURI(data.getData(), getApplicationContext())), file, getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    profileImageVw.setImageURI(outputFileUri);
                    SharedPreferences preferences = getSharedPreferences("UserPreference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pphoto", photodir);
                    // Storing the path under "pphoto" makes onCreate show this photo the next time
                    // the screen opens.
                    editor.commit();
                }
                break;
            case PICK_CONTACT_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The URI is saved in the field so onRequestPermissionsResult can still open
                    // the dialog after a permission prompt.
                    contactUri = data.getData();
                    // From Android M on, READ_CONTACTS must be granted at run time before
                    // renderContact reads the contact's name, phone and photo; older versions open
                    // the dialog directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Android M Permission check
                        if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                    PERMISSIONS_REQUEST_READ_CONTACTS);
                        } else {

                            // open the new contact dialog
                            renderContact(contactUri);

                        }
                    } else {

                        // open the new contact dialog
                        renderContact(contactUri);

                    }



                }
        }
    }


    /**
     * Registers a contact with the server by sending un (owner), cp (phone digits) and et
     * (emergency text) to cregistro.php through an UploadContact task. Only encoding can throw,
     * and ContactoConsulta catches that.
     */
    private void saveContact(String u, String uc, String emergency) throws UnsupportedEncodingException {
        String tempParams = URLEncoder.encode("un", "UTF-8") + "=" + URLEncoder.encode(u, "UTF-8")
                + "&" + URLEncoder.encode("cp", "UTF-8") + "=" + URLEncoder.encode(uc, "UTF-8")
                + "&" + URLEncoder.encode("et", "UTF-8") + "=" + URLEncoder.encode(emergency, "UTF-8");
        UploadContact task = new UploadContact(getApplicationContext());
        task.execute(new String[] { getResources().getString(R.string.url) + "cregistro.php?" + tempParams});
    }

    /**
     * Reads the device's mobile numbers and returns them as digits joined by commas. As it goes,
     * it fills contactNumbers, contactNames and contactPhotos at the same index for dbRefresh;
     * these lists are only ever added to.
     */
    private String getContactsInfo() {
        String txtPhone = "", contactNumberi, contactNamei, contactPi;
        StringBuilder sb = new StringBuilder();

        ContentResolver cr = getContentResolver();
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

        // In ContactsContract, data2 is the phone type column, so only rows whose type is
        // TYPE_MOBILE are returned.
        String WHERE = "data2" + "= "
                + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                WHERE,
                null, null);
        int phoneNameColumn = 0;
        int phoneNumberColumn = 0;
        int phoneIDColumn = 0;

        if (pCur != null) {
            phoneNameColumn = pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            phoneNumberColumn = pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneIDColumn = pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        }

        if (pCur != null) {
            while (pCur.moveToNext()) {
                // Every character that is not a digit is removed, so numbers reach the server in
                // the same digits-only form used by the local table.
                contactNumberi = pCur.getString(phoneNumberColumn).replaceAll("[^\\d]", "");
                sb.append(contactNumberi);
                sb.append(",");
                contactNumbers.add(contactNumberi);
                contactNamei = pCur.getString(phoneNameColumn);
                contactNames.add(contactNamei);

                long contactId = pCur.getLong(phoneIDColumn);
                // The photo URI is built from the contact id and the Photo sub-directory and
                // stored as text for the image column.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                contactPi = photoUri.toString();
                contactPhotos.add(contactPi);
            }
            txtPhone = sb.toString();
        }
        // The trailing comma is trimmed, and an empty result stays empty; for example, "1,2,"
        // becomes "1,2".
        if (!txtPhone.isEmpty() && txtPhone.charAt(txtPhone.length()-1) == ',') {
            txtPhone = txtPhone.substring(0, txtPhone.length()-1);
        }

        if (pCur != null) {
            pCur.close();
        }

        return txtPhone;
    }

    /**
     * Brings the local table in line with the last ContactoRefresh reply. It deletes the numbers
     * marked deleted, updates the status of known numbers, inserts unknown numbers using the
     * device entry at the matching index, and finally reloads the list.
     */
    private void dbRefresh() {
        // 1. Delete the contact -> Si la bsae de datos del servidor cont tiene el status-> deleted -> borrar del local
        dataBaseAdapter.deleteContacts(contact_number_del);

        // 2. Update or insert
        contNames.clear();
        contEmergencies.clear();
        contImages.clear();
        contSelect.clear();

        for (int i=0; i < contact_number_gral.length; i++) {
            //  2.1 If the phone exists -> update the status
            boolean ps = dataBaseAdapter.phoneExists(contact_number_gral[i]);
            if (ps) {
                dataBaseAdapter.updatebyPhone(contact_number_gral[i], contact_status_gral[i]);
            } else {
                //   2.3 Insert new contact in the db local
                int pos = contactNumbers.indexOf(contact_number_gral[i]);
                dataBaseAdapter.insertEntry_E(contact_number_gral[i], contactNames.get(pos), "Select emergency", contact_status_gral[i], contactPhotos.get(pos));
            }
        }
        // 3. The list shows the table
        LoadContactList(dataBaseAdapter.getEntry_E());
    }

    /**
     * Opens the system share chooser with a fixed subject and text. Any exception is swallowed, so
     * a failure shows nothing to the user.
     */
    private void appShare() {
        try {
            Intent sendIntent = new Intent();
            String sTitle = "I loved this app!!!";
            String sBody = "This app PAS has been usesful for me. Get it from https://play.google.com/store/apps/details?id=com.solrovio.app1 or go to www.pasapp.example and download it";
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,sTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, sBody);
            startActivity(Intent.createChooser(sendIntent, "Share with friends"));
        } catch(Exception e) {

        }
    }


    /**
     * Sends the delete request in the background. The reply is read but not used, and the task
     * keeps no reference to the activity.
     */
    private static class DelectContact extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return Tools.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Takes a View, as a click handler does, and has an empty body.
     */
    public void lay_help_contect_clik(View view) {
    }
}
