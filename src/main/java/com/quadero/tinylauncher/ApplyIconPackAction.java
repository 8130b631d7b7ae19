/*
 * Menu action that, when run, saves the chosen icon pack's package name as the icon pack
 * preference. It then has the activity refresh its items with the icon loader invalidated.
 */
package com.quadero.tinylauncher;

import app.ui.AppComponents;

import app.widget.TitledRunnable;

class ApplyIconPackAction extends TitledRunnable {

    private final MainActivity activity;
    private final AppComponents components;
    private final IconPackManager.IconPack pack;
    private final IconLoader loader;

    ApplyIconPackAction(MainActivity activity, String title, AppComponents components, IconPackManager.IconPack pack, IconLoader loader) {
        super(title);
        this.activity = activity;
        this.components = components;
        this.pack = pack;
        this.loader = loader;
    }

    @Override
    public void run() {
        components.getStore().getIconPack().set(pack.packageName);
        activity.refreshItems(loader, true);
    }
}
