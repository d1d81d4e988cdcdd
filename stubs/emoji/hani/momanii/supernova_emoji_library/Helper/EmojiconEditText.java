/*
 * Stand-in for the SuperNova emoji library's EmojiconEditText, which no registry serves: a small
 * replacement written for this app, holding only what ChatList and its layout use. Here it is a
 * plain EditText; emoji are ordinary Unicode text.
 */
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
