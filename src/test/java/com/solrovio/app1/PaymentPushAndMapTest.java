/*
 * Checks, through Robolectric, three paths that end on other screens. First, a plan picked in
 * settings opens a payment WebView, and its JavaScript bridge is called directly. Second, Firebase
 * data messages go into one messaging service, and the result is read from the shadow
 * NotificationManager. Third, the map screen is built from the Intent that an emergency
 * notification would open. push turns alternating key and value strings into a RemoteMessage and
 * returns the newest notification. opens pulls the saved Intent out of a notification's content
 * intent. The service field is created lazily and shared by every push in a test.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solrovio.app1.chatPackage.ChatList;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.firebasePackage.MyFirebaseMessagingService;
import com.solrovio.app1.registerPackage.PaymentPageActivity;
import com.solrovio.app1.settingsPackage.SettingsActivity;
import com.solrovio.app1.toolsPackage.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 6 (payment plan), job 7 (push messages) and job 8 (emergency map). */
public class PaymentPushAndMapTest extends AppTest {

    private SettingsActivity openSettings() {
        return fromMainMenu(R.id.main_settings_menu, SettingsActivity.class);
    }

    /**
     * performItemClick fires the list's item-click listener for the row at this adapter position,
     * so the position must match the order in which the screen fills its list.
     */
    private static void clickEntry(android.app.Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).performItemClick(position);
    }

    private PaymentPageActivity openGoldPage() {
        // Settings row 3 is the plan row: its dialog holds one row per plan, and tapping the gold
        // row must start PaymentPageActivity, which next hands back.
        clickEntry(openSettings(), R.id.listVw_settings, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_GoldenPlan).performClick();
        return next(PaymentPageActivity.class);
    }

    @Test
    public void aPlanChosenInSettingsIsPaidThroughThePagesBridge() {
        signedIn("ann", "1", "5550100", "telfverify", "silver");
        PaymentPageActivity page = openGoldPage();
        WebView web = page.findViewById(R.id.paywebview);
        // The page URL carries the chosen plan and the user's nick as query parameters.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("paymentpage.php?p=gold&u=ann"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The page registers its bridge under the name "Android"; the WebView shadow returns that
        // object, so the test calls payBridgeWeb as the page's script would.
        WebAppInterface bridge = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");

        // An unaccepted payment id such as "wrong" gives only the error toast, and the stored
        // status and plan stay as they were, as the checks after going back show.
        bridge.payBridgeWeb("wrong");
        assertEquals("There was a mistake in the payment process.", ShadowToast.getTextOfLatestToast());
        page.onBackPressed();
        next(SplashActivity.class);
        assertEquals("telfverify", prefs.getString("puserstatus", ""));
        assertEquals("silver", prefs.getString("ppaymentplan", ""));

        // The first page was left with back, so a new page is opened and its own bridge is fetched
        // from its WebView.
        page = openGoldPage();
        bridge = (WebAppInterface) shadowOf((WebView) page.findViewById(R.id.paywebview)).getJavascriptInterface("Android");
        // An accepted id sets the status to "active", switches the plan to gold and posts the
        // welcome notification. That notification is the first in the list, so the failed attempt
        // posted none.
        bridge.payBridgeWeb("PAY-123");
        assertEquals("active", prefs.getString("puserstatus", ""));
        assertEquals("gold", prefs.getString("ppaymentplan", ""));
        assertEquals("Welcome to DIVINE SECURITY!", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theCurrentPlanOnlySaysSo() {
        // The user is already on silver, so tapping silver only shows a toast and starts no
        // payment page.
        signedIn("ann", "1", "5550100", "active", "silver");
        SettingsActivity settings = openSettings();
        clickEntry(settings, R.id.listVw_settings, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_SilverPlan).performClick();
        assertEquals("You are already register with this plan.", ShadowToast.getTextOfLatestToast());
        noScreenOpened();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** One service handles the pushes, as on the phone. */
    private MyFirebaseMessagingService service;

    /**
     * pairs alternate key and value, so an odd count reaches pairs[i + 1] past the end and throws
     * ArrayIndexOutOfBoundsException. The result is the last posted notification, which may come
     * from an earlier push if this one posted nothing. It is null only when nothing has been
     * posted at all.
     */
    private Notification push(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@gcm");
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        // setupService runs the service's creation once; later pushes reuse the same instance, as
        // on a device.
        if (service == null) {
            service = Robolectric.setupService(MyFirebaseMessagingService.class);
        }
        service.onMessageReceived(message.build());
        List<Notification> all = notifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static Intent opens(Notification notification) {
        // The PendingIntent shadow keeps the Intent it was built from, so the target screen and
        // extras can be checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private MyDataBaseAdapter db() {
        // open() returns the adapter itself, so a new opened adapter on the application context
        // comes back from one expression.
        return new MyDataBaseAdapter(app).open();
    }

    /** The sound of the channel the notification is posted on, which Android 8+ plays. */
    private Uri sound(Notification notification) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an unknown id, so this throws a
        // NullPointerException if the notification's channel was never created.
        return manager.getNotificationChannel(notification.getChannelId()).getSound();
    }

    private Notification emergencyFromBob() {
        return emergencyFrom("15550111");
    }

    private Notification emergencyFrom(String cell) {
        // The payload keys are the ones the service reads for an emergency. "cell" is the number
        // looked up among the stored emergency contacts.
        return push("tipo", "emergency", "cell", cell, "tipoE", "lost", "latitud", "44.05",
                "longitud", "-123.09", "direccion", "1 Main Street", "foto", "bob.jpg");
    }

    @Test
    public void anEmergencyPushOpensTheMapOfTheContactWhoCanBeCalled() throws Exception {
        signedIn("ann", "1", "5550100", "active", "gold");
        // Bob is stored with a picture file URI, so the map can show his stored photo.
        db().insertEntry_E("15550111", "Bob", "Lost", "Available", Uri.fromFile(picture("bob.png")).toString());

        Notification alert = emergencyFromBob();
        assertEquals("WARNING!!!", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Contact Bob has a problem", alert.extras.getString(Notification.EXTRA_TEXT));
        // No "alertSound" preference is set in this test, so the alert channel uses the system
        // default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, sound(alert));

        // The map activity is built with the notification's own Intent, so it reads the extras the
        // service put there.
        MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, opens(alert)).setup().get();
        assertEquals("Bob", text(map, R.id.name_map));
        assertEquals("15550111", text(map, R.id.phone_map));
        assertEquals("request for help at 1 Main Street", text(map, R.id.addrss_map));
        assertTrue(text(map, R.id.incident_map).startsWith("Contact Bob has an lost incident arround the map."));
        // idle lets the queued background work finish before the image view is checked.
        idle();
        // the stored photo stays, not replaced by the download's placeholder
        assertEquals(4, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                map.findViewById(R.id.map_cont_Img)).getDrawable()).getBitmap().getWidth());

        // Without CALL_PHONE granted, llamada starts nothing. Once granted, it starts ACTION_CALL
        // to "tel:" followed by the contact's number.
        map.llamada(null);
        noScreenOpened();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        map.llamada(null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:15550111", call.getDataString());

        map.onBackPressed();
        next(SplashActivity.class);
    }

    @Test
    public void anEmergencyFromANumberNotStoredAfterAStoredOneNamesNoContact() {
        signedIn("ann", "1", "5550100", "active", "gold");
        db().insertEntry_E("15550111", "Bob", "Lost", "Available", "");
        prefs.edit().putString("alertSound", "content://media/internal/audio/media/7").commit();
        // A push from the stored Bob goes first, so the unknown number must not inherit the name
        // found for the earlier one.
        emergencyFromBob();
        Notification alert = emergencyFrom("15550999");
        assertEquals("Contact unknow has a problem", alert.extras.getString(Notification.EXTRA_TEXT));
        // Even with no contact found, the Intent still carries the sender's number under
        // "contCell".
        assertEquals("15550999", opens(alert).getStringExtra("contCell"));
        // A stored "alertSound" URI becomes the alert channel's sound in place of the default.
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), sound(alert));
    }

    @Test
    public void messagePushesAreStoredOrBroadcastAndOwnMessagesIgnored() {
        signedIn("ann", "1", "5550100", "active", "gold");
        prefs.edit().putString("pchathost", "none").putString("msgSound", "silent").commit();
        MyDataBaseAdapter db = db();
        // Fills First Aid with 100 messages at distinct times from 10:00:00 to 10:01:39. For
        // example, i = 99 gives 99 / 60 = 1 and 99 % 60 = 39.
        for (int i = 0; i < 100; i++) {
            db.insertEntry_M("bob", "old " + i, String.format("2020-01-01 10:%02d:%02d", i / 60, i % 60), "First Aid", "2");
        }
        // Carl's message shares the oldest time but sits in another group, so trimming must work
        // per group and not by time alone.
        db.insertEntry_M("carl", "same time elsewhere", "2020-01-01 10:00:00", "Night Walkers", "2");

        Notification note = push("tipo", "message", "group", "First Aid", "msg", "hello", "sender", "bob");
        assertEquals("First Aid", note.extras.getString(Notification.EXTRA_TITLE));
        // With "msgSound" set to "silent", the message channel has no sound.
        assertEquals(null, sound(note));
        Intent chat = opens(note);
        assertEquals(ChatList.class.getName(), chat.getComponent().getClassName());
        assertEquals("true", chat.getStringExtra("fromNotification"));
        // After "hello" arrives, First Aid still holds 100 messages and "old 0", its oldest, is
        // gone. Night Walkers keeps its single message.
        assertEquals(100, db.getGroupMessagesLength("First Aid"));
        assertEquals(0, db.db.rawQuery("select 1 from MESSAGES where MSG='old 0'", null).getCount());
        assertEquals(1, db.db.rawQuery("select 1 from MESSAGES where MSG='hello'", null).getCount());
        assertEquals(1, db.getGroupMessagesLength("Night Walkers"));

        // A message whose sender is the signed-in nick is neither stored nor notified: the count
        // stays at the one notification from before.
        push("tipo", "message", "group", "First Aid", "msg", "mine", "sender", "ann");
        assertEquals(1, notifications().size());
        assertEquals(0, db.db.rawQuery("select 1 from MESSAGES where MSG='mine'", null).getCount());
    }

    @Test
    public void updatePushesChangeTheStoredUser() {
        signedIn("ann", "1", "5550100", "active", "silver");
        // A status push writes "puserstatus", and its notification opens the main screen with the
        // extra "userstate" set to "true".
        Notification state = push("tipo", "update_userstate", "userstatus", "partner");
        assertEquals("partner", prefs.getString("puserstatus", ""));
        Intent main = opens(state);
        assertEquals(MainScreenActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("true", main.getStringExtra("userstate"));

        push("tipo", "update_userplan", "userplan", "gold");
        assertEquals("gold", prefs.getString("ppaymentplan", ""));

        // The status is set back to "telfverify" first, so the check below shows that
        // update_preferences also sets the status to "active" besides writing the named
        // preference.
        prefs.edit().putString("puserstatus", "telfverify").commit();
        push("tipo", "update_preferences", "param", "ppaymentplan", "value", "silver");
        assertEquals("silver", prefs.getString("ppaymentplan", ""));
        assertEquals("active", prefs.getString("puserstatus", ""));

        push("tipo", "update_app");
        boolean offered = false;
        // The update notification is found by its title, not by its place in the list.
        for (Notification notification : notifications()) {
            if ("App update available".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // posted on a channel, which Android 8+ requires
                assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, sound(notification));
                offered = true;
            }
        }
        assertTrue(offered);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
