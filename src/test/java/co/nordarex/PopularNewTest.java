package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.PhraseActivity;
import co.nordarex.db.DatabaseManager;
import co.nordarex.dialog.LanguagePreferenceDialogFragment;
import co.nordarex.fragment.BrowseNewPhrasesFragment;
import co.nordarex.fragment.PhraseListFragment;
import co.nordarex.fragment.PopularPhrasesFragment;
import co.nordarex.util.SharedPreferencesUtils;

/** Drawer rows Popular and New: the server's pages, newest / most viewed first, paged through the pending row. */
public class PopularNewTest extends AppTestCase {

    @Test
    public void newAndPopularShowServerPagesInOrder() {
        MainActivity activity = startApp();

        openDrawerRow(activity, R.string.fragment_new);
        BrowseNewPhrasesFragment fresh = (BrowseNewPhrasesFragment) activity.getSupportFragmentManager().findFragmentByTag("new");
        assertNotNull(fresh);
        assertEquals(activity.getString(R.string.fragment_new), activity.getTitle().toString());
        ListView list = fresh.getListView();
        loadNextPage(list);
        assertEquals(range(40, 31), phraseIds(list).subList(0, 10));
        // the row shows the phrase and its English translation
        TextView sub = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subheader);
        assertEquals("What a mess!", sub.getText().toString());
        while (pendingRowShown(list)) {
            loadNextPage(list);
        }
        // four full pages, then the empty fifth page ends paging
        assertEquals(range(40, 1), phraseIds(list));
        assertEquals(40, list.getAdapter().getCount());

        openDrawerRow(activity, R.string.fragment_popular);
        PopularPhrasesFragment popular = (PopularPhrasesFragment) activity.getSupportFragmentManager().findFragmentByTag("popular");
        list = popular.getListView();
        loadNextPage(list);
        // views: 2 and 5 have 55 (tie: lower id first), 1 has 40, 16 has 33
        assertEquals(Arrays.asList(2, 5, 1, 16), phraseIds(list).subList(0, 4));

        // the user opens phrase 5 from the list: the view is counted on the server
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhraseActivity.class.getName(), intent.getComponent().getClassName());
        launch(PhraseActivity.class, intent);
        waitFor("view counted", () -> popularIds().subList(0, 2).equals(Arrays.asList(5, 2)));

        popular.onRefresh();
        list = popular.getListView();
        loadNextPage(list);
        assertEquals(Arrays.asList(5, 2, 1, 16), phraseIds(list).subList(0, 4));
        while (pendingRowShown(list)) {
            loadNextPage(list);
        }
        assertEquals(40, new HashSet<>(phraseIds(list)).size());
        assertEquals(40, list.getAdapter().getCount());
    }

    @Test
    public void turnedListsFollowTheLanguageAndAnOfflineSwipeStops() {
        // phrase 40 has only English; phrase 2 is Bonjour in French, Hola in Spanish
        MainActivity activity = turnThenPickLanguage(startApp(), R.string.fragment_new, "new", "Français", "1 other translation");
        activity = turnThenPickLanguage(activity, R.string.fragment_popular, "popular", "Español", "Hola");

        // the user swipes Popular to refresh without a network
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((PopularPhrasesFragment) activity.getSupportFragmentManager().findFragmentByTag("popular")).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    /** Opens the list and turns the device; the language then picked shows in its rows. */
    private static MainActivity turnThenPickLanguage(MainActivity activity, int row, String tag, String language, String shown) {
        openDrawerRow(activity, row);
        PhraseListFragment fragment = (PhraseListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        loadNextPage(fragment.getListView());
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity turned = (MainActivity) fragment.getActivity();
        // what the language dialog does on a pick
        SharedPreferencesUtils.setLanguagePreference(turned, DatabaseManager.getLanguageByName(turned, language));
        ((LanguagePreferenceDialogFragment.Callbacks) fragment).onPreferredLanguageSelected();
        ListView list = fragment.getListView();
        assertEquals(shown, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subheader)).getText().toString());
        return turned;
    }

    /** The server's first page of popular phrases. */
    private List<Integer> popularIds() {
        List<Integer> ids = new ArrayList<>();
        Matcher m = Pattern.compile("<phrase><id>(\\d+)</id>").matcher(post("/popular.php", "page=0"));
        while (m.find()) {
            ids.add(Integer.parseInt(m.group(1)));
        }
        return ids;
    }

    /** Shows the pending row, as scrolling to the end does, and waits for the page it loads. */
    private static void loadNextPage(ListView list) {
        ListAdapter adapter = list.getAdapter();
        int before = adapter.getCount();
        assertTrue("pending row shown", pendingRowShown(list));
        adapter.getView(before - 1, null, list);
        waitFor("next page", () -> list.getAdapter().getCount() != before);
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> ids = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            ids.add(i);
        }
        return ids;
    }
}
