/*
 * Downloads the dialects again when the server's dialect count differs from the stored one.
 * getDialectCount returns -1 on any failure. doInBackground parses the full dialect XML into
 * results through DialectHandler only when the counts differ and the count fetch succeeded.
 * onPostExecute writes results to the database on the main thread if loading completed and at
 * least two dialects were parsed.
 */
package co.nordarex.task;

import android.content.Context;
import android.os.AsyncTask;

import co.nordarex.content.Dialect;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;
import co.nordarex.xml.CountHandler;
import co.nordarex.xml.DialectHandler;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class UpdateDialectsAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    private boolean loadComplete;
    public ArrayList<Dialect> results = new ArrayList<Dialect>();
    private DialectHandler dialectHandler = new DialectHandler(results);

    public UpdateDialectsAsyncTask(Context context) {
        this.context = context;
    }

    private static int getDialectCount() {

        CountHandler countHandler = new CountHandler();
        int count = -1;

        try {
            URL url = new URL(Infinity.URL_DIALECT_COUNT);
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

            int newCount = getDialectCount();
            int oldCount = DatabaseManager.getDialectCount(context);

            // 8 stored against 9 on the server starts a download; equal counts skip it and leave
            // loadComplete at its default of false, so nothing is written.
            if (newCount != oldCount) {

                if (newCount != -1) {

                    URL url = new URL(Infinity.URL_DIALECTS);
                    URLConnection urlConnection = url.openConnection();
                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    SAXParser saxParser = saxParserFactory.newSAXParser();
                    saxParser.parse(urlConnection.getInputStream(), dialectHandler);
                    loadComplete = true;
                }
            }

        } catch (Exception e) {

            // Any exception, from the stored count, the connection or the parse, marks the load
            // incomplete so onPostExecute skips the write.
            loadComplete = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        try {
            if (loadComplete && results.size() > 1) {
                DatabaseManager.updateDialects(context, results);
            }

        } catch (Exception e) {

        }
    }
}
