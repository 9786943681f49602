package co.nordarex.activity;

import android.os.Bundle;

import java.util.ArrayList;

import co.nordarex.R;
import co.nordarex.content.Category;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.content.Translation;
import co.nordarex.dialog.CategoryDialogFragment;
import co.nordarex.dialog.NewPhraseReviewDialogFragment;
import co.nordarex.fragment.NewPhraseFragment;
import co.nordarex.fragment.NewPhraseTranslationsFragment;

/**
 * Adds a new phrase: the phrase, then its translations, then the review.
 * The intent holds a "category" or a "subcategory"; with neither, a category is picked first.
 */
public class NewPhraseActivity extends AuthActivity implements NewPhraseFragment.Callbacks,
        CategoryDialogFragment.Callbacks, NewPhraseReviewDialogFragment.Callbacks {
    private static final String TAG_CATEGORY_DIALOG = "categoryDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        if (savedInstanceState == null) {
            Category category = (Category) getIntent().getSerializableExtra("category");
            Subcategory subcategory = (Subcategory) getIntent().getSerializableExtra("subcategory");

            if (subcategory != null) {
                showNewPhraseFragment(new NewPhraseFragment(subcategory));
            } else if (category != null) {
                showNewPhraseFragment(new NewPhraseFragment(category));
            } else {
                CategoryDialogFragment dialog = new CategoryDialogFragment();
                dialog.setCallbacks(this);
                dialog.show(getSupportFragmentManager(), TAG_CATEGORY_DIALOG);
            }
        } else {
            // The callbacks are not kept when the dialog is recreated
            CategoryDialogFragment dialog = (CategoryDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_CATEGORY_DIALOG);
            if (dialog != null) {
                dialog.setCallbacks(this);
            }
        }
    }

    private void showNewPhraseFragment(NewPhraseFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, "newPhrase")
                .commit();
    }

    @Override
    public void onCategorySelected(Category category) {
        showNewPhraseFragment(new NewPhraseFragment(category));
    }

    @Override
    public void showAddTranslationsFragment(NewPhraseFragment fragment, Phrase phrase) {
        // A fresh list, so no translations of an earlier phrase carry over
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new NewPhraseTranslationsFragment(phrase, new ArrayList<Translation>()), "newPhraseTranslations")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void addNewPhraseComplete(Phrase phrase) {
        finish();
    }
}
