/*
 * Base for dialogs that take a chosen voice suggestion, which it ignores by default.
 */
package co.nordarex.dialog;

import android.support.v4.app.DialogFragment;

public abstract class VoiceRecognitionDialogFragment extends DialogFragment implements
		VoiceSuggestionsDialogFragment.Callbacks {

	@Override
	public void onTextSelected(String text) {
		// Do nothing
	}
}
