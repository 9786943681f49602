package co.nordarex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import co.nordarex.R;
import co.nordarex.content.Category;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.dialog.WelcomeDialogFragment;
import co.nordarex.fragment.AboutFragment;
import co.nordarex.fragment.BrowseNewPhrasesFragment;
import co.nordarex.fragment.CategoryFragment;
import co.nordarex.fragment.CategoryIndexFragment;
import co.nordarex.fragment.FilterableListFragment;
import co.nordarex.fragment.PopularPhrasesFragment;
import co.nordarex.fragment.SearchFragment;
import co.nordarex.fragment.SettingsFragment;
import co.nordarex.util.PackageUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.widget.MenuListAdapter;

/**
 * The launcher: a navigation drawer over the content frame, which shows the list screens.
 */
public class MainActivity extends AuthActivity implements CategoryIndexFragment.Callbacks,
        CategoryFragment.Callbacks, BrowseNewPhrasesFragment.Callbacks, PopularPhrasesFragment.Callbacks,
        SearchFragment.Callbacks, FilterableListFragment.Callbacks, SettingsFragment.Callbacks,
        WelcomeDialogFragment.Callbacks {

    // Drawer row actions
    private static final int ACTION_CATEGORIES = 0;
    private static final int ACTION_POPULAR = 1;
    private static final int ACTION_NEW = 2;
    private static final int ACTION_HISTORY = 3;
    private static final int ACTION_FAVOURITES = 4;
    private static final int ACTION_SETTINGS = 5;
    private static final int ACTION_APP_WORD_OF_THE_DAY = 6;
    private static final int ACTION_APP_KANJI = 7;
    private static final int ACTION_APP_VERBS = 8;

    private DrawerLayout drawerLayout;
    private ListView drawerList;

    // True once the categories were refreshed in this run (one background refresh a run)
    private boolean categoriesUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new MenuListAdapter(this, R.layout.menu_list_item, getMenuItems()));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemClicked((MenuListAdapter.ItemModel) parent.getItemAtPosition(position));
            }
        });

        // The home button opens and closes the drawer
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            boolean firstTime = SharedPreferencesUtils.getFirstTimePreference(this);
            // On the first run the welcome dialog downloads the categories, so no background refresh
            categoriesUpdated = firstTime;

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new CategoryIndexFragment(), "categories")
                    .commit();

            if (firstTime) {
                new WelcomeDialogFragment().show(getSupportFragmentManager(), "welcome");
            }
        } else {
            categoriesUpdated = savedInstanceState.getBoolean("categoriesUpdated");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("categoriesUpdated", categoriesUpdated);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setSubtitle(String subtitle) {
        if (getActionBar() != null) {
            getActionBar().setSubtitle(subtitle);
        }
    }

    private List<MenuListAdapter.Model> getMenuItems() {
        List<MenuListAdapter.Model> items = new ArrayList<MenuListAdapter.Model>();
        items.add(new MenuListAdapter.ItemModel(ACTION_CATEGORIES, getString(R.string.fragment_categories), R.drawable.ic_menu_categories));
        items.add(new MenuListAdapter.ItemModel(ACTION_POPULAR, getString(R.string.fragment_popular), R.drawable.ic_menu_popular));
        items.add(new MenuListAdapter.ItemModel(ACTION_NEW, getString(R.string.fragment_new), R.drawable.ic_menu_new));
        items.add(new MenuListAdapter.ItemModel(ACTION_HISTORY, getString(R.string.fragment_recently_viewed), R.drawable.ic_menu_history));
        items.add(new MenuListAdapter.ItemModel(ACTION_FAVOURITES, getString(R.string.fragment_favourites), R.drawable.ic_menu_favourites));
        items.add(new MenuListAdapter.ItemModel(ACTION_SETTINGS, getString(R.string.menu_settings), R.drawable.ic_menu_settings));

        // The maker's other apps, when neither their free nor their premium edition is installed
        if (!PackageUtils.isWordOfTheDayInstalled(this) && !PackageUtils.isWordOfTheDayPremiumInstalled(this)) {
            items.add(new MenuListAdapter.AdItemModel(ACTION_APP_WORD_OF_THE_DAY, getString(R.string.app_word_of_the_day), R.drawable.ic_menu_app));
        }
        if (!PackageUtils.isKanjiInstalled(this) && !PackageUtils.isKanjiPremiumInstalled(this)) {
            items.add(new MenuListAdapter.AdItemModel(ACTION_APP_KANJI, getString(R.string.app_kanji), R.drawable.ic_menu_app));
        }
        if (!PackageUtils.isVerbConjugationInstalled(this) && !PackageUtils.isVerbConjugationPremiumInstalled(this)) {
            items.add(new MenuListAdapter.AdItemModel(ACTION_APP_VERBS, getString(R.string.app_verb_conjugation), R.drawable.ic_menu_app));
        }
        return items;
    }

    private void onDrawerItemClicked(MenuListAdapter.ItemModel item) {
        switch (item.getAction()) {
            case ACTION_CATEGORIES:
                showScreen(new CategoryIndexFragment(), "categories");
                break;
            case ACTION_POPULAR:
                showScreen(new PopularPhrasesFragment(), "popular");
                break;
            case ACTION_NEW:
                showScreen(new BrowseNewPhrasesFragment(), "new");
                break;
            case ACTION_HISTORY:
                showScreen(new FilterableListFragment(FilterableListFragment.LIST_TYPE_HISTORY), "history");
                break;
            case ACTION_FAVOURITES:
                showScreen(new FilterableListFragment(FilterableListFragment.LIST_TYPE_SAVED), "favourites");
                break;
            case ACTION_SETTINGS:
                showScreen(new SettingsFragment(), "settings");
                // SettingsFragment sets no title itself
                setTitle(item.getLabel());
                break;
            case ACTION_APP_WORD_OF_THE_DAY:
                showStorePage("com.example.jwotd");
                break;
            case ACTION_APP_KANJI:
                showStorePage("com.example.kanji");
                break;
            case ACTION_APP_VERBS:
                showStorePage("com.example.doushi");
                break;
        }
        drawerLayout.closeDrawer(drawerList);
    }

    /** Shows a top-level screen: clears the back stack first and adds none. */
    private void showScreen(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
        setSubtitle(null);
    }

    /** Shows a screen opened from another one; back returns to that one. */
    private void showOnBackStack(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    private void showStorePage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // No store app
        }
    }

    @Override
    public void showCategory(Category category) {
        showOnBackStack(new CategoryFragment(category), "category");
    }

    @Override
    public void showSubcategory(Subcategory subcategory) {
        showOnBackStack(new CategoryFragment(subcategory), "category");
    }

    @Override
    public void searchForPhrases(String filter) {
        showOnBackStack(new SearchFragment(filter), "search");
    }

    @Override
    public void endSearch() {
        // Back to where the search started
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCategoryUpdateComplete() {
        categoriesUpdated = true;
    }

    @Override
    public boolean categoriesUpdated() {
        return categoriesUpdated;
    }

    /** The same for every list; the third argument is not needed here. */
    @Override
    public void onPhraseSelected(ArrayList<Phrase> phrases, int position, boolean flag) {
        Intent intent = new Intent(this, PhraseActivity.class);
        intent.putExtra("phrase", phrases.get(position));
        startActivity(intent);
    }

    @Override
    public void addNewPhrase(Category category) {
        Intent intent = new Intent(this, NewPhraseActivity.class);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    @Override
    public void addNewPhrase(Subcategory subcategory) {
        Intent intent = new Intent(this, NewPhraseActivity.class);
        intent.putExtra("subcategory", subcategory);
        startActivity(intent);
    }

    @Override
    public void showNewPhraseActivity() {
        startActivity(new Intent(this, NewPhraseActivity.class));
    }

    @Override
    public void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No e-mail app
        }
    }

    @Override
    public void showAppListing() {
        showStorePage(getPackageName());
    }

    @Override
    public void showAboutFragment() {
        showOnBackStack(new AboutFragment(), "about");
    }

    @Override
    public void onSetupComplete() {
        SharedPreferencesUtils.setFirstTimePreference(this, false);
        // Show the freshly downloaded categories
        showScreen(new CategoryIndexFragment(), "categories");
    }
}
