/*
 * Records a viewed phrase on a background thread. It first writes the phrase to the local history
 * database, either inserting it or refreshing its stored translations, and then posts the phrase
 * id to the view endpoint. Database failures are swallowed so the network post still runs, and a
 * network failure only clears the success flag.
 */
package co.nordarex.task;

import android.content.Context;
import android.os.AsyncTask;

import co.nordarex.content.Phrase;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ViewCountAsyncTask extends AsyncTask<Void, Void, Void> {

    private boolean success = false;
    private final Phrase phrase;
    private Context context;

    public ViewCountAsyncTask(Context context, Phrase phrase) {
        this.phrase = phrase;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        try {
            // A phrase already in history only gets its translations updated, so viewing it again
            // adds no second entry.
            if (DatabaseManager.isPhraseInHistory(context, phrase.getId())) {
                DatabaseManager.updateTranslations(context, phrase.getId(), phrase.getTranslations());
            } else {
                DatabaseManager.addToHistory(context, phrase);
            }
        } catch (Exception e) {

        }

        HttpURLConnection con = null;
        try {
            // Form-encoded body; for example, phrase id 42 gives id=42.
            String postBody = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(phrase.getId()), "UTF-8");
            URL url = new URL(Infinity.URL_VIEW);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(1000);
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(postBody);
            wr.flush();
            wr.close();
            // Reading the response code makes the connection send the body and wait for the reply;
            // the code itself is ignored.
            con.getResponseCode();
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return null;
    }
}
