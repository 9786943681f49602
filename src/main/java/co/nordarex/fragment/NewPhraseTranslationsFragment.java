/*
 * Lists the translations for a new phrase, followed by a final row for adding another one. Tapping
 * a row opens NewTranslationDialogFragment to edit or add a translation, and the dialog reports
 * back through addNewTranslation or onTranslationModified. Both change the static translations
 * list and then rebuild the rows with refreshList. Swiping a translation row removes it, and the
 * done button attaches the translations to the phrase and opens the review dialog. Callbacks come
 * from the target fragment rather than the activity, and on detach the pending list is passed back
 * to that target.
 */
package co.nordarex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.dialog.NewPhraseReviewDialogFragment;
import co.nordarex.dialog.NewTranslationDialogFragment;
import co.nordarex.util.ContactsPermissionUtil;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.widget.TranslationsListAdapter;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.List;

public class NewPhraseTranslationsFragment extends ListFragment implements NewTranslationDialogFragment.Callbacks {
	
	/**
	 * Implemented by the fragment set as this fragment's target, not by the activity.
	 */
	public interface Callbacks  {
		public void showPhraseFragment(Phrase phrase); 
		public void editTranslation(NewPhraseTranslationsFragment fragment, int position, Translation translation);
		public void setPendingTranslations(List<Translation> translations);
	}

	private Callbacks callbacks;

	private boolean doneButtonClicked = false;

	private Phrase phrase;

	/**
	 * The translation rows come first, in the same order as translations, and the add row comes
	 * last. Because of this, index i of a translation row is also index i in translations.
	 */
	private static List<TranslationsListAdapter.Model> items = new ArrayList<TranslationsListAdapter.Model>();

	/**
	 * This list is public and static, so every instance shares it, and its contents outlive any
	 * single fragment.
	 */
	public static List<Translation> translations = new ArrayList<Translation>();
	
	private static TranslationsListAdapter phraseTranslationsListAdapter;
	
	private EnhancedListView enhancedListView;

	private TextView japanese;
	private TextView romaji;
	private Button doneButton;

	private LinearLayout japaneseLayout;
	
	private ProgressBar progressBar;
	
	private int addItemPos;

	public NewPhraseTranslationsFragment() {
		
	}
	
	@SuppressLint("ValidFragment")
	public NewPhraseTranslationsFragment(Phrase phrase) {
		this.phrase = phrase;
	}
	
