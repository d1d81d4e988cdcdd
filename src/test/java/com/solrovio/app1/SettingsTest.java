/*
 * Checks, through Robolectric, the settings screen and the screens reached from it: profile
 * editing, account deletion, chat font size and chat clearing, and notification sounds. Most tests
 * start from a signed-in active gold user and move on by clicking list rows by position, so they
 * depend on the order in which each screen fills its list. Dialog buttons and rows are clicked
 * through the latest dialog. idle runs server calls before the server records and prefs are
 * checked. The chat and notification tests build their activities directly, without signing in.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.registerPackage.RegisterActivity;
import com.solrovio.app1.settingsPackage.AccountSttngActivity;
import com.solrovio.app1.settingsPackage.ChatSttngActivity;
import com.solrovio.app1.settingsPackage.EditProfile;
import com.solrovio.app1.settingsPackage.NotificationSttngActivity;
import com.solrovio.app1.settingsPackage.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 15: settings, account, chat settings and notification settings. */
public class SettingsTest extends AppTest {

    private SettingsActivity openSettings() {
        signedIn("ann", "1", "5550100", "active", "gold");
        return fromMainMenu(R.id.main_settings_menu, SettingsActivity.class);
    }

    private static void clickEntry(Activity activity, int listId, int position) {
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
    }

