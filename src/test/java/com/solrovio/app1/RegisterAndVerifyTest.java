/*
 * Checks registration and phone verification through Robolectric against the base class's server
 * object, whose users, codes and log record what reached it. Each test opens its screen from the
 * splash screen, fills the EditTexts and calls the click handlers directly with a null view. It
 * then calls idle so background requests and their callbacks run before prefs, server records,
 * toasts and field errors are checked. The verification tests keep an ActivityController so the
 * same screen can be recreated as after a rotation.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovio.app1.registerPackage.RegisterActivity;
import com.solrovio.app1.registerPackage.TelfVerifyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 3 (registration) and job 4 (phone verification), against the stand-in server. */
public class RegisterAndVerifyTest extends AppTest {

    private RegisterActivity openRegistration() {
        // Building the splash screen is what leads to registration here; next returns the
        // registration screen it started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(RegisterActivity.class);
    }

    /**
     * Last name, address and country are the same for every call; only the fields the tests vary
     * are parameters.
     */
    private void fill(RegisterActivity form, String name, String nick, String email, String ccode, String phone) {
        text(form, R.id.idname_reg, name);
        text(form, R.id.idlastname_reg, "Lee");
        text(form, R.id.idusername_reg, nick);
        text(form, R.id.idemail_reg, email);
        text(form, R.id.idaddress_reg, "12 Long Street, Springfield");
        text(form, R.id.country_reg, "US");
        text(form, R.id.countrycode_reg, ccode);
        text(form, R.id.idphonenumber_reg, phone);
    }

