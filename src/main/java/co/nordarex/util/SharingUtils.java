/*
 * Shares or copies a phrase as plain text. Both paths choose the text the same way: romaji when
 * the romaji preference is on, Japanese otherwise, so the output matches the display setting.
 * Copying also confirms with a toast.
 */
package co.nordarex.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.nordarex.R;
import co.nordarex.content.Phrase;

public class SharingUtils {

    /**
     * Private constructor, because the class only holds static helpers.
     */
    private SharingUtils() {

    }

    private static String getSharingString(Context context, Phrase phrase) {
        String sharingString;
        if (SharedPreferencesUtils.getRomajiPreference(context)) {
            sharingString = phrase.getRomaji();
        } else {
            sharingString = phrase.getJapanese();
        }
        return sharingString;
    }

    /**
     * Share a <code>Phrase</code>
     */
    public static void share(Context context, Phrase phrase) {
        String text = getSharingString(context, phrase);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // The send intent is started directly rather than wrapped in a chooser.
        context.startActivity(sendIntent);
    }

    /**
     * Copy a <code>Phrase</code> to the clipboard.
     */
    public static void copy(Context context, Phrase phrase) {
        String phraseText = getSharingString(context, phrase);

        // Before API 11 only the older text clipboard class exists, so it is used there; newer
        // releases store a ClipData.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager cm = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(phraseText);
        } else {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The label describes the clip to the system; it is not part of the copied text.
            ClipData clip = ClipData.newPlainText("Japanese Phrase", phraseText);
            cm.setPrimaryClip(clip);
        }
        SuperToastUtils.makeToast(context, context.getString(R.string.copy));
    }
}
