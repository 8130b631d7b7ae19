/*
 * Binds a group of apps to a multi-icon tile: the group's apps become component names, which both
 * fill the icon grid and feed the group badge, and the group label goes on the label view.
 */
package app.ui2;

import android.content.ComponentName;
import android.text.TextUtils;
import android.view.View;

import com.quadero.tinylauncher.LauncherViewUtils;

import app.launcher.AppInfo;
import app.launcher.GroupItem;
import app.widget.LayoutItemBinder;

import java.util.ArrayList;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public class AppListAdapter extends LayoutItemBinder<GroupItem, MultiIconHolder> {
    public AppListAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    public MultiIconHolder createHolder(View view) {
        return new MultiIconHolder(view);
    }

    /**
     * Label and badge are optional in the layout, so each is checked for null. The badge is hidden
     * when the group badge is empty or null.
     */
    @Override
    public void bind(GroupItem item, MultiIconHolder holder) {
        // Copied into a list because the components are used twice, for the icons and for the
        // badge, and bindComponents needs indexed access.
        ArrayList<ComponentName> components = Lists.newArrayList(
                Iterables.transform(item.getApps(), AppInfo.COMPONENT_EXTRACTOR));
        holder.bindComponents(components);
        if (holder.label != null) {
            holder.label.setText(item.getLabel());
        }
        if (holder.badge != null) {
            String badge = LauncherViewUtils.getGroupBadge(
                    holder.badge.getContext(), components);
            holder.badge.setText(badge);
            holder.badge.setVisibility(TextUtils.isEmpty(badge) ? View.GONE : View.VISIBLE);
        }
    }
}
