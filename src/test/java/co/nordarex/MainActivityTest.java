package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import co.nordarex.activity.MainActivity;
import co.nordarex.content.Category;
import co.nordarex.db.DatabaseManager;
import co.nordarex.util.SharedPreferencesUtils;

/** The start: a fresh install downloads the reference data in the welcome dialog and shows the categories. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void firstRunDownloadsDataAndShowsCategories() {
        MainActivity activity = startApp();

        assertFalse(SharedPreferencesUtils.getFirstTimePreference(activity));
        assertEquals("English", SharedPreferencesUtils.getLanguagePreference(activity).getName());
        assertEquals(2, DatabaseManager.getDialects(activity).size());

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        assertNotNull(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            TextView header = (TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list)
                    .findViewById(R.id.header);
            shown.add(header.getText().toString());
        }
        List<String> stored = new ArrayList<>();
        for (Category category : DatabaseManager.getCategories(activity)) {
            stored.add(category.getTitle());
        }
        assertEquals(4, stored.size());
        assertEquals(stored, shown);
    }
}
