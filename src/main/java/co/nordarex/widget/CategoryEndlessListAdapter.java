/*
 * Pages the phrases of one category or subcategory into a PhraseListAdapter. The EndlessAdapter
 * base calls cacheInBackground off the UI thread to fetch the next page: it posts the id and page
 * number to a server script and parses the XML reply into temp. The base then calls
 * appendCachedData on the UI thread to move temp into the wrapped adapter. A true return asks for
 * another page later; an empty page or any error ends paging. The OnRefreshListener hears when the
 * first page starts and when loading completes.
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
import co.nordarex.content.Category;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.infinity.Infinity;
import co.nordarex.listener.OnRefreshListener;
import co.nordarex.util.NetworkUtils;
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
 * A list adapter with pagination functionality.
 */
public class CategoryEndlessListAdapter extends EndlessAdapter {

    /**
     * Receives every appended row; its item count also tells appendCachedData whether the first
     * page is being loaded.
     */
    private PhraseListAdapter phraseListAdapter;
    private Context context;
    /**
     * True from the start of a fetch until its data has been appended.
     */
    private boolean loading;

    /**
     * Holds either a Category or a Subcategory; isSubcategory says which cast is valid.
     */
    private Object object;
    private boolean isSubcategory;

    /** Current page of results that has been loaded (0-based). */
    private int currentPage = 0;
    /** Holding tank for temporary results from the server. */
    public ArrayList<Phrase> temp = new ArrayList<Phrase>();
    /** Set when loading has failed. */
    public boolean loadingFinished = false;

    /** Listener to update user with load status. */
    private OnRefreshListener listener;

    public boolean isLoading() {
        return loading;
    }

    /**
     * Constructor for class.
     * @param phraseListAdapter List adapter for the list view
     * @param context Context for this app
     * @param category Category this list adapter is for
     */
    public CategoryEndlessListAdapter(PhraseListAdapter phraseListAdapter, Context context, Category category, OnRefreshListener listener) {
        super(phraseListAdapter);
        this.phraseListAdapter = phraseListAdapter;
        this.context = context;
        this.object = category;
        this.isSubcategory = false;
        loadingFinished = false;
        if (phraseListAdapter.getCount() == 0) {
            currentPage = 0;
        }
        this.listener = listener;
    }

    /**
     * Constructor for class.
     * @param phraseListAdapter List adapter for the list view
     * @param context Context for this app
     * @param subcategory Subcategory this list adapter is for
     */
    public CategoryEndlessListAdapter(PhraseListAdapter phraseListAdapter, Context context, Subcategory subcategory, OnRefreshListener listener) {
        super(phraseListAdapter);
        this.phraseListAdapter = phraseListAdapter;
        this.context = context;
        this.object = subcategory;
        this.isSubcategory = true;
        if (phraseListAdapter.getCount() == 0) {
            currentPage = 0;
        }
        this.listener = listener;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        // Tell the listener on the UI thread that the first page is loading.
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null && currentPage == 0) {
                    listener.onLoadStart();
                }
            }
        });

        loading = true;
        temp.clear();

        PhraseHandler phraseHandler = new PhraseHandler(context, temp);

        // Builds the script name: category.php, or subcategory.php when isSubcategory is set,
        // under Infinity.ENDPOINT.
        String type = "";
        if (isSubcategory) {
            type += "sub";
        }
        type += "category";

        try {
            // Construct data
            int id = isSubcategory ? ((Subcategory)object).getId() : ((Category)object).getId();
            // Body example: id 7 on page 2 gives id=7&page=2.
            String postBody = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(id), "UTF-8");
            postBody += "&" + URLEncoder.encode("page", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(currentPage), "UTF-8");

            // Send data
            String urlString = Infinity.ENDPOINT + "/" + type + ".php";
            URL url = new URL(urlString);

            URLConnection con = url.openConnection();
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(postBody);
            wr.flush();
            wr.close();

            // Get the response
            InputStream in = con.getInputStream();
            InputSource inputSource = new InputSource(in);

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();

            try {
                saxParser.parse(inputSource, phraseHandler);
            } finally {
                in.close();
            }
            // temp is replaced by the list PhraseHandler exposes statically, so the next call's
            // clear() acts on that list.
            temp = PhraseHandler.getResults();
            // The page advances only after a successful parse, so pages are requested as 0, then
            // 1, and so on.
            currentPage++;
            // An empty page returns false, telling the base adapter there is nothing more to load.
            return !temp.isEmpty();
        } catch (Exception e) {
            // Any failure marks loading as finished and falls through to return false, which stops
            // further page requests.
            loadingFinished = true;
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void appendCachedData() {
        loading = false;
        // An empty result after earlier pages simply ends the list, without adding a row or
        // calling onLoadComplete.
        if (temp.size() == 0) {
            if (phraseListAdapter.items.size() != 0) {
                // Not first page
                return;
            }
            // First page and no results
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
            // On an empty first page, one placeholder row is added, flagged true when no network
            // is available.
            phraseListAdapter.add(new PhraseListAdapter.EmptyModel(!networkAvailable));
        }
        for (Phrase phrase : temp) {
            phraseListAdapter.add(new PhraseListAdapter.PhraseModel(phrase));
        }
        if (listener != null) {
            listener.onLoadComplete();
        }
        phraseListAdapter.notifyDataSetChanged();
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pendingView = inflater.inflate(R.layout.list_item_pending, null);
        // On the first page the pending row's spinner is hidden, while the listener receives
        // onLoadStart for that load.
        if (currentPage == 0) {
            ProgressBar progressBar = ButterKnife.findById(pendingView, R.id.progressSpinner);
            progressBar.setVisibility(View.GONE);
        }
        return pendingView;
    }
}
