/*
 * Drives search from the category index through typed and voice input. search types into the
 * search field, fires the IME search action and idles the main looper so posted work runs.
 * resultList fetches the "search" ListFragment, and subtitle reads the action bar's match count.
 * The typed test covers a one-character query, a query with matches, going back, and a query with
 * no matches; the voice test covers the mic with no recogniser and with one registered in the
 * shadow package manager.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import co.nordarex.activity.MainActivity;

/** Searching from the category index, typed or by voice, and the search results screen. */
public class SearchTest extends AppTestCase {

    @Test
    public void typedSearchShowsServerMatches() {
        MainActivity activity = startApp();

        // one character is ignored
        search(activity, "p");
        // No search screen is added for the one-character query.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search"));

        search(activity, "please");
        ListView results = resultList(activity);
        waitFor("results", () -> "7 matches for 'please'".equals(subtitle(activity)));
        assertEquals(Arrays.asList(18, 21, 23, 25, 26, 31, 39), phraseIds(results));

        // back to the index; a search with no matches ends itself there
        activity.onBackPressed();
        // Idling lets the back press pop the search screen before the check runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search"));
        search(activity, "zzzz");
        // A query with no matches still opens the search screen; it removes itself once the empty
        // answer arrives, so the check is repeated until the screen is gone.
        waitFor("search ended", () -> activity.getSupportFragmentManager().findFragmentByTag("search") == null);
        // The zero count is shown as the only toast instead of a subtitle.
        assertEquals(Arrays.asList("0 matches for 'zzzz'"), toasts());
        assertNotNull(activity.findViewById(R.id.expandableListView));
    }

    @Test
    public void voiceSearchWithAndWithoutRecogniser() {
        MainActivity activity = startApp();
        View mic = activity.findViewById(R.id.searchBarIcon);

        // no recogniser installed: an error and nothing started
        mic.performClick();
        // A null next started activity means the mic click started no recognition intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(activity.getString(R.string.mic_error)), toasts());

        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.voice";
        recogniser.activityInfo.name = "com.example.voice.Recognise";
        // Registering this ResolveInfo lets the package manager resolve ACTION_RECOGNIZE_SPEECH,
        // so the next mic click starts the recogniser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        mic.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());

        // EXTRA_RESULTS carries the recogniser's candidates in order: two spoken strings here.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("talk here", "TOKYO")));
        // receiveResult delivers the data to the activity as if the recogniser had returned
        // RESULT_OK.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("voiceSuggestions");
        ListView choices = (ListView) dialog.getDialog().findViewById(R.id.list);
        // The suggestions dialog shows one row per candidate, so 2 rows.
        assertEquals(2, choices.getAdapter().getCount());
        // Picking row 1 chooses "TOKYO", which is searched as if typed.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ListView results = resultList(activity);
        // The subtitle reads "1 matches" without changing the word for one result.
        waitFor("voice results", () -> "1 matches for 'TOKYO'".equals(subtitle(activity)));
        assertEquals(Arrays.asList(17), phraseIds(results));
        // The chosen candidate is also written into the search field.
        assertEquals("TOKYO", ((EditText) activity.findViewById(R.id.searchField)).getText().toString());
    }

    private static void search(MainActivity activity, String query) {
        EditText field = (EditText) activity.findViewById(R.id.searchField);
        field.setText(query);
        // Firing IME_ACTION_SEARCH runs the field's editor action listener, as pressing the
        // keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView resultList(MainActivity activity) {
        ListFragment search = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
        // The assertion message names the screen when the search fragment is missing.
        assertNotNull("search screen shown", search);
        return search.getListView();
    }

    private static String subtitle(MainActivity activity) {
        CharSequence subtitle = activity.getActionBar().getSubtitle();
        // A missing subtitle gives null, so the comparisons in the waits stay false instead of
        // throwing.
        return subtitle == null ? null : subtitle.toString();
    }
}
