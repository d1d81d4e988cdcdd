/*
 * Stand-in for the SuperNova emoji library's EmojIconActions, which no registry serves: a small
 * replacement written for this app, holding only what ChatList uses. The button opens a list of
 * emoji; the one picked is inserted into the text at the cursor.
 */
package hani.momanii.supernova_emoji_library.Actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE22", "\uD83D\uDE21",
            "\uD83D\uDC4D", "\uD83D\uDE4F", "\u2764\uFE0F", "\uD83D\uDEA8", "\uD83C\uDD98"};
    private final ImageView button;
    private final EmojiconEditText text;

    public EmojIconActions(Context context, View rootView, ImageView emojiButton, EmojiconEditText editText) {
        button = emojiButton;
        text = editText;
    }

    public void ShowEmojicon() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                        .setItems(EMOJI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int start = Math.max(text.getSelectionStart(), 0);
                                text.getText().insert(start, EMOJI[which]);
                            }
                        })
                        .show();
            }
        });
    }
}
