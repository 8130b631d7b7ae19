/*
 * Binds a placeholder item to an icon row that shows the active-circle drawable and the item's
 * label, each only if the layout has that view.
 */
package app.ui2;

import android.view.View;

import com.quadero.tinylauncher.R;

import app.widget.LayoutItemBinder;

public class ActiveIndicatorAdapter extends LayoutItemBinder<PlaceholderItem, IconHolder> {
    public ActiveIndicatorAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    public IconHolder createHolder(View view) {
        return new IconHolder(view);
    }

    @Override
    public void bind(PlaceholderItem item, IconHolder holder) {
        if (holder.icon != null) {
            holder.icon.setImageResource(R.drawable.circle_active);
        }
        if (holder.label != null) {
            holder.label.setText(item.getLabel());
        }
    }
}
