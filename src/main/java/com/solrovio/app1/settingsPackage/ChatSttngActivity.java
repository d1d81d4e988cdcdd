/*
 * Chat settings screen with a font size choice and a chat clearing action. Picking a font size
 * stores the chosen label under chatFontSize in the UserPreference store and echoes it in the
 * fontSize text view. Clearing chats asks for confirmation, then calls deleteEntry on a freshly
 * opened database adapter and closes it.
 */
package com.solrovio.app1.settingsPackage;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;

public class ChatSttngActivity extends AppCompatActivity{
    SharedPreferences mypreferences;
    SharedPreferences.Editor editor;
    TextView fontSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sttng_chat);

        fontSize = findViewById(R.id.chat_FontSz);

        mypreferences = getSharedPreferences("UserPreference", MODE_PRIVATE);
    }

    public void onWallapaper(View v){

    }

    public void onSelectFontSize(View v){
        final CharSequence[] options = {"Small","Medium","Large"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Font size");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int wich) {
                editor = mypreferences.edit();
                // The label itself ("Small", "Medium" or "Large") is stored, not an index, so
                // readers of chatFontSize must compare against these strings.
                editor.putString("chatFontSize", options[wich].toString());
                editor.apply();
                // The view shows the fontSize string resource followed directly by the label, with
                // no separator added here.
                fontSize.setText(
                        String.format("%s%s",getString(R.string.fontSize),
                                options[wich].toString()));
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void onClearChats(View v){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons and title
        builder.setTitle("Clearing chats?").
                setMessage("You'll loose all conversation and media!").
                setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyDataBaseAdapter db = new MyDataBaseAdapter(ChatSttngActivity.this);
                db.open();
                if (db.db != null){
                    // deleteEntry is called with "m" and null; the toast appears only when the
                    // returned count is above zero, so an already empty history shows nothing.
                    if (db.deleteEntry("m",null) > 0){
                        Toast.makeText(getApplicationContext(),
                                "All chats deleted...", Toast.LENGTH_SHORT).show();
                    }
                }
                // Closed on every path of the confirmation, including when open() produced no
                // handle.
                db.close();
            }
        });

        // Set up the button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
