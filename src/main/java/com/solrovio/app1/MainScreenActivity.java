package com.solrovio.app1;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.chatPackage.Chat_Screen;
import com.solrovio.app1.contactPackage.ContactsActivity;
import com.solrovio.app1.settingsPackage.SettingsActivity;

/**
 * Main screen: holds PanicScreenFragment, which reads this activity's "fromNotification" and
 * "userstate" extras, and leads to contacts, chat groups and settings.
 */
public class MainScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_contacts_menu:
                startActivity(new Intent(this, ContactsActivity.class));
                return true;
            case R.id.main_chat_menu:
                startActivity(new Intent(this, Chat_Screen.class));
                return true;
            case R.id.main_settings_menu:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
