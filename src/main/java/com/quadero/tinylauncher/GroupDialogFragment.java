/*
 * Shows a launcher group as a fragment, identified by the group id stored in its arguments by
 * newInstance. onCreateView reads that id, fills the label and the rows of app views, and can post
 * the rename dialog once. The fragment registers with LauncherModel in onCreate and unregisters in
 * onDestroy, so onUpdate is only delivered between those two calls. Tapping an app launches it and
 * records the launch, and a long press opens a menu with remove-from-group and app-info actions.
 * Renames go through LauncherModel.renameGroup.
 */
package com.quadero.tinylauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.AppInfo;
import app.launcher.LauncherModel;
import app.launcher.GroupItem;
import app.ui.AppComponents;
import app.ui2.AppAdapter;
import app.widget.AppUtils;

import com.google.common.collect.Lists;

import com.google.common.eventbus.Subscribe;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Shows one group's apps in rows under a label that can be renamed. It observes LauncherModel and
 * rebuilds the rows on ViewItems changes.
 */
public class GroupDialogFragment extends Fragment {

    /**
     * Package-private so RemoveFromGroupAction can read it; it stays null until onCreateView
     * copies it from the arguments.
     */
    String groupId;

    private ViewGroup container;
    private TextView label;

    /**
     * Both values go into the arguments bundle, so they survive the fragment being recreated;
     * changeName asks onCreateView to open the rename dialog once.
     */
    public static GroupDialogFragment newInstance(String groupId, boolean changeName) {
        GroupDialogFragment fragment = new GroupDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putBoolean(ARG_REQUEST_NAME_CHANGE, changeName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The editor starts with the current label text, and the OK button is disabled while the text
     * is empty.
     */
    private void showRenameDialog() {
        Activity activity = getActivity();
        LauncherModel model = AppComponents.getInstance(activity).getApps();

        final EditText editText = new EditText(activity);
        editText.setText(label.getText());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.group_name)
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        (renameDialog, which) -> saveGroupName(editText, model, renameDialog, which))
                .show();
        // Selecting the whole text after show() means typing replaces the old name instead of
        // appending to it.
        editText.setSelection(0, editText.getText().length());

        // The dialog's buttons exist only after show(), so the positive button is fetched here and
        // not from the builder.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name disables OK, so saveGroupName is never reached with text that was
                // typed down to nothing.
                button.setEnabled(s.length() > 0);
            }
        });
    }

    /**
     * The label is set directly because onUpdate only rebuilds the app rows and never touches the
     * label.
     */
    private void saveGroupName(EditText editText, LauncherModel model, DialogInterface d, int w) {
        String groupName = editText.getText().toString();
        model.renameGroup(GroupDialogFragment.this.groupId, groupName);
        label.setText(groupName);
    }

    private void onLabelClicked(View v) {
        showRenameDialog();
    }

    /**
     * Runs from a delayed post, so the fragment may already be detached or removed when it fires.
     */
    private void showRenameDialogIfAttached() {
        // showRenameDialog needs getActivity() and label, and getActivity() returns null once the
        // fragment is no longer added.
        if (isAdded()) {
            showRenameDialog();
        }
    }

    /**
     * The auto-hide reset only happens when the host is MainActivity; any other host simply
     * launches the app.
     */
    private void onAppClicked(
            Context context, AppInfo app, LauncherModel model, View v) {
        AppUtils.startActivitySafely(context, app.createLaunchIntent());
        model.recordLaunch(app.getId());
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).resetAutoHide();
        }
    }

    /**
     * Returning true consumes the long press, so the click listener does not also launch the app.
     */
    private boolean onAppLongClicked(
            GroupItem group, AppInfo app, LauncherModel model, Context context, View v) {
        AppUtils.showMenu(
                context,
                Lists.newArrayList(
                        new RemoveFromGroupAction(
                                this,
                                getString(R.string.remove_from_group),
                                group,
                                app,
                                model),
                        LauncherViewUtils.createAppInfoAction(context, app)
                ));
        return true;
    }

    /**
     * Called once for each app view created by bindGroup, so every view captures its own AppInfo
     * together with the shared model and group.
     */
    private void bindAppListeners(
            Context context, LauncherModel model, GroupItem group, AppInfo app, View v) {
        v.setOnClickListener(v1 -> onAppClicked(context, app, model, v1));
        v.setOnLongClickListener(v1 -> onAppLongClicked(group, app, model, context, v1));
    }

    /**
     * Rebuilds all rows from scratch: the container is cleared first and the group is looked up
     * again each time, so apps removed from the model disappear from the grid. A group that no
     * longer exists closes the popup.
     */
    private void populateApps(Context context) {
        container.removeAllViews();
        LauncherModel model = AppComponents.getInstance(context).getApps();
        GroupItem group = model.getGroup(groupId);
        if (group == null) {
            Logger.error("Cannot find group???");
            closePopup();
            return;
        }

        // Gives AppInfo items an AppAdapter that inflates app_item_in_group for each app.
        ArrayList appItemBinders = new ArrayList<>();
        appItemBinders.add(Pair.create(AppInfo.class, new AppAdapter(R.layout.app_item_in_group)));

        List<AppInfo> apps = group.getApps();
        // Exactly four apps form a 2x2 grid, and any other count uses rows of three. For example,
        // 4 apps give rows of 2 and 2, and 7 apps give rows of 3, 3 and 1.
        int numCols = apps.size() == 4 ? 2 : 3;
        for (int i = 0; i < apps.size(); ) {
            // The last row is shorter when the count does not divide evenly, and i advances by the
            // real row size so the loop ends exactly at apps.size().
            List<AppInfo> subApps = apps.subList(i, Math.min(i + numCols, apps.size()));
            i += subApps.size();

            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            AppUtils.bindGroup(
                    wrapper,
                    subApps,
                    appItemBinders,
                    (app, view) -> bindAppListeners(context, model, group, app, view));
            container.addView(wrapper);
            if (apps.size() == 0) {
                closePopup();
            }
        }
    }

    /**
     * Does nothing when the host is not MainActivity.
     */
    private void closePopup() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).hidePopup();
        }
    }

    /**
     * Bundle keys shared by newInstance and onCreateView.
     */
    private static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    private static final String ARG_REQUEST_NAME_CHANGE = "ARG_REQUEST_NAME_CHANGE";

    /**
     * Registers as an observer of the model; onDestroy must remove the same registration, or the
     * model would keep calling onUpdate on a dead fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherModel model = AppComponents.getInstance(getActivity()).getApps();
        model.addObserver(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.dialog_view_group, container, false);
        this.container = root.findViewById(R.id.appsContainer);
        this.label = root.findViewById(R.id.label);

        Context context = inflater.getContext();
        Bundle arguments = getArguments();
        this.groupId = arguments.getString(ARG_GROUP_ID);
        LauncherModel model = AppComponents.getInstance(inflater.getContext()).getApps();
        GroupItem group = model.getGroup(groupId);
        // When the group is missing, the inflated view is still returned, but it has no label
        // text, no click listener and no app rows.
        if (group != null) {
            label.setText(group.getLabel());
            label.setOnClickListener(this::onLabelClicked);
            populateApps(context);

            boolean changeName = arguments.getBoolean(ARG_REQUEST_NAME_CHANGE, false);
            if (changeName) {
                // The flag is removed from the arguments, so recreating the view later does not
                // open the rename dialog a second time.
                arguments.remove(ARG_REQUEST_NAME_CHANGE);
                // The dialog opens 200 ms after the view is created instead of immediately.
                label.postDelayed(this::showRenameDialogIfAttached, 200);
            }
        }
        return root;
    }

    /**
     * Unregisters using the activity's component instance, which matches the one used for
     * registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LauncherModel model = AppComponents.getInstance(getActivity()).getApps();
        model.removeObserver(this);
    }

    @Subscribe
    public void onUpdate(Set<LauncherModel.ModelChange> changes) {
        if (changes.contains(LauncherModel.ModelChange.ViewItems)) {
            populateApps(getActivity());
        }
    }
}
