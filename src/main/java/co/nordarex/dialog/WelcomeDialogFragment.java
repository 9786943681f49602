/*
 * A title-less dialog that cannot be cancelled and runs the first-time setup. It downloads
 * language, category and dialect lists as XML, parses each one with a SAX handler, and stores it
 * through DatabaseManager. It then picks a default language and tells the host activity through
 * Callbacks. onResume calls init unless a task is running or a failure is on screen. init starts
 * SetupAsyncTask, and that task's onPostExecute clears loading and goes to onSetupComplete or
 * onSetupFailure. The flags loading, retry and error are shared by the lifecycle methods, the
 * views and the task. Only retry and error go into the saved state, so a recreated dialog shows
 * the last failure instead of starting over. The host must implement Callbacks and be a
 * NordaRexActionBarActivity, because its orientation lock methods are called in onCreate, init,
 * onSetupFailure and onDestroy.
 */
package co.nordarex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.NordaRexActionBarActivity;
import co.nordarex.content.Category;
import co.nordarex.content.Dialect;
import co.nordarex.content.Language;
import co.nordarex.db.DatabaseManager;
import co.nordarex.infinity.Infinity;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.xml.CategoryHandler;
import co.nordarex.xml.DialectHandler;
import co.nordarex.xml.LanguageHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WelcomeDialogFragment extends DialogFragment {

    /**
     * Set to true in init and back to false in onPostExecute, so that onResume does not start a
     * second task while one runs.
     */
    private boolean loading = false;
    /**
     * Set to true by onSetupFailure and not reset by any code in this class. Once true, onResume
     * stops starting setup, and a new attempt only comes from the retry button.
     */
    private boolean retry = false;
    /**
     * Holds the last message passed to showError. It is saved and restored so that setupViews can
     * show the message again after recreation.
     */
    private String error = null;

    private Button retryButton;
    private ProgressBar progressSpinner;
    private TextView statusLabel;
    private ImageView statusIcon;
    private LinearLayout retryLayout;
    private RelativeLayout dialogView;
    private Callbacks callbacks;

    /**
     * Must be implemented by the host activity, or onAttach throws. onSetupComplete is called
     * after the default language is chosen and just before the dialog dismisses itself.
     */
    public interface Callbacks {
        void onSetupComplete();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // A window feature has to be requested before content is set. DialogFragment adds the view
        // from onCreateView only later, so the request here comes in time.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the release of a back press that was not cancelled, so one press
                // finishes the activity once. Returning true consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
        // Because the dialog cannot be cancelled, back and outside touches do not dismiss it. The
        // key listener above is the only way to leave without finishing setup.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loading is not restored: a setup task ends with the dialog that started it
        if (savedInstanceState != null) {
            retry = savedInstanceState.getBoolean("retry");
            // The default argument keeps error null when the key is absent.
            error = savedInstanceState.getString("error", error);
        }
        if (getActivity() != null) {
            ((NordaRexActionBarActivity) getActivity()).lockScreenOrientation();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // During onAttach, getActivity already returns the activity being attached. A host
            // that does not implement Callbacks gets a ClassCastException whose message is its
            // toString.
            callbacks = (Callbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, on first display both flags are false, so init runs. After a failure and a
        // rotation, retry is restored as true, so the saved error stays on screen until the user
        // presses retry.
        if (!loading && !retry) {
            init();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("retry", retry);
        outState.putString("error", error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment installs this view as the content of the dialog built in onCreateDialog.
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        destroyViews();
        super.onDestroyView();
    }

    /**
     * Only these two fields are cleared here. The other view fields keep the old views until
     * setupViews assigns new ones.
     */
    private void destroyViews() {
        retryButton = null;
        progressSpinner = null;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            ((NordaRexActionBarActivity) getActivity()).unlockScreenOrientation();
        }
        super.onDestroy();
    }

    private void setupViews(View view) {
        // The button sits inside retryLayout, which is hidden while a task runs, so in normal use
        // a press only comes between attempts.
        retryButton = ButterKnife.findById(view, R.id.okButton);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });

        progressSpinner = ButterKnife.findById(view, R.id.progressSpinner);
        statusLabel = ButterKnife.findById(view, R.id.statusLabel);

        // Puts the restored failure text back. In every other case the label keeps its layout text
        // until showProgressSpinner or showError sets one.
        if (!loading && retry && error != null) {
            statusLabel.setText(error);
        }

        statusIcon = ButterKnife.findById(view, R.id.statusIcon);
        retryLayout = ButterKnife.findById(view, R.id.buttonLayout);
        dialogView = ButterKnife.findById(view, R.id.dialogView);

        // Makes visibility match the flag. On a fresh view, loading is false, so the retry row and
        // the icon show until init switches to the spinner.
        setLoading(loading);
    }

    private void init() {
        // When offline, no task starts and retry stays false. The next onResume therefore calls
        // init again by itself.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            ((NordaRexActionBarActivity) getActivity()).lockScreenOrientation();
            showProgressSpinner();
            // The task's onPostExecute runs on the main thread and clears this flag.
            loading = true;
            new SetupAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showError(getString(R.string.setup_offline));
        }
    }

    /**
     * The parameter hides the field of the same name. Only visibility changes here, never the
     * label text.
     */
    private void setLoading(boolean loading) {
        progressSpinner.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        retryLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        statusIcon.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        statusLabel.setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void showProgressSpinner() {
        progressSpinner.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.INVISIBLE);
        statusIcon.setVisibility(View.INVISIBLE);
        // The label stays visible, unlike in setLoading(true), so the initializing text can be
        // seen next to the spinner.
        statusLabel.setText(getString(R.string.initializing));
    }

    /**
     * The message is kept in the error field so that onSaveInstanceState can save it.
     */
    private void showError(String errorMessage) {
        error = errorMessage;
        progressSpinner.setVisibility(View.INVISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        statusLabel.setText(error);
        retryLayout.setVisibility(View.VISIBLE);
    }

    private void onSetupComplete() {
        // Away from the app the screens cannot change, so onResume runs the setup again
        if (getActivity() != null && !isStateSaved()) {
            setDefaultLanguageIfAvailable();
            callbacks.onSetupComplete();
            dismiss();
        }
    }

    private void setDefaultLanguageIfAvailable() {
        // The first language whose locale id starts with the device language code wins. For
        // example, device "en" matches a locale id "en_US". If nothing matches, the stored
        // preference is left unchanged.
        List<Language> languages = DatabaseManager.getLanguages(getActivity());
        String lang = Locale.getDefault().getLanguage();
        for (Language language : languages) {
            if (language.getLocaleId().startsWith(lang)) {
                SharedPreferencesUtils.setLanguagePreference(getActivity(), language);
                break;
            }
        }
    }

    private void onSetupFailure() {
        // retry is set before the try block, so it holds even if the UI calls below throw.
        retry = true;
        // When the fragment is detached, getActivity returns null and getString fails. The catch
        // drops that, and only retry remains set.
        try {
            ((NordaRexActionBarActivity) getActivity()).unlockScreenOrientation();
            showError(getString(R.string.generic_error_multiline));
        } catch (Exception e) {
        }
    }

    public class SetupAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute. AsyncTask makes the value
         * written in doInBackground visible there.
         */
        private boolean loadComplete;

        /**
         * All three fetch methods follow the same steps. Each opens its URL, turns off external
         * entities where the parser allows it, parses the whole stream into a list, and stores the
         * list only when it has more than one entry. Zero or one entry counts as a failure and
         * leaves the database unchanged.
         */
        private boolean getCategories() {
            ArrayList<Category> results = new ArrayList<>();
            CategoryHandler categoryHandler = new CategoryHandler(results);
            try {
                URL url = new URL(Infinity.URL_CATEGORIES);
                URLConnection urlConnection = url.openConnection();
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                try {
                    // If the factory rejects these features, the exception is ignored and parsing
                    // goes on with the factory defaults.
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // parser does not support these features
                }
                SAXParser saxParser = saxParserFactory.newSAXParser();
                // The stream is closed even when the parse throws. The exception then reaches the
                // outer catch, which returns false.
                try (InputStream in = urlConnection.getInputStream()) {
                    saxParser.parse(in, categoryHandler);
                }
                // doInBackground overwrites this value with the combined result of the three
                // fetches, so the outcome depends only on the return values.
                loadComplete = true;
                if (results.size() > 1) {
                    DatabaseManager.updateCategories(getActivity(), results);
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        private boolean getLanguages() {
            try {
                ArrayList<Language> results = new ArrayList<>();
                LanguageHandler languageHandler = new LanguageHandler(results);
                URL url = new URL(Infinity.URL_LANGUAGES);
                URLConnection urlConnection = url.openConnection();
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                try {
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // parser does not support these features
                }
                SAXParser saxParser = saxParserFactory.newSAXParser();
                try (InputStream in = urlConnection.getInputStream()) {
                    saxParser.parse(in, languageHandler);
                }
                if (results.size() > 1) {
                    DatabaseManager.updateLanguages(getActivity(), results);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        private boolean getDialects() {
            try {
                ArrayList<Dialect> results = new ArrayList<>();
                DialectHandler dialectHandler = new DialectHandler(results);
                URL url = new URL(Infinity.URL_DIALECTS);
                URLConnection urlConnection = url.openConnection();
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                try {
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // parser does not support these features
                }
                SAXParser saxParser = saxParserFactory.newSAXParser();
                try (InputStream in = urlConnection.getInputStream()) {
                    saxParser.parse(in, dialectHandler);
                }
                if (results.size() > 1) {
                    DatabaseManager.updateDialects(getActivity(), results);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Because && short-circuits, the fetches run in the order languages, categories,
            // dialects, and the first false stops the rest. For example, if the category fetch
            // fails, languages are already stored and dialects are never fetched.
            loadComplete = getLanguages() && getCategories() && getDialects();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared before either branch, so that both a retry press and onResume can start a
            // new task.
            loading = false;
            if (loadComplete) {
                onSetupComplete();
            } else {
                onSetupFailure();
            }
        }
    }

}
