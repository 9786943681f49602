package co.nordarex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import co.nordarex.R;
import co.nordarex.dialog.VoiceSuggestionsDialogFragment;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.util.VoiceRecognitionCallbacks;

/**
 * Base of the app's activities: screen orientation lock and voice input.
 */
public class NordaRexActionBarActivity extends FragmentActivity implements VoiceRecognitionCallbacks {
    private static final int REQUEST_VOICE_RECOGNITION = 1;

    // Receive the text picked from the recogniser's results
    private VoiceSuggestionsDialogFragment.Callbacks voiceCallbacks;

    /** Keeps the current orientation, e.g. while a request is running. */
    public void lockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** languageTag is the locale tag of the language to recognise (e.g. "ja-JP"). */
    @Override
    public void startVoiceRecognition(VoiceSuggestionsDialogFragment.Callbacks callbacks, String languageTag) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);

        if (intent.resolveActivity(getPackageManager()) == null) {
            SuperToastUtils.makeToast(this, getString(R.string.mic_error));
            return;
        }

        voiceCallbacks = callbacks;
        try {
            startActivityForResult(intent, REQUEST_VOICE_RECOGNITION);
        } catch (ActivityNotFoundException e) {
            SuperToastUtils.makeToast(this, getString(R.string.mic_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_VOICE_RECOGNITION && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null) {
                // The dialog lets the user pick one of the recognised texts
                VoiceSuggestionsDialogFragment dialog = new VoiceSuggestionsDialogFragment(results);
                dialog.setCallbacks(voiceCallbacks);
                dialog.show(getSupportFragmentManager(), "voiceSuggestions");
            }
        }
    }
}
