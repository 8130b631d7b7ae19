/*
 * A GroupItem subtype created only for the group with id "lock", so code can tell that group apart
 * by its class.
 */
package app.launcher;

import java.util.List;

public class LockGroup extends GroupItem {

    public LockGroup(AppGroupData groupData, List<AppInfo> apps, boolean checked) {
        super(groupData, apps, checked);
    }
}
