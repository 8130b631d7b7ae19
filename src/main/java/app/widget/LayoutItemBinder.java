/*
 * Base binder that inflates a fixed layout resource, leaving holder creation and binding to
 * subclasses.
 */
package app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LayoutItemBinder<T, VH> implements ItemViewBinder<T, VH> {

    private final int layoutId;

    protected LayoutItemBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View createView(Context context, ViewGroup root) {
        // attachToRoot is false, so root only supplies layout parameters; callers such as
        // bindGroup or an adapter add the view themselves.
        return LayoutInflater.from(context).inflate(layoutId, root, false);
    }
}
