/*
 * Exercises the emergency-contacts screen: adding contacts picked from the phone book, editing and
 * deleting them, refreshing them against the server, and the filter, help, invite and photo
 * actions. PhoneBook is registered as the contacts provider, so the pick result and the refresh
 * read rows the test controls. open() wires it up and signs in before the screen starts, and
 * pick() and choose() drive the add dialog the way a user would. Results are read from the list's
 * adapter rows through rows(), from the EMERGENCYCONTACTS table through db and status(), and from
 * the server object's per-user map of phone to emergencies.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovio.app1.contactPackage.ContactsActivity;
import com.solrovio.app1.contactPackage.PhotoFullScreenActivity;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.toolsPackage.MultiSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 9: emergency contacts, against the stand-in server and the phone's phone book. */
public class ContactsTest extends AppTest {

    /** The phone's phone book (the host's contacts provider): contact id, name, mobile number; its phone rows have ids of their own. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so it outlives each test instance; open() clears it before the provider is
         * registered. Each row is contact id, name, and phone as typed.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, which must be non-null because its length
            // sizes every row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // With selection args, the first one is taken as a contact id and only that row
                // matches; with none, every row is returned.
                if (args != null && !args[0].equals(row[0])) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // display_name gives the name and data1 the phone. _id on the phone URI is 10
                    // followed by the contact id, so contact 4's phone row is 104. Any other
                    // column, including _id on other URIs, gives the contact id.
                    values[i] = projection[i].equals("display_name") ? row[1] : projection[i].equals("data1") ? row[2]
                            : projection[i].equals("_id") && uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "10" + row[0] : row[0];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * The provider answers only queries; type lookups and writes do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Both fields are set by open(), which each test calls first, and are used by every helper.
     */
    private ContactsActivity contacts;
    private MyDataBaseAdapter db;

    private void open(String plan) {
        // The phone book, provider registration and permission are set up before sign-in and
        // before the contacts screen opens from the main menu, so the screen finds them from its
        // first read.
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        signedIn("ann", "1", "5550100", "active", plan);
        db = new MyDataBaseAdapter(app).open();
        contacts = fromMainMenu(R.id.main_contacts_menu, ContactsActivity.class);
    }

