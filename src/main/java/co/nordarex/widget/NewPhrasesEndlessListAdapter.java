/*
 * Feeds a PhraseListAdapter with pages of new phrases downloaded on demand, using the
 * EndlessAdapter pattern. The library calls cacheInBackground off the UI thread to fetch and parse
 * the next page into temp. It then calls appendCachedData on the UI thread to move those phrases
 * into the wrapped adapter, and getPendingView supplies the placeholder row shown while loading.
 * currentPage counts pages fetched; the listener hears onLoadStart only for the first page and
 * onLoadComplete after each appended batch.
 */
package co.nordarex.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class NewPhrasesEndlessListAdapter extends EndlessAdapter {
	private PhraseListAdapter phraseListAdapter;
	private Context context;
	private OnRefreshListener listener;
	public ArrayList<Phrase> temp = new ArrayList<Phrase>();
	private int currentPage = 0;
	private boolean loading;

	public NewPhrasesEndlessListAdapter(final PhraseListAdapter phraseListAdapter, final Context context, final OnRefreshListener listener) {
		super(phraseListAdapter);
		this.phraseListAdapter = phraseListAdapter;
		this.context = context;
		this.temp.clear();
		if (phraseListAdapter.getCount() == 0) {
			this.currentPage = 0;
		}
		this.listener = listener;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null && currentPage == 0) {
					listener.onLoadStart();
				}
			}
		});
		loading = true;
		temp.clear();
		final PhraseHandler phraseHandler = new PhraseHandler(context, temp);
		boolean result = false;
		try {
			// Form-encoded body such as "page=0", sent as the request output, which makes the HTTP
			// connection issue a POST.
			final String postBody = URLEncoder.encode("page", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(currentPage), "UTF-8");
			final URL url = new URL(Infinity.URL_NEW);
			final URLConnection con = url.openConnection();
			con.setDoOutput(true);
			final OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			wr.write(postBody);
			wr.flush();
			wr.close();
			final InputStream in = con.getInputStream();
			final InputSource inputSource = new InputSource(in);
			final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			final SAXParser saxParser = saxParserFactory.newSAXParser();
			// Keep external entities out of the downloaded XML where the parser allows it
			try {
				saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final Exception ignored) {
			}
			try {
				saxParser.parse(inputSource, phraseHandler);
			} finally {
				in.close();
			}
			// Results come from PhraseHandler's static getResults and replace temp. The page
			// counter advances only after a parse completes, and an empty page returns false.
			temp = PhraseHandler.getResults();
			currentPage++;
			result = !temp.isEmpty();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return (result);
	}

	@Override
	protected void appendCachedData() {
		loading = false;
		// An empty batch adds nothing and skips onLoadComplete when rows already exist; when there
		// are no rows at all, it adds a single EmptyModel row instead.
		if (temp.size() == 0) {
			if (phraseListAdapter.items.size() != 0) {
				return;
			}

			phraseListAdapter.add(new PhraseListAdapter.EmptyModel(true));
		} else {
			for (final Phrase phrase : temp) {
				phraseListAdapter.add(new PhraseListAdapter.PhraseModel(phrase));
			}
		}

		if (listener != null) {
			listener.onLoadComplete();
		}
		
		phraseListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected View getPendingView(final ViewGroup parent) {
		final View pendingView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_pending, null);

		// On the first page the placeholder row is shown without its progress spinner.
		if (currentPage == 0) {
			ButterKnife.findById(pendingView, R.id.progressSpinner).setVisibility(View.GONE);
		}

		return (pendingView);
	}
}
