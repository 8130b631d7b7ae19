/*
 * Dialog for choosing the apps of a launcher group, either an existing one given by id or a new
 * one. loadItems lists every top-level app item in the model plus the apps of the target group,
 * which start out selected. onConfirm either moves the selection into that group or creates a
 * group from it, then reports the group id to the host activity. onConfirm relies on groupId
 * having been read from the arguments in loadItems.
 */
package com.quadero.tinylauncher;

import android.os.Bundle;
import android.text.TextUtils;

import app.ui.AppComponents;
import app.ui.AppSelectDialog;

import app.launcher.AppInfo;
import app.launcher.AppItem;
import app.launcher.Checkable;
import app.launcher.GroupItem;
import app.launcher.LauncherModel;

import java.util.ArrayList;
import java.util.Set;

import app.widget.SelectableItem;

public class GroupPickerFragment extends AppSelectDialog {
    private String groupId;

    public static GroupPickerFragment newInstance(String groupId) {
        GroupPickerFragment instance = new GroupPickerFragment();
        Bundle args = new Bundle();
        args.putString("GROUP_ID", groupId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected ArrayList<SelectableItem<AppInfo>> loadItems(LauncherModel model,
                                                           Set<AppInfo> selected) {
        groupId = getArguments().getString("GROUP_ID");
        ArrayList<SelectableItem<AppInfo>> items = new ArrayList<>();
        for (Checkable item : model.getItems()) {
            if (item instanceof AppItem) {
                AppInfo info = ((AppItem) item).getApp();
                items.add(new SelectableItem<>(info, selected));
            } else if (item instanceof GroupItem) {
                if (TextUtils.equals(groupId, item.getId())) {
                    for (AppInfo app : ((GroupItem) item).getApps()) {
                        items.add(new SelectableItem<>(app, selected));
                        selected.add(app);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected void onConfirm(Set<AppInfo> selected) {
        LauncherModel model = AppComponents.getInstance(getActivity()).getApps();
        // A null or empty id means a new group named with the group string, and its returned id
        // replaces the field so the listener receives it.
        if (!TextUtils.isEmpty(groupId)) {
            model.moveToGroup(groupId, selected);
        } else {
            groupId = model.createGroup(selected, getString(R.string.group));
        }
        if (getActivity() instanceof GroupSelectedListener) {
            ((GroupSelectedListener) getActivity()).onGroupSelected(groupId);
        }
    }

    public interface GroupSelectedListener {
        void onGroupSelected(String groupId);
    }
}
