package co.nordarex.activity;

import android.os.Bundle;

import co.nordarex.R;
import co.nordarex.content.Phrase;
import co.nordarex.fragment.PhraseFragment;
import co.nordarex.util.NetworkUtils;

/**
 * Shows one phrase (intent extra "phrase") with its translation.
 */
public class PhraseActivity extends AuthActivity implements PhraseFragment.Callbacks {
    private static final String TAG_PHRASE = "phrase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        if (savedInstanceState == null) {
            Phrase phrase = (Phrase) getIntent().getSerializableExtra("phrase");
            boolean offline = !NetworkUtils.isNetworkAvailable(this);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new PhraseFragment(phrase, offline), TAG_PHRASE)
                    .commit();
        }
    }

    /** Never called by PhraseFragment. */
    @Override
    public void showTranslations(Phrase phrase) {
    }

    /** A translation was flagged or added: redraw the phrase. */
    @Override
    public void updatePhrase(Phrase phrase) {
        PhraseFragment fragment = (PhraseFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHRASE);
        if (fragment != null) {
            fragment.updatePhrase(phrase);
        }
    }
}