    private static void text(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static CharSequence error(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void newUserRegistersAndTheCodeIsSentToTheNumber() throws Exception {
        RegisterActivity form = openRegistration();
        // The phone is typed as "555-0100". It is stored locally as "5550100", and the server gets
        // the country code in front: "15550100".
        fill(form, "Ann", "ann", "ann@mail.example", "1", "555-0100");
        form.OnRegister(null);
        idle();

        assertEquals("ann", prefs.getString("puser", ""));
        assertEquals("5550100", prefs.getString("pphone", ""));
        assertEquals("1", prefs.getString("pccode", ""));
        assertEquals("beginner", prefs.getString("puserstatus", ""));
        assertEquals("15550100", server.users.get("ann").phone);
        assertTrue(form.isFinishing());

        TelfVerifyActivity verify = next(TelfVerifyActivity.class);
        idle();
        // The verification screen shows the number with a plus and the country code, "+15550100",
        // and the first logged SMS goes to that number.
        assertEquals("+15550100", ((TextView) verify.findViewById(R.id.phonenumberText)).getText().toString());
        assertNotNull(server.codes.get("ann"));
        assertTrue(server.log.get(0).startsWith("SMS to +15550100"));
    }

    @Test
    public void checkedFieldsShowTheirErrorAndSendNothing() throws Exception {
        RegisterActivity form = openRegistration();
        // Each of these inputs is refused locally: a one-letter name, an address without "@", and
        // country code "999". Each shows its field error, and the checks after idle prove nothing
        // reached the server.
        fill(form, "A", "ann", "ann@mail.example", "1", "5550100");
        form.OnRegister(null);
        assertNotNull(error(form, R.id.idname_reg));

        fill(form, "Ann", "ann", "not-an-email", "1", "5550100");
        form.OnRegister(null);
        assertNotNull(error(form, R.id.idemail_reg));

        fill(form, "Ann", "ann", "ann@mail.example", "999", "5550100");
        form.OnRegister(null);
        assertNotNull(error(form, R.id.countrycode_reg));
        idle();

        assertTrue(server.users.isEmpty());
        assertEquals("", prefs.getString("puser", ""));
        noScreenOpened();
    }

    @Test
    public void aTakenNickOrPhoneShowsTheServersMessageAndStoresNothing() throws Exception {
        // Bob... rather, another user already holds the nick "ann" and the number 15550100. The
        // first attempt reuses only the nick; the second reuses only the number. Each time the
        // server's message is shown as a toast and nothing is stored.
        otherUser("ann", "15550100");
        RegisterActivity form = openRegistration();
        fill(form, "Ann", "ann", "ann@mail.example", "44", "7700900");
        form.OnRegister(null);
        idle();
        assertEquals("The nick ann is already taken.", ShadowToast.getTextOfLatestToast());

        fill(form, "Ann", "annie", "ann@mail.example", "1", "5550100");
        form.OnRegister(null);
        idle();
        assertEquals("The phone number is already registered.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("puser", ""));
        noScreenOpened();
    }

    /**
     * The controller is kept so the test can recreate the same verification activity.
     */
    private ActivityController<TelfVerifyActivity> verifying;

    private TelfVerifyActivity openVerification() {
        // A signed-in user with status "beginner" is sent from the splash screen to verification.
        // idle lets the first code request finish, which makes the single log entry seen later.
        signedIn("ann", "1", "5550100", "beginner", "");
        Robolectric.buildActivity(SplashActivity.class).setup();
        verifying = nextStarted(TelfVerifyActivity.class);
        idle();
        return verifying.get();
    }

    private void enterCode(TelfVerifyActivity verify, String code) {
        text(verify, R.id.idcellcode, code);
        verify.codeVerify(null);
        idle();
    }

    @Test
    public void theRightCodeVerifiesThePhoneAndOpensTheMainScreen() {
        TelfVerifyActivity verify = openVerification();
        enterCode(verify, server.codes.get("ann"));

        assertEquals("telfverify", prefs.getString("puserstatus", ""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification welcome = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Welcome to PAS!", welcome.extras.getString(Notification.EXTRA_TITLE));
        next(MainScreenActivity.class);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void wrongCodesAndResendsUseTheTriesThenTheChangeNumberFormOpens() {
        TelfVerifyActivity verify = openVerification();
        String right = server.codes.get("ann");
        // Picks a code of the same length that differs from the right one: "000000", unless that
        // happens to be the right code, then "111111".
        String wrong = right.equals("000000") ? "111111" : "000000";

        ShadowToast.reset();
        // A three-digit entry is refused on the field itself. The toast was reset just before, so
        // null proves no toast was shown.
        enterCode(verify, "123");
        assertEquals("Enter valid code", ((EditText) verify.findViewById(R.id.idcellcode)).getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Wrong codes and resends draw on one count: one wrong code leaves 2, the resend below
        // leaves 1, and the next wrong code opens the change-number form and disables the code
        // field and button.
        enterCode(verify, wrong);
        assertEquals("Wrong cell code. Left 2tries.", ShadowToast.getTextOfLatestToast());

        // a turned phone keeps the tries and sends no new code
        verify = verifying.recreate().get();
        idle();
        assertEquals(1, server.log.size());
        verify.getCode(null);
        idle();
        assertEquals(2, server.log.size());
        assertTrue(server.log.get(1).endsWith("(tries left 1)"));

        enterCode(verify, wrong);
        View form = verify.findViewById(R.id.dialog_cellupdate);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertFalse(verify.findViewById(R.id.btn_cellcode).isEnabled());
        assertFalse(verify.findViewById(R.id.idcellcode).isEnabled());
    }

    @Test
    public void theChangeNumberFormAnswers() throws Exception {
        otherUser("bob", "447700900111");
        TelfVerifyActivity verify = openVerification();
        // Three resends spend the tries counted in the test above, so the change-number form is
        // the one being answered below.
        for (int i = 0; i < 3; i++) {
            verify.getCode(null);
        }
        idle();
        View form = verify.findViewById(R.id.dialog_cellupdate);

        // the same number: the form closes and a new code goes out
        text(verify, R.id.upd_countrycode, "1");
        text(verify, R.id.upd_idphonenumber, "5550100");
        // The log size is taken first, so exactly one new SMS is expected after re-entering the
        // same number.
        int sent = server.log.size();
        verify.cellUpdate(null);
        idle();
        // Advancing the main looper clock by one second runs delayed posted work; the form is
        // hidden only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, form.getVisibility());
        assertTrue(verify.findViewById(R.id.btn_cellcode).isEnabled());
        assertEquals(sent + 1, server.log.size());

        // a number another user holds
        text(verify, R.id.upd_countrycode, "44");
        text(verify, R.id.upd_idphonenumber, "7700900111");
        // A number Bob holds gives the "Cell phone exists!" field error and leaves the stored
        // phone as it was.
        verify.cellUpdate(null);
        idle();
        assertEquals("Cell phone exists!", ((EditText) verify.findViewById(R.id.upd_idphonenumber)).getError().toString());
        assertEquals("5550100", prefs.getString("pphone", ""));

        // a new number: stored, shown, and the new code goes to it
        text(verify, R.id.upd_idphonenumber, "7700900222");
        // A free number is saved in prefs and on the server with its code, 44 + 7700900222, shown
        // with a plus, and gets the newest SMS.
        verify.cellUpdate(null);
        idle();
        assertEquals("7700900222", prefs.getString("pphone", ""));
        assertEquals("44", prefs.getString("pccode", ""));
        assertEquals("447700900222", server.users.get("ann").phone);
        assertEquals("+447700900222", ((TextView) verify.findViewById(R.id.phonenumberText)).getText().toString());
        assertTrue(server.log.get(server.log.size() - 1).startsWith("SMS to +447700900222"));
    }
}
