package co.nordarex.fragment;

import android.support.v4.app.ListFragment;

/** Base class for sharing functions among list fragments */
public class PhraseListFragment extends ListFragment
{
    /**
     * This is a no-op hook that list fragments override to reload their contents.
     */
    public void updatePhraseList()
    {}
}
