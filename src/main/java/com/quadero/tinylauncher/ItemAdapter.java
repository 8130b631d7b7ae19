/*
 * Adapts a mixed list of checkable launcher items by choosing a binder from each item's class:
 * AppItem, LockGroup and GroupItem each get their own binder, and every binder is wrapped in
 * AlphaAdapter. AppItem entries are mapped through AppItem.APP_EXTRACTOR before reaching
 * AppAdapter. LockGroup and GroupItem share the group_item layout but are bound by ShortcutAdapter
 * and AppListAdapter respectively.
 */
package com.quadero.tinylauncher;

import android.util.Pair;

import app.launcher.AppItem;
import app.launcher.Checkable;
import app.launcher.GroupItem;
import app.launcher.LockGroup;
import app.ui2.AlphaAdapter;
import app.ui2.AppAdapter;
import app.ui2.AppListAdapter;
import app.ui2.BaseHolder;
import app.ui2.ShortcutAdapter;
import app.widget.MappedBinder;
import app.widget.MultiTypeAdapter;

import java.util.Arrays;
import java.util.List;

class ItemAdapter extends MultiTypeAdapter<Checkable, BaseHolder> {
    ItemAdapter(List<? extends Checkable> apps) {
        super(Arrays.asList(new Pair[]{
                Pair.create(
                        AppItem.class,
                        new AlphaAdapter<>(
                                new MappedBinder<>(
                                        new AppAdapter(R.layout.app_item),
                                        AppItem.APP_EXTRACTOR))),
                Pair.create(
                    LockGroup.class,
                    new AlphaAdapter<>(
                            new ShortcutAdapter(R.layout.group_item))),
                Pair.create(
                    GroupItem.class,
                    new AlphaAdapter<>(
                            new AppListAdapter(R.layout.group_item)))}),
                apps);
    }
}
