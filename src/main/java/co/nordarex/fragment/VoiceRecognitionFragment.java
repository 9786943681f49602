/*
 * Base fragment that answers voice suggestion selections with an empty onTextSelected, which
 * subclasses can override.
 */
package co.nordarex.fragment;

import android.support.v4.app.Fragment;

import co.nordarex.dialog.VoiceSuggestionsDialogFragment;

public abstract class VoiceRecognitionFragment extends Fragment implements VoiceSuggestionsDialogFragment.Callbacks {

    @Override
    public void onTextSelected(String keyword) {
    }
}
