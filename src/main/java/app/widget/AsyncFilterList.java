package app.widget;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AsyncFilterList<T> extends q.r_2<T> {

    private List<T> results;
    private AsyncTask<List<T>, Void, List<T>> loadTask;
    private final app.event.ChangeNotifier observers = new app.event.ChangeNotifier();
    private String query;

    @Override
    protected Object b() {
        return d_4();
    }

    @Override
    protected Collection<T> c() {
        return d_4();
    }

    // Filtered results while a query is active, otherwise all items
    @Override
    protected List<T> d_4() {
        return results == null ? loadItems() : results;
    }

    protected abstract List<T> loadItems();

    public app.event.ChangeNotifier getObservers() {
        return observers;
    }

    public void reload() {
        setQuery(query);
    }

    protected abstract List<T> filter(List<T> items, String query);

    public void setQuery(final String query) {
        this.query = query;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (TextUtils.isEmpty(query)) {
            results = null;
            observers.notifyChanged(this);
        } else {
            loadTask = new AsyncTask<List<T>, Void, List<T>>() {
                @SafeVarargs
                @Override
                protected final List<T> doInBackground(List<T>... lists) {
                    return filter(lists[0], query);
                }

                @Override
                protected void onPostExecute(List<T> collection) {
                    results = collection;
                    observers.notifyChanged(AsyncFilterList.this);
                }
            };
            loadTask.execute(new ArrayList<>(loadItems()));
        }
    }

}
