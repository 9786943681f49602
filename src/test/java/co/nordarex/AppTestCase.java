package co.nordarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import co.nordarex.activity.MainActivity;
import co.nordarex.activity.PhraseActivity;
import co.nordarex.fragment.CategoryFragment;
import co.nordarex.widget.MenuListAdapter;
import co.nordarex.widget.PhraseListAdapter;
import server.ContentServer;

/**
 * Runs each test against a fresh content-server stand-in, which the JVM proxy setting puts behind
 * every http URL the app opens, and destroys the activities a test started when it ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.github.johnpersano.supertoasts", shadows = AppTestCase.ToastRecorder.class)
public abstract class AppTestCase {

    protected ContentServer server;
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        ToastRecorder.shown.clear();
    }

    @After
    public void stopAppAndServer() {
        // The app keeps lists and adapters in statics until their screens are destroyed
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        started.clear();
        server.stop();
    }

    /** Runs the main looper, where background work posts its results, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity as the system does for the intent (null: no extras). */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the app as a user does on a fresh install and waits until the first-run setup is done. */
    protected static MainActivity startApp() {
        MainActivity activity = launch(MainActivity.class, null);
        waitFor("first-run setup", () -> activity.getSupportFragmentManager().findFragmentByTag("welcome") == null);
        return activity;
    }

    /** Puts a Google account on the device, which the sign-in stand-in signs in with. */
    protected static void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    /** The texts of the SuperToasts the app showed in this test. */
    protected static List<String> toasts() {
        return ToastRecorder.shown;
    }

    /**
     * Records the text of each SuperToast the app shows, instead of showing it: SuperToast's static
     * queue keeps a toast "showing" for good once Robolectric drops its removal at a test's end, and
     * then shows no later toast in the JVM.
     */
    @Implements(SuperToast.class)
    public static class ToastRecorder {
        static final List<String> shown = new ArrayList<>();
        @RealObject
        private SuperToast toast;

        @Implementation
        public void show() {
            shown.add(toast.getText().toString());
        }
    }

    /** A form POST straight to the server stand-in; returns its reply. */
    protected String post(String path, String body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                    .openConnection(Proxy.NO_PROXY);
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the window out as the screen would, so lists bind their rows. */
    protected static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    protected static void openDrawerRow(MainActivity activity, int label) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            MenuListAdapter.ItemModel row = (MenuListAdapter.ItemModel) drawer.getAdapter().getItem(i);
            if (row.getLabel().equals(activity.getString(label))) {
                drawer.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + activity.getString(label));
    }

    /** The ids of the phrase rows a list shows. */
    protected static List<Integer> phraseIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof PhraseListAdapter.PhraseModel) {
                ids.add(((PhraseListAdapter.PhraseModel) row).getPhrase().getId());
            }
        }
        return ids;
    }

    /** Whether the paged list still shows its pending row (which has no item). */
    protected static boolean pendingRowShown(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1) == null;
    }

    /** Expands the category and taps the child row with that label; returns the phrase list shown. */
    protected static CategoryFragment openChild(MainActivity activity, String category, String child) {
        ExpandableListView index = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = index.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, false, null, index);
            if (!((TextView) group.findViewById(R.id.header)).getText().toString().equals(category)) {
                continue;
            }
            index.expandGroup(g);
            layout(index);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, index);
                if (((TextView) row.findViewById(R.id.header)).getText().toString().equals(child)) {
                    int flat = index.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    index.performItemClick(row, flat, adapter.getChildId(g, c));
                    shadowOf(Looper.getMainLooper()).idle();
                    return (CategoryFragment) activity.getSupportFragmentManager().findFragmentByTag("category");
                }
            }
        }
        throw new AssertionError("no row " + category + " / " + child);
    }

    /** The Japanese of the phrase rows the list shows, after laying it out as the screen would. */
    protected static List<String> japanese(CategoryFragment fragment) {
        ListView listView = fragment.getListView();
        layout(listView);
        ListAdapter adapter = listView.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PhraseListAdapter.PhraseModel) {
                shown.add(((PhraseListAdapter.PhraseModel) item).getPhrase().getJapanese());
            }
        }
        return shown;
    }

    protected static void clickRow(CategoryFragment fragment, int position) {
        ListView listView = fragment.getListView();
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position,
                listView.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, opens the subcategory's list and taps the phrase; opens the screen the app asked for. */
    protected static PhraseActivity openPhrase(String category, String subcategory, String japanese) {
        return openPhrase(startApp(), category, subcategory, japanese);
    }

    /** Opens the subcategory's list in the running app and taps the phrase; opens the screen the app asked for. */
    protected static PhraseActivity openPhrase(MainActivity main, String category, String subcategory, String japanese) {
        CategoryFragment list = openChild(main, category, subcategory);
        waitFor("the phrase listed", () -> japanese(list).contains(japanese));
        clickRow(list, japanese(list).indexOf(japanese));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return launch(PhraseActivity.class, intent);
    }
}
