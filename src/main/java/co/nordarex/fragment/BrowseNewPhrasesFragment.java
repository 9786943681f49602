/*
 * Lists newly added phrases. A PhraseListAdapter over the items list is wrapped in a
 * NewPhrasesEndlessListAdapter, which receives this fragment as its listener, and its onLoadStart
 * and onLoadComplete calls turn the swipe-refresh indicator on and off. Swipe-to-refresh,
 * updatePhraseList and the static refreshOnResume flag all go through refresh. refresh replaces
 * both adapters when the device is online and no load is running. The instance is retained, so the
 * items and adapters outlive the activity's recreation, and setupViews reuses them for the new
 * views. The language menu item opens a dialog whose callback reloads the static language and
 * redraws the rows.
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
import co.nordarex.widget.NewPhrasesEndlessListAdapter;
import co.nordarex.widget.PhraseListAdapter;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class BrowseNewPhrasesFragment
        extends PhraseListFragment
        implements LanguagePreferenceDialogFragment.Callbacks, SwipeRefreshLayout.OnRefreshListener, OnRefreshListener {

    protected PhraseListAdapter phraseListAdapter;
    private NewPhrasesEndlessListAdapter newPhrasesEndlessListAdapter;
    private SwipeRefreshLayout swipeLayout;
    private Callbacks callbacks;
    /**
     * Static, so it is shared by every instance. It is set in onCreate and
     * onPreferredLanguageSelected, and refresh and updateLanguage use it. setupViews reads the
     * preference into a local variable instead.
     */
    private static Language language;

    protected List<PhraseListAdapter.Model> items = new ArrayList<>();
    /**
     * When true, the next onResume runs refresh once and then clears the flag. Because it is
     * static, it outlives any single fragment instance.
     */
    private static boolean refreshOnResume = false;

    /* Layout Views */
    private FloatingActionButton floatingActionButton;
    private RelativeLayout headerLayout;

    public interface Callbacks {
        void onPhraseSelected(ArrayList<Phrase> phrase, int position, boolean fetchCategories);
        void showNewPhraseActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs only when the fragment is first created.
        // items and the adapters then survive later activity recreations.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        if (savedInstanceState == null){
            items.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_new));
        // Re-reads the romaji preference, which may have changed while the fragment was paused,
        // and redraws only when it differs from the adapter's setting.
        if (phraseListAdapter != null && phraseListAdapter.isRomaji() != SharedPreferencesUtils.getRomajiPreference(getActivity())) {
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
        // Inflates the language menu only if its item is not already in the menu, so the item is
        // never added twice.
        if (menu.findItem(R.id.action_language) == null) {
            inflater.inflate(R.menu.menu_language, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_language: {
                showLanguageDialog();
                break;
            }
            case R.id.action_new_phrase: {
                onNewPhraseMenuItemClicked();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Does nothing while a load is running, so a swipe during a load leaves that load
            // alone. Otherwise items is cleared in place, and the new PhraseListAdapter is built
            // over that same list.
            if (newPhrasesEndlessListAdapter == null || !newPhrasesEndlessListAdapter.isLoading()) {
                items.clear();
                phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language, SharedPreferencesUtils.getRomajiPreference(getActivity()), true);
                newPhrasesEndlessListAdapter = new NewPhrasesEndlessListAdapter(phraseListAdapter, getActivity(), this);
                setListAdapter(newPhrasesEndlessListAdapter);
            }
        } else {
            NetworkUtils.showNetworkError(getActivity());
            // No load will start, so onLoadComplete will not run. The indicator the swipe started
            // has to be stopped here.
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
        // Drops the endless adapter when the fragment is really destroyed. Activity recreation
        // does not destroy a retained fragment.
        newPhrasesEndlessListAdapter = null;
        super.onDestroy();
    }

    private void setupViews(View rootView) {
        floatingActionButton = ButterKnife.findById(rootView, R.id.fab);
        floatingActionButton.setVisibility(View.GONE);

        // This local variable hides the static field and holds a fresh read of the preference.
        Language language = SharedPreferencesUtils.getLanguagePreference(getActivity());

        headerLayout = ButterKnife.findById(rootView, R.id.searchBarLayout);
        headerLayout.setVisibility(View.GONE);

        swipeLayout = ButterKnife.findById(rootView, R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // After a rotation the retained adapter and its items are reused, so the rows come back
        // without a new load. New adapters are built only the first time.
        if (newPhrasesEndlessListAdapter == null) {
            phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language, SharedPreferencesUtils.getRomajiPreference(getActivity()), true);
            newPhrasesEndlessListAdapter = new NewPhrasesEndlessListAdapter(phraseListAdapter, getActivity(), this);
        }

        setListAdapter(newPhrasesEndlessListAdapter);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onLoadStart() {
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void onLoadComplete() {
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Rows of other types do nothing. For a phrase row, the adapter's whole phrase list and
        // the clicked position go to the host.
        if (items.get(position).getType() == PhraseListAdapter.Model.TYPE_PHRASE) {
            callbacks.onPhraseSelected(phraseListAdapter.getPhrases(), position, false);
        }
    }

    @Override
    public void updatePhraseList() {
        refresh();
    }

    /**
     * Relies on phraseListAdapter being set, which setupViews does before the menu and its dialog
     * can be used.
     */
    private void updateLanguage() {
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
        // Reads the preference the dialog has just stored. Updating the static field means a later
        // refresh also builds its adapter with this language.
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
        updateLanguage();
    }
}
