/*
 * Shows a dialog that fetches an HTML policy from the server and, once the user has read it,
 * ticked a confirmation box and pressed the done button twice, posts a new phrase and then each of
 * its translations as form-encoded requests. Both network jobs run as inner AsyncTasks:
 * GetPolicyAsyncTask reports back through a NetworkCallback, and NewPhraseAsyncTask reports back
 * through addNewPhraseComplete or addPhraseFailed. The shared loaded flag switches the single done
 * button between Retry and Submit. The hosting activity must be a NordaRexActionBarActivity, an
 * AuthActivity and a Callbacks implementation, because it is cast to each of them. Screen
 * orientation is locked in onCreate and unlocked in onDismiss.
 */
package co.nordarex.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.AuthActivity;
import co.nordarex.activity.NordaRexActionBarActivity;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.infinity.Infinity;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.xml.PhraseHandler;
import co.nordarex.xml.TranslationsHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The phrase being reviewed is kept across recreation only through the saved-state bundle. No
 * fragment arguments are used for it.
 */
public class NewPhraseReviewDialogFragment extends DialogFragment {

    /**
     * Bound in onAttach to the hosting activity, and used to hand the phrase the server created
     * back to it.
     */
    private Callbacks callbacks;

    private CheckBox confirmationCheckbox;
    private Button doneButton;
    /**
     * A spinner that takes the done button's place while a submission is running (see
     * showSpinner).
     */
    private ProgressBar progressBar;

    /**
     * Shows the fetched policy HTML. The three views below it report loading progress or failure
     * in its place.
     */
    private WebView policy;
    private ProgressBar policyProgress;
    private TextView statusLabel;
    private ImageView statusIcon;

    /**
     * Saved and restored together with the phrase under the key "doneButtonClicked".
     */
    private boolean doneButtonClicked = false;
    /**
     * Armed by the first confirmed press and consumed by the second.
     */
    private boolean secondClick = false;

    /**
     * Becomes true only after the policy loads successfully. It decides whether the done button
     * submits or retries, and whether onResume fetches again.
     */
    private boolean loaded = false;

    private Phrase phrase;

    /**
     * Fragments need a public no-argument constructor for the framework to recreate them. In that
     * case the phrase comes from the saved bundle.
     */
    public NewPhraseReviewDialogFragment() {}

    /**
     * A phrase passed here is not placed in arguments, so after recreation it survives only
     * through onSaveInstanceState.
     */
    @SuppressLint("ValidFragment")
    public NewPhraseReviewDialogFragment(Phrase phrase) {
        this.phrase = phrase;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with no title bar and a transparent window, so only the inflated layout
        // is visible.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            phrase = (Phrase) savedInstanceState.getSerializable("addPhrase");
            doneButtonClicked = savedInstanceState.getBoolean("doneButtonClicked");
        }

