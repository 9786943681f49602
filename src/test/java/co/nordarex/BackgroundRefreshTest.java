/*
 * Deletes a category from the local store after a first start, then starts MainActivity again and
 * checks that the index gets it back from the server in the background. The second test holds the
 * server's monitor so the refresh cannot finish until a category list covers the index, then
 * checks that going back shows the refreshed groups.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import co.nordarex.activity.MainActivity;
import co.nordarex.content.Category;
import co.nordarex.db.DatabaseManager;

/** On a later start the category index refreshes the reference data from the server in the background. */
public class BackgroundRefreshTest extends AppTestCase {

    @Test
    public void laterStartRestoresCategoryMissingLocally() {
        MainActivity first = startApp();
        SQLiteDatabase categories = DatabaseManager.getDatabase(first, 0); // the Category table
        DatabaseManager.deleteCategory(categories, 3);
        categories.close();
        // After deleting category 3, three remain locally while the server still lists four, so
        // reaching four proves the refresh.
        assertEquals(3, DatabaseManager.getCategories(first).size());

        // First-run setup already finished in startApp, so this launch is a later start.
        MainActivity activity = launch(MainActivity.class, null);
        assertNull("no welcome dialog on a later start", activity.getSupportFragmentManager().findFragmentByTag("welcome"));
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        // Counting the adapter's groups checks what the index shows, not only what was stored.
        waitFor("category refresh", () -> list.getExpandableListAdapter().getGroupCount() == 4);
        List<String> titles = new ArrayList<>();
        // Reads the database as well, so the refresh must have stored the category and not only
        // displayed it.
        for (Category category : DatabaseManager.getCategories(activity)) {
            titles.add(category.getTitle());
        }
        assertEquals(4, titles.size());
        assertTrue(titles.contains("Food & Drink"));
    }

    @Test
    public void refreshEndingUnderAnOpenCategoryShowsOnReturn() {
        MainActivity first = startApp();
        SQLiteDatabase categories = DatabaseManager.getDatabase(first, 0);
        DatabaseManager.deleteCategory(categories, 3);
        categories.close();

        // A slow server: the stand-in answers nothing while the test holds it, so the refresh
        // ends after a category is opened over the index
        MainActivity activity;
        synchronized (server) {
            activity = launch(MainActivity.class, null);
            openChild(activity, "Greetings", "All");
        }
        // The index is covered by the category list here, so the wait uses the activity's own flag
        // rather than the adapter.
        waitFor("category refresh", activity::categoriesUpdated);
        activity.onBackPressed();
        // Back pops the category list; idling the looper lets the index redraw before its groups
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
    }
}
