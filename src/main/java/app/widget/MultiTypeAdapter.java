package app.widget;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter that renders Identifiable items of several classes, each drawn by the binder paired
 * with its exact class. The view type is that binder's index, so the list only hands back a reused
 * view made by the same binder, and the holder in its default tag fits that binder. Item ids come
 * from StableIdMapper, so the same string id always maps to the same long.
 */
public class MultiTypeAdapter<T extends Identifiable, VH> extends BaseAdapter {

    private final List<Pair<Class<?>, ItemViewBinder>> binders;
    private List<? extends T> items;

    public MultiTypeAdapter(List<Pair<Class<?>, ItemViewBinder>> binders,
                            List<? extends T> items) {
        this.binders = binders;
        this.items = items;
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The mapper is shared process-wide, so ids stay the same across adapter instances and
        // data changes.
        return StableIdMapper.INSTANCE.idOf(getItem(i).getId());
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> type = getItem(position).getClass();
        // Must lie within 0 to getViewTypeCount()-1; an item whose class is not in binders gives
        // -1.
        return AppUtils.indexOfType(binders, type);
    }

    @Override
    public View getView(int position, View reused, ViewGroup parent) {
        T item = getItem(position);
        Class<?> type = item.getClass();
        int index = AppUtils.indexOfType(binders, type);
        ItemViewBinder binder = binders.get(index).second;

        View view;
        if (reused == null) {
            view = binder.createView(parent.getContext(), parent);
            // The holder goes in the view's default tag, unlike bindGroup, which uses keyed tags.
            view.setTag(binder.createHolder(view));
        } else {
            view = reused;
        }

        binder.bind(item, view.getTag());

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return binders.size();
    }

}