        // Paired with unlockScreenOrientation in onDismiss, so the dialog keeps one orientation
        // while it is open.
        if (getActivity() != null) {
            ((NordaRexActionBarActivity) getActivity()).lockScreenOrientation();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that doesn't implement Callbacks fails here, with the activity's description as
        // the message.
        try {
            callbacks = (Callbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume until one load succeeds. The views already exist here because
        // onCreateView runs before onResume.
        if (!loaded) {
            loadPolicy();
        }
    }

    /**
     * Puts the views into a loading state and hides the checkbox, so nothing can be confirmed
     * before the text is shown. It then runs GetPolicyAsyncTask on the thread-pool executor.
     */
    private void loadPolicy() {

        policy.setVisibility(View.GONE);
        policyProgress.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.INVISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(getString(R.string.loading));

        confirmationCheckbox.setVisibility(View.GONE);

        new GetPolicyAsyncTask(new NetworkUtils.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {

                policyProgress.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusLabel.setVisibility(View.GONE);

                // The HTML is given as a string with a null base URL, not loaded from an address.
                policy.getSettings().setJavaScriptEnabled(true);
                policy.loadDataWithBaseURL(null, (String) result, "text/html", "UTF-8", null);
                policy.setVisibility(View.VISIBLE);

                confirmationCheckbox.setVisibility(View.VISIBLE);
                // Every successful load clears the checkbox and disables the button, so the user
                // has to confirm again after a reload.
                confirmationCheckbox.setChecked(false);

                doneButton.setText(getString(R.string.submit));
                doneButton.setEnabled(false);

                loaded = true;
            }

            @Override
            public void onFailure(Object result) {

                policy.setVisibility(View.GONE);
                policyProgress.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);

                // When a network is available the failure is reported as a generic error.
                // Otherwise a network error is shown.
                statusLabel.setText(
                        getString(
                                NetworkUtils.isNetworkAvailable(getActivity())
                                    ? R.string.generic_error
                                    : R.string.network_error
                        )
                );

                confirmationCheckbox.setVisibility(View.GONE);

                // Because loaded is now false, the next press of this button calls loadPolicy
                // again instead of submitting.
                doneButton.setText(getString(R.string.retry));
                doneButton.setEnabled(true);

                loaded = false;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putSerializable("addPhrase", phrase);
        outState.putBoolean("doneButtonClicked", doneButtonClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_phrase_review, container, false);
        setupViews(rootView);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        destroyViews();
        super.onDestroyView();
    }

    /**
     * Drops every view reference and the phrase. Code that may run later, such as showSpinner and
     * the task callbacks, catches the exceptions this can cause.
     */
    private void destroyViews() {

        confirmationCheckbox = null;
        doneButton = null;
        progressBar = null;
        phrase = null;

        policy = null;
        policyProgress = null;
        statusLabel = null;
        statusIcon = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Undoes the lock taken in onCreate before the dialog is dismissed.
        if (getActivity() != null) {
            ((NordaRexActionBarActivity) getActivity()).unlockScreenOrientation();
        }

        super.onDismiss(dialog);
    }

    private void setupViews(View rootView) {

        confirmationCheckbox = ButterKnife.findById(rootView, R.id.confirmationCheckbox);
        confirmationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The checkbox is bound before the button, so this guard covers any check change
                // that arrives before doneButton is set.
                if (doneButton != null) {
                    doneButton.setEnabled(isChecked);
                }
            }
        });

        doneButton = ButterKnife.findById(rootView, R.id.doneButton);
        // The button's starting state follows the checkbox.
        doneButton.setEnabled(confirmationCheckbox.isChecked());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves as Submit once the policy has loaded and as Retry otherwise.
                if (loaded) {
                    onDoneButtonClicked();
                } else {
                    loadPolicy();
                }
            }
        });

        progressBar = ButterKnife.findById(rootView, R.id.progressSpinner);

        policy = ButterKnife.findById(rootView, R.id.policy);
        policyProgress = ButterKnife.findById(rootView, R.id.policyProgress);
        statusLabel = ButterKnife.findById(rootView, R.id.statusLabel);
        statusIcon = ButterKnife.findById(rootView, R.id.statusIcon);
    }

    /**
     * Swaps the button for the spinner and makes the dialog non-cancelable while the request runs.
     * Exceptions from the views are ignored, for example when they have already been nulled.
     */
    private void showSpinner(boolean show) {

        try {
            doneButton.setVisibility(show ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception e) {}

        setCancelable(!show);
    }

    // Submitting needs a second press while the confirmation box stays checked
    private void onDoneButtonClicked() {

        // Trace: the first press with the box checked shows a toast and sets secondClick. The
        // second press submits and clears it. A press with the box unchecked only clears it.
        if (!confirmationCheckbox.isChecked()) {
            secondClick = false;
        } else if (secondClick) {
            submitPhrase();
            secondClick = false;
        } else {
            SuperToastUtils.makeToast(getActivity(), getString(R.string.press_again_to_confirm));
            secondClick = true;
        }
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it toasts, passes the phrase to the
     * host and closes the dialog.
     */
    private void addNewPhraseComplete(Phrase newPhrase) {
        if (getActivity() != null) {
            SuperToastUtils.makeToast(getActivity(), getString(R.string.phrase_added));
            callbacks.addNewPhraseComplete(newPhrase);
            dismiss();
        }
    }

    /**
     * Restores the done button so the user can submit again.
     */
    private void addPhraseFailed() {
        if (getActivity() != null) {
            SuperToastUtils.makeToast(getActivity(), getString(R.string.phrase_not_added));
            showSpinner(false);
        }
    }

    private void submitPhrase() {

        // When offline, no task is started and the spinner stays hidden.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            NetworkUtils.showNetworkError(getActivity());
        } else {
            showSpinner(true);
            // Uses the default AsyncTask executor, unlike the policy load.
            new NewPhraseAsyncTask(phrase).execute();
        }
    }

    /**
     * Implemented by the hosting activity, which receives the phrase as the server created it.
     */
    public interface Callbacks {
        public void addNewPhraseComplete(Phrase phrase);
    }

    /**
     * Posts the phrase, then posts each translation against the new phrase id, and reports the
     * outcome on the UI thread.
     */
    private class NewPhraseAsyncTask extends AsyncTask<Void, Void, Void> {

        private Phrase addPhrase;
        /**
         * The phrase parsed from the server's reply. Null means the phrase submission failed.
         */
        private Phrase newPhrase;
        private boolean loadComplete;
        /**
         * Set when any single translation fails, even though the phrase itself succeeded.
         */
        private boolean translationNotAdded;

        public NewPhraseAsyncTask(Phrase phrase) {
            this.addPhrase = phrase;
        }

        /**
         * POSTs one translation, since setDoOutput(true) turns the request into a POST. It returns
         * the parsed translation only when exactly one comes back, and null on any other count or
         * on any exception.
         */
        private Translation addTranslation(int phraseId, Translation newTranslation) {

            Translation translation = null;

            try {

                String contributor = ((AuthActivity) getActivity()).getSignedInUser();
                // The resulting body looks like
                // phrase_id=12&language_id=3&text=...&polite=1&slang=0&contributor=..., with every
                // key and value URL-encoded.
                String postBody = URLEncoder.encode("phrase_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(phraseId), "UTF-8");
                postBody += "&" + URLEncoder.encode("language_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(newTranslation.getLanguage().getId()), "UTF-8");
                postBody += "&" + URLEncoder.encode("text", "UTF-8") + "=" + URLEncoder.encode(newTranslation.getTranslation(), "UTF-8");
                // The polite and slang flags come from the parent phrase, sent as "1" or "0".
                postBody += "&" + URLEncoder.encode("polite", "UTF-8") + "=" + URLEncoder.encode(addPhrase.isFormal() ? "1" : "0", "UTF-8");
                postBody += "&" + URLEncoder.encode("slang", "UTF-8") + "=" + URLEncoder.encode(addPhrase.isSlang() ? "1" : "0", "UTF-8");
                postBody += "&" + URLEncoder.encode("contributor", "UTF-8") + "=" + URLEncoder.encode(contributor, "UTF-8");
                URL url = new URL(Infinity.URL_ADD_TRANSLATION);
                URLConnection con = url.openConnection();
                con.setDoOutput(true);
                // The body is written and the writer closed before the response stream is opened.
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(postBody);
                wr.flush();
                wr.close();

                TranslationsHandler translationsHandler = new TranslationsHandler(
                        getActivity(),
                        new ArrayList<Translation>()
                );

                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                SAXParser saxParser = saxParserFactory.newSAXParser();

                try (InputStream in = con.getInputStream()) {
                    saxParser.parse(in, translationsHandler);
                }

                // Results are read through the handler class's static getResults, not from the
                // list passed to the constructor.
                translation = TranslationsHandler.getResults().size() == 1
                        ? TranslationsHandler.getResults().get(0)
                        : null;

            } catch (Exception e) {}

            return translation;
        }

        /**
         * Category and subcategory are read from the fragment's phrase field, while the rest comes
         * from addPhrase. submitPhrase passes the same object into both.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The host is cast to AuthActivity to name the contributor.
                String contributor = ((AuthActivity) getActivity()).getSignedInUser();
                String postBody = URLEncoder.encode("japanese", "UTF-8") + "=" + URLEncoder.encode(addPhrase.getJapanese(), "UTF-8");
                postBody += "&" + URLEncoder.encode("romaji", "UTF-8") + "=" + URLEncoder.encode(addPhrase.getRomaji(), "UTF-8");
                postBody += "&" + URLEncoder.encode("category_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(phrase.getCategoryId()), "UTF-8");
                postBody += "&" + URLEncoder.encode("subcategory_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(phrase.getSubcategoryId()), "UTF-8");
                postBody += "&" + URLEncoder.encode("polite", "UTF-8") + "=" + URLEncoder.encode(addPhrase.isFormal() ? "1" : "0", "UTF-8");
                postBody += "&" + URLEncoder.encode("slang", "UTF-8") + "=" + URLEncoder.encode(addPhrase.isSlang() ? "1" : "0", "UTF-8");
                postBody += "&" + URLEncoder.encode("dialect_id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(addPhrase.getDialectId()), "UTF-8");
                postBody += "&" + URLEncoder.encode("contributor", "UTF-8") + "=" + URLEncoder.encode(contributor, "UTF-8");
                URL url = new URL(Infinity.URL_ADD_PHRASE);
                URLConnection con = url.openConnection();
                con.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(postBody);
                wr.flush();
                wr.close();

                PhraseHandler phraseHandler = new PhraseHandler(
                        getActivity(),
                        new ArrayList<Phrase>()
                );

                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                SAXParser saxParser = saxParserFactory.newSAXParser();

                try (InputStream in = con.getInputStream()) {
                    saxParser.parse(in, phraseHandler);
                }

                // The phrase counts as created only when exactly one phrase is parsed. Its server
                // id is then used for every translation request.
                if (PhraseHandler.getResults().size() == 1) {
                    newPhrase = PhraseHandler.getResults().get(0);

                    // Translations are sent one after another, each as its own request. A failure
                    // is recorded without undoing the phrase.
                    for (Translation translation : addPhrase.getTranslations()) {
                        Translation addedTranslation = addTranslation(newPhrase.getId(), translation);
                        if (addedTranslation != null) {
                            newPhrase.getTranslations().add(addedTranslation);
                        } else {
                            translationNotAdded = true;
                        }
                    }
                } else {
                    newPhrase = null;
                }

            } catch (Exception e) {
                // Any exception, from encoding through parsing, is treated as failure.
                newPhrase = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {

                if (newPhrase != null) {
                    addNewPhraseComplete(newPhrase);
                    // The warning toast follows the success toast, but only while the fragment is
                    // still attached.
                    if (translationNotAdded && getActivity() != null) {
                        SuperToastUtils.makeToast(getActivity(), getString(R.string.translation_not_added));
                    }
                } else {
                    addPhraseFailed();
                }

            } catch (NullPointerException e) {}
        }
    }

    /**
     * Fetches the policy page with a GET request and reports the HTML or the status code through
     * the NetworkCallback on the UI thread.
     */
    private class GetPolicyAsyncTask extends AsyncTask<Void, Void, Void> {

        private NetworkUtils.NetworkCallback networkCallback;

        private String policyHtml;
        /**
         * Holds the HTTP status, or -1 when any exception occurred.
         */
        private int responseCode;

        public GetPolicyAsyncTask(NetworkUtils.NetworkCallback networkCallback) {
            this.networkCallback = networkCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                URL url = new URL(Infinity.URL_NEW_PHRASE_POLICY);
                URLConnection con = url.openConnection();

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);

                // The status is taken before the body is read.
                responseCode = connection.getResponseCode();

                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));

                // The first line is read and not kept
                policyHtml = rd.readLine();

                // The remaining lines are joined with no separators, so "<p>a" followed by "b</p>"
                // becomes "<p>ab</p>".
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
                rd.close();
                connection.disconnect();

                // Replaces the first line read above with the joined remaining lines.
                policyHtml = content.toString();

            } catch (Exception e) {
                // -1 is never HTTP_OK, so any exception leads to onFailure.
                responseCode = -1;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Only status 200 counts as success. Any other code is passed to onFailure, which
                // picks its message without using the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    networkCallback.onSuccess(policyHtml);
                } else {
                    networkCallback.onFailure(responseCode);
                }
            } catch (Exception e) {}
        }
    }
}
