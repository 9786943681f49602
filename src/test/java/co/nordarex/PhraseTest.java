/*
 * Exercises the phrase screen against the server in three tests: a phrase opened from the category
 * index shows its text, is counted and kept in History, and drives the star, copy, share and
 * speech controls; a saved phrase reopens with no network; and a failing speech engine is
 * reported. firstPopularId reads the server's first popular page, so a view being counted shows up
 * as a change of leader. Results are checked in the app's database through DatabaseManager and in
 * Robolectric shadows for the clipboard, started activities and text to speech.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.PhraseActivity;
import co.nordarex.content.Phrase;
import co.nordarex.db.DatabaseManager;
import co.nordarex.util.SharedPreferencesUtils;

/** View a phrase (counted on the server, kept in History), save / unsave, copy, share, speak; a saved phrase offline. */
public class PhraseTest extends AppTestCase {

    @Test
    public void phraseIsShownCountedSavedCopiedSharedAndSpoken() throws Exception {
        // Phrases 2 and 5 have 55 views each; the tie goes to the lower id
        assertEquals(2, firstPopularId());
        PhraseActivity activity = openPhrase("Greetings", "Everyday greetings", "ありがとうございます");

        assertEquals("ありがとうございます", text(activity, R.id.japanese));
        assertEquals("arigatou gozaimasu", text(activity, R.id.romaji));
        assertEquals("Thank you very much", text(activity, R.id.english));

        // Opening phrase 5 adds one view, lifting it from 55 to 56 above phrase 2, so the first
        // popular id changes from 2 to 5.
        waitFor("the view counted on the server", () -> firstPopularId() == 5);
        waitFor("the phrase in History", () -> ids(DatabaseManager.getHistory(activity)).contains(5));

        // The star toggles: the first click saves phrase 5, and the second click removes it,
        // leaving the saved list empty.
        activity.findViewById(R.id.starButton).performClick();
        assertEquals(List.of(5), ids(DatabaseManager.getSaved(activity)));
        activity.findViewById(R.id.starButton).performClick();
        assertTrue(DatabaseManager.getSaved(activity).isEmpty());

        // Copy and share send the romaji when the romaji preference is on, and otherwise the
        // Japanese, so the expected text follows the preference.
        String shared = SharedPreferencesUtils.getRomajiPreference(activity) ? "arigatou gozaimasu" : "ありがとうございます";
        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shared, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.shareButton).performClick();
        // The shadow records the ACTION_SEND intent instead of starting another app, so its action
        // and extra text can be read back.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shared, share.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the Japanese text asks the screen's TextToSpeech instance to speak it, and the
        // shadow keeps the last spoken text.
        activity.findViewById(R.id.japanese).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        waitFor("the Japanese spoken", () -> "ありがとうございます".equals(shadowOf(tts).getLastSpokenText()));
    }

    @Test
    public void savedPhraseWithAFlaggedTranslationOpensOffline() {
        // Translation 38, the English of phrase 22, is flagged twice on the server
        MainActivity main = startApp();
        PhraseActivity online = openPhrase(main, "Travel", "Transport", "次の電車は何時ですか？");
        // The count of 2 shown online comes from the server's two flags on translation 38.
        assertEquals("2", text(online, R.id.flagCount));
        online.findViewById(R.id.starButton).performClick();

        // With no active network info, ConnectivityManager reports no connection, so everything
        // after this point runs offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openDrawerRow(main, R.string.fragment_favourites);
        ListView favourites = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("favourites")).getListView();
        waitFor("the saved row", () -> phraseIds(favourites).equals(List.of(22)));
        favourites.performItemClick(null, 0, 0);
        // Robolectric only records the intent from the list click, so the phrase screen is
        // launched by hand with that intent.
        PhraseActivity offline = launch(PhraseActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("When does the next bus leave?", text(offline, R.id.english));
        // The flag controls are hidden when the phrase is opened offline.
        assertEquals(View.GONE, offline.findViewById(R.id.flagButtonLayout).getVisibility());
    }

    @Test
    public void speechEngineAnsweringWithAnErrorIsReported() {
        PhraseActivity activity = openPhrase("Greetings", "Everyday greetings", "ありがとうございます");
        // an engine that cannot speak (here: shut down) returns an error code from speak
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown();
        activity.findViewById(R.id.japanese).performClick();
        waitFor("speech reported unavailable", () -> toasts().contains(activity.getString(R.string.tts_unavailable)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ttsIcon).getVisibility());
    }

    /**
     * Ids keep the list's order, so the comparisons also check the order of the History and saved
     * lists.
     */
    private static List<Integer> ids(List<Phrase> phrases) {
        return phrases.stream().map(Phrase::getId).toList();
    }

    private int firstPopularId() {
        // The pattern finds only the first phrase element on page 0, which is the most viewed
        // phrase; assertTrue fails the test if the page holds no phrase.
        Matcher m = Pattern.compile("<phrase><id>(\\d+)</id>").matcher(post("/popular.php", "page=0"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }
}
