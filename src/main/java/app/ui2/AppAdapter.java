package app.ui2;

import android.content.ComponentName;
import android.text.TextUtils;
import android.view.View;

import com.quadero.tinylauncher.LauncherViewUtils;

import app.launcher.AppInfo;
import app.ui.AppComponents;
import app.widget.LayoutItemBinder;

public class AppAdapter extends LayoutItemBinder<AppInfo, IconHolder> {
    public AppAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    public IconHolder createHolder(View view) {
        return new IconHolder(view);
    }

    /**
     * Icon, badge and label are all optional in the layout. The badge text comes from the app
     * model's badge for this component; empty or null hides it.
     */
    @Override
    public void bind(AppInfo item, IconHolder holder) {
        ComponentName componentName = item.getComponentName();
        if (holder.icon != null) {
            LauncherViewUtils.loadIcon(holder.icon, componentName);
        }
        if (holder.badge != null) {
            String badge = AppComponents.getInstance(holder.badge.getContext())
                    .getApps().getBadge(componentName);
            holder.badge.setText(badge);
            holder.badge.setVisibility(TextUtils.isEmpty(badge) ? View.GONE : View.VISIBLE);
        }
        if (holder.label != null) {
            holder.label.setText(item.getLabel());
        }
    }
}
