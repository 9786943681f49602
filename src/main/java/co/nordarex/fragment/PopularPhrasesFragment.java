/*
 * Shows a list of popular phrases that an endless adapter loads page by page, with pull-to-refresh
 * and a choice of display language. The fragment is retained across rotation, so the row list, the
 * row adapter and the endless adapter survive, and setupViews reuses them on the new view. A
 * refresh clears the rows and builds a fresh pair of adapters. The endless adapter reports loading
 * back through onLoadStart and onLoadComplete, which drive the swipe spinner. Language and romaji
 * changes are pushed into the current row adapter and redrawn, not reloaded.
 */
package co.nordarex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.MainActivity;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.dialog.LanguagePreferenceDialogFragment;
import co.nordarex.listener.OnRefreshListener;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.widget.PhraseListAdapter;
import co.nordarex.widget.PopularPhrasesEndlessListAdapter;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class PopularPhrasesFragment extends PhraseListFragment
        implements LanguagePreferenceDialogFragment.Callbacks, SwipeRefreshLayout.OnRefreshListener, OnRefreshListener {

    /**
     * The rows of this instance, kept across rotation with the retained instance. They are
     * cleared only on a fresh create and on each refresh.
     */
    protected List<PhraseListAdapter.Model> items = new ArrayList<>();
    /**
     * Static, so it is shared by every instance. It is read from preferences on each create and on
     * each dialog choice, and it is passed to row adapters built by refresh.
     */
    private static Language language;
    /**
     * Static flag checked on resume: when set, onResume runs one refresh and then clears it.
     */
    private static boolean refreshOnResume = false;
    private Callbacks callbacks;
    private FloatingActionButton floatingActionButton;
    private PopularPhrasesEndlessListAdapter popularPhrasesEndlessListAdapter;
    protected PhraseListAdapter phraseListAdapter;
    private SwipeRefreshLayout swipeLayout;
    private RelativeLayout headerLayout;

    public PopularPhrasesFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps items and both adapters across rotation, so onDestroy runs
        // only when the fragment is really removed.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        // The retained instance keeps its rows across rotation, as onCreate does not run again.
        if (savedInstanceState == null) {
            items.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_popular));
        // Redraws only when the stored romaji preference differs from what the adapter currently
        // shows. The rows themselves are not reloaded.
        if (phraseListAdapter != null && phraseListAdapter.isRomaji() != SharedPreferencesUtils
                .getRomajiPreference(getActivity())) {
            phraseListAdapter.setRomaji(SharedPreferencesUtils.getRomajiPreference(getActivity()));
            phraseListAdapter.notifyDataSetChanged();
        }
        if (refreshOnResume) {
            refresh();
            refreshOnResume = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement Callbacks. Otherwise the cast fails and a new
            // ClassCastException carrying the activity's description is thrown.
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category_filterable_list, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is inflated only when it is not already present, so the language action is not
        // added twice when the menu is rebuilt.
        if (menu.findItem(R.id.action_language) == null) {
            inflater.inflate(R.menu.menu_language, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_language:
                showLanguageDialog();
                break;
            case R.id.action_new_phrase:
                onNewPhraseMenuItemClicked();
                break;
        }
        // Both handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // A refresh that arrives during a page load is ignored, leaving the current list and
            // the spinner as they are.
            if (popularPhrasesEndlessListAdapter == null || !popularPhrasesEndlessListAdapter.isLoading()) {
                // Clearing first and building both adapters anew restarts paging from the
                // beginning, because the new endless adapter starts from an empty list.
                items.clear();
                phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language,
                        SharedPreferencesUtils.getRomajiPreference(getActivity()), true);
                popularPhrasesEndlessListAdapter = new PopularPhrasesEndlessListAdapter(phraseListAdapter, getActivity(), this);
                setListAdapter(popularPhrasesEndlessListAdapter);
            }
        } else {
            // When offline, the spinner started by the swipe gesture is stopped here, since no
            // load will end it.
            NetworkUtils.showNetworkError(getActivity());
            swipeLayout.setRefreshing(false);
        }
    }

    private void onNewPhraseMenuItemClicked() {
        callbacks.showNewPhraseActivity();
    }

    @Override
    public void onDestroyView() {
        destroyViews();
        super.onDestroyView();
    }

    private void destroyViews() {
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Dropping the endless adapter means a new instance builds its own in setupViews instead
        // of reusing this one.
        popularPhrasesEndlessListAdapter = null;
        super.onDestroy();
    }

    private void setupViews(View rootView) {
        floatingActionButton = ButterKnife.findById(rootView, R.id.fab);
        // The shared layout's floating button and search bar are hidden, as this list uses
        // neither.
        floatingActionButton.setVisibility(View.GONE);
        // This local copy shadows the static field and is used only when a new row adapter is
        // built below.
        Language language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        headerLayout = ButterKnife.findById(rootView, R.id.searchBarLayout);
        headerLayout.setVisibility(View.GONE);
        swipeLayout = ButterKnife.findById(rootView, R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // An existing endless adapter is kept as it is, with the row adapter it wraps, so language
        // and romaji changes reach the rows shown.
        if (popularPhrasesEndlessListAdapter == null) {
            phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language,
                    SharedPreferencesUtils.getRomajiPreference(getActivity()), true);
            popularPhrasesEndlessListAdapter = new PopularPhrasesEndlessListAdapter(phraseListAdapter, getActivity(), this);
        }
        setListAdapter(popularPhrasesEndlessListAdapter);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onLoadStart() {
        // Called by the endless adapter, which receives this fragment as its listener, when a page
        // starts and finishes loading.
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void onLoadComplete() {
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only phrase rows react. Other row types are ignored, and position indexes the list
        // directly.
        if (items.get(position).getType() == PhraseListAdapter.Model.TYPE_PHRASE) {
            // The whole phrase list and the clicked position go to the host, with false marking
            // the selection as not coming from recent phrases.
            callbacks.onPhraseSelected(phraseListAdapter.getPhrases(), position, false);
        }
    }

    @Override
    public void updatePhraseList() {
        refresh();
    }

    private void updateLanguage() {
        // Only the display language changes: the loaded rows stay and are redrawn.
        phraseListAdapter.setLanguage(language);
        phraseListAdapter.notifyDataSetChanged();
    }

    private void showLanguageDialog() {
        LanguagePreferenceDialogFragment dialogFragment = new LanguagePreferenceDialogFragment();
        dialogFragment.setCallbacks(this);
        dialogFragment.show(getFragmentManager(), "preferredLanguageDialog");
    }

    @Override
    public void onPreferredLanguageSelected() {
        // The language is reread from preferences rather than passed in by the dialog.
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        updateLanguage();
    }

    /**
     * Implemented by the host activity, which onAttach checks.
     */
    public interface Callbacks {
        // Callback for when an item has been selected.
        void onPhraseSelected(ArrayList<Phrase> phrases, int position, boolean fromRecent);

        void showNewPhraseActivity();
    }
}
