/*
 * Menu action that takes one app out of a group: the group's current apps are copied into a set,
 * the chosen app is removed, and the remaining set is sent to LauncherModel.moveToGroup using the
 * fragment's group id.
 */
package com.quadero.tinylauncher;

import app.launcher.AppInfo;
import app.launcher.LauncherModel;
import app.launcher.GroupItem;
import app.widget.TitledRunnable;

import com.google.common.collect.Sets;

import java.util.Set;

class RemoveFromGroupAction extends TitledRunnable {

    final AppInfo app;
    final LauncherModel model;
    final GroupItem group;
    final GroupDialogFragment fragment;

    RemoveFromGroupAction(
            GroupDialogFragment fragment,
            String title,
            GroupItem group,
            AppInfo app,
            LauncherModel model) {
        super(title);
        this.fragment = fragment;
        this.group = group;
        this.app = app;
        this.model = model;
    }

    @Override
    public void run() {
        // The app list is read when the action runs, not when the menu was built; a HashSet keeps
        // no order and merges duplicate entries.
        Set<AppInfo> apps = Sets.newHashSet(group.getApps());
        apps.remove(app);
        model.moveToGroup(fragment.groupId, apps);
    }
}
