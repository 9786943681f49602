/*
 * Lists the phrases of one category or subcategory, filled page by page by a
 * CategoryEndlessListAdapter that wraps a PhraseListAdapter over the items list. Typing in the
 * search field swaps in a FilterablePhraseListAdapter built from the rows loaded so far, and
 * clearing the field swaps the endless adapter back. A swipe or updatePhraseList calls refresh,
 * which empties the rows and builds both adapters anew. The endless adapter is given this
 * fragment, and onLoadStart and onLoadComplete drive the spinner and the add button. The flag
 * opens a language dialog, and the chosen language redraws the rows and the flag.
 */
package co.nordarex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.MainActivity;
import co.nordarex.content.Category;
import co.nordarex.content.CountryFlags;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.dialog.LanguagePreferenceDialogFragment;
import co.nordarex.listener.OnRefreshListener;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.widget.CategoryEndlessListAdapter;
import co.nordarex.widget.FilterablePhraseListAdapter;
import co.nordarex.widget.PhraseListAdapter;

import com.melnykov.fab.FloatingActionButton;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

public class CategoryFragment extends PhraseListFragment implements
  LanguagePreferenceDialogFragment.Callbacks,
  SwipeRefreshLayout.OnRefreshListener,
  OnRefreshListener
{
  /**
   * Host activity, set in onAttach and cleared in onDetach; phrase taps and the add button report
   * through it.
   */
  private Callbacks callbacks;

  /**
   * Kept by this instance, so loaded rows outlive its views. It is cleared on a fresh onCreate and
   * on every refresh.
   */
  protected ArrayList<PhraseListAdapter.Model> items = new ArrayList<>();
  /**
   * Row adapter over items; the endless adapter wraps it, a filter adapter copies its rows, and
   * refresh replaces it.
   */
  protected PhraseListAdapter phraseListAdapter;
  /**
   * Kept across view recreation, so setupViews reuses loaded pages. onDestroy clears it.
   */
  private CategoryEndlessListAdapter categoryEndlessListAdapter;
  /**
   * Exists only while a non-empty filter is typed; it is built from phraseListAdapter.getItems()
   * when filtering starts and dropped when the text is cleared, so the next filter starts from the
   * rows loaded by then.
   */
  private FilterablePhraseListAdapter filterablePhraseListAdapter;

  private EnhancedListView enhancedListView;

  private SwipeRefreshLayout swipeLayout;

  private FloatingActionButton floatingActionButton;

  private RelativeLayout flagLayout;

  private EditText searchField;
  private ImageView searchBarIcon;
  private ImageView flagIcon;

  private Category category;
  private Subcategory subcategory;

  /**
   * Set by the constructor, or restored from the saved state in onCreate.
   */
  private boolean isSubcategory;
  private String title;

  /**
   * Static, so it is shared by every instance; onResume reloads when it is set, and onDestroy
   * resets it.
   */
  private static boolean refreshOnResume = false;
  /**
   * True only inside refresh, so the text watcher ignores the setText("") that refresh makes and
   * builds no filter adapter over rows that are being cleared.
   */
  private boolean refresh = false;

  /**
   * Static, so every instance shows phrases in the last language read from preferences; onCreate
   * and the language dialog update it.
   */
  private static Language language;

  /**
   * Current filter text; a non-empty value means the list shows filterablePhraseListAdapter, and
   * onListItemClick relies on this to decide which list a position indexes.
   */
  private String filter = "";

  public interface Callbacks
  {
    public void onPhraseSelected(ArrayList<Phrase> items, int indexToHighlight, boolean reverseOrdering);

    public void addNewPhrase(Category category);

    public void addNewPhrase(Subcategory subcategory);
  }

  /**
   * Used for a whole category; the flag tells onCreate and onSaveInstanceState which of the two
   * fields holds the data.
   */
  @SuppressLint("ValidFragment")
  public CategoryFragment(Category category)
  {
    this.category = category;
    isSubcategory = false;
  }

  @SuppressLint("ValidFragment")
  public CategoryFragment(Subcategory subcategory)
  {
    this.subcategory = subcategory;
    isSubcategory = true;
  }

  /**
   * Leaves both category and subcategory null, so onCreate needs a saved state to take the title
   * from.
   */
  public CategoryFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Keeps this instance across activity recreation, so items, the adapters and the pages already
    // loaded stay in memory.
    setRetainInstance(true);
    setHasOptionsMenu(false);

    language = SharedPreferencesUtils.getLanguagePreference(getActivity());

    if (savedInstanceState != null)
    {
      // Restores the typed filter; setupViews shows the filter adapter only if that adapter still
      // exists and the filter is non-empty.
      filter = savedInstanceState.getString("filter");
      isSubcategory = savedInstanceState.getBoolean("isSubcategory");

      if (isSubcategory)
      {
        subcategory = (Subcategory)savedInstanceState.getSerializable("subcategory");
      }
      else
      {
        category = (Category)savedInstanceState.getSerializable("category");
      }
    }
    else
    {
      // A fresh start shows no rows until the first page loads.
      items.clear();
    }

    // By this point one of subcategory or category is set, chosen by isSubcategory; the title
    // feeds the activity title and the search hint.
    title = isSubcategory ? subcategory.getTitle() : category.getTitle();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    ((MainActivity)getActivity()).setTitle(title);

    // The romaji preference may change while another screen is shown, so the rows are redrawn only
    // when the adapter's setting differs from the stored one.
    if (phraseListAdapter != null && phraseListAdapter.isRomaji() != SharedPreferencesUtils.getRomajiPreference(getActivity()))
    {
      phraseListAdapter.setRomaji(SharedPreferencesUtils.getRomajiPreference(getActivity()));
      phraseListAdapter.notifyDataSetChanged();
    }

    if (refreshOnResume)
    {
      refresh();
      refreshOnResume = false;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("isSubcategory", isSubcategory);

    // Only the field matching isSubcategory is saved, which matches how onCreate reads it back.
    if (isSubcategory)
    {
      outState.putSerializable("subcategory", subcategory);
    }
    else
    {
      outState.putSerializable("category", category);
    }

    outState.putString("filter", filter);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // The host must implement Callbacks; otherwise a ClassCastException carrying the activity's
      // text stops the attach.
      callbacks = (Callbacks)activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_category_filterable_list, container, false);
    setupViews(rootView);

    return rootView;
  }

  /**
   * Reloads from the first page. It does nothing while a load is running. Offline it only shows an
   * error and stops the refresh spinner.
   */
  private void refresh()
  {
    if (NetworkUtils.isNetworkAvailable(getActivity()))
    {
      // Skipped while the current endless adapter reports a load in progress; a null adapter
      // counts as idle.
      if (categoryEndlessListAdapter == null || !categoryEndlessListAdapter.isLoading())
      {
        refresh = true;
        floatingActionButton.hide();

        // Clearing items, the filter adapter and the filter text together keeps the rule that a
        // non-empty filter always has a filter adapter.
        items.clear();
        filterablePhraseListAdapter = null;
        filter = "";

        // Clearing the text fires the watcher, which here only hides the clear icon because
        // refresh is true.
        searchField.setText("");

        phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language, SharedPreferencesUtils.getRomajiPreference(getActivity()), false);

        if (isSubcategory)
        {
          categoryEndlessListAdapter = new CategoryEndlessListAdapter(phraseListAdapter, getActivity(), subcategory, this);
        }
        else
        {
          categoryEndlessListAdapter = new CategoryEndlessListAdapter(phraseListAdapter, getActivity(), category, this);
        }

        // The new endless adapter starts from the now empty items list.
        setListAdapter(categoryEndlessListAdapter);

        refresh = false;
      }
    }
    else
    {
      NetworkUtils.showNetworkError(getActivity());
      // Stops the spinner that the swipe gesture started, because no load will run to end it.
      swipeLayout.setRefreshing(false);
    }
  }

  @Override
  public void onDestroyView()
  {
    destroyViews();
    super.onDestroyView();
  }

  private void destroyViews()
  {
    // Only these view references are dropped; swipeLayout, floatingActionButton and the flag views
    // stay referenced until setupViews replaces them.
    searchField = null;
    searchBarIcon = null;

    enhancedListView =  null;
  }

  @Override
  public void onDestroy()
  {
    // The instance is going away, so its endless adapter is released.
    categoryEndlessListAdapter = null;
    refreshOnResume = false;
    super.onDestroy();
  }

  @Override
  public void onDetach()
  {
    callbacks = null;
    super.onDetach();
  }

  private void setupViews(View rootView)
  {
    // This local shadows the static language, so the new row adapter and the flag use the
    // preference as read here.
    Language language = SharedPreferencesUtils.getLanguagePreference(getActivity());

    searchBarIcon = (ImageView)rootView.findViewById(R.id.searchBarIcon);

    searchField = (EditText)rootView.findViewById(R.id.searchField);
    searchField.setHint(String.format(getString(R.string.filter_format), title));
    searchField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count)
      {
        // The clear icon is shown only while the field holds text.
        searchBarIcon.setVisibility(charSequence.length() > 0 ? View.VISIBLE : View.GONE);

        if (!refresh)
        {
          applyFilter(charSequence);
        }
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });

    searchBarIcon.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Clearing fires the watcher, which returns the list to the endless adapter.
        searchField.setText("");
      }
    });

    enhancedListView = (EnhancedListView)rootView.findViewById(android.R.id.list);
    enhancedListView.setTextFilterEnabled(true);

    swipeLayout = ButterKnife.findById(rootView, R.id.swipe_container);
    swipeLayout.setOnRefreshListener(this);

    // An existing endless adapter is kept with the row adapter it wraps, so pages loaded earlier
    // stay in the list and later language or romaji changes reach the rows shown.
    if (categoryEndlessListAdapter == null)
    {
      phraseListAdapter = new PhraseListAdapter(getActivity(), R.layout.phrase_list_item, items, language, SharedPreferencesUtils.getRomajiPreference(getActivity()), false);

      if (isSubcategory)
      {
        categoryEndlessListAdapter = new CategoryEndlessListAdapter(phraseListAdapter, getActivity(), subcategory, this);
      }
      else
      {
        categoryEndlessListAdapter = new CategoryEndlessListAdapter(phraseListAdapter, getActivity(), category, this);
      }
    }

    // The filter adapter is shown only if it survived together with a non-empty filter; otherwise
    // the unfiltered endless list is shown.
    if (filterablePhraseListAdapter != null && filter.length() > 0)
    {
      setListAdapter(filterablePhraseListAdapter);
    }
    else
    {
      setListAdapter(categoryEndlessListAdapter);
    }

    floatingActionButton = ButterKnife.findById(rootView, R.id.fab);
    floatingActionButton.attachToListView(enhancedListView);
    floatingActionButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (callbacks != null)
        {
          // A non-null subcategory is chosen even when category is also set.
          if (subcategory != null)
          {
            callbacks.addNewPhrase(subcategory);
          }
          else
          {
            callbacks.addNewPhrase(category);
          }
        }
      }
    });

    // With no rows yet, the add button stays hidden until onLoadComplete shows it.
    if (phraseListAdapter.getCount() > 0)
    {
      floatingActionButton.setVisibility(View.VISIBLE);
    }
    else
    {
      floatingActionButton.setVisibility(View.GONE);
      floatingActionButton.hide();
    }

    flagIcon = (ImageView)rootView.findViewById(R.id.flag);

    // Any exception while loading the flag leaves the icon as the layout set it.
    try
    {
      flagIcon.setImageDrawable(CountryFlags.getFlagDrawable(getActivity(), language.getCountryCode()));
    }
    catch (Exception e)
    {
    }

    flagLayout = (RelativeLayout)rootView.findViewById(R.id.flagLayout);
    flagLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showLanguageDialog();
      }
    });
  }

  private void applyFilter(CharSequence charSequence)
  {
    filter = charSequence.toString();

    if (charSequence.length() > 0)
    {
      // Built once per filtering session from the loaded rows; each later keystroke only filters
      // it again.
      if (filterablePhraseListAdapter == null)
      {
        filterablePhraseListAdapter = new FilterablePhraseListAdapter(getActivity(), R.layout.phrase_list_item, phraseListAdapter.getItems(), language);
      }

      // The adapter is set on the list view directly, not through setListAdapter.
      enhancedListView.setAdapter(filterablePhraseListAdapter);
    }
    else if (charSequence.length() == 0)
    {
      // Example: typing "ab" and then deleting both characters swaps back to the endless adapter
      // on the second deletion and drops the filter adapter.
      if (filterablePhraseListAdapter != null)
      {
        enhancedListView.setAdapter(categoryEndlessListAdapter);
      }

      filterablePhraseListAdapter = null;

      return;
    }

    // Reached only for non-empty text, so the filter adapter exists at this point.
    filterablePhraseListAdapter.getFilter().filter(charSequence);
  }

  @Override
  public void onRefresh()
  {
    refresh();
  }

  @Override
  public void onLoadStart()
  {
    // While a page loads, the spinner is shown and the add button is hidden.
    floatingActionButton.hide();
    swipeLayout.setRefreshing(true);
  }

  @Override
  public void onLoadComplete()
  {
    // The visibility is set as well as calling show, because setupViews sets the button to GONE
    // when the list starts empty.
    floatingActionButton.setVisibility(View.VISIBLE);
    floatingActionButton.show();
    swipeLayout.setRefreshing(false);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);

    // Only phrase rows open the phrase view
    if (filter.length() > 0)
    {
      if (filterablePhraseListAdapter.getFilteredItem(position).getType() == PhraseListAdapter.Model.TYPE_PHRASE)
      {
        callbacks.onPhraseSelected(filterablePhraseListAdapter.getPhrases(), position, false);
      }
    }
    else
    {
      if (items.get(position).getType() == PhraseListAdapter.Model.TYPE_PHRASE)
      {
        callbacks.onPhraseSelected(phraseListAdapter.getPhrases(), position, false);
      }
    }
  }

  @Override
  public void updatePhraseList()
  {
    refresh();
  }

  /**
   * Redraws both row adapters in the current static language and then swaps the flag.
   */
  private void updateLanguage()
  {
    phraseListAdapter.setLanguage(language);
    phraseListAdapter.notifyDataSetChanged();

    if (filterablePhraseListAdapter != null)
    {
      filterablePhraseListAdapter.setLanguage(language);
      filterablePhraseListAdapter.notifyDataSetChanged();
    }

    try
    {
      flagIcon.setImageDrawable(CountryFlags.getFlagDrawable(getActivity(), language.getCountryCode()));
    }
    catch (Exception e)
    {
    }
  }

  private void showLanguageDialog()
  {
    LanguagePreferenceDialogFragment dialogFragment = new LanguagePreferenceDialogFragment();
    dialogFragment.setCallbacks(this);
    dialogFragment.show(getFragmentManager(), "preferredLanguageDialog");
  }

  @Override
  public void onPreferredLanguageSelected()
  {
    // The new language is read back from preferences rather than being passed in by the dialog.
    language = SharedPreferencesUtils.getLanguagePreference(getActivity());
    updateLanguage();
  }
}
