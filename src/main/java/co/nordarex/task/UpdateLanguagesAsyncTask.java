/*
 * Downloads the languages again when the server's language count differs from the stored one.
 * getLanguageCount returns -1 if anything fails, and that value never triggers a download.
 * doInBackground parses the full language XML into results through LanguageHandler and sets
 * loadComplete. onPostExecute then hands results to DatabaseManager on the main thread, and only
 * when at least two languages were parsed.
 */
package co.nordarex.task;

import android.content.Context;
import android.os.AsyncTask;

import co.nordarex.content.Language;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;
import co.nordarex.xml.CountHandler;
import co.nordarex.xml.LanguageHandler;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class UpdateLanguagesAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    private boolean loadComplete;
    public ArrayList<Language> results = new ArrayList<Language>();
    private LanguageHandler languageHandler = new LanguageHandler(results);

    public UpdateLanguagesAsyncTask(Context context) {
        this.context = context;
    }

    private static int getLanguageCount() {

        CountHandler countHandler = new CountHandler();
        int count = -1;

        try {
            URL url = new URL(Infinity.URL_LANGUAGE_COUNT);
            URLConnection urlConnection = url.openConnection();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            saxParser.parse(urlConnection.getInputStream(), countHandler);
            count = countHandler.getCount();

        } catch (Exception e) {
            // Failed to get count
        }

        return count;
    }


    @Override
    protected Void doInBackground(Void... params) {

        try {

            int newCount = getLanguageCount();
            int oldCount = DatabaseManager.getLanguageCount(context);

            if (newCount != oldCount) {

                if (newCount != -1) {

                    URL url = new URL(Infinity.URL_LANGUAGES);
                    URLConnection urlConnection = url.openConnection();
                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    SAXParser saxParser = saxParserFactory.newSAXParser();
                    saxParser.parse(urlConnection.getInputStream(), languageHandler);
                    loadComplete = true;
                }

            } else {

                // Set to false explicitly when the counts match, so an unchanged count never
                // reaches updateLanguages.
                loadComplete = false;
            }

        } catch (Exception e) {

            // Exceptions from the database read, the connection or the parse all end here, so a
            // partly parsed list is never written.
            loadComplete = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        try {

            // A reply parsed into zero or one language is never written.
            if (loadComplete && results.size() > 1) {
                DatabaseManager.updateLanguages(context, results);
            }

        } catch (Exception e) {

        }
    }
}
