package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.PhraseActivity;
import co.nordarex.content.Phrase;
import co.nordarex.fragment.CategoryFragment;

/** Category index -> subcategory / "All" -> paged phrase list, local filter, open a phrase. */
public class BrowseCategoryTest extends AppTestCase {

    @Test
    public void allRowPagesToTheEndFilterNarrowsAndRowOpensPhrase() {
        MainActivity activity = startApp();

        CategoryFragment list = openChild(activity, "Greetings", "All");
        // 15 phrases at 10 a page: page 2 is short, the empty page 3 ends the list
        waitFor("all 15 phrases", () -> japanese(list).size() == 15 && !pendingRowShown(list.getListView()));
        assertEquals("おはようございます", japanese(list).get(0));
        assertEquals("ほな、また", japanese(list).get(14));
        // No pending row is left to ask for more
        assertEquals(15, list.getListAdapter().getCount());

        // The local filter narrows the rows to the one phrase mentioning Tanaka
        EditText filter = (EditText) list.getView().findViewById(R.id.searchField);
        filter.setText("tanaka");
        waitFor("filtered rows", () -> japanese(list).size() == 1);
        assertEquals("私の名前は田中です", japanese(list).get(0));

        clickRow(list, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhraseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(8, ((Phrase) intent.getSerializableExtra("phrase")).getId());

        // Back to the index: another category's list filters only its own phrases
        activity.getSupportFragmentManager().popBackStackImmediate();
        CategoryFragment directions = openChild(activity, "Travel", "Directions");
        waitFor("the directions", () -> japanese(directions).size() == 5 && !pendingRowShown(directions.getListView()));
        ((EditText) directions.getView().findViewById(R.id.searchField)).setText("doko");
        waitFor("filtered directions", () -> japanese(directions).size() == 1);
        assertEquals(List.of("駅はどこですか？"), japanese(directions));
    }

    @Test
    public void pullToRefreshEndsTheFilterAndOfflineStopsTheSpinner() {
        MainActivity activity = startApp();
        CategoryFragment list = openChild(activity, "Greetings", "Farewells");
        waitFor("the farewells", () -> japanese(list).size() == 4 && !pendingRowShown(list.getListView()));
        ((EditText) list.getView().findViewById(R.id.searchField)).setText("明日");
        waitFor("filtered rows", () -> japanese(list).size() == 1);

        // a pull (the layout shows its spinner and calls the fragment) reloads the whole list, and
        // a tap opens the phrase of the row tapped
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        list.onRefresh();
        waitFor("reloaded", () -> japanese(list).size() == 4 && !pendingRowShown(list.getListView()));
        clickRow(list, 3);
        assertEquals(15, ((Phrase) shadowOf(activity).getNextStartedActivity().getSerializableExtra("phrase")).getId());

        // offline a pull shows the network error and its spinner stops
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        swipe.setRefreshing(true);
        list.onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void twoRowsTappedAtOnceEachListTheirOwnPhrases() {
        MainActivity activity = startApp();
        ExpandableListView index = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        index.expandGroup(0);
        layout(index);
        // The first group's "All", then its Trouble, tapped before the first list opens
        index.performItemClick(null, 1, 0);
        index.performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        CategoryFragment trouble = (CategoryFragment) activity.getSupportFragmentManager().findFragmentByTag("category");
        waitFor("the trouble phrases", () -> japanese(trouble).size() == 4 && !pendingRowShown(trouble.getListView()));
        assertEquals(List.of("助けて！", "財布をなくしました", "警察を呼んでください", "えらいこっちゃ"), japanese(trouble));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void languageChosenAfterRotationShowsInTheRows() {
        MainActivity activity = startApp();
        CategoryFragment list = openChild(activity, "Greetings", "Farewells");
        waitFor("the farewells", () -> japanese(list).size() == 4 && !pendingRowShown(list.getListView()));
        // a rotation keeps the list fragment; then the rows follow the language chosen by its flag
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        list.getView().findViewById(R.id.flagLayout).performClick();
        LanguageSettingsTest.pickLanguage((MainActivity) list.getActivity(), "Français");
        ListView rows = list.getListView();
        assertEquals("Au revoir", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.subheader)).getText().toString());
    }
}
