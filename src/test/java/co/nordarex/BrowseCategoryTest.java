package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.PhraseActivity;
import co.nordarex.content.Phrase;
import co.nordarex.fragment.CategoryFragment;

/** Job 3 and 5: category index -> subcategory / "All" -> paged phrase list, local filter, open a phrase. */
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

        // Back to the index: a subcategory lists only its own phrases
        activity.getSupportFragmentManager().popBackStackImmediate();
        CategoryFragment farewells = openChild(activity, "Greetings", "Farewells");
        waitFor("the farewells", () -> japanese(farewells).size() == 4 && !pendingRowShown(farewells.getListView()));
        assertEquals(List.of("さようなら", "また明日", "じゃあね", "ほな、また"), japanese(farewells));
    }

    @Test
    public void filterAfterHistoryNarrowsTheNewListsOwnRows() {
        MainActivity activity = startApp();
        CategoryFragment all = openChild(activity, "Greetings", "All");
        waitFor("all 15 phrases", () -> japanese(all).size() == 15);
        ((EditText) all.getView().findViewById(R.id.searchField)).setText("tanaka");
        waitFor("filtered rows", () -> japanese(all).size() == 1);

        // History filters a list of its own; the next category list still filters its own rows
        openDrawerRow(activity, R.string.fragment_recently_viewed);
        openDrawerRow(activity, R.string.fragment_categories);
        CategoryFragment farewells = openChild(activity, "Greetings", "Farewells");
        waitFor("the farewells", () -> japanese(farewells).size() == 4 && !pendingRowShown(farewells.getListView()));
        ((EditText) farewells.getView().findViewById(R.id.searchField)).setText("また");
        waitFor("filtered farewells", () -> japanese(farewells).size() == 2);
        assertEquals(List.of("また明日", "ほな、また"), japanese(farewells));
    }
}
