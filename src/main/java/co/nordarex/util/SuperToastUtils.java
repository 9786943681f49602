/*
 * Shows a fly-in SuperToast with the given text on a semi-transparent black background, so callers
 * get a toast in one call.
 */
package co.nordarex.util;

import android.content.Context;

import co.nordarex.R;

import com.github.johnpersano.supertoasts.SuperToast;

public class SuperToastUtils {

    private SuperToastUtils() {

    }

    public static void makeToast(Context context, String text) {
        SuperToast superToast = new SuperToast(context);
        superToast.setAnimations(SuperToast.Animations.FLYIN);

        superToast.setBackground(R.color.jp_black_transparent);

        superToast.setText(text);
        superToast.show();
    }
}
