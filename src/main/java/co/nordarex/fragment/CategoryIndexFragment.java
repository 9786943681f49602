/*
 * Shows the phrase categories as an expandable list whose groups come from the local database and
 * whose children are subcategories. On a fresh creation, when the device is online and the host
 * reports that categories are not yet updated, an UpdaterThread runs; its onCategoriesUpdated
 * callback tells the host and reloads the list on the UI thread. The search field sends queries of
 * two or more characters to the host. Its icon either clears the text or starts voice input, and a
 * voice result is searched the same way. The category list, its row models and the adapter are
 * static, so every instance shares them.
 */
package co.nordarex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.MainActivity;
import co.nordarex.content.Category;
import co.nordarex.content.CountryFlags;
import co.nordarex.content.Language;
import co.nordarex.content.Subcategory;
import co.nordarex.db.DatabaseManager;
import co.nordarex.dialog.LanguagePreferenceDialogFragment;
import co.nordarex.task.UpdaterThread;
import co.nordarex.util.InputUtils;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.util.VoiceRecognitionCallbacks;
import co.nordarex.widget.CategoryExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryIndexFragment extends VoiceRecognitionFragment implements ExpandableListView.OnChildClickListener, LanguagePreferenceDialogFragment.Callbacks, UpdaterThread.UpdaterCallbacks
{
  /**
   * Static; refreshCategoryList reloads it from the database, and setupViews reads it to build
   * rows.
   */
  private static ArrayList<Category> categoryList = new ArrayList<>();
  /**
   * Row models held by the adapter; setupViews and refreshCategoryList both clear and refill this
   * same list, so the adapter sees the changes.
   */
  private static List<CategoryExpandableListAdapter.Model> items = new ArrayList<>();

  private Callbacks callbacks;

  private ExpandableListView expandableListView;
  private EditText searchField;
  private ImageView searchBarIcon;

  private ImageView flagIcon;

  private RelativeLayout flagLayout;

  private static CategoryExpandableListAdapter categoryExpandableListAdapter;
  private Language language;

  /**
   * Taken from the host in onAttach; voice input needs it.
   */
  private VoiceRecognitionCallbacks voiceRecognitionCallbacks;

  /**
   * Required interface for hosting activities
   */
  public interface Callbacks
  {
    public void showCategory(Category category);

    public void showSubcategory(Subcategory subcategory);

    public void searchForPhrases(String filter);

    public void onCategoryUpdateComplete();

    public boolean categoriesUpdated();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState == null)
    {
      // onAttach has already run, so callbacks is normally set, and a null host skips the update;
      // recreation from saved state never starts the thread.
      if (NetworkUtils.isNetworkAvailable(getActivity()) && (callbacks != null && !callbacks.categoriesUpdated()))
      {
        UpdaterThread updater = new UpdaterThread(getActivity(), this);
        updater.start();
      }
    }

    language = SharedPreferencesUtils.getLanguagePreference(getActivity());
  }

  @Override
  public void onResume()
  {
    super.onResume();

    ((MainActivity)getActivity()).setTitle(getString(R.string.fragment_categories));

    // Picks up a language chosen on another screen before the list is reloaded.
    onPreferredLanguageSelected();

    // Reloads the categories each time, which also covers an update that finished while there was
    // no view.
    refreshCategoryList();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      callbacks = (Callbacks)activity;
      // Fails with a ClassCastException if the host does not also implement
      // VoiceRecognitionCallbacks.
      voiceRecognitionCallbacks = (VoiceRecognitionCallbacks)getActivity();
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_category_index, container, false);
    setupViews(rootView);

    return rootView;
  }

  @Override
  public void onDestroyView()
  {
    destroyViews();
    super.onDestroyView();
  }

  private void destroyViews()
  {
    expandableListView = null;
  }

  @Override
  public void onDetach()
  {
    callbacks = null;
    super.onDetach();
  }

  private void setupViews(View rootView)
  {
    expandableListView = ButterKnife.findById(rootView, R.id.expandableListView);

    // Rows come from categoryList as last loaded, which is empty before the first
    // refreshCategoryList; onResume refills it.
    items.clear();

    for (Category category : categoryList)
    {
      items.add(new CategoryExpandableListAdapter.CategoryModel(category));
    }

    categoryExpandableListAdapter = new CategoryExpandableListAdapter(getActivity(), items);

    expandableListView.setAdapter(categoryExpandableListAdapter);
    expandableListView.setOnChildClickListener(this);
    expandableListView.setGroupIndicator(null);

    searchBarIcon = (ImageView)rootView.findViewById(R.id.searchBarIcon);

    searchField = (EditText)rootView.findViewById(R.id.searchField);

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
      {
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          search();
        }

        // Returns true for every action, so the field consumes all editor actions, not only
        // search.
        return true;
      }
    });

    setSearchHint();
    searchField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count)
      {
        // The icon is the erase button while text is present and the microphone when the field is
        // empty; onSearchButtonClicked uses the same test.
        if (charSequence.length() > 0)
        {
          searchBarIcon.setImageResource(R.drawable.ic_erase);
        }
        else
        {
          searchBarIcon.setImageResource(R.drawable.icon_mic);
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
        onSearchButtonClicked();
      }
    });

    flagIcon = (ImageView)rootView.findViewById(R.id.languageFlag);

    try
    {
      // Any exception while loading the flag leaves the layout's icon in place.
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

  private void onSearchButtonClicked()
  {
    if (searchField.getText().length() > 0)
    {
      searchField.setText("");
    }
    else
    {
      startVoiceRecognition();
    }
  }

  protected void startVoiceRecognition()
  {
    if (voiceRecognitionCallbacks != null)
    {
      // The recognizer is given the selected language's locale id, and the recognized text comes
      // back through onTextSelected.
      voiceRecognitionCallbacks.startVoiceRecognition(this, language.getLocaleId());
    }
    else
    {
      SuperToastUtils.makeToast(getActivity(), getString(R.string.mic_error));
    }
  }

  private void search()
  {
    String query = searchField.getText().toString();

    // Queries shorter than two characters are ignored and the keyboard stays open: "a" does
    // nothing, while "ab" is sent.
    if (query.length() >= 2)
    {
      InputUtils.dismissKeyboard(getActivity());
      searchField.clearFocus();

      if (callbacks != null)
      {
        callbacks.searchForPhrases(query);
      }
    }
  }

  @Override
  public void onTextSelected(String text)
  {
    searchField.setText(text);
    search();
  }

  private void setSearchHint()
  {
    // Posted to the UI thread so it can be called from any thread; a null searchField means there
    // is no view, so no hint is set.
    getActivity().runOnUiThread(new Runnable()
    {
      @Override public void run()
      {
        if (searchField != null)
        {
          // Example: a language named X with a non-zero id gives the search text followed by "(X,
          // 日本語, rōmaji)", and id 0 gives "(日本語, rōmaji)".
          if (language != null)
          {
            // The language with id 0 is left out of the hint
            searchField.setHint(getString(R.string.search_phrases) + " (" + (language != null && language.getId() != 0 ? (language.getName() + ", ") : "") + "日本語, rōmaji)");
          }
          else
          {
            searchField.setHint(getString(R.string.search_phrases));
          }
        }
      }
    });
  }

  private void showLanguageDialog()
  {
    LanguagePreferenceDialogFragment dialogFragment = new LanguagePreferenceDialogFragment();
    dialogFragment.setCallbacks(this);
    dialogFragment.show(getFragmentManager(), "preferredLanguageDialog");
  }

  @Override
  public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
  {
    if (NetworkUtils.isNetworkAvailable(getActivity()))
    {
      // The group model is cast to CategoryModel, so every group row must be one; the child index
      // picks from that category's subcategories.
      Subcategory subcategory = ((CategoryExpandableListAdapter.CategoryModel)items.get(groupPosition)).getSubcategories().get(childPosition);

      // A subcategory id of zero or less stands for the whole category, so the parent category
      // opens instead.
      if (subcategory.getId() > 0)
      {
        callbacks.showSubcategory(subcategory);
      }
      else
      {
        callbacks.showCategory(((CategoryExpandableListAdapter.CategoryModel)items.get(groupPosition)).getCategory());
      }
    }
    else
    {
      NetworkUtils.showNetworkError(getActivity());
    }

    // Returning false leaves the click unconsumed.
    return false;
  }

  private void updateLanguage()
  {
    getActivity().runOnUiThread(new Runnable()
    {
      @Override public void run()
      {
        if (language != null)
        {
          // A null language leaves the flag as it is.
          flagIcon.setImageDrawable(CountryFlags.getFlagDrawable(getActivity(), language.getCountryCode()));
        }
      }
    });
  }

  /**
   * From the LanguagePreferenceDialogFragment.Callbacks interface
   */
  @Override
  public void onPreferredLanguageSelected()
  {
    language = SharedPreferencesUtils.getLanguagePreference(getActivity());
    updateLanguage();
    setSearchHint();
  }

  @Override
  public void onLanguageDeleted()
  {
    // Reloads whatever language the preferences now hold, then reopens the dialog so another
    // language can be picked.
    onPreferredLanguageSelected();
    showLanguageDialog();
  }

  @Override
  public void onCategoriesUpdated()
  {
    // getActivity() returns null once the fragment is detached; the exception this causes is
    // caught and the update is dropped.
    try
    {
      getActivity().runOnUiThread(new Runnable()
      {
        @Override public void run()
        {
          if (callbacks != null)
          {
            callbacks.onCategoryUpdateComplete();
          }

          // Without a view there is no list to refresh. onResume reloads it when the view returns.
          if (expandableListView != null)
          {
            refreshCategoryList();
          }
        }
      });
    }
    catch (Exception e)
    {
    }
  }

  private void refreshCategoryList()
  {
    categoryList = DatabaseManager.getCategories(getActivity());

    boolean reset = false;

    // Example: with 5 rows shown and 6 categories loaded, a new adapter is built; equal counts
    // keep the adapter and only notify it.
    if (categoryList.size() != items.size())
    {
      reset = true;
    }

    items.clear();

    for (Category category : categoryList)
    {
      items.add(new CategoryExpandableListAdapter.CategoryModel(category));
    }

    if (reset)
    {
      categoryExpandableListAdapter = new CategoryExpandableListAdapter(getActivity(), items);
      // This needs a view; onResume calls this method after the view exists, and
      // onCategoriesUpdated checks expandableListView first.
      expandableListView.setAdapter(categoryExpandableListAdapter);
    }
    else
    {
      categoryExpandableListAdapter.notifyDataSetChanged();
    }
  }
}
