package co.nordarex.util;

import co.nordarex.dialog.VoiceSuggestionsDialogFragment;

/**
 * Interface to be implemented by Activity to handle voice recognition.
 */
public interface VoiceRecognitionCallbacks {

    void startVoiceRecognition(VoiceSuggestionsDialogFragment.Callbacks callbacks, String languageTag);
}
