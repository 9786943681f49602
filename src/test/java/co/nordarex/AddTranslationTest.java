package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import co.nordarex.activity.PhraseActivity;
import co.nordarex.dialog.NewTranslationDialogFragment;

/** Add a translation to a phrase lacking one in the preferred language (English). */
public class AddTranslationTest extends AppTestCase {

    private static final String TAG = NewTranslationDialogFragment.class.getName();

    @Test
    public void untranslatedPhraseGetsTheEnglishTheServerStored() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        addGoogleAccount("tester@example.com");
        // Phrase 11 has only French and Spanish
        PhraseActivity activity = openPhrase("Greetings", "Introductions", "よろしく");
        assertEquals("Untranslated", text(activity, R.id.english));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addTranslationLayout).getVisibility());

        DialogFragment dialog = openDialog(activity);
        ((EditText) dialog.getView().findViewById(R.id.translation)).setText("Nice to meet you");
        View submit = dialog.getView().findViewById(R.id.addTranslationButton);
        submit.performClick();
        submit.performClick();
        waitFor("the English shown", () -> text(activity, R.id.english).equals("Nice to meet you"));
        assertEquals(View.GONE, activity.findViewById(R.id.addTranslationLayout).getVisibility());
        assertTrue(post("/search.php", "search=yoroshiku")
                .contains("<language_id>1</language_id><text>Nice to meet you</text>"));
    }

    @Test
    public void withoutAGoogleAccountTheDialogClosesAndNothingIsPosted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PhraseActivity activity = openPhrase("Greetings", "Introductions", "よろしく");

        activity.findViewById(R.id.addTranslationButton).performClick();
        waitFor("the dialog gone", () -> activity.getSupportFragmentManager().findFragmentByTag(TAG) == null);
        assertEquals("Untranslated", text(activity, R.id.english));
        assertFalse(post("/search.php", "search=yoroshiku").contains("<language_id>1</language_id>"));
    }

    private static DialogFragment openDialog(PhraseActivity activity) {
        activity.findViewById(R.id.addTranslationButton).performClick();
        waitFor("the dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(TAG) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }
}
