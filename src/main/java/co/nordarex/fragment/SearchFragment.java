/*
 * Runs a text or voice phrase search against a server and lists the matches. A query can come from
 * the constructor, the search field's IME search action or recognised speech. searchForPhrase
 * cancels any running task and starts a SearchQueryAsyncTask, which posts the query and language
 * id, parses the XML reply into Phrase objects and hands them back on the UI thread.
 * displaySearchResults then rebuilds the static item list, updates the subtitle and ends loading,
 * while setLoadingStatus swaps the search icon for a spinner. On the first search only, zero
 * matches make the host end the search.
 */
package co.nordarex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.activity.MainActivity;
import co.nordarex.content.CountryFlags;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.dialog.LanguagePreferenceDialogFragment;
import co.nordarex.infinity.Infinity;
import co.nordarex.util.InputUtils;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.util.VoiceRecognitionCallbacks;
import co.nordarex.widget.PhraseListAdapter;
import co.nordarex.xml.PhraseHandler;

import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import de.timroes.android.listview.EnhancedListView;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SearchFragment extends VoiceRecognitionPhraseListFragment implements LanguagePreferenceDialogFragment.Callbacks {

    /**
     * Static, so the rows are shared by every instance and outlive the view. A fresh create clears
     * them, while a restored one keeps them.
     */
    protected static List<PhraseListAdapter.Model> items = new ArrayList<>();
    /**
     * Decides in setupViews whether rows fade in through an animation wrapper. onCreate resets it
     * to false.
     */
    private static boolean animation;
    /**
     * Static list, cleared together with items on a fresh create.
     */
    private static List<Phrase> recent = new ArrayList<>();
    private static Language language;
    private AlphaInAnimationAdapter alphaInAnimationAdapter;
    /**
     * True while a search task runs. It blocks new searches from the field and from onResume.
     */
    private boolean loading = false;
    private Callbacks callbacks;
    private ImageView flag;
    private RelativeLayout flagLayout;
    private EditText searchField;
    private ImageView searchBarIcon;
    private ProgressBar progressBar;
    private EnhancedListView enhancedListView;
    protected PhraseListAdapter phraseListAdapter;
    private SearchQueryAsyncTask searchQueryAsyncTask;
    private VoiceRecognitionCallbacks voiceRecognitionCallbacks;
    /**
     * Set as the subtitle in setupViews when not empty. It is empty by default.
     */
    private String label = "";
    /**
     * True until the first results are displayed. While it is true, an empty result ends the
     * search and onResume may start the initial query.
     */
    private boolean exitOnNoResults = true;
    private String query;

    public SearchFragment() {
        super();
    }

    /**
     * Builds a fragment with a query to run on first resume. The query is saved in
     * onSaveInstanceState so it survives recreation.
     */
    @SuppressLint("ValidFragment")
    public SearchFragment(String query) {
        this.query = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        if (savedInstanceState == null) {
            items.clear();
            recent.clear();
        } else {
            // A restored instance takes the query and the first-search flag from the bundle, since
            // the system recreates fragments through the no-argument constructor.
            query = savedInstanceState.getString("query");
            exitOnNoResults = savedInstanceState.getBoolean("exitOnNoResults", exitOnNoResults);
        }
        animation = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setSubtitle(getString(R.string.app_name));
        // Starts the initial query only when nothing is loading, no rows exist and no result has
        // been shown yet, so returning to a populated list does not search again.
        if (!loading && items.size() == 0 && exitOnNoResults) {
            searchField.setText(query);
            searchForPhrase(query);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
        outState.putBoolean("exitOnNoResults", exitOnNoResults);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (Callbacks) activity;
            // The host must implement both interfaces. A failed cast is rethrown with the
            // activity's description.
            voiceRecognitionCallbacks = (VoiceRecognitionCallbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        destroyViews();
        super.onDestroyView();
    }

    private void destroyViews() {
        searchField = null;
        searchBarIcon = null;
        progressBar = null;
        flag = null;
        flagLayout = null;
        enhancedListView = null;
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    private void setupViews(View rootView) {
        Language language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        // Each new view gets a new row adapter over the shared static items.
        phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language,
                SharedPreferencesUtils.getRomajiPreference(getActivity()), true);
        if (animation) {
            alphaInAnimationAdapter = new AlphaInAnimationAdapter(phraseListAdapter);
            alphaInAnimationAdapter.setAbsListView((ListView) rootView.findViewById(android.R.id.list));
            setListAdapter(alphaInAnimationAdapter);
        } else {
            setListAdapter(phraseListAdapter);
        }
        searchBarIcon = (ImageView) rootView.findViewById(R.id.searchBarIcon);
        searchBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchButtonClicked();
            }
        });
        searchField = (EditText) rootView.findViewById(R.id.searchField);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                // Returning true consumes every editor action, but only the search action starts a
                // search.
                return true;
            }
        });
        setSearchHint();
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon doubles as a clear button and a mic button: a cross while the field has
                // text, a mic when it is empty. onSearchButtonClicked uses the same test.
                if (s.length() > 0) {
                    searchBarIcon.setImageResource(R.drawable.ic_cross_green_alt);
                } else {
                    searchBarIcon.setImageResource(R.drawable.icon_mic);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        flag = (ImageView) rootView.findViewById(R.id.flag);
        // A failed flag lookup is ignored, and the image stays as the layout set it.
        try {
            flag.setImageDrawable(CountryFlags.getFlagDrawable(getActivity(), language.getCountryCode()));
        } catch (Exception e) {
        }
        flagLayout = (RelativeLayout) rootView.findViewById(R.id.flagLayout);
        flagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        enhancedListView = (EnhancedListView) rootView.findViewById(android.R.id.list);
        if (label.length() > 0) {
            ((MainActivity) getActivity()).setSubtitle(label);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressSpinner);
    }

    private void onSearchButtonClicked() {
        if (searchField.getText().length() > 0) {
            searchField.setText("");
        } else {
            startVoiceRecognition();
        }
    }

    private void setSearchHint() {
        // With no language, or one with id 0, the hint is the search_phrases string followed by
        // the fixed script list in parentheses. With a language named X, the language name and a
        // comma come first inside the parentheses, as in " (X, " followed by that list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchField != null) {
                    searchField.setHint(new StringBuilder().append(getString(R.string.search_phrases)).append(" (")
                                                           .append((language == null || language.getId() == 0) ? "" : language.getName() + ", ")
                                                           .append("日本語, rōmaji)").toString());
                }
            }
        });
    }

    private void search() {
        if (!loading) {
            // Empty text is not searched, but the keyboard is still dismissed.
            if (searchField.getText().toString().length() > 0) {
                searchForPhrase(searchField.getText().toString());
            }
            InputUtils.dismissKeyboard(getActivity());
        }
    }

    private void setLoadingStatus(boolean loading) {
        this.loading = loading;
        // A search can end after the view is gone. A rebuilt view starts from its layout.
        if (searchBarIcon != null) {
            searchBarIcon.setVisibility(loading ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void searchForPhrase(final String query) {
        ((MainActivity) getActivity()).setSubtitle(String.format(getString(R.string.searching_format), query));
        setLoadingStatus(true);
        // cancel(true) keeps the earlier task from reaching onPostExecute, so only the newest
        // query's results are shown.
        if (searchQueryAsyncTask != null) {
            searchQueryAsyncTask.cancel(true);
        }
        searchQueryAsyncTask = new SearchQueryAsyncTask(query);
        searchQueryAsyncTask.execute();
    }

    private void displaySearchResults(String searchQuery, ArrayList<Phrase> results) {
        // Only the first result set can end the search. The flag is cleared right after, so a
        // later empty search just shows an empty list with a 0-matches subtitle.
        if (results.size() == 0 && exitOnNoResults) {
            SuperToastUtils.makeToast(getActivity(), results.size() + " matches for '" + searchQuery + "'");
            if (callbacks != null) {
                callbacks.endSearch();
            }
        }
        exitOnNoResults = false;
        // Rows are replaced, not appended. For example, 3 results give 3 PhraseModel rows and the
        // subtitle "3 matches for '...'".
        items.clear();
        if (enhancedListView != null) {
            enhancedListView.disableSwipeToDismiss();
        }
        ((MainActivity) getActivity()).setSubtitle(results.size() + " matches for '" + searchQuery + "'");
        if (results.size() > 0) {
            for (Phrase phrase : results) {
                items.add(new PhraseListAdapter.PhraseModel(phrase));
            }
        }
        // Setting the plain row adapter replaces any fade-in wrapper before the redraw.
        setListAdapter(phraseListAdapter);
        phraseListAdapter.notifyDataSetChanged();
        setLoadingStatus(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position indexes items directly. Only phrase rows are passed on, and only while a host
        // is attached.
        if (items.get(position).getType() == PhraseListAdapter.Model.TYPE_PHRASE) {
            if (callbacks != null) {
                callbacks.onPhraseSelected(phraseListAdapter.getPhrases(), position, false);
            }
        }
    }

    private void updateLanguage() {
        // Flag, row language and hint are updated together, and the rows are redrawn in the new
        // language without a new search.
        flag.setImageDrawable(CountryFlags.getFlagDrawable(getActivity(), language.getCountryCode()));
        phraseListAdapter.setLanguage(language);
        phraseListAdapter.notifyDataSetChanged();
        setSearchHint();
    }

    @Override
    public void onPreferredLanguageSelected() {
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        updateLanguage();
    }

    private void displayNetworkError() {
        NetworkUtils.showNetworkError(getActivity());
        setLoadingStatus(false);
    }

    @Override
    public void updatePhraseList() {
        // Reruns the stored query, not whatever is typed in the field.
        searchForPhrase(query);
    }

    @Override
    public void onTextSelected(String text) {
        // Recognised text goes into the field and is searched like typed text, so it is skipped
        // while a search is loading.
        searchField.setText(text);
        search();
    }

    protected void startVoiceRecognition() {
        // Without the host's voice callbacks, a toast is shown instead.
        if (voiceRecognitionCallbacks != null) {
            voiceRecognitionCallbacks.startVoiceRecognition(this, language.getLocaleId());
        } else {
            SuperToastUtils.makeToast(getActivity(), getString(R.string.mic_error));
        }
    }

    public interface Callbacks {
        // Callback for when an item has been selected.
        void onPhraseSelected(ArrayList<Phrase> phrases, int position, boolean fromRecent);

        void endSearch();
    }

    private void showLanguageDialog() {
        LanguagePreferenceDialogFragment dialogFragment = new LanguagePreferenceDialogFragment();
        dialogFragment.setCallbacks(this);
        dialogFragment.show(getFragmentManager(), "preferredLanguageDialog");
    }

    private class SearchQueryAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled by the handler during parsing, and read on the UI thread after the task ends.
         */
        public ArrayList<Phrase> results = new ArrayList<>();
        private String searchQuery;
        /**
         * Field initialisers run when the task is constructed on the UI thread, so getActivity is
         * read there, not in the background.
         */
        private PhraseHandler phraseHandler = new PhraseHandler(getActivity(), results);
        private boolean loadComplete;

        public SearchQueryAsyncTask(String searchQuery) {
            this.searchQuery = searchQuery;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Construct data
                String postBody = URLEncoder.encode("search", "UTF-8") + "=" + URLEncoder.encode(searchQuery, "UTF-8") + "&"
                                + URLEncoder.encode("language_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(language.getId()), "UTF-8");
                URL url = new URL(Infinity.URL_SEARCH);
                URLConnection con = url.openConnection();
                // setDoOutput makes the connection send a body, which over HTTP makes the request
                // a POST.
                con.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                // Write data
                wr.write(postBody);
                wr.flush();
                // Closing the writer completes the request body before the response stream is
                // read.
                wr.close();
                // Get the response
                InputSource inputSource = new InputSource(con.getInputStream());
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                // Do not resolve external entities in the server response
                try {
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                SAXParser saxParser = saxParserFactory.newSAXParser();
                try {
                    saxParser.parse(inputSource, phraseHandler);
                } finally {
                    // The response stream is closed whether parsing succeeds or throws.
                    inputSource.getByteStream().close();
                }
                loadComplete = true;
            } catch (Exception e) {
                // Any failure, network or parse, leaves loadComplete false. results keeps whatever
                // the handler added before the failure.
                loadComplete = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // A task that ends after the fragment has left its activity does nothing.
            if (getActivity() != null) {
                try {
                    if (loadComplete) {
                        displaySearchResults(searchQuery, results);
                    } else if (getActivity() != null) {
                        // A failed load with the network up still shows the collected results,
                        // which may be none. Only with no network is an error shown, and both
                        // paths end loading.
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            displaySearchResults(searchQuery, results);
                        } else {
                            displayNetworkError();
                        }
                    }
                } catch (NullPointerException e) {
                }
            }
        }
    }
}
