/*
 * Wraps another item binder and, after it binds, dims the whole view to 40% opacity for an
 * unchecked item and full opacity for a checked one.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.launcher.Checkable;
import app.widget.ItemViewBinder;

public class AlphaAdapter<T extends Checkable, VH extends BaseHolder> implements ItemViewBinder<T, VH> {

    private final ItemViewBinder<T, VH> delegate;

    public AlphaAdapter(
            ItemViewBinder<T, VH> delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        return delegate.createView(context, parent);
    }

    @Override
    public VH createHolder(View view) {
        return delegate.createHolder(view);
    }

    @Override
    public void bind(T item, VH holder) {
        delegate.bind(item, holder);
        // Set on every bind so a recycled view dimmed earlier gets full opacity back.
        holder.view.setAlpha(item.isChecked() ? 1 : 0.4f);
    }
}
