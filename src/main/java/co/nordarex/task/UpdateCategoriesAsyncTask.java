/*
 * Refreshes the stored categories only when the server's category or subcategory count differs
 * from the database's. doInBackground fetches both counts. When they differ and both fetches
 * succeeded, it downloads the category XML, parses it through CategoryHandler into results and
 * records success in loadComplete. onPostExecute then writes results to the database on the main
 * thread. Network and parse errors are caught and leave the database untouched.
 */
package co.nordarex.task;

import android.content.Context;
import android.os.AsyncTask;

import co.nordarex.content.Category;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;
import co.nordarex.xml.CategoryHandler;
import co.nordarex.xml.CountHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class UpdateCategoriesAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    private boolean loadComplete;
    /**
     * Filled by categoryHandler during parsing and public, so the parsed categories can be read
     * after the task runs.
     */
    public ArrayList<Category> results = new ArrayList<Category>();
    private CategoryHandler categoryHandler = new CategoryHandler(results);

    public UpdateCategoriesAsyncTask(Context context) {
        this.context = context;
    }

    /**
     * Returns the count parsed from the category count XML, or -1 if the URL, connection or parse
     * step throws; doInBackground treats -1 as a failed fetch.
     */
    private static int getCategoryCount() {

        CountHandler countHandler = new CountHandler();
        int count = -1;

        try {
            URL url = new URL(Infinity.URL_CATEGORY_COUNT);
            URLConnection urlConnection = url.openConnection();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            try (InputStream in = urlConnection.getInputStream()) {
                saxParser.parse(in, countHandler);
            }
            count = countHandler.getCount();

        } catch (Exception e) {
            // Failed to get count
        }

        return count;
    }

    /**
     * Same steps as getCategoryCount, but for subcategories, and also returns -1 on any failure.
     */
    private static int getSubcategoryCount() {

        CountHandler countHandler = new CountHandler();
        int count = -1;

        try {
            URL url = new URL(Infinity.URL_SUBCATEGORY_COUNT);
            URLConnection urlConnection = url.openConnection();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            try (InputStream in = urlConnection.getInputStream()) {
                saxParser.parse(in, countHandler);
            }
            count = countHandler.getCount();

        } catch (Exception e) {
            // Failed to get count
        }

        return count;
    }


    @Override
    protected Void doInBackground(Void... params) {

        try {

            int newCategoryCount = getCategoryCount();
            int newSubcategoryCount = getSubcategoryCount();

            // Stored counts of 12 and 40 against server counts of 12 and 41 start a download; a
            // failed fetch returns -1, which usually differs from the stored count, so the inner
            // check is what stops a download in that case.
            if (newCategoryCount != DatabaseManager.getCategoryCount(context)
                    || newSubcategoryCount != DatabaseManager.getSubcategoryCount(context)) {

                if (newCategoryCount != -1 && newSubcategoryCount != -1) {

                    URL url = new URL(Infinity.URL_CATEGORIES);
                    URLConnection urlConnection = url.openConnection();
                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    SAXParser saxParser = saxParserFactory.newSAXParser();
                    try (InputStream in = urlConnection.getInputStream()) {
                        saxParser.parse(in, categoryHandler);
                    }
                    loadComplete = true;
                }
            }

        } catch (Exception e) {

            loadComplete = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        try {
            // Runs on the main thread after doInBackground and needs a completed download with at
            // least two parsed categories; an empty or single-entry result leaves the stored
            // categories unchanged.
            if (loadComplete && results.size() > 1) {
                DatabaseManager.updateCategories(context, results);
            }

        } catch (Exception e) {

        }
    }
}
