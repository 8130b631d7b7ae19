/*
 * Lets the user pick which installed apps are restricted, using the shared app-selection dialog.
 * loadItems offers every app from the model and pre-selects those whose id is already in the
 * store's restricted list. onConfirm writes the chosen ids back into that list, refreshes the app
 * model, and tells the host activity if it listens for restriction changes.
 */
package com.quadero.tinylauncher;

import app.ui.AppComponents;
import app.ui.AppSelectDialog;

import app.launcher.AppInfo;
import app.launcher.LauncherModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import app.widget.SelectableItem;

public class AllowListFragment extends AppSelectDialog {
    public static AllowListFragment newInstance() {
        return new AllowListFragment();
    }

    @Override
    protected ArrayList<SelectableItem<AppInfo>> loadItems(
            LauncherModel model, Set<AppInfo> selected) {
        ArrayList<SelectableItem<AppInfo>> items = new ArrayList<>();
        List<String> restrictedApps =
                AppComponents.getInstance(getActivity()).getStore().getRestrictedApps();

        Collection<AppInfo> apps = model.getAllApps();
        for (AppInfo app : apps) {
            items.add(new SelectableItem<>(app, selected));
            // Pre-selection comes from the stored ids: an app whose id is in the restricted list
            // starts out checked.
            if (restrictedApps.contains(app.getId())) {
                selected.add(app);
            }
        }
        return items;
    }

    @Override
    protected void onConfirm(Set<AppInfo> selected) {
        List<String> restrictedApps =
                AppComponents.getInstance(getActivity()).getStore().getRestrictedApps();
        // The stored list is emptied and then refilled, so unchecking an app drops it, and
        // confirming with nothing selected leaves the list empty.
        restrictedApps.clear();
        for (AppInfo app : selected) {
            restrictedApps.add(app.getId());
        }

        AppComponents.getInstance(getActivity()).getApps().refresh();
        if (getActivity() instanceof RestrictionChangedListener) {
            ((RestrictionChangedListener) getActivity()).onRestrictionChanged();
        }
    }

    interface RestrictionChangedListener {
        void onRestrictionChanged();
    }
}
