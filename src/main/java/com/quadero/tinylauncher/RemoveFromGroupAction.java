package com.quadero.tinylauncher;

import app.launcher.AppInfo;
import app.launcher.AppListModel;
import app.launcher.GroupItem;
import app.widget.TitledRunnable;

import collect.ArrayUtils;

import java.util.Set;

/**
 * Menu action that removes one app from the group shown by the fragment.
 */
class RemoveFromGroupAction extends TitledRunnable {

    final AppInfo app;
    final AppListModel model;
    final GroupItem group;
    final GroupDialogFragment fragment;

    RemoveFromGroupAction(
            GroupDialogFragment fragment,
            String title,
            GroupItem group,
            AppInfo app,
            AppListModel model) {
        super(title);
        this.fragment = fragment;
        this.group = group;
        this.app = app;
        this.model = model;
    }

    @Override
    public void run() {
        // The model receives the group's full new membership: a copy of the current apps without
        // this one.
        Set<AppInfo> apps = ArrayUtils.newHashSet(group.getApps());
        apps.remove(app);
        model.moveToGroup(fragment.groupId, apps);
    }
}
