/*
 * Starts the app on a fresh install and checks the welcome setup. It clears the first-run flag,
 * stores English as the language and two dialects, and shows one group per stored category in
 * stored order. The second test holds the server object's lock so the setup request stays blocked,
 * takes the activity away and back, and checks that only one request is ever waiting. It then lets
 * the setup finish while the activity is stopped and expects the welcome dialog to be gone on
 * return. `requestsWaiting` counts server threads blocked on that lock.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
            // Each group view is bound afresh and its header compared in order with the categories
            // read from the database.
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

    @Test
    public void leavingAndReturningDuringSetupRunsItOnceAndFinishesIt() throws Exception {
        ActivityController<MainActivity> app;
        // While this block holds the lock, the server thread blocks, so the setup request cannot
        // be answered.
        synchronized (server) {
            // The stand-in answers nothing while the test holds it, so the setup stays running
            app = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("the setup request", () -> requestsWaiting() == 1);
            // The user leaves and comes back
            app.pause().stop().restart().resume();
            // After 500 ms there is still exactly one waiting request, so coming back did not
            // start a second setup.
            Thread.sleep(500);
            assertEquals(1, requestsWaiting());
            // The activity is stopped before the lock is released, so the setup completes while
            // the user is away.
            app.pause().stop();
        }
        MainActivity activity = app.get();
        waitFor("the setup to end while away", () -> DatabaseManager.getDialects(activity).size() == 2);
        // The pause and idle let results posted to the main thread be delivered before the
        // activity resumes.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        app.restart().resume();
        waitFor("first-run setup", () -> activity.getSupportFragmentManager().findFragmentByTag("welcome") == null);
        assertFalse(SharedPreferencesUtils.getFirstTimePreference(activity));
        app.pause().stop().destroy();
    }

    /** Requests the stand-in holds until the test lets go of it. */
    static int requestsWaiting() {
        int n = 0;
        // A thread in BLOCKED state is waiting for a monitor, here the server lock the test holds,
        // so each one counts as a request in progress.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("content-server") && t.getState() == Thread.State.BLOCKED) {
                n++;
            }
        }
        return n;
    }
}
