/*
 * Menu action for one sort order: running it stores the SortType on the model and sets the
 * activity's sort label to that type's title, keeping the label in step with the chosen order.
 */
package com.quadero.tinylauncher;

import app.launcher.LauncherModel;
import app.launcher.SortType;

import app.widget.TitledRunnable;

class SortOptionAction extends TitledRunnable {

    private final MainActivity activity;
    private final LauncherModel model;
    private final SortType sortType;

    SortOptionAction(MainActivity activity, String title, LauncherModel model, SortType sortType) {
        super(title);
        this.activity = activity;
        this.model = model;
        this.sortType = sortType;
    }

    @Override
    public void run() {
        model.setSortType(sortType);
        activity.sortLabel.setText(activity.getString(sortType.titleRes));
    }
}
