/*
 * Checkable row for an app group; its label and id come from the group's name and id fields, and
 * it keeps the given app list as passed.
 */
package app.launcher;

import java.util.List;

public class GroupItem extends CheckableItem {
    private final AppGroupData group;
    private final List<AppInfo> apps;

    public GroupItem(AppGroupData group, List<AppInfo> apps, boolean checked) {
        super(checked);
        this.group = group;
        this.apps = apps;
    }

    @Override
    public String getLabel() {
        return group.name;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    @Override
    public String getId() {
        return group.id;
    }
}