    /**
     * Casts the latest dialog to the androidx AlertDialog, so a dialog of another type throws
     * ClassCastException.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsShowTheProfileAndOpenTheirEntries() {
        SettingsActivity settings = openSettings();
        assertEquals("Ann Lee", ((TextView) settings.findViewById(R.id.name_sttng)).getText().toString());
        assertEquals("5550100", ((TextView) settings.findViewById(R.id.cell_sttng)).getText().toString());
        // Rows 0, 1 and 2 open the account, chat and notification screens. Row 4 opens the privacy
        // page under the url1 string with ACTION_VIEW. Row 3 is the plan dialog tested elsewhere.
        clickEntry(settings, R.id.listVw_settings, 0);
        next(AccountSttngActivity.class);
        clickEntry(settings, R.id.listVw_settings, 1);
        next(ChatSttngActivity.class);
        clickEntry(settings, R.id.listVw_settings, 2);
        next(NotificationSttngActivity.class);
        clickEntry(settings, R.id.listVw_settings, 4);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.url1) + "privacy_policy.html", privacy.getDataString());
    }

    private EditProfile openEditProfile() {
        clickEntry(openSettings(), R.id.listVw_settings, 0);
        AccountSttngActivity account = next(AccountSttngActivity.class);
        clickEntry(account, R.id.listVw_account, 0);
        return next(EditProfile.class);
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void anEditedProfileIsSavedOnTheServerAndStored() throws Exception {
        EditProfile edit = openEditProfile();
        assertEquals("ann", ((EditText) edit.findViewById(R.id.idusername_edit)).getText().toString());
        text(edit, R.id.idname_edit, "Anne");
        // The dash is dropped in the stored phone ("5550199"), and the server gets the country
        // code in front ("15550199"). After saving, the screen returns to the account screen.
        text(edit, R.id.idphonenumber_edit, "555-0199");
        edit.OnUpdate(null);
        idle();

        assertEquals("Anne", server.users.get("ann").name);
        assertEquals("15550199", server.users.get("ann").phone);
        assertEquals("Anne", prefs.getString("pname", ""));
        assertEquals("5550199", prefs.getString("pphone", ""));
        next(AccountSttngActivity.class);

        // The storage state is set to mounted before setPhoto, and row 0 of its dialog starts
        // ACTION_IMAGE_CAPTURE for a result.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        edit.setPhoto(null);
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theEditChecksAndTheServersRefusal() throws Exception {
        otherUser("bob", "15550111");
        EditProfile edit = openEditProfile();
        // A bad email, a short address and country code "999" are each refused locally. After idle
        // the server's last name is still "Lee", so nothing was sent.
        text(edit, R.id.idemail_edit, "ann-at-mail");
        edit.OnUpdate(null);
        text(edit, R.id.idemail_edit, "ann@mail.example");
        text(edit, R.id.idaddress_edit, "short");
        edit.OnUpdate(null);
        assertNotNull(((EditText) edit.findViewById(R.id.idaddress_edit)).getError());
        text(edit, R.id.idaddress_edit, "12 Long Street, Springfield");
        text(edit, R.id.countrycode_edit, "999");
        edit.OnUpdate(null);
        assertNotNull(((EditText) edit.findViewById(R.id.countrycode_edit)).getError());
        idle();
        assertEquals("Lee", server.users.get("ann").lastName);

        text(edit, R.id.countrycode_edit, "1");
        // Taking Bob's nick gets the server's refusal as a toast, and the stored nick stays "ann".
        text(edit, R.id.idusername_edit, "bob");
        edit.OnUpdate(null);
        idle();
        assertEquals("The nick bob is already taken.", ShadowToast.getTextOfLatestToast());
        assertEquals("ann", prefs.getString("puser", ""));
    }

    @Test
    public void aDeletedAccountStartsTheAppAgainAtRegistration() {
        clickEntry(openSettings(), R.id.listVw_settings, 0);
        AccountSttngActivity account = next(AccountSttngActivity.class);
        // An emergency contact is stored so the local cleanup on deletion can be checked.
        new MyDataBaseAdapter(app).open().insertEntry_E("15550111", "Bob", "Lost", "Available", "");

        clickEntry(account, R.id.listVw_account, 1);
        // The negative button cancels: the server status stays "active". The positive button marks
        // the account deleted, clears "puser", removes the stored contact and restarts at the
        // splash screen, which goes on to registration.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("active", server.users.get("ann").status);

        clickEntry(account, R.id.listVw_account, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("deleted", server.users.get("ann").status);
        assertEquals("", prefs.getString("puser", ""));
        assertEquals("NOT EXIST", new MyDataBaseAdapter(app).open().getEmergency("15550111"));
        next(SplashActivity.class);
        next(RegisterActivity.class);
    }

    @Test
    public void chatSettingsStoreTheFontSizeAndClearAllChats() {
        ChatSttngActivity chat = Robolectric.buildActivity(ChatSttngActivity.class).setup().get();
        chat.onSelectFontSize(null);
        // Item 2 of the size dialog is "Large". It is stored under "chatFontSize" and shown after
        // the fontSize label.
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals("Large", prefs.getString("chatFontSize", ""));
        assertEquals(app.getString(R.string.fontSize) + "Large",
                ((TextView) chat.findViewById(R.id.chat_FontSz)).getText().toString());

        MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
        db.insertEntry_M("bob", "hi", "2026-12-01 09:05:00", "First Aid", "2");
        // The second time has a one-digit hour. Clearing still empties both groups, so it does not
        // depend on the time format.
        db.insertEntry_M("carl", "yo", "2026-12-01 9:06:00", "Night Walkers", "2");
        chat.onClearChats(null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.getGroupMessagesLength("First Aid") + db.getGroupMessagesLength("Night Walkers"));
    }

    @Test
    public void notificationSoundsArePickedOrSilenced() {
        NotificationSttngActivity sounds = Robolectric.buildActivity(NotificationSttngActivity.class).setup().get();
        Uri alarm = Uri.parse("content://media/internal/audio/media/7");
        sounds.onAlertSound(null);
        Intent picker = shadowOf(sounds).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A picked ringtone URI is stored as a string under "alertSound".
        shadowOf(sounds).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, alarm));
        assertEquals(alarm.toString(), prefs.getString("alertSound", ""));

        sounds.onMessageSound(null);
        picker = shadowOf(sounds).getNextStartedActivityForResult().intent;
        // A result without a picked URI stores "silent" for message sounds, and the label ends
        // with that word.
        shadowOf(sounds).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("silent", prefs.getString("msgSound", ""));
        assertTrue(((TextView) sounds.findViewById(R.id.msg_sound_sttng)).getText().toString().endsWith("silent"));
    }
}
