/*
 * Walks through adding a phrase. The New screen's menu opens the form, which first asks for a
 * category. Romaji fills in from the Japanese, and bad input gets a toast and blocks progress. The
 * translations screen and its dialog collect translations, and the review dialog shows the policy
 * and needs a ticked box and two presses to submit. The server's newest phrase is then read back
 * field by field. Two more tests cover opening the form from a subcategory, including a device
 * with no Google account, and a translation whose upload fails after the phrase itself was sent.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.NewPhraseActivity;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;
import co.nordarex.dialog.NewPhraseReviewDialogFragment;
import co.nordarex.dialog.NewTranslationDialogFragment;
import co.nordarex.fragment.BrowseNewPhrasesFragment;
import co.nordarex.fragment.NewPhraseTranslationsFragment;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.widget.CategoryListAdapter;
import co.nordarex.widget.TranslationsListAdapter;

/** Add a new phrase (Japanese with its romaji, politeness, translations, policy review, submit). */
public class NewPhraseTest extends AppTestCase {

    @Before
    public void allowAccounts() {
        // Every test here needs the device's accounts, so the permission is granted before each
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void addsAPhraseFromTheNewScreenAndTheServerServesItFirst() throws Exception {
        addGoogleAccount("a@example.com");
        MainActivity main = startApp();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        idle();
        BrowseNewPhrasesFragment newScreen =
                (BrowseNewPhrasesFragment) main.getSupportFragmentManager().findFragmentByTag("new");
        waitFor("the New list", () -> newScreen.getListAdapter().getCount() > 1);
        // The menu item is passed to the fragment directly, so no options menu has to be shown.
        newScreen.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_phrase));

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NewPhraseActivity.class.getName(), started.getComponent().getClassName());
        NewPhraseActivity activity = launch(NewPhraseActivity.class, started);
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The intent carries no category, so the form opens with the category dialog first.
        ListView categories = ((DialogFragment) fm.findFragmentByTag("categoryDialog")).getView().findViewById(R.id.list);
        int travel = -1;
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            Object item = categories.getAdapter().getItem(i);
            // Rows that are not CategoryModel, such as headers, are skipped.
            if (item instanceof CategoryListAdapter.CategoryModel
                    && ((CategoryListAdapter.CategoryModel) item).getCategory().getTitle().equals("Travel")) {
                travel = i;
            }
        }
        categories.performItemClick(null, travel, travel);
        idle();

        View form = fm.findFragmentByTag("newPhrase").getView();
        assertNull(fm.findFragmentByTag("categoryDialog"));
        assertEquals("Travel", text(form, R.id.categoryLabel));
        assertEquals("a@example.com", text(form, R.id.userId));
        EditText japanese = form.findViewById(R.id.japanese);
        EditText romaji = form.findViewById(R.id.romaji);
        Button addTranslations = form.findViewById(R.id.addTranslationsButton);
        // Romaji follows each change of the Japanese field.
        japanese.setText("ありがとう");
        assertEquals("arigatou", romaji.getText().toString());
        japanese.setText("ラーメン");
        assertEquals("raamen", romaji.getText().toString());

        // Text the converter leaves as it is is not Japanese; nor is nothing; an emptied romaji is refilled.
        for (String notJapanese : new String[] {"Tokyo", ""}) {
            japanese.setText(notJapanese);
            assertTrue(tapAndToast(addTranslations).contains(activity.getString(R.string.enter_japanese)));
            idle();
            assertNull(fm.findFragmentByTag("newPhraseTranslations"));
        }
        japanese.setText("東京");
        assertEquals("toukyou", romaji.getText().toString());
        // The edit button makes romaji editable. Emptying it blocks progress with its own toast,
        // after which the field is filled in again from the Japanese.
        form.findViewById(R.id.editRomajiButton).performClick();
        romaji.setText("");
        assertTrue(tapAndToast(addTranslations).contains(activity.getString(R.string.romaji_field_empty)));
        idle();
        assertNull(fm.findFragmentByTag("newPhraseTranslations"));
        assertEquals("toukyou", romaji.getText().toString());

        // Choosing polite is what makes the server record below hold `<polite>1</polite>`.
        form.findViewById(R.id.radioPolite).performClick();
        addTranslations.performClick();
        idle();
        NewPhraseTranslationsFragment translationsScreen =
                (NewPhraseTranslationsFragment) fm.findFragmentByTag("newPhraseTranslations");
        View translationsView = translationsScreen.getView();
        assertEquals("東京", text(translationsView, R.id.japanese));
        assertEquals("toukyou", text(translationsView, R.id.romaji));
        String dialogTag = NewTranslationDialogFragment.class.getName();
        Button done = translationsView.findViewById(R.id.doneButton);
        // Done with no translations only shows a toast; it opens neither the review dialog nor the
        // translation dialog.
        assertTrue(tapAndToast(done).contains(activity.getString(R.string.add_new_phrase_translations)));
        idle();
        assertNull(fm.findFragmentByTag(dialogTag));

        ListView translations = translationsScreen.getListView();
        // The single row here is the one that opens the translation dialog, since no translation
        // has been added yet.
        assertEquals(1, translations.getAdapter().getCount());
        translations.performItemClick(null, 0, 0);
        idle();
        View translationDialog = ((DialogFragment) fm.findFragmentByTag(dialogTag)).getView();
        ((EditText) translationDialog.findViewById(R.id.translation)).setText("Tokyo");
        translationDialog.findViewById(R.id.addTranslationButton).performClick();
        idle();
        assertNull(fm.findFragmentByTag(dialogTag));
        // After the add, the new translation is row 0 and the opening row moves below it, making 2
        // rows. Its language is the preferred one, English.
        assertEquals(2, translations.getAdapter().getCount());
        TranslationsListAdapter.TranslationModel row =
                (TranslationsListAdapter.TranslationModel) translations.getAdapter().getItem(0);
        assertEquals("Tokyo", row.getTranslation().getTranslation());
        assertEquals("English", row.getTranslation().getLanguage().getName());

        done.performClick();
        idle();
        // The review dialog is shown under the same tag as the translation dialog.
        Fragment review = fm.findFragmentByTag(dialogTag);
        assertTrue(review instanceof NewPhraseReviewDialogFragment);
        View reviewView = review.getView();
        CheckBox confirm = reviewView.findViewById(R.id.confirmationCheckbox);
        // The check box appears only after the policy page has loaded, so it cannot be ticked
        // earlier.
        waitFor("the policy page", () -> confirm.getVisibility() == View.VISIBLE);
        WebView policy = reviewView.findViewById(R.id.policy);
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("Adding phrases"));
        Button submit = reviewView.findViewById(R.id.doneButton);
        assertEquals(activity.getString(R.string.submit), submit.getText().toString());
        // Submit stays disabled until the box is ticked. After that, the first press only asks for
        // confirmation and the second sends the phrase and closes the screen.
        assertFalse(submit.isEnabled());
        confirm.performClick();
        assertTrue(tapAndToast(submit).contains(activity.getString(R.string.press_again_to_confirm)));
        assertFalse(activity.isFinishing());
        submit.performClick();
        waitFor("the submission", activity::isFinishing);
        idle();
        // Once finished, the screen must no longer hold a fixed orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        String newest = post("/new.php", "page=0");
        // Only the text from the first `<phrase>` to its closing tag is kept, so the fields are
        // checked against the first entry of page 0. The test expects that entry to be the one
        // just added.
        newest = newest.substring(newest.indexOf("<phrase>"), newest.indexOf("</phrase>"));
        // Id 41 follows the newest phrase, 40. Travel is category 2, and subcategory 0 means the
        // form was opened for a whole category. The language and text tags must be adjacent, so
        // the translation must be English "Tokyo".
        for (String field : new String[] {"<id>41</id>", "<japanese>東京</japanese>", "<romaji>toukyou</romaji>",
                "<polite>1</polite>", "<slang>0</slang>", "<category_id>2</category_id>",
                "<subcategory_id>0</subcategory_id>", "<language_id>1</language_id><text>Tokyo</text>"}) {
            assertTrue(newest + " has " + field, newest.contains(field));
        }
    }

    @Test
    public void categoryButtonOpensTheFormForThatSubcategory() {
        MainActivity main = startApp();
        ExpandableListView index = main.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = index.getExpandableListAdapter();
        int group = 0;
        while (!((TextView) adapter.getGroupView(group, false, null, index).findViewById(R.id.header))
                .getText().toString().equals("Greetings")) {
            group++;
        }
        int child = 0;
        while (!"Introductions".equals(((Subcategory) adapter.getChild(group, child)).getTitle())) {
            child++;
        }
        index.expandGroup(group);
        // performItemClick takes a flat list position, so the child's packed position is converted
        // after its group is expanded.
        index.performItemClick(null,
                index.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
        idle();
        main.getSupportFragmentManager().findFragmentByTag("category").getView().findViewById(R.id.fab).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        // The button puts the chosen subcategory into the intent under "subcategory".
        assertEquals("Introductions", ((Subcategory) started.getSerializableExtra("subcategory")).getTitle());
        // Without a Google account on the device the form closes.
        assertTrue(launch(NewPhraseActivity.class, started).isFinishing());

        addGoogleAccount("a@example.com");
        // The same intent is launched again with an account present; the form stays open and skips
        // the category dialog because the intent already names a subcategory.
        NewPhraseActivity activity = launch(NewPhraseActivity.class, started);
        idle();
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("categoryDialog"));
        View form = activity.getSupportFragmentManager().findFragmentByTag("newPhrase").getView();
        assertNotNull(form);
        assertEquals("Introductions", text(form, R.id.categoryLabel));
    }

    @Test
    public void aTranslationLostOnTheWayIsReported() throws Exception {
        addGoogleAccount("a@example.com");
        NewPhraseActivity activity = launch(NewPhraseActivity.class,
                new Intent().putExtra("category", DatabaseManager.getCategories(startApp()).get(0)));
        Phrase phrase = new Phrase();
        phrase.setJapanese("東京");
        phrase.setRomaji("toukyou");
        phrase.setCategoryId(2);
        phrase.addTranslation(new Translation(SharedPreferencesUtils.getLanguagePreference(activity), "Tokyo"));
        // The review dialog is built directly with a finished phrase, skipping the form.
        NewPhraseReviewDialogFragment review = new NewPhraseReviewDialogFragment(phrase);
        review.show(activity.getSupportFragmentManager(), "review");
        idle();
        CheckBox confirm = review.getView().findViewById(R.id.confirmationCheckbox);
        waitFor("the policy page", () -> confirm.getVisibility() == View.VISIBLE);
        confirm.performClick();
        Button submit = review.getView().findViewById(R.id.doneButton);
        // The first press only arms the submit; the second press, made while the server lock is
        // held, sends the phrase, and its request waits.
        submit.performClick();
        synchronized (server) {
            submit.performClick();
            waitFor("the phrase posted", () -> MainActivityTest.requestsWaiting() == 1);
            // The network goes once the phrase is sent: its translation cannot be
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
        }
        waitFor("the submission", activity::isFinishing);
        // The phrase counts as added even though its translation fails, and each outcome gets its
        // own toast.
        assertTrue(toasts().contains(activity.getString(R.string.phrase_added)));
        assertTrue(toasts().contains(activity.getString(R.string.translation_not_added)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the texts of the toasts the click showed. */
    private static List<String> tapAndToast(View view) {
        // Clearing the list first means the returned list holds only the toasts shown by this
        // click.
        toasts().clear();
        view.performClick();
        return toasts();
    }
}
