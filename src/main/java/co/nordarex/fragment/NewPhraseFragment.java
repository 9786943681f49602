/*
 * Collects a new Japanese phrase before its translations are added. The user types or dictates
 * Japanese, and a Kakasi converter refills the romaji field on every text change. A spinner picks
 * the dialect and a radio group sets the register. On the add button, validatePhrase checks the
 * fields, and addTranslations builds a Phrase and passes it to the host activity through
 * Callbacks. The category and dialect lists are static and are reloaded in onCreate only when
 * there is no saved state, while the selections and flags go through the saved-instance bundle.
 * The host must implement Callbacks and also be an AuthActivity, because setupViews casts to it in
 * order to sign in.
 */
package co.nordarex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.AuthActivity;
import co.nordarex.content.Category;
import co.nordarex.content.Dialect;
import co.nordarex.content.Phrase;
import co.nordarex.content.Subcategory;
import co.nordarex.db.DatabaseManager;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.util.VoiceRecognitionCallbacks;
import co.nordarex.widget.DialectListAdapter;

import com.kawao.kakasi.Kakasi;
import com.kawao.kakasi.KanwaDictionary;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NewPhraseFragment extends VoiceRecognitionFragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * The host activity implements this; because it extends VoiceRecognitionCallbacks, the
	 * microphone request is routed through the same object.
	 */
	public interface Callbacks extends VoiceRecognitionCallbacks {
		public void showAddTranslationsFragment(NewPhraseFragment fragment, Phrase phrase);
	}

	private Callbacks callbacks;
	
	private TextView categoryLabel;
	private ImageView micButton;
	private EditText japanese, romaji;
	private Spinner dialectSpinner;
	private ImageView editRomaji;
	private RadioGroup properties;
	private Button addTranslationsButton;
	
	private Kakasi kakasi;
	/**
	 * Holds the last converter output after fixLongSyllable; validatePhrase compares it with the
	 * Japanese text.
	 */
	private String romajiString;

	private String googleAccountName;
	
	/**
	 * These lists are static, so they are shared by every instance and outlive any single
	 * fragment.
	 */
	private static ArrayList<Category> categories = new ArrayList<Category>();
	private static ArrayList<Subcategory> subcategories = new ArrayList<Subcategory>();
	private static ArrayList<Dialect> dialects = new ArrayList<Dialect>();

	private DialectListAdapter dialectListAdapter;

	private boolean addNewTranslationsButtonClicked = false;
	private RelativeLayout googlePlusLayout;
	private TextView signInStatus;

	private int selectedCategoryPosition = 0, selectedSubcategoryPosition = 0;

	private boolean connectionAttempted = false;
	
	private boolean lockCategory = false, lockSubcategory = false;
	
	private Category category;
	private Subcategory subcategory;
	private Dialect dialect;

	private Phrase phrase;
	
	public NewPhraseFragment() {
		
	}
	
	/**
	 * Either a category or a subcategory must be supplied, because setupViews reads
	 * category.getTitle() whenever subcategory is null.
	 */
	@SuppressLint("ValidFragment")
	public NewPhraseFragment(Category category) {
		this.category = category;
	}
	
	@SuppressLint("ValidFragment")
	public NewPhraseFragment(Subcategory subcategory) {
		this.subcategory = subcategory;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
		
		// On recreation the selections come back from the bundle, and the static lists are left as
		// they were.
		if (savedInstanceState != null) {
			category = (Category) savedInstanceState.getSerializable("category");
			subcategory = (Subcategory) savedInstanceState.getSerializable("subcategory");
			dialect = (Dialect) savedInstanceState.getSerializable("dialect");
			lockCategory = savedInstanceState.getBoolean("lockCategory");
			lockSubcategory = savedInstanceState.getBoolean("lockSubcategory");
			selectedCategoryPosition = savedInstanceState.getInt("categoryPosition");
			selectedSubcategoryPosition = savedInstanceState.getInt("subcategoryPosition");
			connectionAttempted = savedInstanceState.getBoolean("connectionAttempted");
			googleAccountName = savedInstanceState.getString("googleAccountName");
		}
		else {
			categories.clear();
	
			if (lockCategory) {
				// With a locked category, the given category is used, or else the subcategory's
				// parent is looked up by its id.
				Category category = this.category != null ? this.category : DatabaseManager.getCategoryById(getActivity(), subcategory.getParentCategoryId());
				categories.add(category);
				if (subcategory != null)
					subcategories.add(subcategory);
			}
			else {
				categories = DatabaseManager.getCategories(getActivity());			
			}
			
			dialects = DatabaseManager.getDialects(getActivity());
			// The standard dialect is inserted at index 0 with id 0, so spinner positions map one
			// to one onto dialects indexes.
			dialects.add(0, new Dialect(0, getString(R.string.standard_dialect)));
		}	
		
		// A retained instance keeps its fields, such as kakasi and phrase, across configuration
		// changes.
		setRetainInstance(true);
	}

 	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement Callbacks fails here, with the activity's toString as
			// the message.
			callbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override   
	public void onResume() {
		super.onResume();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putSerializable("category", category);
        outState.putSerializable("subcategory", subcategory);
        outState.putSerializable("dialect", dialect);
        outState.putBoolean("lockCategory", lockCategory);
        outState.putBoolean("lockSubcategory", lockSubcategory);
        outState.putInt("categoryPosition", selectedCategoryPosition);
        outState.putInt("subcategoryPosition", selectedSubcategoryPosition);
        outState.putBoolean("connectionAttempted", connectionAttempted);
        outState.putString("googleAccountName", googleAccountName);
    }
		
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate( R.layout.fragment_new_phrase, container, false);
		setupViews(rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		destroyViews();
		super.onDestroyView();
	}
	
	/**
	 * Clears view references so the retained instance holds none of the destroyed layout's
	 * widgets.
	 */
	private void destroyViews() {
		dialectSpinner = null;
		japanese = null;
		romaji = null;
		editRomaji = null;
		addTranslationsButton = null;
		
		micButton = null;
		
		signInStatus = null;
		googlePlusLayout = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void setupViews(View rootView) {
	
		dialectSpinner = ButterKnife.findById(rootView, R.id.dialectSpinner);
		// The adapter wraps the shared static dialects list, so onItemSelected can index that same
		// list by position.
		dialectListAdapter = new DialectListAdapter(getActivity(), dialects);
		dialectSpinner.setAdapter(dialectListAdapter);
		dialectSpinner.setOnItemSelectedListener(this);

		japanese = ButterKnife.findById(rootView, R.id.japanese);
		romaji = ButterKnife.findById(rootView, R.id.romaji);
		editRomaji = ButterKnife.findById(rootView, R.id.editRomajiButton);
		
		// The romaji field stays disabled until this button is pressed, after which the button
		// hides itself.
		editRomaji.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				editRomaji.setVisibility(View.GONE);
				romaji.setEnabled(true);
				romaji.setHint(R.string.romaji);
			}
		});

		addTranslationsButton = ButterKnife.findById(rootView, R.id.addTranslationsButton);
		
		addTranslationsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addTranslations();
			}
		});
		
		properties = ButterKnife.findById(rootView, R.id.propertiesRadioGroup);
		// Before a phrase exists nothing is stored here; addTranslations reads the checked button
		// when it builds the phrase.
		properties.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (phrase != null)
					setProperties(group, phrase);
			}
			
		});
		
		micButton = ButterKnife.findById(rootView, R.id.microphoneButton);		

		micButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startVoiceRecognition();
			}
		});

		//Kanwa dictionary
		KanwaDictionary kanwaDictionary = new KanwaDictionary();
		// The dictionary is read from the raw resource "kanwadict" as UTF-8. If any step throws,
		// kakasi stays null, no text watcher is added and romaji is never filled in automatically.
		try {
		    InputStream is = getActivity().getResources().openRawResource(
		    		getActivity().getResources().getIdentifier("kanwadict", "raw", getActivity().getPackageName()));
		    kanwaDictionary.load(new BufferedReader(new InputStreamReader(is,"UTF8")));
		    is.close();

		    kakasi = new Kakasi(getActivity(), kanwaDictionary);
		    kakasi.setWakachigakiMode(true);
			
			japanese.addTextChangedListener(new TextWatcher() {
				
			    @Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    
			    @Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	try {
			            romajiString = kakasi.doString(s.toString());
			            fixLongSyllable();
			            romaji.setText(romajiString);
			    	} catch (Exception e) {}
			    }
			    
			    @Override
				public void afterTextChanged(Editable s) {
			    }
			});
		}
		catch (Exception e) {
		}
		
		signInStatus = ButterKnife.findById(rootView, R.id.userId);
		categoryLabel = ButterKnife.findById(rootView, R.id.categoryLabel);
		categoryLabel.setText(subcategory == null ? category.getTitle() : subcategory.getTitle());
		
		setAccountOrSignIn();
	}

	/**
	 * Signs in through the host AuthActivity. On success the email is stored and shown; on failure
	 * the activity is finished.
	 */
	private void setAccountOrSignIn() {
		((AuthActivity) getActivity()).signIn(new AuthActivity.AuthCallbacks() {
			
			@Override
			public void onSignedIn(String email) {
				googleAccountName = email;
				// The callback can arrive after onDestroyView has cleared signInStatus, so the
				// label is set only while the view exists.
				if (signInStatus != null)
					signInStatus.setText(googleAccountName);
			}

			@Override
			public void onSignedOut() {}

			@Override
			public void onSignInFailed() {
				getActivity().finish();
			}
		});
	}
	
	// replaces the '^' long-vowel marks with the preceding letter, or a hyphen at the start
	private void fixLongSyllable() {
		char[] romajiChars = romajiString.toCharArray();

		// For example, "ko^hi^" becomes "koohii" and "^a" becomes "-a".
		for (int i = 0; i < romajiChars.length; ++i) {
			if (romajiChars[i] == '^') {
				if (i > 0) {
					romajiChars[i] = romajiChars[i - 1];
				}
				else {
					romajiChars[i] = '-';
				}
			}
		}

		romajiString = new String(romajiChars);
	}
	
	/**
	 * The checks run in order: a category is set, the Japanese text is non-empty and differs from
	 * the converter output, and the romaji field is non-empty. The first check that fails shows
	 * its toast and returns false. Text that converts to itself unchanged, such as plain Latin
	 * letters, counts as missing Japanese. If romajiString is still null because no conversion has
	 * run, the exception is caught and the result is false.
	 */
	private boolean validatePhrase() {
		boolean result = true;
		try {
			if (category == null && subcategory == null) {
				showMessage(R.string.select_a_category_toast);
				
				result = false;
			} else if (japanese.getText() == null ||
			           japanese.getText().toString().equals("") ||
			           romajiString.equals(japanese.getText().toString())) {
				showMessage(R.string.enter_japanese);
			
				result = false;
			} else if (romaji.getText().length() == 0) {
				showMessage(R.string.romaji_field_empty);
				
				// The romaji is regenerated here, but the result stays false, so the user must
				// press add again once the field has been refilled.
				result = false;
				if (japanese.getText().length() > 0) {
					try {

						romajiString = kakasi.doString(japanese.getText().toString());
			    
			    		fixLongSyllable();
			    		
			    		romaji.setText(romajiString);
								
					} catch (Exception e) {
					}
				}
			}
		}
		catch (Exception e) {
			result = false;
		}
		
		return result;
	}

	/**
	 * Any failure, such as being detached with getActivity() returning null, is swallowed and no
	 * toast is shown.
	 */
	private void showMessage(int resId) {
		try {
			SuperToastUtils.makeToast(getActivity().getApplicationContext(), getActivity().getResources().getString(resId));
		}
		catch (Exception e) {}
	}
	
	/**
	 * Casual clears both flags, polite sets formal and slang sets slang. If no button matches, for
	 * example when none is checked, the flags are left unchanged.
	 */
	private void setProperties(RadioGroup group, Phrase phrase) {
		int id = group.getCheckedRadioButtonId();
		
		switch (id) {
		case R.id.radioCasual:
			phrase.setFormal(false);
			phrase.setSlang(false);
			break;
		case R.id.radioPolite:
			phrase.setFormal(true);
			phrase.setSlang(false);
			break;
		case R.id.radioSlang:
			phrase.setFormal(false);
			phrase.setSlang(true);
			break;
		}
	}

	private void addTranslations() {

		if (validatePhrase() == true) {
			// A fresh Phrase is built on each valid click, replacing the previous one.
			phrase = new Phrase();
			
			// When a subcategory is set, its parent supplies the category id.
			phrase.setCategoryId(subcategory == null ? category.getId() : subcategory.getParentCategoryId());
				
			if (subcategory != null)
				phrase.setSubcategoryId(subcategory.getId());

			phrase.setJapanese(japanese.getText().toString());
			phrase.setRomaji(romaji.getText().toString());
			
			// The dialect stays null until the spinner reports a selection, and in that case the
			// dialect id is not set.
			if (dialect != null)
				phrase.setDialectId(dialect.getId());
			
			setProperties(properties, phrase);

			// The host decides how the translations step is shown; this fragment only hands over
			// itself and the phrase.
			callbacks.showAddTranslationsFragment(this, phrase);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.dialectSpinner:
			// Position 0 selects the standard dialect, which has id 0.
			if (dialects.size() > 0)
				dialect = dialects.get(position);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		}
	}
	
	/**
	 * Asks the host for Japanese ("ja-JP") recognition, and shows an error toast when no callbacks
	 * are attached.
	 */
	protected void startVoiceRecognition() {
		if (callbacks != null)
			callbacks.startVoiceRecognition(this, "ja-JP");
		else
			SuperToastUtils.makeToast(getActivity(), getString(R.string.mic_error));
	}
	
	/**
	 * Setting the text fires the text watcher, so recognised speech is also converted to romaji.
	 */
	public void onTextSelected(String text) {
		japanese.setText(text);
	}
}
