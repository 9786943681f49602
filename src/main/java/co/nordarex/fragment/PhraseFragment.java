/*
 * Shows one phrase with its translation in the user's preferred language, its romaji, a line of
 * properties, and controls to save, copy, share, flag, add a translation and speak the Japanese
 * text. onCreate restores the phrase and flags from saved state, starts a TextToSpeech engine
 * whose utterance listener clears the speech spinner, and starts a view-count task. onCreateView
 * inflates the layout, and setupViews wires the listeners and then calls refreshTranslation to
 * fill the texts; updatePhrase reruns refreshTranslation with a new phrase. Dialog results come
 * back through the two dialog callback interfaces, change the phrase, and pass it to the host
 * through Callbacks.updatePhrase. View fields are cleared in onDestroyView and the engine is shut
 * down in onDestroy.
 */
package co.nordarex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.content.Dialect;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;
import co.nordarex.dialog.FlagTranslationDialogFragment;
import co.nordarex.dialog.NewTranslationDialogFragment;
import co.nordarex.task.ViewCountAsyncTask;
import co.nordarex.util.ContactsPermissionUtil;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SharingUtils;
import co.nordarex.util.SuperToastUtils;

import java.util.Iterator;
import java.util.Locale;

/**
 * The fragment for displaying a {@link Phrase}
 */