    /** Adds the phone-book contact through the add dialog, choosing the emergencies at these positions. */
    private Dialog pick(String id, String name, String phone) {
        // Adds the contact to the phone book, starts the add flow, checks that it asked for a
        // pick, and answers with that contact's URI; the dialog opened by the result is returned.
        PhoneBook.rows.add(new String[]{id, name, phone});
        contacts.addContact(null);
        Intent picker = shadowOf(contacts).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(contacts).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id))));
        return ShadowDialog.getLatestDialog();
    }

    private void choose(Dialog dialog, int... positions) {
        // Opens the emergency list and ticks each position in turn, adding to whatever is already
        // selected. Positions are Lost 0, Rape 1, Accident 2, Burglary 3, Medical 4, as the
        // all-ticked case shows, so choose(dialog, 1) on a new contact gives Lost, Rape.
        MultiSpinner spinner = dialog.findViewById(R.id.espinner);
        spinner.performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        for (int position : positions) {
            spinner.onClick(choice, position, true);
        }
        // Cancelling closes the list; the selection ticked so far stays on the spinner.
        choice.cancel();
        idle();
    }

    /**
     * Each row reads as name: emergencies, so a whole list is compared as one string.
     */
    private List<String> rows() {
        ListView list = contacts.findViewById(R.id.listVw);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.dcontact_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.emergencies_item)).getText());
        }
        return rows;
    }

    @Test
    public void aContactAddedFromThePhoneBookIsListedWithItsEmergencies() {
        open("gold");
        // The second user is registered with this phone, so the contact is found on the server.
        otherUser("bob", "15550111222");
        // The typed number is stored as digits only, 15550111222, which is how the status and
        // server checks look it up.
        Dialog dialog = pick("1", "Bob", "+1 555 011 1222");
        assertEquals("Bob", ((EditText) dialog.findViewById(R.id.addcontact_name)).getText().toString());
        choose(dialog, 1);
        dialog.findViewById(R.id.addcontactBtn).performClick();
        idle();

        // Lost comes ticked and position 1 adds Rape; the contact is Available because that phone
        // belongs to a user on the server.
        assertEquals("[Bob: Lost, Rape]", rows().toString());
        assertEquals("Available", status("15550111222"));
        assertEquals("Lost, Rape", server.contacts.get("ann").get("15550111222"));
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.layoutTieneContact).getVisibility());

        // A second contact added without choosing keeps Lost alone and, with no user on its
        // number, is Unavailable; rows keep the order in which they were added.
        Dialog other = pick("2", "Carl", "+44 7700 900 333");
        other.findViewById(R.id.addcontactBtn).performClick();
        idle();
        assertEquals("[Bob: Lost, Rape, Carl: Lost]", rows().toString());
        assertEquals("Unavailable", status("447700900333"));
    }

    private String status(String phone) {
        // Reads the STATUS of the row with this phone; the row must exist, since the cursor is
        // read after moveToFirst without a check.
        Cursor c = db.db.rawQuery("select STATUS from EMERGENCYCONTACTS where PHONE=?", new String[]{phone});
        c.moveToFirst();
        String status = c.getString(0);
        c.close();
        return status;
    }

    @Test
    public void theAddDialogChecksItsFieldsAndRefusesWhatIsStored() {
        open("silver");
        // A silver account with no contacts first shows the empty layout; the stored row then
        // makes its name and phone taken.
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.layoutVacioContact).getVisibility());
        db.insertEntry_E("15550111222", "Bob", "Lost", "Available", "");

        // An empty name sets an error on the name field, and nothing is saved.
        Dialog dialog = pick("1", "", "+1 555 011 1222");
        dialog.findViewById(R.id.addcontactBtn).performClick();
        assertNotNull(((EditText) dialog.findViewById(R.id.addcontact_name)).getError());

        // 555 0111 is refused with an error on the phone field.
        dialog = pick("2", "Carl", "555 0111");
        dialog.findViewById(R.id.addcontactBtn).performClick();
        assertNotNull(((EditText) dialog.findViewById(R.id.addphone)).getError());

        // A name already stored is refused with a toast.
        dialog = pick("3", "Bob", "+44 7700 900 333");
        dialog.findViewById(R.id.addcontactBtn).performClick();
        assertEquals("This contact name exits", ShadowToast.getTextOfLatestToast());

        // Punctuation is stripped before comparing, so this number matches the stored 15550111222
        // and is refused; the stored row keeps its name.
        dialog = pick("5", "Robert", "+1 (555) 011-1222");
        dialog.findViewById(R.id.addcontactBtn).performClick();
        assertEquals("This contact phone number exits", ShadowToast.getTextOfLatestToast());
        assertEquals("Bob", db.getSinlgeEntry_E("15550111222", "phone"));

        // burglary and medical can't be chosen on silver
        dialog = pick("4", "Dan", "+44 7700 900 444");
        // On silver, positions 3 and 4 are refused and only 2 is added, leaving Lost, Accident.
        choose(dialog, 3, 4, 2);
        assertEquals("Lost, Accident", ((MultiSpinner) dialog.findViewById(R.id.espinner)).getSelectedItem().toString());
        idle();
        // None of the refused or unconfirmed dialogs reached the server.
        assertTrue(server.contacts.isEmpty());
    }

    @Test
    public void aTappedRowIsEditedWithItsEmergenciesChecked() {
        open("gold");
        otherUser("bob", "15550111222");
        db.insertEntry_E("15550111222", "Bob", "Lost, Medical", "Available", "");
        // The list is loaded straight from the table, then tapping row 0 opens the edit dialog.
        contacts.LoadContactList(db.getEntry_E());
        ListView list = contacts.findViewById(R.id.listVw);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        MultiSpinner spinner = dialog.findViewById(R.id.espinner);
        // The edit dialog ticks the stored emergencies when it opens.
        assertEquals("Lost, Medical", spinner.getSelectedItem().toString());
        choose(dialog, 1);
        dialog.findViewById(R.id.addcontactBtn).performClick();
        idle();

        // Adding Rape gives Lost, Rape, Medical: the text follows the list's order, not the order
        // of ticking, and is saved both locally and on the server.
        assertEquals("[Bob: Lost, Rape, Medical]", rows().toString());
        assertEquals("Lost, Rape, Medical", db.getEmergency("15550111222"));
        assertEquals("Lost, Rape, Medical", server.contacts.get("ann").get("15550111222"));

        // a name another row holds is not taken, in the table or the list
        db.insertEntry_E("447700900333", "Carl", "Rape", "Unavailable", "");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addcontact_name)).setText("Carl");
        dialog.findViewById(R.id.addcontactBtn).performClick();
        assertEquals("This contact name/phone exits", ShadowToast.getTextOfLatestToast());
        assertEquals("[Bob: Lost, Rape, Medical]", rows().toString());

        // every emergency ticked
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        // Ticking Accident and Burglary on top of the three already selected gives all five.
        choose(dialog, 2, 3);
        dialog.findViewById(R.id.addcontactBtn).performClick();
        idle();
        assertEquals("[Bob: Lost, Rape, Accident, Burglary, Medical]", rows().toString());
    }

    @Test
    public void selectedRowsAreDeletedHereAndOnTheServer() throws Exception {
        open("gold");
        otherUser("bob", "15550111222");
        // Server and table both hold the first two contacts, so their removal can be checked on
        // each side.
        server.contacts.put("ann", new java.util.HashMap<>(Map.of("15550111222", "Lost", "447700900333", "Rape")));
        db.insertEntry_E("15550111222", "Bob", "Lost", "Available", "");
        db.insertEntry_E("447700900333", "Carl", "Rape", "Unavailable", "");
        db.insertEntry_E("447700900444", "Dan", "Medical", "Unavailable", "");
        contacts.LoadContactList(db.getEntry_E());
        ListView list = contacts.findViewById(R.id.listVw);
        // a row checked and then let go is kept
        list.setItemChecked(2, true);
        mode(list).finish();
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Deleting removes rows 0 and 1 from the table, where getEmergency then reports NOT EXIST,
        // and from the user's server map; row 2 stays.
        mode(list).getMenu().performIdentifierAction(R.id.delete, 0);
        idle();

        assertEquals("[Dan: Medical]", rows().toString());
        assertEquals("NOT EXIST", db.getEmergency("15550111222"));
        assertEquals("NOT EXIST", db.getEmergency("447700900333"));
        assertTrue(server.contacts.get("ann").isEmpty());
    }

    @Test
    public void refreshAddsNewUsersUpdatesStatusesAndRemovesDeletedAccounts() {
        open("gold");
        // Stored statuses are the opposite of what the server will report, and the fourth contact
        // exists neither in the phone book nor on the server.
        db.insertEntry_E("15550111222", "Bob", "Lost", "Unavailable", "");
        db.insertEntry_E("447700900333", "Carl", "Rape", "Available", "");
        db.insertEntry_E("447700900444", "Dan", "Medical", "Available", "");
        db.insertEntry_E("447700900666", "Fay", "Rape", "Unavailable", "");
        otherUser("bob", "15550111222");
        otherUser("carl", "447700900333");
        otherUser("dan", "447700900444");
        otherUser("eve", "15550111555");
        // Marking these two accounts deleted makes refresh drop their contacts even though they
        // stay in the phone book.
        server.users.get("carl").status = "deleted";
        server.users.get("dan").status = "deleted";
        PhoneBook.rows.add(new String[]{"1", "Bob", "+1 555 011 1222"});
        PhoneBook.rows.add(new String[]{"2", "Carl", "+44 7700 900 333"});
        PhoneBook.rows.add(new String[]{"3", "Dan", "+44 7700 900 444"});
        PhoneBook.rows.add(new String[]{"4", "Eve", "+1 555 011 1555"});

        // Refresh marks the first contact Available, keeps the one found nowhere else, and drops
        // the two deleted accounts. It also adds the phone-book entry with a registered number,
        // with no emergency chosen and the contact's photo URI as its image.
        shadowOf(contacts).clickMenuItem(R.id.contact_refresh_menu);
        idle();

        assertEquals("[Bob: Lost, Fay: Rape, Eve: Select emergency]", rows().toString());
        assertEquals("Available", status("15550111222"));
        assertEquals("Available", status("15550111555"));
        assertEquals("content://com.android.contacts/contacts/4/photo", db.getImage("15550111555"));
        assertEquals("NOT EXIST", db.getEmergency("447700900333"));
        assertEquals("NOT EXIST", db.getEmergency("447700900444"));

        // Dan comes back with a new account and is added again; Carl leaves the phone book
        otherUser("dan2", "447700900444");
        // With a new account on the third contact's number and two entries gone from the phone
        // book, that contact is added again with Medical and then survives a second refresh.
        PhoneBook.rows.removeIf(row -> row[0].equals("2") || row[0].equals("3"));
        Dialog dialog = pick("3", "Dan", "+44 7700 900 444");
        choose(dialog, 4);
        dialog.findViewById(R.id.addcontactBtn).performClick();
        idle();
        shadowOf(contacts).clickMenuItem(R.id.contact_refresh_menu);
        idle();
        assertEquals("[Bob: Lost, Fay: Rape, Eve: Select emergency, Dan: Lost, Medical]", rows().toString());
    }

    @Test
    public void filterHelpInvitePhotoAndFullScreen() throws Exception {
        open("gold");
        db.insertEntry_E("15550111222", "Bob", "Lost, Rape", "Available", "");
        db.insertEntry_E("447700900333", "Carl", "Medical", "Unavailable", "");
        // Filtering on Rape keeps rows whose emergencies contain it, and the status query lists
        // only Unavailable rows.
        contacts.LoadFilterContactList(db.getEntry_E(), "Rape");
        assertEquals("[Bob: Lost, Rape]", rows().toString());
        contacts.LoadContactList(db.getUnavailableEntry_E("Unavailable"));
        assertEquals("[Carl: Medical]", rows().toString());

        shadowOf(contacts).clickMenuItem(R.id.contact_help_menu);
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.layoutHelp).getVisibility());

        // Inviting opens a chooser that wraps an ACTION_SEND intent.
        contacts.invite_friends(null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File picked = picture("picked.png");
        // External storage must read as mounted before the photo dialog is opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 0 of the photo dialog starts the camera. Item 1 starts a pick whose result, a file
        // URI here, is copied to the temporary picture; its path is stored in pphoto, with the
        // same length as the source.
        contacts.changePhoto(null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(contacts).getNextStartedActivityForResult().intent.getAction());
        contacts.changePhoto(null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(contacts).getNextStartedActivityForResult().intent;
        shadowOf(contacts).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String photo = prefs.getString("pphoto", "");
        assertTrue(photo.endsWith(app.getString(R.string.TEMPORAL_PICTURE_NAME)));
        assertEquals(picked.length(), new File(photo).length());

        // Showing the photo opens the full-screen activity while the contacts screen stays open.
        contacts.photoscreen(null);
        next(PhotoFullScreenActivity.class);
        assertFalse(contacts.isFinishing());
    }
}
