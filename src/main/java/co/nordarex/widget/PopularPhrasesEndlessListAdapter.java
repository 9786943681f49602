/*
 * Loads popular phrases page by page from a web service and appends them as rows to a wrapped
 * PhraseListAdapter. In the EndlessAdapter flow, cacheInBackground fetches and parses one page
 * into temp, and appendCachedData then adds those rows, tells the listener and refreshes the inner
 * adapter. getPendingView supplies the loading row shown while a page is in flight. currentPage
 * advances only after a page has been parsed, so a failed request leaves it unchanged. The loading
 * flag is raised when a fetch starts and lowered when its rows are appended.
 */
package co.nordarex.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.content.Phrase;
import co.nordarex.infinity.Infinity;
import co.nordarex.listener.OnRefreshListener;
import co.nordarex.xml.PhraseHandler;

import com.commonsware.cwac.endless.EndlessAdapter;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Wraps a PhraseListAdapter and fetches popular phrases from a web service one page at a time,
 * appending them as rows. Each instance keeps its own temp and currentPage.
 */
public class PopularPhrasesEndlessListAdapter extends EndlessAdapter {
    private PhraseListAdapter phraseListAdapter;
    private Context context;

    /**
     * Holds the most recently fetched page. It is cleared before each fetch and then replaced by
     * the parse results.
     */
    public ArrayList<Phrase> temp = new ArrayList<>();
    /**
     * Zero-based page number sent to the service as the "page" form field.
     */
    private int currentPage = 0;

    private OnRefreshListener listener;
    private boolean loading;

    public PopularPhrasesEndlessListAdapter(PhraseListAdapter phraseListAdapter, Context context, OnRefreshListener listener) {
        super(phraseListAdapter);

        this.phraseListAdapter = phraseListAdapter;
        this.context = context;

        temp.clear();

        // The page counter is this adapter's own and starts at the first page, even for an adapter
        // built over existing rows; this reset only repeats that for an empty list.
        if (phraseListAdapter.getCount() == 0) {
            currentPage = 0;
        }

        this.listener = listener;
    }

    public boolean isLoading() {
        return this.loading;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null && currentPage == 0) {
                    listener.onLoadStart();
                }
            }
        });

        loading = true;
        temp.clear();
        boolean result = false;
        PhraseHandler phraseHandler = new PhraseHandler(this.context, temp);

        try {
            // Builds a form-encoded body. For example, page index 2 gives "page=2".
            String postBody = URLEncoder.encode("page", "UTF-8") + "="
                    + URLEncoder.encode(Integer.toString(currentPage), "UTF-8");

            URL url = new URL(Infinity.URL_POPULAR);
            URLConnection con = url.openConnection();

            // Enabling output makes the connection send the body written below as the request
            // body.
            con.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(postBody);
            wr.flush();
            wr.close();

            InputStream in = con.getInputStream();
            InputSource inputSource = new InputSource(in);
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Turns off resolution of external general and parameter entities, so the parser does
            // not fetch resources that the response refers to.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            try {
                saxParser.parse(inputSource, phraseHandler);
            } finally {
                in.close();
            }
            // temp is replaced by the result of the static PhraseHandler.getResults rather than
            // kept as the list handed to the handler.
            temp = PhraseHandler.getResults();

            // Reached only after a complete parse, so an exception skips the increment and leaves
            // the page number unchanged.
            currentPage++;

            // An empty page returns false, which tells EndlessAdapter that no more data is coming.
            result = !temp.isEmpty();
        } catch (Exception e) {
            // Any network or parse failure is printed and result stays false, which also ends
            // further loading.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void appendCachedData() {
        loading = false;

        // An empty page adds nothing when rows already exist, and returns before the listener or
        // refresh calls. Only when the list is still empty is an offline empty-state row added.
        if (temp.size() == 0) {
            if (phraseListAdapter.items.size() != 0) {
                return;
            }

            phraseListAdapter.add(new PhraseListAdapter.EmptyModel(true));
        } else {
            for (Phrase phrase : temp) {
                phraseListAdapter.add(new PhraseListAdapter.PhraseModel(phrase));
            }
        }

        if (listener != null) {
            listener.onLoadComplete();
        }

        phraseListAdapter.notifyDataSetChanged();
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pendingView = inflater.inflate(R.layout.list_item_pending, null);

        // On the first page the pending row hides its spinner. Later pages show it.
        if (currentPage == 0) {
            ProgressBar progressSpinner = ButterKnife.findById(pendingView, R.id.progressSpinner);
            progressSpinner.setVisibility(View.GONE);
        }

        return pendingView;
    }
}
