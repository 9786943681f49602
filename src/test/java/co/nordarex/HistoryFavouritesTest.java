/*
 * Drives the drawer's History and Favourites lists against the app database. Each list first shows
 * only its empty row. Three phrases opened from New then appear in History, the filter field
 * narrows them, and deleting a row removes it from both the list and the database. Two saved
 * phrases then appear in Favourites and are removed the same way. The second test queues AsyncTask
 * work in a list and runs it in a chosen order, to check that a History load finishing after the
 * user moved to Favourites leaves Favourites' rows alone.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.PhraseActivity;
import co.nordarex.content.Phrase;
import co.nordarex.db.DatabaseManager;
import co.nordarex.widget.PhraseListAdapter;
import de.timroes.android.listview.EnhancedListView;

/** History and Favourites from the drawer: the stored phrases, the filter field, swipe to remove, the empty rows. */
public class HistoryFavouritesTest extends AppTestCase {

    @Test
    public void historyAndFavouritesListFilterAndSwipeAway() {
        MainActivity activity = startApp();

        // An empty list still has one row, whose header carries the empty message; that is why
        // open's wait for a non-null item 0 passes here.
        ListView list = open(activity, R.string.fragment_recently_viewed, "history");
        assertEquals(activity.getString(R.string.history_empty), rowHeader(list, 0));
        list = open(activity, R.string.fragment_favourites, "favourites");
        assertEquals(activity.getString(R.string.saved_empty), rowHeader(list, 0));

        // the user views the three newest phrases (40, 39, 38) from the New list
        list = open(activity, R.string.fragment_new, "new");
        // The lambda needs an effectively final variable, and list is reassigned later.
        ListView newList = list;
        waitFor("new phrases", () -> phraseIds(newList).size() >= 3);
        List<Phrase> newest = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The Phrase objects are kept so the Favourites part can save these same three
            // phrases.
            newest.add(((PhraseListAdapter.PhraseModel) list.getAdapter().getItem(i)).getPhrase());
            list.performItemClick(null, i, i);
            // The click only records an intent; launching PhraseActivity with it is what writes
            // the history entry.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            launch(PhraseActivity.class, intent);
            // Waiting for counts 1, 2 and 3 in turn keeps each view's history write from
            // overlapping the next one.
            int count = i + 1;
            waitFor("history entry", () -> DatabaseManager.getHistoryCount(activity) == count);
        }

        list = open(activity, R.string.fragment_recently_viewed, "history");
        ListView history = list;
        // The phrases were viewed in the order 40, 39, 38, so the most recent view, 38, is listed
        // first.
        waitFor("history rows", () -> phraseIds(history).equals(Arrays.asList(38, 39, 40)));
        EditText filter = (EditText) activity.findViewById(R.id.searchField);
        // Upper-case text is expected to match regardless of case: only phrase 39, "Please call
        // the police", should remain.
        filter.setText("POLICE");
        waitFor("filtered", () -> phraseIds(history).equals(Arrays.asList(39)));
        filter.setText("");
        waitFor("unfiltered", () -> phraseIds(history).size() == 3);
        ((EnhancedListView) list).delete(0);
        // Each poll, settle advances the main looper by 500 ms and returns true, so the check runs
        // only after time has passed for the delete to go through.
        waitFor("swiped away", () -> settle() && phraseIds(history).equals(Arrays.asList(39, 40)));
        assertFalse(DatabaseManager.isPhraseInHistory(activity, 38));
        assertTrue(DatabaseManager.isPhraseInHistory(activity, 39));

        // saved with the heart (its storage call), newest first in Favourites
        DatabaseManager.savePhrase(activity, newest.get(0));
        // Phrase 40 is saved first and 39 second, and Favourites lists 39 first: the newest save
        // comes first.
        DatabaseManager.savePhrase(activity, newest.get(1));
        list = open(activity, R.string.fragment_favourites, "favourites");
        ListView saved = list;
        waitFor("saved rows", () -> phraseIds(saved).equals(Arrays.asList(39, 40)));
        assertEquals("Please call the police", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.subheader)).getText().toString());
        ((EnhancedListView) list).delete(0);
        waitFor("swiped away", () -> settle() && phraseIds(saved).equals(Arrays.asList(40)));
        assertFalse(DatabaseManager.isPhraseSaved(activity, 39));
        assertTrue(DatabaseManager.isPhraseSaved(activity, 40));
    }

    @Test
    public void leavingHistoryWhileItLoadsLeavesFavouritesItsOwnRows() {
        MainActivity activity = startApp();
        Phrase phrase = new Phrase();
        phrase.setId(9);
        DatabaseManager.savePhrase(activity, phrase);
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is added to held instead of running, so the test decides
        // when each load runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        // History (empty) reads the database; the user taps Favourites (drawer row 4) before the result shows
        openDrawerRow(activity, R.string.fragment_recently_viewed);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        // The first held task is History's database read; running it only after the switch to
        // Favourites makes its result arrive late.
        held.remove(0).run();
        assertEquals(Arrays.asList(9), phraseIds(runHeld(activity, held)));

        // History's load starts only after the user has left it: it fails and is not started again
        openDrawerRow(activity, R.string.fragment_recently_viewed);
        // History is left again before its load has run, so that load starts only after the user
        // is already in Favourites.
        openDrawerRow(activity, R.string.fragment_favourites);
        assertEquals(Arrays.asList(9), phraseIds(runHeld(activity, held)));
    }

    /** Runs the held loads one after another (a few at most) and returns Favourites' rows once none is left. */
    private static ListView runHeld(MainActivity activity, List<Runnable> held) {
        // Idling first lets tasks queued by the fragment switch reach held before the loop drains
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // At most 5 rounds run, and each round may queue new work. If work is still held after
        // that, the assertion below reports loads that keep restarting.
        for (int i = 0; i < 5 && !held.isEmpty(); i++) {
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("loads still restarting", held.isEmpty());
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("favourites")).getListView();
    }

    private static boolean settle() {
        // The condition only needs the time to pass, so this always returns true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return true;
    }

    private static ListView open(MainActivity activity, int label, String tag) {
        openDrawerRow(activity, label);
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The wait needs a non-null item 0 as well as a row count, so a list holding placeholder
        // rows is not taken as loaded.
        waitFor("rows of " + tag, () -> fragment.getListView().getAdapter().getCount() > 0
                && fragment.getListView().getAdapter().getItem(0) != null);
        return fragment.getListView();
    }

    private static String rowHeader(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.header)).getText().toString();
    }

}
