/*
 * Wraps one resolved launchable activity with its display label and its usage count, last-use time
 * and install time, all fixed at construction. Identity comes from the component name, which is
 * derived from the ResolveInfo on every call. Because equals, hashCode and getId all rest on it,
 * two instances for the same activity count as the same app even when their labels or counts
 * differ.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.common.base.Function;
import app.widget.AppUtils;
import app.widget.Identifiable;
import app.widget.Labeled;

public class AppInfo implements Identifiable, Labeled {

    /**
     * Guava function that maps apps to their component names, for example to build lookup sets; a
     * null element throws when getComponentName is called on it.
     */
    public static final Function<AppInfo, ComponentName> COMPONENT_EXTRACTOR
            = new Function<AppInfo, ComponentName>() {
        @Override
        public ComponentName apply(AppInfo object) {
            return object.getComponentName();
        }
    };

    private final ResolveInfo info;
    private final String label;
    private final long usageCount;
    private final long lastUsedTime;
    private final long installTime;

    public AppInfo(ResolveInfo info, String label, long usageCount,
                   long lastUsedTime, long installTime) {
        this.info = info;
        this.label = label;
        this.usageCount = usageCount;
        this.lastUsedTime = lastUsedTime;
        this.installTime = installTime;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Recomputed through AppUtils on each call rather than cached, so identity checks pay this
     * cost every time.
     */
    public ComponentName getComponentName() {
        return AppUtils.toComponentName(info);
    }

    public long getInstallTime() {
        return installTime;
    }

    public long getUsageCount() {
        return usageCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppInfo) {
            AppInfo that = (AppInfo) obj;
            // Only the component name is compared; label, counts and times are ignored, which
            // matches hashCode.
            return this.getComponentName().equals(that.getComponentName());
        }
        return false;
    }

    /**
     * Builds the MAIN/LAUNCHER intent aimed at exactly this activity. NEW_TASK allows starting it
     * from any context, and RESET_TASK_IF_NEEDED lets an existing task of the app be reset when it
     * is brought forward.
     */
    public Intent createLaunchIntent() {
        ComponentName componentName = getComponentName();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    @Override
    public String getId() {
        return getComponentName().toString();
    }

    public String getPackageName() {
        return info.activityInfo.packageName;
    }

    @Override
    public int hashCode() {
        return getComponentName().hashCode();
    }
}
