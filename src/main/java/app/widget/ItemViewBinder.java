/*
 * Per-type view contract: create the view, build its holder once, then bind items on reuse.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ItemViewBinder<T, VH> {

    View createView(Context context, ViewGroup root);

    VH createHolder(View view);

    void bind(T item, VH vh);

}
