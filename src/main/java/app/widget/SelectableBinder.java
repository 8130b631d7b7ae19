package app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps another binder so the wrapped item renders normally, while a selection marker found by
 * viewId is shown or hidden. The holder pairs that marker view with the wrapped binder's own
 * holder. The layout must contain a view with viewId, or the marker reference is null when bind
 * uses it.
 */
public class SelectableBinder<T extends Identifiable, VHData> implements ItemViewBinder<SelectableItem<T>, SelectableBinder.ViewHolder<VHData>> {

    private final ItemViewBinder<T, VHData> delegate;
    private final int viewId;

    public SelectableBinder(ItemViewBinder<T, VHData> delegate, int viewId) {
        this.delegate = delegate;
        this.viewId = viewId;
    }

    @Override
    public View createView(Context context, ViewGroup root) {
        return delegate.createView(context, root);
    }

    @Override
    public ViewHolder<VHData> createHolder(View view) {
        VHData data = delegate.createHolder(view);
        return new ViewHolder<>(view.findViewById(viewId), data);
    }

    @Override
    public void bind(SelectableItem<T> item, ViewHolder<VHData> viewHolder) {
        delegate.bind(item.item, viewHolder.data);
        // GONE rather than INVISIBLE, so an unselected marker takes no layout space.
        viewHolder.itemView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder<VHData> {
        View itemView;
        VHData data;

        public ViewHolder(View itemView, VHData data) {
            this.itemView = itemView;
            this.data = data;
        }
    }

}
