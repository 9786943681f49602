/*
 * Runs a full refresh off the main thread: languages first, then a default language choice, then
 * categories and dialects. Each list is fetched as XML, parsed by its handler and written through
 * DatabaseManager. Languages are updated before the preference check so that a missing preference
 * can be filled from the freshly stored list. Each update step catches its own exceptions, so one
 * failed download does not stop the rest. The callbacks fire on this worker thread once every step
 * has finished.
 */
package co.nordarex.task;

import android.content.Context;

import co.nordarex.content.Category;
import co.nordarex.content.Dialect;
import co.nordarex.content.Language;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.xml.CategoryHandler;
import co.nordarex.xml.DialectHandler;
import co.nordarex.xml.LanguageHandler;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class UpdaterThread extends Thread {

    public interface UpdaterCallbacks {
        void onCategoriesUpdated();
        void onLanguageDeleted();
    }

    private UpdaterCallbacks callbacks;
    private Context context;

    /**
     * Set when run had to pick a language because none was saved, and reported through
     * onLanguageDeleted.
     */
    private boolean showLanguageDialog;
    private boolean categoriesUpdated;

    public UpdaterThread(Context context, UpdaterCallbacks callbacks) {

        this.showLanguageDialog = false;
        this.categoriesUpdated = false;

        this.context = context;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        // This thread is built without a Runnable, so Thread.run does nothing and all the work is
        // below.
        super.run();

        // Update languages first

        updateLanguages();

        // Pick a language if there is no language preference

        Language language = SharedPreferencesUtils.getLanguagePreference(context);

        // language is null inside this branch, so the loop saves the first language whose
        // equals(null) is false and raises the dialog flag; an empty language list leaves no
        // preference saved.
        if (language == null) {

            List<Language> languages = DatabaseManager.getLanguages(context);

            for (Language l : languages) {
                if (!l.equals(language)) {
                    SharedPreferencesUtils.setLanguagePreference(context, l);
                    showLanguageDialog = true;
                    break;
                }
            }
        }

        // Update categories and dialects

        categoriesUpdated = updateCategories();
        updateDialects();

        // Fire callbacks

        if (callbacks != null) {

            // Both callbacks can fire in one run, with the category update reported first.
            if (categoriesUpdated) {
                callbacks.onCategoriesUpdated();
            }

            if (showLanguageDialog) {
                callbacks.onLanguageDeleted();
            }
        }
    }

    /**
     * Returns true only if at least two languages were parsed and passed to updateLanguages; any
     * exception returns false.
     */
    private boolean updateLanguages() {

        boolean updated = false;

        ArrayList<Language> results = new ArrayList<Language>();
        LanguageHandler languageHandler = new LanguageHandler(results);

        try {

            URL url = new URL(Infinity.URL_LANGUAGES);
            URLConnection urlConnection = url.openConnection();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            saxParser.parse(urlConnection.getInputStream(), languageHandler);

            if (results.size() > 1) {
                DatabaseManager.updateLanguages(context, results);
                updated = true;
            }

        } catch (Exception e) {

        }

        return updated;
    }

    /**
     * Unlike updateLanguages, this returns whatever DatabaseManager.updateCategories reports, so a
     * download can succeed and still return false; exceptions are printed and return false.
     */
    private boolean updateCategories() {

        boolean updated = false;

        ArrayList<Category> results = new ArrayList<Category>();
        CategoryHandler categoryHandler = new CategoryHandler(results);

        try {

            URL url = new URL(Infinity.URL_CATEGORIES);
            URLConnection urlConnection = url.openConnection();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            saxParser.parse(urlConnection.getInputStream(), categoryHandler);

            if (results.size() > 1) {
                updated = DatabaseManager.updateCategories(context, results);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    /**
     * Same flow as updateCategories but for dialects, returning updateDialects' own result.
     */
    private boolean updateDialects() {

        boolean updated = false;

        ArrayList<Dialect> results = new ArrayList<Dialect>();
        DialectHandler dialectHandler = new DialectHandler(results);

        try {

            URL url = new URL(Infinity.URL_DIALECTS);
            URLConnection urlConnection = url.openConnection();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            saxParser.parse(urlConnection.getInputStream(), dialectHandler);

            if (results.size() > 1) {
                updated = DatabaseManager.updateDialects(context, results);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }
}
