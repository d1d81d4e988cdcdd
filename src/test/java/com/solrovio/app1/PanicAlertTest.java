/*
 * Checks the panic screen's emergency flow: a button starts a ten-second countdown while the
 * screen collects a location and address, and at the end the alert goes to the server, which
 * pushes it to the user's contacts. Each test signs in with a status and plan and opens
 * MainScreenActivity. It then moves the main looper's clock in 100 ms steps while reading the
 * server's emergencies and log and the screen's texts, toasts and dialogs. Geocoding is shadowed
 * so the address comes from a list the test sets, and frames are paused so they follow the clock.
 */
package com.solrovio.app1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Job 5: the panic alert of the main screen, against the stand-in server. */
@Config(shadows = PanicAlertTest.HostGeocoder.class)
public class PanicAlertTest extends AppTest {
    /** The phone's geocoding service, which answers every fix with the addresses set here. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Returned for every call, whatever the coordinates or maxResults; empty unless a test
         * sets it.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Toast shown when an account without a paid plan presses an emergency button.
     */
    private static final String PAYMENT = "Please go Settings|Payment plan and select the best plan for you";
    /**
     * Both fields are replaced each time the main screen opens, so a test that calls openAs again
     * acts on the newest screen.
     */
    private View screen;
    private PanicScreenFragment panic;

    private void openMainScreen(Intent intent) {
        // frames follow the clock, so the countdown takes its 10 seconds
        ShadowChoreographer.setPaused(true);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
        // The fragment with id panic_fragment is the screen under test; its view holds the buttons
        // and texts.
        panic = (PanicScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.panic_fragment);
        screen = panic.getView();
        idle();
    }

    private void openAs(String status, String plan) {
        signedIn("ann", "1", "5550100", status, plan);
        // The splash screen must hand over to the main screen for this sign-in state; a fresh main
        // screen is then built to work on.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(MainScreenActivity.class);
        openMainScreen(new Intent());
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
    }

    /** Lets the phone's clock run, frame by frame. */
    private void wait(int seconds) {
        // seconds * 10 steps of 100 ms, so wait(11) moves the clock 11 s, past the 10 s countdown,
        // and wait(5) stops halfway through it.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the newest dialog's title through the AppCompat title id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void paidUserSendsLostWithTheLocationAndAddressAfterTheCountdown() {
        openAs("active", "silver");
        otherUser("bob", "15550111");
        server.contacts.put("ann", new HashMap<>(Collections.singletonMap("15550111", "Lost, Rape")));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setLocality("Springfield");
        address.setAdminArea("Oregon");
        address.setCountryName("USA");
        HostGeocoder.addresses = Collections.singletonList(address);

        press(R.id.id_lost);
        assertEquals("CANCEL IF MISTAKE", ShadowToast.getTextOfLatestToast());
        // The fix is handed straight to the fragment; latitude and longitude come back in the
        // server record as text.
        Location fix = new Location("fused");
        fix.setLatitude(44.05);
        fix.setLongitude(-123.09);
        panic.onLocationChanged(fix);
        // At 5 s nothing has been sent; by 11 s the record holds user, type, latitude, longitude
        // and the address parts joined with commas.
        wait(5);
        assertTrue(server.emergencies.isEmpty());
        wait(6);

        assertArrayEquals(new String[]{"ann", "lost", "44.05", "-123.09", "1 Main Street, Springfield, Oregon, USA"},
                server.emergencies.get(0));
        // The server pushed the alert to the contact, carrying the sender's phone and the type.
        assertTrue(server.log.get(0).startsWith("PUSH to bob: tipo=emergency cell=15550100 tipoE=lost"));
        assertEquals("Emergency Atendida", dialogTitle());
        assertEquals(app.getString(R.string.emergencySent),
                ((TextView) screen.findViewById(R.id.tvTimeCount)).getText().toString());
    }

    @Test
    public void theCountdownCanBeCancelledAndNothingIsSent() {
        openAs("active", "gold");
        press(R.id.id_rape);
        // Cancelling 3 s in stops the countdown; 11 s more sends nothing, and the timer and label
        // are reset.
        wait(3);
        press(R.id.id_btn_cancel);
        wait(11);
        assertTrue(server.emergencies.isEmpty());
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.panic_time_textV)).getText().toString());
        assertEquals(app.getString(R.string.emergency_select),
                ((TextView) screen.findViewById(R.id.tvTimeCount)).getText().toString());
    }

    @Test
    public void thePlanRulesDecideWhatCanBeSent() {
        openAs("telfverify", "");
        // An unverified account with no plan gets the payment toast and sends nothing.
        press(R.id.id_lost);
        assertEquals(PAYMENT, ShadowToast.getTextOfLatestToast());
        wait(11);
        assertTrue(server.emergencies.isEmpty());

        openAs("active", "silver");
        // A silver account is refused burglary and medical.
        press(R.id.id_burglary);
        assertEquals("This feature is available to GOLD plan only.", ShadowToast.getTextOfLatestToast());
        press(R.id.id_medical);
        assertEquals("This feature is available to GOLD plan only.", ShadowToast.getTextOfLatestToast());
        wait(11);
        assertTrue(server.emergencies.isEmpty());

        openAs("active", "gold");
        press(R.id.id_medical);
        wait(11);
        // A gold account sends medical, recorded by its type in field 1.
        assertEquals("medical", server.emergencies.get(0)[1]);
        // with no address found, a second alert sends the same address again
        press(R.id.id_medical);
        wait(11);
        assertEquals(server.emergencies.get(0)[4], server.emergencies.get(1)[4]);
    }

    @Test
    public void withoutNetworkTheOverlayCoversTheButtonsUntilTryAgainFindsIt() {
        // With the network off before opening, the no-internet overlay covers the buttons.
        online(false);
        openAs("active", "gold");
        View overlay = screen.findViewById(R.id.layoutNoInternet);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Try again leaves the overlay up while offline and hides it once online.
        press(R.id.id_ontry);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        online(true);
        press(R.id.id_ontry);
        assertEquals(View.GONE, overlay.getVisibility());

        online(false);
        // After going offline again, an emergency press brings the overlay back and nothing is
        // sent once the countdown has run.
        press(R.id.id_lost);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        wait(11);
        assertTrue(server.emergencies.isEmpty());
    }

    @Test
    public void theServersRefusalShowsItsCause() {
        openAs("active", "gold");
        // With no users, the server refuses the alert, and the dialog ends its message with that
        // cause.
        server.users.clear();
        press(R.id.id_acident);
        wait(11);
        assertEquals("Server Trouble", dialogTitle());
        assertTrue(dialogMessage().endsWith("Cause: Unknown user"));
    }

    @Test
    public void openedFromAStatusNotificationItShowsTheStatusDialog() {
        signedIn("ann", "1", "5550100", "partner", "");
        // No splash here: the main screen opens directly with notification extras, and the new
        // status shows in the Change Status dialog.
        openMainScreen(new Intent().putExtra("fromNotification", "true").putExtra("userstate", "true"));
        assertEquals("Change Status", dialogTitle());
        assertTrue(dialogMessage().startsWith("Your status has changed to partner."));
    }
}
