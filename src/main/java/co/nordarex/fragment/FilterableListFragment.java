/*
 * Shows one of two phrase lists, either recently viewed history or saved phrases, chosen by
 * listType, with a search filter, swipe-to-dismiss and a language flag. onCreate picks the type
 * and title, and onResume either starts a background database load or re-applies the last filter
 * text. When a load succeeds, phraseList is replaced and setupListAdapter rebuilds the shared
 * items list that the adapter was built on. A swiped row is removed from the adapter and from the
 * history or saved store that matches the type. Clicks pass the phrases to the host activity
 * through Callbacks, and a language chosen in the dialog updates the static language field, the
 * flag and the adapter.
 */
package co.nordarex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.MainActivity;
import co.nordarex.content.CountryFlags;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.db.DatabaseManager;
import co.nordarex.dialog.LanguagePreferenceDialogFragment;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.widget.FilterablePhraseListAdapter;
import co.nordarex.widget.PhraseListAdapter;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.List;

public class FilterableListFragment extends PhraseListFragment
        implements LanguagePreferenceDialogFragment.Callbacks {

    /**
     * Kept in listType and saved under "listType"; any value other than LIST_TYPE_HISTORY gets the
     * favourites title and the saved_empty message, but the loader fetches rows only for these two
     * values.
     */
    public static final int LIST_TYPE_HISTORY = 0;
    public static final int LIST_TYPE_SAVED = 1;

    /**
     * These lists and the two load flags below belong to this instance, so a history list and a
     * saved list never share rows or load state.
     */
    private List<Phrase> phraseList = new ArrayList<>();
    protected ArrayList<PhraseListAdapter.Model> items = new ArrayList<>();

    private boolean loadComplete = false;
    private boolean loading = false;
    /**
     * Static, so one value is shared by every instance of this class; onCreate and
     * onPreferredLanguageSelected both overwrite it from the stored preference.
     */
    private static Language language;
    /**
     * Starts empty, is saved to and restored from the bundle, is replayed by onResume and is
     * written back into the search field by setupListAdapter.
     */
    private String filter = "";
    /**
     * Defaults to 0, which is LIST_TYPE_HISTORY, when the no-argument constructor runs and no
     * saved state exists.
     */
    private int listType;
    private String title;

    /**
     * Set in onAttach and cleared in onDetach; onListItemClick uses it without a null check.
     */
    private Callbacks callbacks;

    private EditText searchField;
    private ImageView searchBarIcon;
    private EnhancedListView enhancedListView;
    protected FilterablePhraseListAdapter phraseListAdapter;
    private ProgressBar progressBar;
    private RelativeLayout flagLayout;
    private ImageView flagIcon;

    /**
     * Used when the framework recreates the fragment; listType then stays 0 until onCreate reads
     * it from the bundle.
     */
    public FilterableListFragment() {}

    @SuppressLint("ValidFragment") // listType is restored from the saved instance state on recreation
    public FilterableListFragment(int listType) {
        this.listType = listType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Read before onCreateView, because setupViews hands this field to the adapter.
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());

        if (savedInstanceState != null) {
            filter = savedInstanceState.getString("filter");
            listType = savedInstanceState.getInt("listType");
            // The rows are not kept in the bundle, so the load flags start false and onResume
            // loads the list again.
        } else {
            loadComplete = false;
            phraseList.clear();
            items.clear();
        }
        // Runs before onCreateView, so the title is ready for the search hint built in setupViews.
        if (listType == LIST_TYPE_HISTORY) {
            title = getString(R.string.fragment_recently_viewed);
        } else {
            title = getString(R.string.fragment_favourites);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(title);
        // Load once, and never while a load is running; otherwise re-run the last filter so the
        // list matches the items.
        if (!loadComplete && !loading) {
            reload();
        } else {
            applyFilter(filter);
        }
        // The adapter exists only after onCreateView; the romaji setting may have changed while
        // the fragment was paused, so the adapter is redrawn only when the two values differ.
        if (phraseListAdapter != null) {
            if (phraseListAdapter.isRomaji() != SharedPreferencesUtils.getRomajiPreference(getActivity())) {
                phraseListAdapter.setRomaji(SharedPreferencesUtils.getRomajiPreference(getActivity()));
                phraseListAdapter.notifyDataSetChanged();
            }
        }
        if (listType == LIST_TYPE_HISTORY) {
            // When rows are shown and history was emptied elsewhere: the rows are rebuilt, leaving
            // just the empty placeholder.
            if (items.size() > 0 && DatabaseManager.getHistoryCount(getActivity()) == 0) {
                items.clear();
                phraseList.clear();
                setupListAdapter();
            }
        }
    }

    /**
     * Starts a background load; its result is applied on the main thread in onPostExecute.
     */
    private void reload() {
        new DatabaseLoaderAsyncTask().execute();
    }

    /**
     * An inner class, so it reads and writes the fragment's listType, loading, loadComplete and
     * phraseList directly.
     */
    class DatabaseLoaderAsyncTask extends AsyncTask<Void, Void, Void> {

        private boolean success;
        /**
         * Starts empty, so a listType that matches neither constant loads no rows and shows the
         * empty placeholder.
         */
        private List<Phrase> phrases = new ArrayList<>();

        /**
         * Runs off the main thread; any exception from the database call is caught and becomes
         * success = false instead of propagating.
         */
        protected Void doInBackground(Void... params) {
            loading = true;
            try {
                if (listType == LIST_TYPE_HISTORY) {
                    phrases = DatabaseManager.getHistory(getActivity());
                } else if (listType == LIST_TYPE_SAVED) {
                    phrases = DatabaseManager.getSaved(getActivity());
                }
                success = true;
            } catch (Exception e) {
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loading = false;
            // The user left the screen before the load ended: nothing is left to show it in.
            if (!isAdded()) {
                return;
            }
            if (success) {
                loadComplete = true;
                // Replaces the list reference with the one just loaded, rather than copying into
                // it.
                phraseList = phrases;
                setupListAdapter();
            } else {
                // Not restarted at once: loadComplete stays false, so the next onResume loads
                // again.
                SuperToastUtils.makeToast(getActivity(), getString(R.string.generic_error));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the type and filter are saved; rows are loaded again after recreation.
        outState.putInt("listType", listType);
        outState.putString("filter", filter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callbacks, otherwise attaching throws a ClassCastException whose
        // message is the activity's toString().
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filterable_list, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only the search field and icon are nulled, so setupListAdapter skips writing the filter
        // back while no search field exists.
        destroyViews();
        super.onDestroyView();
    }

    private void destroyViews() {
        searchField = null;
        searchBarIcon = null;
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    private void setupViews(View rootView) {
        // The adapter is built on the items list itself, so setupListAdapter's rebuild of items is
        // what it displays.
        phraseListAdapter = new FilterablePhraseListAdapter(getActivity(),
                R.layout.phrase_list_item, items, language);

        setListAdapter(phraseListAdapter);

        // This local shadows the static field, so the flag below comes straight from the stored
        // preference.
        Language language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        searchBarIcon= (ImageView) rootView.findViewById(R.id.searchBarIcon);
        searchField= (EditText) rootView.findViewById(R.id.searchField);
        searchField.setHint(String.format(getString(R.string.filter_format), title));
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while there is text; every change runs applyFilter,
                // including the setText calls from setupListAdapter and the clear icon.
                searchBarIcon.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
                applyFilter(s);
            }
            public void afterTextChanged(Editable s) {}
        });
        // Clear the text content of the search field
        searchBarIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the icon and applies an
                // empty filter.
                searchField.setText("");
            }
        });

        enhancedListView = (EnhancedListView) rootView.findViewById(android.R.id.list);
        enhancedListView.setTextFilterEnabled(true);
        enhancedListView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        enhancedListView.setRequireTouchBeforeDismiss(false);
        enhancedListView.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {
                    @Override
                    public boolean onShouldSwipe(EnhancedListView enhancedListView, int position) {
                        // the empty placeholder item cannot be swiped away
                        return (items.get(position).getType() != PhraseListAdapter.Model.TYPE_EMPTY);
                    }
                });
        enhancedListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                // The cast holds because onShouldSwipe refuses the empty placeholder, the only
                // other row type built here.
                PhraseListAdapter.PhraseModel item = (PhraseListAdapter.PhraseModel) phraseListAdapter.getItem(position);
                phraseListAdapter.removeItem(item);
                // History rows drop only the history entry, while saved rows delete the phrase by
                // id. Returning null gives the list no undo object.
                if (listType == LIST_TYPE_HISTORY) {
                    DatabaseManager.removeFromHistory(getActivity(), item.getPhrase().getId());
                } else if (listType == LIST_TYPE_SAVED) {
                    DatabaseManager.deletePhrase(getActivity(), item.getPhrase().getId());
                }
                return null;
            }
        });
        enhancedListView.enableSwipeToDismiss();

        progressBar = ButterKnife.findById(rootView, R.id.progressSpinner);
        // When the view is rebuilt after a finished load, the spinner is hidden straight away;
        // otherwise it shows until setupListAdapter hides it.
        progressBar.setVisibility(loadComplete ? View.GONE : View.VISIBLE);

        flagIcon = (ImageView) rootView.findViewById(R.id.flag);
        // A failed flag lookup is ignored, and the icon keeps whatever image the layout gave it.
        try {
            flagIcon.setImageDrawable(CountryFlags.getFlagDrawable(
                    getActivity(), language.getCountryCode()));
        } catch (Exception e) {
            // do nothing
        }
        flagLayout = (RelativeLayout)rootView.findViewById(R.id.flagLayout);
        flagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });
    }

    /**
     * Does nothing before onCreateView has built the adapter, and in that case filter is not
     * updated either.
     */
    private void applyFilter(CharSequence s) {
        if (phraseListAdapter != null) {
            filter = s.toString();
            phraseListAdapter.getFilter().filter(s);
        }
    }

    /**
     * Rebuilds items in place, the same list the adapter holds, from phraseList. For example,
     * three saved phrases give three PhraseModel rows, and none gives one EmptyModel row with the
     * saved_empty text. Writing filter back into the search field fires the text watcher, so the
     * last filter is applied to the new rows.
     */
    private void setupListAdapter() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        items.clear();
        if (phraseList.size() > 0) {
            for (Phrase item : phraseList) {
                items.add(new PhraseListAdapter.PhraseModel(item));
            }
        } else if (phraseList.size() == 0) {
            String message;
            if (listType == LIST_TYPE_HISTORY) {
                message = getString(R.string.history_empty);
            } else {
                message = getString(R.string.saved_empty);
            }
            items.add(new PhraseListAdapter.EmptyModel(message));
        }
        if (searchField != null) {
            searchField.setText(filter);
        }
    }

    @Override
    public void updatePhraseList() {
        // Starts a fresh database load whenever the phrase list is asked to update.
        reload();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Only phrase rows react. While a filter is active the position indexes the
        // filtered phrases, so that list is passed instead of the full one.
        if (items.get(position).getType() == PhraseListAdapter.Model.TYPE_PHRASE) {
            if (filter.length() > 0) {
                callbacks.onPhraseSelected(phraseListAdapter.getFilteredPhrases(), position, true);
            } else {
                callbacks.onPhraseSelected(phraseListAdapter.getPhrases(), position, true);
            }
        }
    }

    /**
     * The dialog reports back through onPreferredLanguageSelected, because this fragment is
     * registered as its callbacks.
     */
    private void showLanguageDialog() {
        LanguagePreferenceDialogFragment dialogFragment = new LanguagePreferenceDialogFragment();
        dialogFragment.setCallbacks(this);
        dialogFragment.show(getFragmentManager(), "preferredLanguageDialog");
    }

    /**
     * Expects the view to exist, because the adapter and flagIcon are used here without a null
     * check.
     */
    private void updateLanguage() {
        if (language != null) {
            flagIcon.setImageDrawable(CountryFlags.getFlagDrawable(getActivity(), language.getCountryCode()));
        }
        phraseListAdapter.setLanguage(language);
        phraseListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreferredLanguageSelected() {
        // Re-reads the stored preference instead of taking a value from the dialog, and updates
        // the static field shared by all instances.
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        updateLanguage();
    }

    public interface Callbacks {

        /**
         * This class always passes true for filterable, together with either the filtered phrases
         * or the full list, depending on whether a filter is active.
         */
        void onPhraseSelected(ArrayList<Phrase> phrases, int position, boolean filterable);
    }
}
