/*
 * Handles incoming Firebase data messages according to their "tipo" value. An emergency looks up
 * the sender's phone in the local database and posts an alert that opens the map. A chat message
 * is either stored and notified or, when its group's chat is the one open, handed to that screen
 * by local broadcast. Account changes are written to the "UserPreference" settings, and an app
 * update posts a store link. PreActions copies the payload into instance fields that
 * ShowNotification and SaveDB then read, so those two only see correct data after PreActions has
 * filled the fields for the current message.
 */
package com.solrovio.app1.firebasePackage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovio.app1.MainScreenActivity;
import com.solrovio.app1.MyMapActivity;
import com.solrovio.app1.R;
import com.solrovio.app1.chatPackage.ChatList;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Per-message state shared between PreActions, ShowNotification and SaveDB; values stay in
     * place after a message is handled, so a field a case doesn't set still holds the previous
     * message's value.
     */
    String typeE, clientLat, clientLong, clientDir, clientPic, msgDate, tipo, msgMessage, gcName, msgSender,
            uname, notfSound, userstate;
    /**
     * Fallback shown in the emergency notification when the phone number isn't found locally.
     */
    String contName = "unknow";
    String clientCell = "unknow";
    /**
     * Base channel id; ShowNotification appends the chosen sound to it, while updateNotification
     * uses it unchanged.
     */
    String CHANNEL_ID = "my_channel_01";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //add the data here
        msgDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        // msgDate must be set before dispatch because the message case stores it, broadcasts it
        // and puts it on the notification intent; its "yyyy-MM-dd HH:mm:ss" layout is what
        // Chat_Msg_Adapter splits on the space and the colons.
        PreActions(remoteMessage);

        // Logs null when the payload has no "tipo" key.
        Log.i("fcm_mensaje", "" + tipo);

    }

    /**
     * Reads the data payload and dispatches on "tipo"; only the keys each case reads are used, and
     * each value comes back as null if the sender left it out.
     */
    private void PreActions(RemoteMessage remoteMessage) {


        tipo = remoteMessage.getData().get("tipo");
        // Messages without a "tipo" are ignored, and a value matching no case falls through the
        // switch with no effect.
        if (tipo != null) {

            switch (tipo) {

                case "emergency":

                    // The phone number is both the key for the contact lookup and an extra passed
                    // on to the map screen.
                    clientCell = remoteMessage.getData().get("cell");
                    typeE = remoteMessage.getData().get("tipoE");
                    clientLong = remoteMessage.getData().get("longitud");
                    clientLat = remoteMessage.getData().get("latitud");
                    clientDir = remoteMessage.getData().get("direccion");
                    clientPic = remoteMessage.getData().get("foto");
                    //cont name
                    MyDataBaseAdapter helper = new MyDataBaseAdapter(getApplicationContext());
                    //open data base
                    helper.open();
                    // The lookup is by the "phone" column; the literal "NOT EXIST" is what this
                    // code treats as no match.
                    String names = helper.getSinlgeEntry_E(clientCell, "phone");
                    helper.close();
                    // Reset on every emergency so a name found for an earlier alert isn't reused
                    // for an unknown number.
                    contName = "unknow";
                    if (!(names.equals("NOT EXIST"))) {
                        contName = names;
                    }

                    //end name
                    ShowNotification("Contact " + contName + " has a problem");

                    break;

                case "message":

                    gcName = remoteMessage.getData().get("group");
                    msgMessage = remoteMessage.getData().get("msg");
                    msgSender = remoteMessage.getData().get("sender");

                    //get user name
                    SharedPreferences settings = getSharedPreferences("UserPreference", Context.MODE_PRIVATE);
                    // Empty default when no user is stored, so every incoming message then counts
                    // as someone else's.
                    uname = settings.getString("puser", "");
                    String pchct = settings.getString("pchathost", "");
                    // Messages whose sender equals the stored user name are dropped, so the user
                    // isn't notified of their own posts.
                    if (!uname.equals(msgSender) && pchct != null) {//do not process this user message by himself

                        // pchathost names the chat currently open. If it is "none" or another
                        // group, the message is saved and notified; otherwise the open chat
                        // receives it by broadcast and nothing is stored here. Example: with
                        // "Team" open, a "Team" message is broadcast and a "Family" message is
                        // saved and notified.
                        if (pchct.equals("none") || !pchct.equals(gcName)) {
                            SaveDB();
                            ShowNotification("New message(s) from " + gcName + " group");
                        } else {
                            //send broadcast
                            Intent intent = new Intent("custom-event-name");
                            //add extra datta
                            intent.putExtra("pchatname", gcName);
                            // These extra keys match the ones ShowNotification puts on the
                            // ChatList intent, so the receiver and the notification tap read the
                            // same fields; the action string must match the one the open chat
                            // registers for.
                            intent.putExtra("pmessage", msgMessage);
                            intent.putExtra("pdate", msgDate);
                            intent.putExtra("psender", msgSender);
                            //send broadcast
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }

                    break;

                case "update_userstate":

                    // The new status is saved with apply(), which writes in the background, before
                    // the notification is posted.
                    userstate = remoteMessage.getData().get("userstatus");

                    //update user status
                    SharedPreferences.Editor editor = getSharedPreferences("UserPreference", Context.MODE_PRIVATE).edit();
                    editor.putString("puserstatus", userstate);
                    editor.apply();
                    ShowNotification("Your status has changed. If any doubt, please contact us.");
                    break;

                case "update_userplan":

                    // Same pattern as the status update, but stored under "ppaymentplan".
                    String userplan = remoteMessage.getData().get("userplan");

                    //update payment plan
                    SharedPreferences.Editor editor3 = getSharedPreferences("UserPreference", Context.MODE_PRIVATE).edit();
                    editor3.putString("ppaymentplan", userplan);
                    editor3.apply();
                    ShowNotification("Your payment plan has changed. If any doubt, please contact us ");
                    break;
                case "update_preferences":

                    String root = remoteMessage.getData().get("param");
                    String value = remoteMessage.getData().get("value");

                    //update the given preference
                    SharedPreferences.Editor editor2 = getSharedPreferences("UserPreference", Context.MODE_PRIVATE).edit();
                    // Writes whatever key the sender names in "param", so this case can set any
                    // string entry in "UserPreference"; it posts no notification.
                    editor2.putString(root, value);
                    // Setting the payment plan through this path also marks the user "active" in
                    // the same edit.
                    if ( root != null ) {
                        if(root.equals("ppaymentplan")) {
                            editor2.putString("puserstatus", "active");
                        }
                    }
                    editor2.apply();
                    break;

                case "update_app":

                    // Posts the store-link notice; no fields or settings change.
                    updateNotification();

                    break;
            }
        }
    }

    /**
     * Picks title, sound setting and target screen from tipo. It is called only from the
     * emergency, message, update_userstate and update_userplan cases, each of which has a branch
     * here that sets intent and notfSound.
     */
    private void ShowNotification(String msg) {
        Intent intent = null;
        PendingIntent pi;
        NotificationChannel notificationChannel = null;
        String notificationTitle = null;
        SharedPreferences settings = getSharedPreferences("UserPreference", Context.MODE_PRIVATE);


        switch (tipo) {
            case "emergency":
                notificationTitle = "WARNING!!!";
                // Emergencies read the "alertSound" setting; the other cases read "msgSound", so
                // alerts can sound different from routine notices.
                notfSound = settings.getString("alertSound", "");
                intent = new Intent(this, MyMapActivity.class);
                //transfer extra data
                intent.putExtra("contName", contName);//name client
                intent.putExtra("contCell", clientCell);//phone client
                intent.putExtra("tipoE", typeE);//type emergency client
                intent.putExtra("contLat", clientLat);//lat client
                intent.putExtra("contLong", clientLong);//long client
                intent.putExtra("contDir", clientDir);//direction client
                intent.putExtra("contPic", clientPic);//picture client
                //clear the activity stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case "message":
                notificationTitle = gcName;
                notfSound = settings.getString("msgSound", "");
                //call activity
                intent = new Intent(this, ChatList.class);
                //add extra data
                intent.putExtra("fromNotification", "true");
                intent.putExtra("pchatname", gcName);
                intent.putExtra("pmessage", msgMessage);
                intent.putExtra("pdate", msgDate);
                intent.putExtra("psender", msgSender);

                //clear the activity stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case "update_userstate":
                notificationTitle = "PAS";
                notfSound = settings.getString("msgSound", "");
                intent = new Intent(this, MainScreenActivity.class);
                //add extra data
                intent.putExtra("userstate", "true");
                intent.putExtra("fromNotification", "true");
                //clear the activity stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case "update_userplan":
                notificationTitle = "PAS";
                notfSound = settings.getString("msgSound", "");
                intent = new Intent(this, MainScreenActivity.class);
                //clear the activity stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, intents for the same activity resolve to
        // one PendingIntent whose extras are replaced, so an older notification's tap opens with
        // the newest data.
        pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //a channel plays its own sound, which can't change once it exists: one channel per sound
        String channelId = CHANNEL_ID + notfSound;
        // Notification channels exist only from Android 8. Example: notfSound "silent" gives
        // channel "my_channel_01silent" with no sound, "" gives "my_channel_01" with the system
        // default, and any other value is taken as a sound URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(channelId, "PAS Notification", importance);
            // "silent" and empty are special values; anything else must parse as a sound URI.
            if (notfSound.equals("silent")) {
                notificationChannel.setSound(null, null);
            } else if (!notfSound.equals("")) {
                notificationChannel.setSound(Uri.parse(notfSound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
        }

        // On Android 8 and later the channel id decides sound and importance; below that, the
        // builder's own sound and vibration pattern (off 100 ms, on 250, off 100, on 500) apply.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(notificationTitle)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.myic_launcher)
                .setContentIntent(pi)
                .setVibrate(new long[]{100, 250, 100, 500})
                .setChannelId(channelId);

        // Builder sound only matters below Android 8; "silent" leaves it unset.
        if (!notfSound.equals("silent")) {
            notificationBuilder.setSound(Uri.parse(notfSound));

        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //the channel must exist before a notification is posted to it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(notificationChannel);
        }

        if (nm != null) {
            // The fixed id 1 makes each new notification from this method replace the previous
            // one, while the update notice uses id 0 and stays separate.
            nm.notify(1, notificationBuilder.build());
        }

    }
    /**
     * Posts the app-update notice. The store page opens only from its "DOWNLOAD" action, because
     * the notification has no content intent; the package name makes the link point to this app.
     */
    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //get package name for the store url
        String appPackageName = getPackageName();

        //call activity
        PendingIntent pi = PendingIntent.getActivity(this, // Context
                0,          // Request code
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)),
                PendingIntent.FLAG_UPDATE_CURRENT        // Flags
        );

        // No vibration or sound is set on the builder; on older Android versions they come from
        // the defaults added below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle("App update available")
                .setContentText("A new version is now available.")
                .setSmallIcon(R.mipmap.myic_launcher)
                .addAction(android.R.drawable.stat_sys_download, "DOWNLOAD", pi)
                .setChannelId(CHANNEL_ID);

        Notification notification = new NotificationCompat.BigTextStyle(notificationBuilder)
                .bigText("A new version is now available, with some change to make the app even betteer secure tool.")
                .build();
        // Flags and defaults are changed on the built Notification, which older Android versions
        // read directly; on Android 8 and later the channel's settings govern instead.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if(nm!= null){
            //Android 8+ posts only to an existing channel; this one plays the default sound
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses the plain base id, the same channel ShowNotification uses when the sound
                // setting is empty.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "PAS Notification", NotificationManager.IMPORTANCE_HIGH));
            }
            nm.notify(0, notification);
        }

    }
    /**
     * Stores the current message (msgSender, msgMessage, msgDate, gcName) in the local database,
     * first trimming the group's history so it stays near 100 rows.
     */
    private void SaveDB() {
        //save message
        MyDataBaseAdapter helper = new MyDataBaseAdapter(getApplicationContext());
        //open data base
        helper.open();

        //get number of messages for this group
        int nmessages = helper.getGroupMessagesLength(gcName);
        int cmsg = 100;
        // Count of rows beyond 99, the amount passed for deletion so the insert ends at 100.
        // Example: with 100 stored it is 1, and with 120 stored it is 21. Below 100 no deletion
        // happens.
        int rnmsg = nmessages - cmsg + 1;
        if (nmessages >= cmsg) {
            helper.deleteOlderMessages(gcName, rnmsg);
        }
        //add message
        helper.insertEntry_M(msgSender, msgMessage, msgDate, gcName, "2");
        // The helper is opened and closed within this call, so no connection is kept between
        // messages.
        helper.close();
    }

    /**
     * Only defers to the base class; the new token isn't stored or sent anywhere in this class.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
