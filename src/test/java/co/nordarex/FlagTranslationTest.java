/*
 * Signs in with a device Google account, flags translation 38 from its phrase screen, and then
 * checks three things: the count on screen, the count the server returns in a search, and the
 * confirmation toast. It then flags again as the same contributor and expects both counts to stay
 * at 3 and the already-flagged toast to show. `flag` drives the dialog's two-press confirm.
 * `serverFlagCount` reads the server's own number, so the screen and the server are compared after
 * each dialog closes.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import co.nordarex.activity.PhraseActivity;
import co.nordarex.dialog.FlagTranslationDialogFragment;

/** Flag a translation, signed in, two presses; the same contributor again is ALREADY_FLAGGED. */
public class FlagTranslationTest extends AppTestCase {

    @Test
    public void flagRaisesTheCountOnceAContributor() {
        // The permission is granted and the account added before the phrase opens, because the
        // flag dialog is expected to show that account in its userId field.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        addGoogleAccount("tester@example.com");
        // Translation 38, the English of phrase 22, is flagged twice already
        PhraseActivity activity = openPhrase("Travel", "Transport", "次の電車は何時ですか？");
        assertEquals("2", text(activity, R.id.flagCount));

        FlagTranslationDialogFragment dialog = flag(activity);
        assertEquals("tester@example.com", ((TextView) dialog.getView().findViewById(R.id.userId)).getText().toString());
        // The dialog being gone or hidden is the sign that the server answered; asserting the
        // counts before this would race the request.
        waitFor("the flag sent", () -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        assertEquals("3", text(activity, R.id.flagCount));
        assertEquals(3, serverFlagCount());
        assertTrue(toasts().contains(activity.getString(R.string.translation_flagged)));

        // The same contributor again: the server answers ALREADY_FLAGGED and nothing changes
        FlagTranslationDialogFragment again = flag(activity);
        waitFor("the second flag answered", () -> again.getDialog() == null || !again.getDialog().isShowing());
        // A repeated flag by the same contributor must leave the shown count at 3, not 4.
        assertEquals("3", text(activity, R.id.flagCount));
        assertEquals(3, serverFlagCount());
        assertTrue(toasts().contains(activity.getString(R.string.translation_already_flagged)));
    }

    /** Taps the flag button and presses confirm twice (the first press only asks to press again). */
    private static FlagTranslationDialogFragment flag(PhraseActivity activity) {
        // The dialog is found by the tag equal to its class name, so each call picks up the dialog
        // this click opened.
        activity.findViewById(R.id.flagButton).performClick();
        waitFor("the flag dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(FlagTranslationDialogFragment.class.getName()) != null);
        FlagTranslationDialogFragment dialog = (FlagTranslationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FlagTranslationDialogFragment.class.getName());
        View confirm = dialog.getView().findViewById(R.id.confirmButton);
        confirm.performClick();
        // The button is still visible after the first press, which shows the dialog only armed
        // itself; the second press sends the flag.
        assertEquals("nothing sent on the first press", View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        return dialog;
    }

    private int serverFlagCount() {
        // The lazy `.*?` stops at the first flag_count after `<id>38</id>`, so
        // "<id>38</id>…<flag_count>3</flag_count>" yields 3. Without DOTALL, the id and the count
        // must sit on one line of the reply.
        Matcher m = Pattern.compile("<id>38</id>.*?<flag_count>(\\d+)</flag_count>")
                .matcher(post("/search.php", "search=densha"));
        // Asserting `find()` first turns a missing entry into a test failure, rather than an
        // exception from `group(1)`.
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }
}
