package com.solrovio.app1.settingsPackage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;

/**
 * Lets the user pick the sound of emergency alerts ("alertSound") and of chat messages
 * ("msgSound"). Each is stored as the sound's Uri string, or "silent" for none.
 */
public class NotificationSttngActivity extends AppCompatActivity {
    private static final int ALERT_SOUND = 1, MSG_SOUND = 2;
    SharedPreferences mypreferences;
    TextView alertSound, msgSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sttng_notification);
        alertSound = findViewById(R.id.alert_sound_sttng);
        msgSound = findViewById(R.id.msg_sound_sttng);
        mypreferences = getSharedPreferences("UserPreference", MODE_PRIVATE);
        showSounds();
    }

    public void onAlertSound(View v) {
        pickSound("alertSound", RingtoneManager.TYPE_ALARM, ALERT_SOUND);
    }

    public void onMessageSound(View v) {
        pickSound("msgSound", RingtoneManager.TYPE_NOTIFICATION, MSG_SOUND);
    }

    private void pickSound(String key, int type, int requestCode) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        String current = mypreferences.getString(key, "");
        if (!current.equals("") && !current.equals("silent")) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        String sound = picked == null ? "silent" : picked.toString();
        mypreferences.edit().putString(requestCode == ALERT_SOUND ? "alertSound" : "msgSound", sound).apply();
        showSounds();
    }

    private void showSounds() {
        alertSound.setText("Alert sound: " + mypreferences.getString("alertSound", "default"));
        msgSound.setText("Message sound: " + mypreferences.getString("msgSound", "default"));
    }
}
