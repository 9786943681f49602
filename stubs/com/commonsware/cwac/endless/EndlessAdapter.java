// Stand-in for the cwac-endless library's EndlessAdapter, which no registry here serves; written from
// this app's callers (CategoryEndlessListAdapter, NewPhrasesEndlessListAdapter,
// PopularPhrasesEndlessListAdapter).
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows the wrapped adapter's rows plus one pending row at the end while more may come. Showing the
 * pending row runs cacheInBackground() on a background thread (one at a time), then
 * appendCachedData() on the UI thread. The pending row stays while cacheInBackground() returns
 * true; false or an exception ends appending (after an exception appendCachedData() is not called).
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View pendingView;
    private boolean keepOnAppending = true;
    private boolean running;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Runs off the UI thread; returns true when more data may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the UI thread after cacheInBackground() returned without throwing. */
    protected abstract void appendCachedData();

    /** The row shown at the end while more data is being loaded. */
    protected abstract View getPendingView(ViewGroup parent);

    private boolean isPending(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        // The pending view is made once a page and reused, unless it still sits in another list.
        if (pendingView == null || (pendingView != convertView && pendingView.getParent() != null)) {
            pendingView = getPendingView(parent);
        }
        if (!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean more;
                    boolean failed = false;
                    try {
                        more = cacheInBackground();
                    } catch (Exception e) {
                        more = false;
                        failed = true;
                    }
                    final boolean keep = more;
                    final boolean append = !failed;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            running = false;
                            keepOnAppending = keep;
                            // the next page gets a pending view of its own
                            pendingView = null;
                            if (append) {
                                appendCachedData();
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }, "EndlessAdapter").start();
        }
        return pendingView;
    }
}
