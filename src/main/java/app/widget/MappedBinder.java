/*
 * Adapts a binder for items of type T to items of type S by mapping each S to a T at bind time,
 * while view and holder creation pass straight through. The mapper runs on every bind, so a view
 * keeps the wrapped binder's layout and holder.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;

public class MappedBinder<S, T, VH> implements ItemViewBinder<S, VH> {

    private final ItemViewBinder<T, VH> binder;
    private final Function<S, T> mapper;

    public MappedBinder(ItemViewBinder<T, VH> binder, Function<S, T> mapper) {
        this.binder = binder;
        this.mapper = mapper;
    }

    @Override
    public VH createHolder(View view) {
        return binder.createHolder(view);
    }

    @Override
    public void bind(S s, VH vh) {
        T t = mapper.apply(s);
        binder.bind(t, vh);
    }

    @Override
    public View createView(Context context, ViewGroup root) {
        return binder.createView(context, root);
    }
}