public class PhraseFragment extends Fragment implements
        FlagTranslationDialogFragment.Callbacks,
        NewTranslationDialogFragment.Callbacks
{
    /* Fragment parent callback methods */
    private Callbacks callbacks;
    /**
     * Contract the host activity must implement; onAttach casts the activity to it, and the dialog
     * result handlers call updatePhrase so the host receives the changed phrase.
     */
    public interface Callbacks
    {
        void showTranslations(Phrase phrase);
        void updatePhrase(Phrase phrase);
    }

    /** The phrase and translation in favored language */
    private Phrase phrase;
    /**
     * Set by refreshTranslation to either a real translation or a placeholder whose id is 0 and
     * whose text is null; copy, share and flag check the id to tell the two apart.
     */
    private Translation showTranslation;

    /*
     * the Japanese phrase, romaji spelling, and translation,
     * along with phrase properties
     */
    private TextView japanese;
    private TextView romaji;
    private TextView translation;
    private TextView properties;

    /**
     * The add-translation button and its layout are shown only when no translation exists in the
     * preferred language.
     */
    private TextView addTranslationButton;
    private RelativeLayout addTranslationLayout;

    /** top-level layouts */
    private RelativeLayout background;
    private RelativeLayout frame;

    /** flag button and flag counter */
    private RelativeLayout flagButtonLayout;
    private ImageView flagButton;
    private TextView flagCount;
    /**
     * Saved in the instance state so that after recreation refreshTranslation can show the flag
     * spinner again in place of the button.
     */
    private boolean flagButtonClicked = false;

    /** text to speech */
    private TextToSpeech tts;
    private ImageView ttsIcon;
    private LinearLayout japaneseLayout;
    private ProgressBar ttsProgressBar;
    private ProgressBar translationProgressBar;
    private ProgressBar flagProgressBar;
    /**
     * Guards against a second speech request while one is pending; set in the speech click
     * listener and reset on done, on error and on any failure path.
     */
    private boolean ttsButtonClicked;
    /**
     * When true, refreshTranslation shows the translation spinner; unlike flagButtonClicked it is
     * not written to the saved state.
     */
    private boolean newTranslationButtonClicked = false;


    /** button to save a phrase */
    private ImageView starButton;

    /** button to copy translation to clipboard */
    private ImageView copyButton;

    /** button to share translation */
    private ImageView shareButton;

    /**
     * When true the flag views are never looked up, so flagButton, flagCount and flagProgressBar
     * stay null and every flag code path must check this value first.
     */
    private boolean offline;

    /** Default constructor */
    public PhraseFragment(){}

    /**
     * A framework-recreated instance goes through the no-argument constructor, so these fields are
     * also written in onSaveInstanceState and read back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public PhraseFragment(Phrase phrase, boolean offline)
    {
        this.phrase = phrase;
        this.offline = offline;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        boolean counted = false;

        // On recreation phrase would otherwise be null; the keys read here must match the ones
        // written in onSaveInstanceState.
        if(savedInstanceState != null)
        {
            phrase = (Phrase) savedInstanceState
                    .getSerializable("phrase");
            flagButtonClicked = savedInstanceState.getBoolean("flagButtonClicked");
            offline = savedInstanceState.getBoolean("offline");
        }

        /** Initialize TTS */
        try
        {
            // Engine start-up is asynchronous, so onInit runs later; a speak call made before the
            // engine is ready returns an error code, which SpeakPhraseAsyncTask counts as a
            // failure.
            tts = new TextToSpeech(
                    getContext(),
                    new TextToSpeech.OnInitListener()
                    {
                        @Override
                        public void onInit(int status)
                        {
                            tts.setLanguage(Locale.JAPANESE);

                            tts.setOnUtteranceProgressListener(
                                    new UtteranceProgressListener()
                                    {
                                        @Override
                                        public void onStart(String utteranceId)
                                        {}

                                        @Override
                                        public void onDone(String utteranceId)
                                        {
                                            // Utterance callbacks do not arrive on the main
                                            // thread, so view changes are posted to it; the check
                                            // inside run covers a fragment that detached between
                                            // posting and running.
                                            getActivity().runOnUiThread(
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if(getActivity() != null)
                                                            {
                                                                showTtsSpinner(false);
                                                                ttsButtonClicked = false;
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onError(String utteranceId)
                                        {
                                            getActivity().runOnUiThread(
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // onSpeechFailed catches its own exceptions, so
                                                            // calling it before the activity check is harmless
                                                            // when the fragment has detached; it shows a toast,
                                                            // hides the spinner and resets the click flag.
                                                            onSpeechFailed();
                                                            if(getActivity() != null)
                                                            {
                                                                showTtsSpinner(false);
                                                                ttsButtonClicked = false;
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }
        catch(Exception e)
        {
            // With tts left null, a later speech request makes SpeakPhraseAsyncTask set its
            // failure flag and show the unavailable message.
            Log.d("Japanese Phrases", "TTS Unavailable");
            tts = null;
        }


        if(!counted)
        {
            /** add to view count */
            ViewCountAsyncTask viewCountAsyncTask =
                    new ViewCountAsyncTask(
                            getActivity(),
                            phrase);

            // The thread-pool executor keeps the count request from waiting behind tasks started
            // with execute(), such as SpeakPhraseAsyncTask, which run one at a time.
            viewCountAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement Callbacks makes the attach fail with a
            // ClassCastException that carries the activity's description.
            callbacks = (Callbacks) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString());
        }
        catch(NullPointerException e)
        {
            getActivity().finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Phrase is stored whole, so the restored fragment works from the phrase as it stood when
        // saved, flags and added translations included.
        outState.putSerializable("phrase", phrase);
        outState.putBoolean("flagButtonClicked", flagButtonClicked);
        outState.putBoolean("offline", offline);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(
                R.layout.fragment_phrase,
                container,
                false);

        // setupViews ends by filling the texts from phrase, so phrase must already be set, either
        // by the constructor or from the restored bundle.
        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Releases the view tree so a fragment kept on the back stack does not hold it; callbacks
        // is cleared too, so later dialog results skip the host notification.
        destroyViews();

        super.onDestroyView();
    }

    private void destroyViews()
    {
        japanese = null;
        romaji = null;
        translation = null;
        properties = null;
        flagButtonLayout = null;
        japaneseLayout = null;
        ttsProgressBar = null;
        ttsIcon = null;
        flagProgressBar = null;
        translationProgressBar = null;

        background = null;
        frame = null;

        addTranslationButton = null;
        addTranslationLayout = null;

        starButton = null;
        flagButton = null;
        flagCount = null;
        shareButton = null;
        copyButton = null;

        showTranslation = null;
        callbacks = null;
    }

    @Override
    public void onDestroy()
    {
        // The engine is made in onCreate, so it is released here and not with the views. This
        // stops any current utterance, and later speech attempts see null.
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
        }
        tts = null;

        super.onDestroy();
    }

    /**
     * Configures the ImageViews, TextViews, and Layouts of the fragment
     *
     * @param rootView the root view of the fragment
     */
    private void setupViews(final View rootView)
    {
        /** Set up phrase views */
        japanese = (TextView) rootView.findViewById(R.id.japanese);
        romaji = (TextView) rootView.findViewById(R.id.romaji);
        translation = (TextView) rootView.findViewById(R.id.english);
        properties = (TextView) rootView.findViewById(R.id.properties);

        addTranslationButton = ButterKnife.findById(
                rootView, R.id.addTranslationButton);
        addTranslationLayout = ButterKnife.findById(
                rootView, R.id.addTranslationLayout);
        // Network availability is checked on each click, not once at setup; refreshTranslation
        // removes this listener when a translation exists.
        addTranslationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(NetworkUtils.isNetworkAvailable(getActivity()))
                {
                    showNewTranslationDialog();
                }
                else
                {
                    NetworkUtils.showNetworkError(getActivity());
                }
            }
        });

        translationProgressBar = ButterKnife.findById(
                rootView, R.id.translationProgressBar
        );

        /** Set up flag button */
        if(!offline)
        {
            flagProgressBar = ButterKnife.findById(
                    rootView, R.id.flagProgressBar);
            flagButton = ButterKnife.findById(rootView, R.id.flagButton);
            flagButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(NetworkUtils.isNetworkAvailable(getActivity()))
                    {
                        flagTranslation();
                    }
                    else
                    {
                        NetworkUtils.showNetworkError(getActivity());
                    }
                }
            });

            flagCount = ButterKnife.findById(rootView, R.id.flagCount);
        }
        else
        {
            flagButtonLayout = ButterKnife.findById(rootView, R.id.flagButtonLayout);
            flagButtonLayout.setVisibility(View.GONE);
        }

        /** background click listeners */
        background = ButterKnife.findById(rootView, R.id.background);
        frame = ButterKnife.findById(rootView, R.id.frame);

        // Tapping outside the card finishes the activity; the null check covers a click delivered
        // after the fragment has detached.
        View.OnClickListener backgroundClickListener =
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(getActivity() != null)
                        {
                            getActivity().finish();
                        }
                    }
                };

        background.setOnClickListener(backgroundClickListener);
        frame.setOnClickListener(backgroundClickListener);

        /** save button */
        starButton = ButterKnife.findById(rootView, R.id.starButton);
        // The heart icon reflects the database state at setup time; saveButtonClicked reads that
        // state again on each tap.
        starButton.setImageResource(
                DatabaseManager.isPhraseSaved(getActivity(), phrase.getId())
                        ? R.drawable.ic_heart_black : R.drawable.ic_heart_alt);
        starButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveButtonClicked();
            }
        });

        copyButton = ButterKnife.findById(rootView, R.id.copyButton);
        copyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An id of 0 marks the placeholder from getTranslationInPreferredLanguage, so
                // copying is refused when no translation in the preferred language exists;
                // SharingUtils is given the whole phrase.
                if(showTranslation == null ||
                        showTranslation.getId() == 0)
                {
                    SuperToastUtils.makeToast(
                            getActivity(),
                            getString(R.string.select_a_translation_first));
                }
                else
                {
                    SharingUtils.copy(getActivity(), phrase);
                }
            }
        });

        shareButton = ButterKnife.findById(rootView, R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same rule as copy: sharing is refused for the placeholder translation with id 0.
                if(showTranslation == null ||
                        showTranslation.getId() == 0)
                {
                    SuperToastUtils.makeToast(
                            getActivity(),
                            getString(R.string.select_a_translation_first));
                }
                else
                {
                    SharingUtils.share(getActivity(), phrase);
                }
            }
        });

        /** japanese to speech button */
        japaneseLayout = ButterKnife.findById(rootView, R.id.japaneseLayout);
        // One listener is shared by three views; the click flag makes a second tap a no-op until
        // done, error or a failure path resets it.
        View.OnClickListener ttsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ttsButtonClicked) {
                    ttsButtonClicked = true;
                    japaneseToSpeech();
                }
            }
        };

        japaneseLayout.setOnClickListener(ttsClickListener);
        japanese.setOnClickListener(ttsClickListener);
        romaji.setOnClickListener(ttsClickListener);

        ttsIcon = ButterKnife.findById(rootView, R.id.ttsIcon);
        ttsProgressBar = ButterKnife.findById(rootView, R.id.ttsSpinner);

        /** display the phrase */
        refreshTranslation();
    }

    /** Refresh text and images */
    private void refreshTranslation()
    {
        // Never null: it is either a matching translation or a placeholder with id 0, null text
        // and a flag count of 0.
        showTranslation = getTranslationInPreferredLanguage();

        String translationString;
        if(showTranslation.getTranslation() != null)
        {
            translationString = showTranslation.getTranslation();
        }
        else
        {
            translationString = getString(R.string.untranslated);
        }

        // A null text means the placeholder, so the add-translation layout is shown and the text
        // is grey; otherwise the layout is hidden and its click listener is removed.
        if(showTranslation.getTranslation() == null)
        {
            addTranslationLayout.setVisibility(View.VISIBLE);
            translation.setTextColor(
                    getActivity().getResources().getColor(R.color.jp_grey)
            );
        }
        else
        {
            translation.setTextColor(
                    getActivity().getResources().getColor(R.color.jp_dark_grey)
            );
            addTranslationLayout.setVisibility(View.GONE);
            addTranslationButton.setOnClickListener(null);
        }

        translation.setText(translationString);

        japanese.setText(phrase.getJapanese());

        // Romaji is hidden when it equals the Japanese text, so the same string is not shown
        // twice.
        if(phrase.getJapanese().equals(phrase.getRomaji()))
        {
            romaji.setVisibility(View.GONE);
        }
        else
        {
            romaji.setText(phrase.getRomaji());
            romaji.setVisibility(View.VISIBLE);
        }


        properties.setText(getProperties());

        /** load flag count; offline there are no flag controls */
        if(!offline && showTranslation.getFlagCount() > 0)
        {
            flagCount.setText(Integer.toString(showTranslation.getFlagCount()));
            flagCount.setVisibility(View.VISIBLE);
        }

        // Replays pending spinner states after the views are rebuilt, for example after a
        // configuration change.
        if(flagButtonClicked)
        {
            showFlagSpinner(flagButtonClicked);
        }

        if(newTranslationButtonClicked)
        {
            showTranslationSpinner(newTranslationButtonClicked);
        }

    }

    /** update the phrase and refresh the views */
    public void updatePhrase(Phrase phrase)
    {
        // The phrase is replaced first; if refreshing throws, for instance because the views are
        // already cleared, the exception is ignored and only the stored phrase changes.
        this.phrase = phrase;
        try
        {
            refreshTranslation();
        }
        catch(Exception e){}

    }

    public int getPhraseId()
    {
        // Returns 0 when no phrase is set yet, the same value the placeholder translation uses as
        // its id.
        return  phrase == null ? 0 : phrase.getId();
    }

    /** save or unsave a phrase in the database */
    private void saveButtonClicked()
    {
        // Saved state is read from the database on each tap instead of kept in a field; if saved
        // is true, the outline icon is set and the row deleted, and if false, the filled icon is
        // set and the phrase saved.
        boolean saved = DatabaseManager.isPhraseSaved(getActivity(), phrase.getId());
        starButton.setImageResource(
                !saved ? R.drawable.ic_heart_black : R.drawable.ic_heart_alt);
        if(saved)
        {
            DatabaseManager.deletePhrase(getActivity(), phrase.getId());
        }
        else
        {
            DatabaseManager.savePhrase(getActivity(), phrase);
        }
    }


    /** show or hide flag spinner */
    private void showFlagSpinner(boolean loading)
    {
        // Swaps the flag button and count for the progress bar; passing false shows the count view
        // even when the count is zero. Only valid online, since these views are null offline.
        flagButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        flagCount.setVisibility(loading ? View.GONE : View.VISIBLE);
        flagProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    /** show or hide new translation button */
    private void showTranslationSpinner(boolean loading)
    {
        // Swaps the add-translation button for the progress bar while a new translation is
        // pending.
        addTranslationButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        translationProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** flag the translation as incorrect */
    private void flagTranslation()
    {
        // Only a real translation, one with a positive id, can be flagged; the placeholder with id
        // 0 gets the untranslated message instead.
        if(showTranslation != null && showTranslation.getId() > 0)
        {
            showFlagTranslationDialog();
        }
        else
        {
            SuperToastUtils.makeToast(getActivity(), getString(R.string.phrase_untranslated));
        }
    }

    private void showFlagTranslationDialog()
    {
        // The dialog opens only when contacts permission is held; otherwise the permission dialog
        // is shown and nothing else happens.
        if (!ContactsPermissionUtil.hasContactsPermission(getActivity())) {
            ContactsPermissionUtil.getDialog(getActivity()).show();
            return;
        }

        FlagTranslationDialogFragment dialogFragment =
                new FlagTranslationDialogFragment(phrase, showTranslation);
        // The target fragment lets the dialog deliver its result to this fragment's
        // translationFlagged.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(
                getFragmentManager(),
                FlagTranslationDialogFragment.class.getName());
    }

    /** Get a translation for the phrase in the preferred language */
    private Translation getTranslationInPreferredLanguage()
    {
        // Translations are matched to the preference by language name; the first match in
        // iteration order wins, and an empty list or a list with no match yields the placeholder.
        Language preferredLanguage = SharedPreferencesUtils.getLanguagePreference(getActivity());

        if(phrase.getTranslations().size() > 0)
        {
            Iterator<Translation> it = phrase.getTranslations().iterator();
            while (it.hasNext())
            {
                Translation t = it.next();
                if (t.getLanguage().getName().equals(preferredLanguage.getName()))
                {
                        return t;
                }
            }
        }

        return new Translation(
                0,
                preferredLanguage,
                null,
                0);
    }

    @Override
    public void translationFlagged(FlagTranslationDialogFragment fragment, Translation translation)
    {
        // Both the phrase, by translation id, and the displayed translation object are updated;
        // the count text is then set directly instead of running a full refresh.
        phrase.flagTranslation(showTranslation.getId());
        showTranslation.flag();

        if(callbacks != null)
        {
            callbacks.updatePhrase(phrase);
        }

        flagCount.setText(Integer.toString(showTranslation.getFlagCount()));
        // The count view may still be hidden when this is the translation's first flag, so it is
        // made visible here.
        if(flagCount.getVisibility() != View.VISIBLE)
        {
            flagCount.setVisibility(View.VISIBLE);
        }
    }

    /** show a new translation dialog */
    private void showNewTranslationDialog()
    {
        if (!ContactsPermissionUtil.hasContactsPermission(getActivity())) {
            ContactsPermissionUtil.getDialog(getActivity()).show();
            return;
        }

        // The dialog gets the phrase and returns the result through addNewTranslation, using the
        // target fragment set below.
        NewTranslationDialogFragment dialogFragment = new NewTranslationDialogFragment(phrase);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(
                getFragmentManager(), NewTranslationDialogFragment.class.getName());
    }

    /** Speak the Japanese phrase with text to speech */
    private void japaneseToSpeech()
    {
        // Speech needs the network; when it is absent the click flag is reset so another tap can
        // try again.
        if(!NetworkUtils.isNetworkAvailable(getActivity()))
        {
            NetworkUtils.showNetworkError(getActivity());
            ttsButtonClicked = false;
        }
        else
        {
            // The spinner is shown before the task starts and is hidden later by the utterance
            // listener or by onSpeechFailed.
            showTtsSpinner(true);
            try
            {
                // execute() runs the task on AsyncTask's serial executor, and the task reads tts
                // from this fragment on a background thread.
                new SpeakPhraseAsyncTask(phrase)
                        .execute();
            }
            catch(Exception e)
            {
                SuperToastUtils.makeToast(getActivity(), getString(R.string.tts_unavailable));
                showTtsSpinner(false);
                ttsButtonClicked = false;
            }
        }
    }

    /**
     * show or hide TTS spinner
     *
     * @param show to show or not to show
     */
    private void showTtsSpinner(boolean show)
    {
        // Disables only the layout; the Japanese and romaji views keep their listeners, and the
        // click flag stops repeat requests from them.
        japaneseLayout.setEnabled(!show);
        ttsIcon.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        ttsProgressBar.setVisibility(show ? View.VISIBLE: View.INVISIBLE);
    }

    @Override
    public void addNewTranslation(NewTranslationDialogFragment fragment, Translation translation)
    {
        // The phrase gains the translation and the host is notified; this method does not call
        // refreshTranslation, so the shown text changes only when updatePhrase is called on this
        // fragment.
        phrase.addTranslation(translation);
        if(callbacks != null)
        {
            callbacks.updatePhrase(phrase);
        }
    }

    @Override
    public void onTranslationModified(Translation translation, int position)
    {

    }

    /**
     * Generates a description string for the Phrase
     *
     * @return the phrase properties
     */
    public String getProperties()
    {
        String properties = "";


        // A dialect id of 0 means no dialect; a lookup that returns null adds nothing either.
        if(phrase.getDialectId() != 0)
        {
            Dialect dialect =
                    DatabaseManager.getDialectById(getActivity(), phrase.getDialectId());

            if(dialect != null)
            {
               // The result takes the form of the dialect name, the dialect word and a comma,
               // followed by exactly one register word from the branches below.
               properties += dialect.getName() + " " + getString(R.string.dialect) + ", ";
            }
        }


        // Slang takes precedence over formal; a phrase that is neither is described as casual.
        if(phrase.isSlang())
        {
            properties += getString(R.string.slang);
        }
        else if(phrase.isFormal())
        {
            properties += getString(R.string.polite);
        }
        else
        {
            properties += getString(R.string.casual);
        }


        return properties;
    }

    private void onSpeechFailed()
    {
        try
        {
            // Exceptions are ignored because this can run from the utterance listener or from
            // onPostExecute after the fragment has detached, when getString or the cleared views
            // would throw.
            SuperToastUtils.makeToast(getActivity(), getString(R.string.tts_unavailable));
            showTtsSpinner(false);
            ttsButtonClicked = false;
        }catch(Exception e){}

    }

    /** run japanese phrase to speech */
    private class SpeakPhraseAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The phrase is captured when the task is created, so a later updatePhrase does not change
         * what this task speaks.
         */
        private Phrase phrase;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * to the main thread.
         */
        private boolean fail = false;

        /**
         * Creates a task for the given phrase
         *
         * @param phrase the phrase
         */
        public SpeakPhraseAsyncTask(Phrase phrase)
        {
            this.phrase = phrase;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {

            try
            {
                // tts is null when the engine failed to start or the fragment was destroyed.
                if(tts == null)
                {
                    fail = true;
                }
                else
                {
                    Bundle b = new Bundle();
                    // The id is passed both in the bundle and as the speak argument, so the
                    // listener's onDone and onError calls are tied to this request.
                    String utteranceId = "TTS@" + System.currentTimeMillis();
                    b.putString(
                            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            utteranceId);
                    // speak returns at once. Completion and later errors arrive through the
                    // utterance listener; an engine that is not ready returns an error code.
                    fail = tts.speak(
                            phrase.getJapanese(),
                            TextToSpeech.QUEUE_FLUSH,
                            b,
                            utteranceId) != TextToSpeech.SUCCESS;
                }
            }
            catch(Exception e)
            {
                fail = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                // Only failures are handled here; a successful request is cleaned up later by the
                // utterance listener when speech ends.
                if(fail)
                {
                    onSpeechFailed();
                }
            }catch(Exception e){}
        }
    }


}
