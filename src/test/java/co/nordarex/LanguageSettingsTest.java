/*
 * Covers three areas. First, choosing a translation language, which is stored in preferences and
 * changes the phrase rows. Second, the settings list: the romaji check box, clearing history,
 * About, signing in and out, and the Feedback and Review links. Third, the drawer hiding an app
 * that is already installed. The helpers at the end find settings rows by their header text and
 * bind row views afresh from the adapter, so each check reads the text as the adapter binds it at
 * that moment.
 */
package co.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import co.nordarex.activity.MainActivity;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.db.DatabaseManager;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.widget.MenuListAdapter;

/** Choosing the translation language, the settings screen with About, and the drawer's rows for the maker's apps. */
public class LanguageSettingsTest extends AppTestCase {

    @Test
    public void chosenLanguageIsStoredAndShownInRows() {
        MainActivity activity = startApp();

        // This opens the language dialog that pickLanguage looks up under its tag.
        activity.findViewById(R.id.flagLayout).performClick();
        pickLanguage(activity, "Français");
        assertEquals("Français", SharedPreferencesUtils.getLanguagePreference(activity).getName());

        // Popular's first rows: phrase 2 (Bonjour), 5 (Merci beaucoup)
        ListView list = popularRows(activity);
        assertEquals("Bonjour", subheader(list, 0));
        assertEquals("Merci beaucoup", subheader(list, 1));

        // the language item of Popular's menu changes the rows in place
        shadowOf(activity).clickMenuItem(R.id.action_language);
        pickLanguage(activity, "Español");
        assertEquals("Hola", subheader(list, 0));
        assertEquals("Español", SharedPreferencesUtils.getLanguagePreference(activity).getName());
    }

    @Test
    public void settingsRomajiClearHistoryAndAbout() {
        MainActivity activity = startApp();
        ListView phrases = popularRows(activity);
        // Romaji is on by default, so the header shows the romanised text.
        assertEquals("konnichiwa", header(phrases, 0));
        // 22 viewed phrases: more than the 20 that Recently Viewed lists
        for (int id = 1; id <= 22; id++) {
            Phrase viewed = new Phrase();
            viewed.setId(id);
            DatabaseManager.addToHistory(activity, viewed);
        }

        openDrawerRow(activity, R.string.menu_settings);
        assertEquals("Settings", activity.getTitle().toString());
        ListView settings = (ListView) activity.findViewById(R.id.settingsList);
        // the romaji row's check box: on by default, the user turns it off
        CheckBox romaji = (CheckBox) row(settings, "Rōmaji").findViewById(R.id.checkBox);
        assertTrue(romaji.isChecked());
        romaji.performClick();
        assertFalse(SharedPreferencesUtils.getRomajiPreference(activity));

        click(settings, "Clear History");
        assertEquals(0, DatabaseManager.getHistoryCount(activity));
        assertTrue(toasts().contains(activity.getString(R.string.history_erased)));

        click(settings, "About");
        shadowOf(Looper.getMainLooper()).idle();
        // The About screen is expected to replace the settings under the fragment tag "about".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about").isVisible());
        assertEquals("Japanese Phrases 1.0", ((TextView) activity.findViewById(R.id.appName)).getText().toString());

        // romaji off: the phrase rows show Japanese
        assertEquals("こんにちは", header(popularRows(activity), 0));
    }

    @Test
    public void settingsAccountRowSignsInAndOutAndLinksOpen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        addGoogleAccount("tester@example.com");
        MainActivity activity = startApp();
        openDrawerRow(activity, R.string.menu_settings);
        ListView settings = (ListView) activity.findViewById(R.id.settingsList);

        // After sign-in the same row changes its header to signed_in, with the account shown as
        // its subheader.
        click(settings, activity.getString(R.string.sign_in_with_google));
        assertEquals("tester@example.com", text(settings, position(settings, activity.getString(R.string.signed_in)), R.id.subheader));

        click(settings, activity.getString(R.string.signed_in));
        AlertDialog signOut = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.google_account), shadowOf(signOut).getTitle().toString());
        signOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isSignedIn());
        // position() throws when no row has this header, so this line asserts the row went back to
        // the sign-in header.
        position(settings, activity.getString(R.string.sign_in_with_google));

        click(settings, "Feedback");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        click(settings, "Review");
        assertEquals("market://details?id=co.nordarex", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerOffersOnlyAppsNotInstalled() {
        PackageInfo kanji = new PackageInfo();
        kanji.packageName = "com.example.kanji.premium";
        // Only this one package is installed, and the drawer is expected to leave out its entry
        // and list 8 rows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kanji);
        MainActivity activity = startApp();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            labels.add(((MenuListAdapter.ItemModel) drawer.getAdapter().getItem(i)).getLabel());
        }
        assertEquals(8, labels.size());
        assertTrue(labels.contains("Japanese Word of the Day"));
        assertFalse(labels.contains("Japanese Kanji"));

        // Rows for apps not installed open a store page instead of a screen in this app.
        openDrawerRow(activity, R.string.app_verb_conjugation);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.doushi", store.getDataString());
    }

    static void pickLanguage(MainActivity activity, String name) {
        // Idling first lets the dialog fragment be added before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("preferredLanguageDialog");
        ListView languages = (ListView) dialog.getDialog().findViewById(R.id.list);
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            // The first language with a matching name is clicked and the looper idled so the
            // choice takes effect. If no row matches, the test fails with the name it looked for.
            if (((Language) languages.getAdapter().getItem(i)).getName().equals(name)) {
                languages.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no language " + name);
    }

    private static ListView popularRows(MainActivity activity) {
        openDrawerRow(activity, R.string.fragment_popular);
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("popular")).getListView();
        // Callers read rows 0 and 1, so the wait asks for more than 2 rows and a non-null item 1.
        waitFor("popular rows", () -> list.getAdapter().getCount() > 2 && list.getAdapter().getItem(1) != null);
        return list;
    }

    private static int position(ListView list, String header) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows whose layout has no header view are skipped rather than failing the cast or the
            // lookup.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.header);
            if (text != null && header.equals(text.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + header);
    }

    /** The row with this header as shown on screen (or bound afresh when scrolled off). */
    private static View row(ListView list, String header) {
        int i = position(list, header);
        // Children are numbered from the first visible row: row 5 with row 3 at the top is child
        // 2. A row that is off screen gives null.
        View shown = list.getChildAt(i - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(i, null, list);
    }

    private static void click(ListView list, String header) {
        int i = position(list, header);
        // The position doubles as the id; idling lets the click's effects, such as a new fragment
        // or a toast, finish before the caller checks them.
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String header(ListView list, int position) {
        return text(list, position, R.id.header);
    }

    private static String subheader(ListView list, int position) {
        return text(list, position, R.id.subheader);
    }

    private static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter bind a new view on each call, so the text matches
        // the adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
