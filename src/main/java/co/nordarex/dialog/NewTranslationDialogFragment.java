/*
 * Shows a dialog for typing a translation and choosing its language, in one of three modes picked
 * by the constructor: editing an existing Translation, adding one for a Phrase by posting it to a
 * server, or adding one locally. The language spinner lists languages whose names are not found in
 * existingLanguages, with the current language moved to the front, and onItemSelected keeps
 * `language` in step with the chosen row. The done button hands results to the target fragment
 * through Callbacks. Phrase mode also requires a sign-in through the host AuthActivity and a
 * second click to confirm. The upload runs in AddTranslationAsyncTask, which parses the XML reply
 * and then reports back on the UI thread. Screen orientation stays locked from onCreate until
 * onDestroy.
 */
package co.nordarex.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.AuthActivity;
import co.nordarex.activity.NordaRexActionBarActivity;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.util.VoiceRecognitionCallbacks;
import co.nordarex.widget.LanguageListAdapter;
import co.nordarex.xml.TranslationsHandler;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Extending VoiceRecognitionDialogFragment lets a suggestion picked from
 * VoiceSuggestionsDialogFragment arrive through onTextSelected. The fragment is also the listener
 * for its own language spinner.
 */
public class NewTranslationDialogFragment extends VoiceRecognitionDialogFragment implements
  AdapterView.OnItemSelectedListener {

  private Button addTranslationsButton;
  private TextView japanese;
  private TextView signInStatus;
  private EditText translationInput;
  private RelativeLayout googlePlusLayout;
  private LanguageListAdapter languageSpinnerAdapter;
  private LinearLayout japaneseLayout;
  private ImageView micButton;
  private ProgressBar progressSpinner;
  private Spinner languageSpinner;

  /**
   * Both lists are static, so every instance shares them. `languages` is loaded from the database
   * only on a fresh create. `availableLanguages` is rebuilt in setupViews and backs the spinner
   * adapter, so its order must match the spinner's row positions.
   */
  private static List<Language> languages = new ArrayList<Language>();
  private static List<Language> availableLanguages = new ArrayList<Language>();

  private Language language;
  private Phrase phrase;
  private Translation translation;
  private TextView header;

  private Callbacks callbacks;
  private VoiceRecognitionCallbacks voiceRecognitionCallbacks;
  private boolean loading = false;
  private boolean edit = false;
  private String googleAccountName;
  /**
   * Each language name is tested with String.contains against this string, so a name appearing
   * anywhere in it hides that language. For example, "French, Spanish" hides French and Spanish.
   * When it is null, only the current language is offered.
   */
  private String existingLanguages = null;
  private int editPosition;

  /**
   * Set by the first done press in phrase mode. It is reset after a submit and on every text
   * change, so editing the text requires a fresh confirmation.
   */
  private boolean secondClick = false;

  @SuppressLint("ValidFragment")
  public NewTranslationDialogFragment(Phrase phrase) {
    this.phrase = phrase;
    this.existingLanguages = null;
  }

  @SuppressLint("ValidFragment")
  public NewTranslationDialogFragment(Phrase phrase, String existingLanguages) {
    this.phrase = phrase;
    this.existingLanguages = existingLanguages;
  }

  /**
   * Edit mode leaves phrase null, so there is no sign-in, no Japanese line and no confirm click.
   * The result goes back with the list position it came from.
   */
  @SuppressLint("ValidFragment")
  public NewTranslationDialogFragment(Translation translation, String existingLanguages, int position) {
    this.phrase = null;
    this.translation = translation;
    this.editPosition = position;
    this.existingLanguages = existingLanguages;
    this.edit = true;
  }

  /**
   * Without a phrase, a new translation is handed to the callbacks without any network call.
   */
  @SuppressLint("ValidFragment")
  public NewTranslationDialogFragment(String existingLanguages) {
    this.existingLanguages = existingLanguages;
  }

  public NewTranslationDialogFragment() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Requests no title and a transparent window background, so only the inflated layout is drawn.
    Dialog dialog = new Dialog(getActivity());
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restore our fragment's state on configuration change
    if (savedInstanceState != null) {
      language = (Language)savedInstanceState.getSerializable("language");
      loading = savedInstanceState.getBoolean("loading");
      phrase = (Phrase)savedInstanceState.getSerializable("phrase");
      googleAccountName = savedInstanceState.getString("googleAccountName");
      existingLanguages = savedInstanceState.getString("existingLanguages");
    } else {
      // A fresh dialog starts on the edited translation's language, or otherwise on the user's
      // saved language preference.
      if (edit) {
        language = translation.getLanguage();
      } else {
        language = SharedPreferencesUtils.getLanguagePreference(getActivity());
      }
      // After a restore, the static list already loaded by an earlier instance is reused.
      languages = DatabaseManager.getLanguages(getActivity());
    }

    // Paired with unlockScreenOrientation in onDestroy. This requires the host activity to be a
    // NordaRexActionBarActivity.
    if (getActivity() != null) {
      ((NordaRexActionBarActivity)getActivity()).lockScreenOrientation();
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The target fragment is expected to implement Callbacks, and its activity
      // VoiceRecognitionCallbacks. If the first cast fails, both fields stay null. If only the
      // second fails, callbacks is kept and the mic button later shows an error toast.
      callbacks = (Callbacks)getTargetFragment();
      voiceRecognitionCallbacks = (VoiceRecognitionCallbacks)getTargetFragment().getActivity();
    } catch (ClassCastException e) {
      // Do nothing
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // An empty spinner list means every language already has a translation, so the dialog closes
    // with a toast.
    if (availableLanguages.size() == 0) {
      SuperToastUtils.makeToast(getActivity(), getString(R.string.all_translations_added));
      dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // These keys are the ones onCreate reads back. The edit flag, the edited translation and its
    // position are not part of the bundle.
    savedInstanceState.putSerializable("language", language);
    savedInstanceState.putBoolean("loading", loading);
    savedInstanceState.putSerializable("phrase", phrase);
    savedInstanceState.putString("googleAccountName", googleAccountName);
    savedInstanceState.putString("existingLanguages", existingLanguages);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_new_translation, container, false);
    setupViews(rootView);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    destroyViews();
    super.onDestroyView();
  }

  /**
   * Drops widget references once the view is gone. Late callers such as onPostExecute then meet
   * null fields instead of a dead view.
   */
  private void destroyViews() {
    languageSpinner = null;
    translationInput = null;
    addTranslationsButton = null;
    progressSpinner = null;
    signInStatus = null;
    googlePlusLayout = null;
    micButton = null;
    languageSpinnerAdapter = null;
  }

  @Override
  public void onDestroy() {
    if (getActivity() != null) {
      ((NordaRexActionBarActivity)getActivity()).unlockScreenOrientation();
    }
    super.onDestroy();
  }

  private void setupViews(View rootView) {
    addTranslationsButton = ButterKnife.findById(rootView, R.id.addTranslationButton);
    addTranslationsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Edit mode and local mode submit at once. In phrase mode the first click only arms
        // secondClick and shows a toast, and the next click submits.
        if (edit || phrase == null || secondClick) {
          onDoneButtonClicked();
          secondClick = false;
        } else {
          secondClick = true;
          SuperToastUtils.makeToast(getActivity(), getString(R.string.press_again_to_confirm));
        }
      }
    });

    header = ButterKnife.findById(rootView, R.id.header);
    header.setText(getString(edit ? R.string.edit_translation : R.string.new_translation));

    japanese = ButterKnife.findById(rootView, R.id.japanese);
    japaneseLayout = ButterKnife.findById(rootView, R.id.japaneseLayout);

    // The Japanese line only appears when there is a phrase. It shows romaji or Japanese depending
    // on the stored preference.
    if (phrase == null) {
      japaneseLayout.setVisibility(View.GONE);
    } else {
      japaneseLayout.setVisibility(View.VISIBLE);

      boolean romajiEnabled = SharedPreferencesUtils.getRomajiPreference(getActivity());
      japanese.setText(romajiEnabled ? phrase.getRomaji() : phrase.getJapanese());
    }

    translationInput = ButterKnife.findById(rootView, R.id.translation);
    translationInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button is enabled only while the text is non-empty.
        addTranslationsButton.setEnabled(s.length() > 0);
        secondClick = false;
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    micButton = ButterKnife.findById(rootView, R.id.microphoneButton);
    micButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Voice input is ignored while an upload is running.
        if (!loading) {
          startVoiceRecognition();
        }
      }
    });

    languageSpinner = ButterKnife.findById(rootView, R.id.languageSpinner);

    ArrayList<String> spinnerArrayList = new ArrayList<String>();
    // Refilled every time the view is built. spinnerArrayList holds the same names at the same
    // indexes.
    availableLanguages.clear();

    if (existingLanguages != null) {
      for (Language l : languages) {
        if (!existingLanguages.contains(l.getName())) {
          spinnerArrayList.add(l.getName());
          availableLanguages.add(l);
        }
      }

      // Move the current language to the top of the list
      for (int i = 0; i < spinnerArrayList.size(); i++) {
        if (spinnerArrayList.get(i).equals(language.getName())) {
          spinnerArrayList.remove(i);
          availableLanguages.remove(i);

          spinnerArrayList.add(0, language.getName());
          availableLanguages.add(0, language);
          break;
        }
      }

      // If the filter removed the edited translation's own language (compared with equals), it is
      // put back at the front so the spinner can still show and select it.
      if (edit && !availableLanguages.contains(translation.getLanguage())) {
    	  availableLanguages.add(0, translation.getLanguage());
      }
    } else {
      // Without existingLanguages, the spinner offers only the current language.
      availableLanguages.add(language);
    }

    // The adapter is built on availableLanguages itself. spinnerArrayList is used only to find
    // positions above.
    languageSpinnerAdapter = new LanguageListAdapter(getActivity(), availableLanguages, LanguageListAdapter.Height.SIZE_40DP);
    languageSpinner.setAdapter(languageSpinnerAdapter);
    languageSpinner.setOnItemSelectedListener(this);
    progressSpinner = ButterKnife.findById(rootView, R.id.progressSpinner);
    signInStatus = ButterKnife.findById(rootView, R.id.userId);

    // Phrase mode requires the host to be an AuthActivity. A failed sign-in closes the dialog. A
    // successful one records the account and shows its email.
    if (phrase != null) {
      ((AuthActivity)getActivity()).signIn(new AuthActivity.AuthCallbacks() {
        @Override
        public void onSignInFailed() {
          dismiss();
        }

        @Override
        public void onSignedIn(String email) {
          googleAccountName = email;
          signInStatus.setText(email);
        }

        @Override
        public void onSignedOut() {
        	
        }
      });
    } else {
      googlePlusLayout = ButterKnife.findById(rootView, R.id.googlePlusLayout);
      googlePlusLayout.setVisibility(View.GONE);
    }

    // Prefills the old text and selects the spinner row equal to the translation's language.
    if (edit) {
      translationInput.setText(translation.getTranslation());
      for (Language language : availableLanguages) {
        if (language.equals(translation.getLanguage())) {
          int position = availableLanguages.indexOf(language);
          languageSpinner.setSelection(position);
          break;
        }
      }
    }
  }

  /**
   * Edit mode changes the Translation object in place, using the untrimmed text, and reports it
   * with its list position. A new translation uses trimmed text. It is submitted locally when
   * there is no phrase, or uploaded when the network is available. Otherwise an error is shown and
   * the dialog stays open.
   */
  private void onDoneButtonClicked() {
    if (edit) {
      translation.setLanguage(language);
      translation.setTranslation(translationInput.getText().toString());

      callbacks.onTranslationModified(translation, editPosition);
      dismiss();
    } else {
      String translationText = translationInput.getText().toString().trim();
      translation = new Translation(language, translationText);

      if (phrase == null) {
        phraseSubmitted(translation);
      } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
        setLoading(true);
        new AddTranslationAsyncTask(phrase.getId(), language, translationText).execute();
      } else {
        NetworkUtils.showNetworkError(getActivity());
      }
    }
  }

  /**
   * The dialog is dismissed even when there is no callback to receive the translation.
   */
  private void phraseSubmitted(Translation translation) {
    if (callbacks != null) {
      callbacks.addNewTranslation(this, translation);
    }
    dismiss();
  }

  /**
   * While loading, the progress spinner replaces the button. INVISIBLE keeps the button's layout
   * space. Input is disabled and back or outside taps cannot cancel the dialog.
   */
  private void setLoading(boolean loading) {
    progressSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
    addTranslationsButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    translationInput.setEnabled(!loading);
    languageSpinner.setEnabled(!loading);
    micButton.setEnabled(!loading);
    setCancelable(!loading);
  }

  /**
   * Posts the new translation and parses the XML reply on a background thread. The outcome is
   * passed to onPostExecute through the `translation` field.
   */
  private class AddTranslationAsyncTask extends AsyncTask<Void, Void, Void> {
    private int phraseId;
    private Language language;
    private String text;
    /**
     * Shadows the fragment's field of the same name. Null means the upload failed.
     */
    private Translation translation;

    public AddTranslationAsyncTask(int phraseId, Language language, String text) {
      this.phraseId = phraseId;
      this.language = language;
      this.text = text;
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        String contributor = ((AuthActivity)getActivity()).getSignedInUser();

        // Builds a form-urlencoded body with phrase_id, language_id, text, polite, slang and
        // contributor. The two flags are sent as 1 or 0.
        String data =
          URLEncoder.encode("phrase_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(phraseId), "UTF-8");
        data +=
          "&" + URLEncoder.encode("language_id", "UTF-8") + "="
            + URLEncoder.encode(Integer.toString(language.getId()), "UTF-8");
        data += "&" + URLEncoder.encode("text", "UTF-8") + "=" + URLEncoder.encode(text, "UTF-8");
        // The flags come from the enclosing fragment's phrase, not from a field captured by the
        // constructor.
        data +=
          "&" + URLEncoder.encode("polite", "UTF-8") + "=" + URLEncoder.encode(phrase.isFormal() ? "1" : "0", "UTF-8");
        data += "&" + URLEncoder.encode("slang", "UTF-8") + "=" + URLEncoder.encode(phrase.isSlang() ? "1" : "0", "UTF-8");
        data += "&" + URLEncoder.encode("contributor", "UTF-8") + "=" + URLEncoder.encode(contributor, "UTF-8");

        URL url = new URL(Infinity.URL_ADD_TRANSLATION);
        URLConnection con = url.openConnection();
        // With output enabled, an HTTP connection sends the body as a POST.
        con.setDoOutput(true);
        // Uses the platform default charset. This is harmless here because URLEncoder output is
        // plain ASCII.
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        wr.write(data);
        wr.flush();
        wr.close();

        TranslationsHandler translationsHandler;
        try {
          translationsHandler = new TranslationsHandler(getActivity(), new ArrayList<Translation>());
          SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

          SAXParser saxParser = saxParserFactory.newSAXParser();
          // Reading the input stream completes the request. try-with-resources closes the stream
          // afterwards.
          try (InputStream in = con.getInputStream()) {
            saxParser.parse(in, translationsHandler);
          }

          // Only a reply with exactly one parsed translation counts as success. Zero or several
          // results give null. The results are read from TranslationsHandler's static list.
          if (TranslationsHandler.getResults().size() == 1) {
            translation = TranslationsHandler.getResults().get(0);
          } else {
            translation = null;
          }

        } catch (Exception e) {
          // The wrapped exception is caught by the outer catch, so any failure ends with
          // translation set to null.
          throw new RuntimeException(e);
        }

      } catch (Exception e) {
        translation = null;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void results) {
      try {
        setLoading(false);

        if (translation != null) {
          phraseSubmitted(translation);
          SuperToastUtils.makeToast(getActivity(), getString(R.string.translation_added));
        } else {
          SuperToastUtils.makeToast(getActivity(), getString(R.string.translation_not_added));
        }
      } catch (NullPointerException e) {}
    }
  }

  /**
   * Replaces the typed text with the voice suggestion the user picked.
   */
  @Override
  public void onTextSelected(String text) {
    translationInput.setText(text);
  }

  protected void startVoiceRecognition() {
    if (voiceRecognitionCallbacks != null) {
      // Recognition uses the locale of the language currently selected in the spinner.
      voiceRecognitionCallbacks.startVoiceRecognition(this, language.getLocaleId());
    } else {
      SuperToastUtils.makeToast(getActivity(), getString(R.string.mic_error));
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Only the language spinner is handled. The position indexes availableLanguages, which backs
    // that spinner's adapter.
    switch (parent.getId()) {
      case R.id.languageSpinner:
        language = availableLanguages.get(position);
        break;
      default:
        break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing
  }

  /**
   * Implemented by the target fragment to receive new or modified translations.
   */
  public interface Callbacks {
    void addNewTranslation(NewTranslationDialogFragment dialog, Translation translation);

    void onTranslationModified(Translation translation, int position);
  }
}
