/*
 * Runs the app's screens under Robolectric and checks where each one leads, using helpers
 * inherited from AppTest to set the network state, store a user and check which screen was started
 * next. The first test builds SplashActivity again after each change to the network or the stored
 * user. The check comes after setup(), so the routing must happen during the create, start and
 * resume calls that setup() drives. The second test calls the offline screen's retry handler
 * directly, once offline and once online. The last test opens every activity, some with no extras
 * and some with the string extras their callers send.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.solrovio.app1.chatPackage.ChatList;
import com.solrovio.app1.chatPackage.Chat_Screen;
import com.solrovio.app1.contactPackage.ContactsActivity;
import com.solrovio.app1.contactPackage.PhotoFullScreenActivity;
import com.solrovio.app1.registerPackage.PaymentPageActivity;
import com.solrovio.app1.registerPackage.RegisterActivity;
import com.solrovio.app1.registerPackage.TelfVerifyActivity;
import com.solrovio.app1.settingsPackage.AccountSttngActivity;
import com.solrovio.app1.settingsPackage.ChatSttngActivity;
import com.solrovio.app1.settingsPackage.EditProfile;
import com.solrovio.app1.settingsPackage.NotificationSttngActivity;
import com.solrovio.app1.settingsPackage.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1 (start routing) and job 2 (offline retry), and every screen of the manifest opening. */
public class StartTest extends AppTest {

    @Test
    public void splashRoutesFromTheStoredUser() {
        // No user is stored yet, so registration is the expected target.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(RegisterActivity.class);

        // Still no stored user; only the network changes, and the offline screen is expected
        // instead.
        online(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(NoConnectivityActivity.class);

        // The fourth argument, the status "beginner", marks a user who has registered but not yet
        // verified the phone.
        signedIn("ann", "1", "5550100", "beginner", "");
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(TelfVerifyActivity.class);

        // commit() writes synchronously, so the new status is stored before the next splash reads
        // it.
        prefs.edit().putString("puserstatus", "telfverify").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(MainScreenActivity.class);
        // Only this branch asserts that the splash finishes itself after routing.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineScreenOpensRegistrationOnceTheNetworkIsBack() {
        online(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        NoConnectivityActivity offline = next(NoConnectivityActivity.class);

        // The handler is called directly with a throwaway View, as a layout click handler would
        // receive one.
        offline.tryconnect(new View(offline));
        noScreenOpened();
        assertFalse(offline.isFinishing());

        // No user is stored in this test, so once the network is back, the retry leads to
        // registration.
        online(true);
        offline.tryconnect(new View(offline));
        next(RegisterActivity.class);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void everyScreenOpensWithItsCallersExtras() {
        // A fully set-up user is stored first, so every screen below opens with the same stored
        // state.
        signedIn("ann", "1", "5550100", "active", "gold");
        // These screens get no extras; MainScreenActivity is built again further down with
        // notification extras.
        Class<?>[] plain = {SplashActivity.class, NoConnectivityActivity.class, MainScreenActivity.class,
                RegisterActivity.class, TelfVerifyActivity.class, ContactsActivity.class, PhotoFullScreenActivity.class,
                Chat_Screen.class, SettingsActivity.class, AccountSttngActivity.class, ChatSttngActivity.class,
                EditProfile.class, NotificationSttngActivity.class};
        for (Class<?> type : plain) {
            // If an entry is not an Activity, asSubclass throws ClassCastException, which fails
            // the test before Robolectric builds anything.
            Robolectric.buildActivity(type.asSubclass(android.app.Activity.class)).setup();
        }
        // Every extra is passed as a String, including the coordinates and the "true"/"false"
        // flags.
        Robolectric.buildActivity(MyMapActivity.class, new Intent().putExtra("contName", "Bob")
                .putExtra("contCell", "15550111").putExtra("tipoE", "lost").putExtra("contLat", "40.1")
                .putExtra("contLong", "-3.2").putExtra("contDir", "Main St").putExtra("contPic", "bob.jpg")).setup();
        Robolectric.buildActivity(ChatList.class, new Intent().putExtra("pchatname", "First Aid")
                .putExtra("fromNotification", "false")).setup();
        Robolectric.buildActivity(PaymentPageActivity.class, new Intent().putExtra("planselected", "gold")).setup();
        Robolectric.buildActivity(MainScreenActivity.class, new Intent().putExtra("fromNotification", "true")
                .putExtra("userstate", "true")).setup();
        idle();
    }
}