	@SuppressLint("ValidFragment")
	public NewPhraseTranslationsFragment(Phrase phrase, ArrayList<Translation> passedTranslations) {
		this.phrase = phrase;
		NewPhraseTranslationsFragment.translations = passedTranslations;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("phrase", phrase);
    }
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			phrase = (Phrase) savedInstanceState.getSerializable("phrase");
		} else {
			// Only the rows are cleared on a fresh start; translations keeps whatever was already
			// in it.
			items.clear();
		}
	}
	
	@Override   
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If no target fragment is set, callbacks is null, and onDetach then skips handing
			// back the list.
			callbacks = (Callbacks) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_new_phrase_translations, container, false);
		setupViews(rootView);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		destroyViews();
		super.onDestroyView();
	}

	private void destroyViews() {
		doneButton = null;
		progressBar = null;
		enhancedListView = null;
	}
	
    @Override
    public void onDetach() {
        // The list is handed back before callbacks is cleared, so the target keeps any edits made
        // here.
        if (callbacks != null)
            callbacks.setPendingTranslations(NewPhraseTranslationsFragment.translations);
        callbacks = null;
        super.onDetach();
    }
	
	/**
	 * Rebuilds the rows from translations. For example, two translations give three rows, with the
	 * add row at index 2.
	 */
	private void refreshList() {
		
		items.clear();

		//populate list with translations
        for (Translation translation : translations)
            items.add(new TranslationsListAdapter.TranslationModel(translation));
		
        //add the add translation button to the end of the list
		items.add(new TranslationsListAdapter.AddItemModel(getString(R.string.add_translation)));
		phraseTranslationsListAdapter.notifyDataSetChanged();
	}
	
	private void setupViews(View rootView) {

		phraseTranslationsListAdapter = new TranslationsListAdapter(getActivity(), R.layout.translation_list_item, items);

		enhancedListView = ButterKnife.findById(rootView, android.R.id.list);

		enhancedListView.setTextFilterEnabled(true);
		enhancedListView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
		enhancedListView.setRequireTouchBeforeDismiss(false);
        enhancedListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {
            	// The position is also the index in translations, because translation rows lead
            	// the list and onShouldSwipe blocks the add row.
            	TranslationsListAdapter.TranslationModel item = (TranslationsListAdapter.TranslationModel) phraseTranslationsListAdapter.getItem(position);
            	phraseTranslationsListAdapter.remove(item);
                translations.remove(position);
                
                // No Undoable is returned, so the removal cannot be undone.
                return null;
            }
        });
        
        enhancedListView.enableSwipeToDismiss();
        
        // only translation rows can be swiped away, not the add row
        enhancedListView.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {
			
			@Override
			public boolean onShouldSwipe(EnhancedListView listView, int position) {
				return items.get(position).getType() == TranslationsListAdapter.Model.TYPE_TRANSLATION;
			}
		});

        japanese = ButterKnife.findById(rootView, R.id.japanese);
		romaji = ButterKnife.findById(rootView, R.id.romaji);
		
		japaneseLayout = ButterKnife.findById(rootView, R.id.japaneseLayout);
		
		//display the japanese phrase

		japanese.setText(phrase.getJapanese());
		romaji.setText(phrase.getRomaji());

		// Tapping the phrase header acts like the back button, returning to the phrase entry
		// screen.
		japaneseLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() != null)
					getActivity().onBackPressed();
			}
		});
		
		// The adapter is attached before refreshList, so its notifyDataSetChanged reaches this
		// list.
		enhancedListView.setAdapter(phraseTranslationsListAdapter);

		refreshList();

		doneButton = ButterKnife.findById(rootView, R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// At least one translation is required before the review dialog can open.
				if (translations.size() > 0) {
					phrase.setTranslations(translations);
					showReviewPhraseDialog();
				} else {
					SuperToastUtils.makeToast(getActivity(), getString(R.string.add_new_phrase_translations));
				}
			}
		});

		progressBar = ButterKnife.findById(rootView, R.id.progressSpinner);
		
		// When doneButtonClicked is true, the done button is swapped for the progress bar.
		showSpinner(doneButtonClicked);
	}
	
	private void showReviewPhraseDialog() {
		NewPhraseReviewDialogFragment dialogFragment = new NewPhraseReviewDialogFragment(phrase);
		dialogFragment.setTargetFragment(this, 0);
		dialogFragment.show(getFragmentManager(), NewTranslationDialogFragment.class.getName());
	}

	private void showSpinner(boolean isShowing) {
		doneButton.setVisibility(isShowing ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(isShowing ? View.VISIBLE : View.GONE);		
	}
	
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {		
		super.onListItemClick(listView, v, position, id);
		// The row type decides the action: translation rows open the edit dialog and the add row
		// opens an empty one.
		int type = items.get(position).getType();
		
		if (type == TranslationsListAdapter.Model.TYPE_TRANSLATION) {
			Translation translation = ((TranslationsListAdapter.TranslationModel) items.get(position)).getTranslation();
			editTranslation(translation, position);
		}
		else if (type == TranslationsListAdapter.Model.TYPE_ADD_ITEM) {
			addNewTranslation();
		}
	}
	
	private void editTranslation(Translation translation, int position) {
		// Without contacts permission, the permission dialog is shown instead of the editor.
		if (!ContactsPermissionUtil.hasContactsPermission(getActivity())) {
			ContactsPermissionUtil.getDialog(getActivity()).show();
		} else {
			NewTranslationDialogFragment dialogFragment = new NewTranslationDialogFragment(translation, getExistingLanguages(), position);
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), NewTranslationDialogFragment.class.getName());
		}
	}
	
	/**
	 * Joins distinct language names with single spaces. For example, English, French and English
	 * give "English French". The check uses contains, so a name already present as a substring of
	 * the string is not added again.
	 */
	private String getExistingLanguages() {
		String existingLanguages = "";

		for (Translation pendingTranslation: translations) {
			if (!existingLanguages.contains(pendingTranslation.getLanguage().getName())) {
				existingLanguages += existingLanguages.equals("") ? "" : " ";
				existingLanguages += pendingTranslation.getLanguage().getName();
			}
		}

		return existingLanguages;
	}
	
	private void addNewTranslation() {
		if (!ContactsPermissionUtil.hasContactsPermission(getActivity())) {
			ContactsPermissionUtil.getDialog(getActivity()).show();
		} else {
			NewTranslationDialogFragment dialogFragment = new NewTranslationDialogFragment(getExistingLanguages());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), NewTranslationDialogFragment.class.getName());
		}
	}


	@Override
	public void addNewTranslation(NewTranslationDialogFragment dialog, Translation pendingTranslation) {
		// Called by the dialog; the new translation goes at the end, just before the add row.
		translations.add(pendingTranslation);
		refreshList();
	}

	@Override
	public void onTranslationModified(Translation translation, int position) {
		// The entry at that position is updated in place rather than replaced, so the same
		// Translation object stays in the list.
		translations.get(position).setLanguage(translation.getLanguage());
		translations.get(position).setTranslation(translation.getTranslation());
		refreshList();
	}
}
