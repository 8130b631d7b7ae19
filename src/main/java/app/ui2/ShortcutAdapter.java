/*
 * Binds a lock group to a multi-icon tile that shows only this app's main activity icon, along
 * with the group's label and a badge.
 */
package app.ui2;

import android.content.ComponentName;
import android.text.TextUtils;
import android.view.View;

import com.quadero.tinylauncher.LauncherViewUtils;
import com.quadero.tinylauncher.MainActivity;
import com.quadero.tinylauncher.R;

import app.launcher.AppInfo;
import app.launcher.LockGroup;
import app.widget.LayoutItemBinder;

import java.util.Collections;

import com.google.common.collect.Iterables;

public class ShortcutAdapter extends LayoutItemBinder<LockGroup, MultiIconHolder> {

    public ShortcutAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    public MultiIconHolder createHolder(View view) {
        return new MultiIconHolder(view);
    }

    @Override
    public void bind(LockGroup item, MultiIconHolder holder) {
        // One component means one icon, so bindComponents also hides the second icon line.
        holder.bindComponents(Collections.singletonList(new ComponentName(
                holder.view.getContext(), MainActivity.class)));
        if (holder.label != null) {
            holder.label.setText(item.getLabel());
        }
        if (holder.badge != null) {
            // The group's apps are used only to decide whether the badge shows.
            Iterable<ComponentName> components = Iterables.transform(
                    item.getApps(), AppInfo.COMPONENT_EXTRACTOR);
            String badge = LauncherViewUtils.getGroupBadge(
                    holder.badge.getContext(), components);
            // A non-empty group badge becomes the ellipsis string, so the badge only signals that
            // there is something.
            if (!TextUtils.isEmpty(badge)) {
                badge = holder.badge.getContext().getString(R.string.ellipsis);
            }
            holder.badge.setText(badge);
            holder.badge.setVisibility(TextUtils.isEmpty(badge) ? View.GONE : View.VISIBLE);
        }
    }
}
