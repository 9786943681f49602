/*
 * Lets a signed-in user report a translation of a phrase. It shows the phrase, as romaji or
 * Japanese depending on the preference, beside the translation and takes optional details; a
 * confirming second press posts them to a server from a background task. setupViews reads phrase
 * and translationObject directly, so they must come from the two-argument constructor or the saved
 * Bundle. The host must be both a NordaRexActionBarActivity and an AuthActivity, and the target
 * fragment, cast to Callbacks in onAttach, hears about successful flags. onPostExecute shows a
 * toast and dismisses the dialog on success and on failure alike.
 */
package co.nordarex.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.activity.AuthActivity;
import co.nordarex.activity.NordaRexActionBarActivity;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.infinity.Infinity;
import co.nordarex.util.NetworkUtils;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SuperToastUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FlagTranslationDialogFragment extends VoiceRecognitionDialogFragment implements AdapterView.OnItemSelectedListener {


	private EditText detailsField;
	private Button confirmButton;	
	private ProgressBar progressSpinner;
	private TextView signInStatus;
	
	private TextView japaneseTranslation;
	private TextView secondaryTranslation;
	
	
	/**
	 * Taken from the target fragment in onAttach; stays null when no target was set, because
	 * casting null does not throw.
	 */
	private Callbacks callbacks;

	/**
	 * Email reported by the sign-in callback, shown in signInStatus and saved across re-creation;
	 * the upload reads getSignedInUser instead.
	 */
	private String googleAccount;
	
	private RelativeLayout googlePlusLayout;
	
	private boolean loading = false;
	/**
	 * Flips on each press of confirmButton: false means the next press only warns, true means it
	 * submits.
	 */
	private boolean secondClick = false;
	private Phrase phrase;
	private Translation translationObject;
	
	
	/**
	 * Used by the framework on re-creation; phrase and translation then come back from the Bundle
	 * in onCreate.
	 */
	public FlagTranslationDialogFragment(){}
	
	@SuppressLint("ValidFragment") public FlagTranslationDialogFragment(Phrase phrase, Translation translation){
		this.phrase = phrase;
		this.translationObject = translation;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = new Dialog(getActivity());
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		return d;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads back exactly the keys written in onSaveInstanceState; Phrase and Translation
		// travel as Serializable.
		if(savedInstanceState != null) {
			this.loading = savedInstanceState.getBoolean("loading");
			this.phrase = (Phrase) savedInstanceState.getSerializable("phrase");
			this.googleAccount = savedInstanceState.getString("googleAccount");
			this.translationObject = (Translation) savedInstanceState.getSerializable("translation");
		}
		
		// Orientation stays locked for the dialog's whole life and is unlocked in onDestroy. This
		// assumes the host is a NordaRexActionBarActivity.
		if(getActivity() != null)
			((NordaRexActionBarActivity)getActivity()).lockScreenOrientation();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (Callbacks) getTargetFragment();
		} catch (ClassCastException e) {
			// Rethrows with the activity's description as the message, so a target that is not a
			// Callbacks fails at attach time.
			throw new ClassCastException(activity.toString());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);
		outInstanceState.putBoolean("loading", this.loading);
		outInstanceState.putSerializable("phrase", this.phrase);
		outInstanceState.putString("googleAccount", this.googleAccount);
		outInstanceState.putSerializable("translation", this.translationObject);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_flag_translation, container, false);
		setupViews(root);
		return root;
	}
	
	@Override
	public void onDestroy() {
		if(getActivity() != null)
			((NordaRexActionBarActivity)getActivity()).unlockScreenOrientation();		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		destroyViews();
		super.onDestroyView();
	}
	
	private void destroyViews() {
		this.confirmButton = null;
		this.progressSpinner = null;
		this.japaneseTranslation = null;
		this.secondaryTranslation = null;
		this.signInStatus = null;
		this.googlePlusLayout = null;
	}
	
	private void setupViews(View view) {
		
		detailsField = ButterKnife.findById(view, R.id.detailsField);
		confirmButton = ButterKnife.findById(view, R.id.confirmButton);
		
		// the first press only asks for confirmation, the second one submits
		confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(secondClick)
					onDoneButtonClicked();
				else
					SuperToastUtils.makeToast(getActivity(), getString(R.string.press_again_to_confirm));
					
				secondClick = !secondClick;
			}			
		});

		progressSpinner = ButterKnife.findById(view, R.id.progressSpinner);
		signInStatus = ButterKnife.findById(view, R.id.userId);
		
		// Sign-in starts only when a phrase is present; a failed sign-in closes the dialog, and a
		// successful one shows the email.
		if(phrase != null) {
			((AuthActivity)getActivity()).signIn(new AuthActivity.AuthCallbacks(){
				@Override
				public void onSignedIn(String email) {
					googleAccount = email;
					signInStatus.setText(email);
				}
				@Override
				public void onSignedOut() {	
				}
				@Override
				public void onSignInFailed() {
					dismiss();			
				}			
			});
		}
			
		
		
		
		this.japaneseTranslation = ButterKnife.findById(view, R.id.japaneseTranslation);
		this.secondaryTranslation = ButterKnife.findById(view, R.id.secondaryTranslation);
		
		boolean isRomajiPreferred = SharedPreferencesUtils.getRomajiPreference(getActivity());
		

		// Needs non-null phrase and translationObject at this point.
		japaneseTranslation.setText(isRomajiPreferred ? phrase.getRomaji() : phrase.getJapanese());
		secondaryTranslation.setText(translationObject.getTranslation());
	}
	
	private void onDoneButtonClicked(){
		
		// With no connection nothing is sent and the dialog stays open, so the user can press
		// twice again.
		if(NetworkUtils.isNetworkAvailable(getActivity())) {
			setLoading(true);
			
			
			String details;
			// A missing or empty field is sent as an empty details value.
			if(detailsField.getText() != null && detailsField.getText().length() > 0) {
				details = detailsField.getText().toString();
			} else {
				details = "";
			}
			
			new FlagTranslationAsyncTask(details).execute();
			
		} else {
			NetworkUtils.showNetworkError(getActivity());
		}
		
	}
	
	/**
	 * Notifies the target, if any, before closing so it receives the flagged translation.
	 */
	private void flagComplete(Translation translation){
		
		if(callbacks != null)
			callbacks.translationFlagged(this, translation);	
		
		dismiss();
	}

	
	/**
	 * Any exception from dismiss is swallowed so onPostExecute still reaches its toast.
	 */
	private void flagFailed() {
		
		try {
			dismiss();
		} catch(Exception ex) {		
		}
	}
	
	
	/**
	 * INVISIBLE keeps the button's space in the layout while the spinner shows, so nothing shifts
	 * during the request.
	 */
	private void setLoading(boolean loading) {
		this.progressSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
		this.confirmButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
	}
	
	
	/**
	 * Sends the flag off the main thread and leaves the server's answer in fields that
	 * onPostExecute reads afterwards.
	 */
	private class FlagTranslationAsyncTask extends AsyncTask<Void, Void, Void> {

		private boolean flagOk = false;
		private boolean loadComplete;
		private boolean alreadyFlagged = false;
		final String details;
		
		public FlagTranslationAsyncTask(String details) {
			this.details = details;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				// The contributor sent to the server is the host AuthActivity's current user.
				String contributor = ((AuthActivity)getActivity()).getSignedInUser();
				
				
				String postBody = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(translationObject.getId()), "UTF-8") + "&" +
						URLEncoder.encode("details", "UTF-8") + "=" + URLEncoder.encode(details, "UTF-8") + "&" +
						URLEncoder.encode("contributor", "UTF-8") + "=" + URLEncoder.encode(contributor, "UTF-8");
				
				URL url = new URL(Infinity.URL_FLAG_TRANSLATION);
				URLConnection con = url.openConnection();
				// Enabling output lets the body be written; on an HTTP connection this makes the
				// request a POST.
				con.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
				wr.write(postBody);
				wr.flush();
				wr.close();
				BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
				// Only the first line of the reply is read; if there is none, readLine returns
				// null and the equals call throws into the catch, which counts as failure.
				String line = rd.readLine();
				rd.close();
				
				// Any reply other than OK or ALREADY_FLAGGED ends as the plain not-flagged
				// message.
				flagOk = line.equals("OK");
				alreadyFlagged = line.equals("ALREADY_FLAGGED");				
				
			} catch (Exception ex) {
				flagOk = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The whole step is wrapped so that, for example, a spinner already cleared by
			// destroyViews makes setLoading throw into the catch instead of crashing.
			try {
				
				setLoading(false);				
								
				// translationObject is checked because the success path hands it to the target's
				// callback.
				if(translationObject != null && flagOk) {
					flagComplete(translationObject);
					SuperToastUtils.makeToast(getActivity(), getString(R.string.translation_flagged));
				} else {
					flagFailed();
					SuperToastUtils.makeToast(getActivity(), getString(alreadyFlagged ? R.string.translation_already_flagged : R.string.translation_not_flagged));
				}
				
			} catch (Exception ex) {

			}
		}

	}
	
	
	
	/**
	 * Implemented by the target fragment; it receives this dialog and the flagged translation only
	 * after the server answered OK.
	 */
	public interface Callbacks {
		public void translationFlagged(FlagTranslationDialogFragment flagTranslationDialogFragment, Translation translation);
	}
}
