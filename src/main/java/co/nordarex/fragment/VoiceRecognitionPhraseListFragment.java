/*
 * Phrase list base fragment that takes voice suggestion selections through an empty
 * onTextSelected, left for subclasses to override.
 */
package co.nordarex.fragment;

import co.nordarex.dialog.VoiceSuggestionsDialogFragment;

public abstract class VoiceRecognitionPhraseListFragment extends PhraseListFragment implements VoiceSuggestionsDialogFragment.Callbacks {

    @Override
    public void onTextSelected(String keyword) {
    }
}
