/*
 * A list whose contents are either all items from loadItems or the result of filtering them by a
 * text query off the main thread. setQuery cancels any pending filter, then either clears the
 * results right away for an empty query or runs filter on a copy of the items in an AsyncTask. In
 * both cases the list posts itself on its EventBus when the new contents are ready. Reads between
 * those moments see the previous results.
 */
package app.widget;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ForwardingList;
import com.google.common.eventbus.EventBus;

public abstract class AsyncFilterList<T> extends ForwardingList<T> {

    /**
     * Null means no active query; while a query is active, it holds the last completed filter
     * output.
     */
    private List<T> results;
    private AsyncTask<List<T>, Void, List<T>> loadTask;
    private final EventBus observers = new EventBus();
    /**
     * Kept so reload can run the same query again after the source items change.
     */
    private String query;

    // Filtered results while a query is active, otherwise all items
    @Override
    protected List<T> delegate() {
        return results == null ? loadItems() : results;
    }

    protected abstract List<T> loadItems();

    public EventBus getObservers() {
        return observers;
    }

    /**
     * Re-applies the current query, e.g. after loadItems would return different data.
     */
    public void reload() {
        setQuery(query);
    }

    protected abstract List<T> filter(List<T> items, String query);

    public void setQuery(final String query) {
        this.query = query;
        // Cancelling the earlier task keeps a slower, older filter from overwriting newer results,
        // since a cancelled AsyncTask skips onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Empty or null query: results are cleared and observers are notified on the calling
        // thread without background work.
        if (TextUtils.isEmpty(query)) {
            results = null;
            observers.post(this);
        } else {
            loadTask = new AsyncTask<List<T>, Void, List<T>>() {
                @SafeVarargs
                @Override
                protected final List<T> doInBackground(List<T>... lists) {
                    // Runs on a background thread; the query is the captured parameter, not the
                    // field, so later setQuery calls do not change what this task filters by.
                    return filter(lists[0], query);
                }

                @Override
                protected void onPostExecute(List<T> collection) {
                    // onPostExecute runs on the main thread, so results is replaced and observers
                    // are told there.
                    results = collection;
                    observers.post(AsyncFilterList.this);
                }
            };
            // A copy is passed so the background filter works on a snapshot instead of the list
            // loadItems returned.
            loadTask.execute(new ArrayList<>(loadItems()));
        }
    }

}
