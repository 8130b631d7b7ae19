/*
 * Runs the launcher home screen: a paged grid of apps and groups filtered by a search field, a
 * dock of pinned items reordered by drag and drop, long-press menus, a group popup fragment,
 * password prompts before LockGroup actions, and icon-pack icon picking. Model changes and
 * search-list posts arrive through @Subscribe methods and reload the grid and dock. Work that
 * needs another activity is parked in fields (pendingAction, pendingIconTarget,
 * pendingIconPackage) and finished in onActivityResult by request code 0 or 1. onCreate registers
 * observers that onDestroy unregisters, and onResume and onPause start and stop a one-second
 * bedtime refresh loop.
 */
package com.quadero.tinylauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quadero.tinylauncher.view.PagedGridView;
import com.quadero.tinylauncher.view.thirdparty.CirclePageIndicator;

import com.google.common.base.Predicate;
import com.google.common.base.Functions;

import com.google.common.eventbus.Subscribe;

import app.launcher.AppGroupData;
import app.launcher.AppInfo;
import app.launcher.AppItem;
import app.launcher.LauncherModel;
import app.launcher.Checkable;
import app.launcher.GroupItem;
import app.launcher.LauncherPrefs;
import app.launcher.LockGroup;
import app.launcher.SortType;

import bolts.Task;

import app.ui.AppComponents;

import app.ui2.ActiveIndicatorAdapter;
import app.ui2.AppAdapter;
import app.ui2.AppListAdapter;
import app.ui2.PlaceholderItem;
import app.ui2.SearchField;
import app.ui2.ShortcutAdapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import app.widget.AppUtils;
import app.widget.AsyncFilterList;
import app.widget.Identifiable;
import app.widget.MappedBinder;
import app.widget.MultiTypeAdapter;
import app.widget.StableIdMapper;
import app.widget.TitledRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity implements View.OnClickListener, GroupPickerFragment.GroupSelectedListener {

    private static final String TAG = "MainActivity";

    /**
     * One shared instance marks the would-be drop slot in dockItems during a drag; movePlaceholder
     * finds it by identity and the drop handler by indexOf, then replaces or removes it.
     */
    private static final PlaceholderItem dragPlaceholder = new PlaceholderItem();

    private PagedGridView gridView;
    private CirclePageIndicator pageIndicator;
    TextView sortLabel;
    private View searchBox, buttonsBox;
    private LinearLayout dockView;
    private EditText searchText;
    private View clearButton;
    private ItemSearchModel itemModel;
    private ItemAdapter itemAdapter;
    /**
     * Null until refreshPagedMode first runs, so that first call installs the adapter and page
     * factory; afterwards it holds the mode the grid was last set up for.
     */
    private Boolean singlePageMode = null;
    /**
     * Icon loader version the grid and dock were last drawn with; refreshItems redraws only when
     * the loader reports a different value. Seeded in onCreate so the first onResume does not
     * redraw needlessly.
     */
    private int itemVersion;

    /**
     * Set when the icon picker (request code 1) is launched and read back in onActivityResult and
     * onIconPicked: the component is the app whose icon is replaced, the package is the icon pack
     * that was asked.
     */
    private ComponentName pendingIconTarget = null;
    private String pendingIconPackage = null;
    private View popupContainer, popupView;
    private ViewSwitcher emptySwitcher;
    private TextView searchGooglePlayView;
    /**
     * Null except during a dock drag, when it is a mutable copy of the model's dock list holding
     * dragPlaceholder; refreshDock draws this copy instead of the model while it is non-null.
     */
    private List<Object> dockItems;
    /**
     * Work to run once the password activity (request code 0) returns RESULT_OK; onActivityResult
     * clears it after any result, and only the latest requirePassword call is kept.
     */
    private Runnable pendingAction;

    /**
     * Saves the working drag list as the new dock order. Lists.transform gives a lazy view, so
     * each entry is cast to Checkable only as the model reads it; callers replace or remove the
     * placeholder first.
     */
    private void persistDock() {
        getModel().setDockOrder(Lists.transform(
                dockItems, item -> asLauncherItem(item)));
    }

    /**
     * Rebinds the dock's child views, sizes them, and installs fresh drag listeners on the dock
     * and the grid. It runs again on every placeholder move, so the drag list is redrawn as the
     * pointer travels.
     */
    private void refreshDock() {
        List<?> items = dockItems;
        if (items == null) {
            items = getModel().getDockItems();
        }
        Log.i(TAG, "dockItems=" + items);
        // Each item class gets its own binder: AppItem via APP_EXTRACTOR into AppAdapter, the
        // placeholder as an active indicator, LockGroup items with a ShortcutAdapter and other
        // groups as app lists; bindDockItem is passed as the per-item callback that attaches click
        // and long-click handlers.
        AppUtils.bindGroup(dockView, items, Arrays.asList(new Pair[]{
                Pair.create(AppItem.class,
                        new MappedBinder<>(new AppAdapter(R.layout.dock_app_item), AppItem.APP_EXTRACTOR)),
                Pair.create(PlaceholderItem.class,
                        new ActiveIndicatorAdapter(R.layout.dock_app_item)),
                Pair.create(LockGroup.class, new ShortcutAdapter(R.layout.dock_group_item)),
                Pair.create(GroupItem.class, new AppListAdapter(R.layout.dock_group_item))
        }), (item, view) -> bindDockItem(item, view));
        // Sized after binding because the child count, and so each child's share of the dock, may
        // have changed.
        layoutDock();

        // A drop on the grid rather than the dock removes the dragged item from the dock order
        // (see onGridDrag).
        gridView.setOnDragListener((view, event) -> onGridDrag(view, event));

        dockView.setOnDragListener(new View.OnDragListener() {

            // Maps the pointer to a child index along the dock's axis (y when landscape, x
            // otherwise): the first child whose far edge lies past the pointer, else the last
            // child. With children 100 px wide at 0, 100 and 200, x = 150 gives index 1 and x =
            // 350 gives 2. Returns -1 while a child still has zero size, so that move is skipped.
            private int dockIndexAt(DragEvent event) {
                boolean landscape = isLandscape();
                float thisDim = landscape ? event.getY() : event.getX();
                for (int i = 0, childCount = dockView.getChildCount(); i < childCount; i++) {
                    View child = dockView.getChildAt(i);
                    int otherDim = landscape ? child.getTop() : child.getLeft();
                    int otherSize = landscape ? child.getHeight() : child.getWidth();
                    if (otherSize == 0) {
                        Log.w(TAG, "Finding index when layout isn't done");
                        return -1;
                    }
                    if (thisDim < otherDim + otherSize) {
                        return i;
                    }
                }
                return dockView.getChildCount() - 1;
            }

            // Moves the placeholder to newIndex and reports whether anything changed, so the dock
            // is redrawn only when the slot changes, not on every location event. Removing then
            // inserting keeps the size, so newIndex stays valid: [A, P, B] with newIndex 2 becomes
            // [A, B, P].
            private boolean movePlaceholder(int newIndex) {
                if (dockItems.get(newIndex) != dragPlaceholder) {
                    dockItems.remove(dragPlaceholder);
                    dockItems.add(newIndex, dragPlaceholder);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDrag(View v, DragEvent event) {
                Log.i(TAG, "onDrag, " + event);
                switch (event.getAction()) {
                    // Enter, start and exit need no work but reach the final return true;
                    // returning true for the start event is what keeps the dock receiving later
                    // drag events.
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_STARTED:
                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    // The local state is the Checkable passed to startDrag in beginDrag; it takes
                    // the placeholder's slot before the order is saved.
                    case DragEvent.ACTION_DROP:
                        int index = dockItems.indexOf(dragPlaceholder);
                        if (index >= 0) {
                            dockItems.set(index, event.getLocalState());
                        }
                        persistDock();
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        int newIndex = dockIndexAt(event);
                        if (newIndex < 0) {
                            break;
                        }
                        if (movePlaceholder(newIndex)) {
                            refreshDock();
                        }
                        break;
                    // Fires after a drop and after a cancelled drag alike; dropping the working
                    // copy makes the dock fall back to the model's saved order, which discards the
                    // placeholder when nothing was dropped.
                    case DragEvent.ACTION_DRAG_ENDED:
                        dockItems = null; // refreshDock will refetch dockItems
                        refreshDock();
                        return true;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Hides an empty dock; otherwise makes every child a square of dock_icon_size, shrunk to an
     * equal share when they do not fit. Example: 5 children, a 48 px target and 200 px free after
     * padding give 240 > 200, so each becomes 40 px. Returns early while the dock has no size yet;
     * the layout change listener calls it again once it does.
     */
    private void layoutDock() {
        int childCount = dockView.getChildCount();
        if (childCount == 0) {
            dockView.setVisibility(View.GONE);
            return;
        } else {
            dockView.setVisibility(View.VISIBLE);
        }
        boolean landscape = isLandscape();
        int availableDim = landscape ? dockView.getHeight() : dockView.getWidth();
        if (availableDim <= 0) {
            return;
        }
        if (landscape) {
            availableDim -= dockView.getPaddingTop();
            availableDim -= dockView.getPaddingBottom();
        } else {
            availableDim -= dockView.getPaddingLeft();
            availableDim -= dockView.getPaddingRight();
        }
        if (availableDim <= 0) {
            return;
        }
        int targetDim = getResources().getDimensionPixelSize(R.dimen.dock_icon_size);
        if (childCount * targetDim > availableDim) {
            targetDim = availableDim / childCount;
        }
        if (targetDim <= 0) {
            return;
        }
        for (int i = 0; i < childCount; ++i) {
            View child = dockView.getChildAt(i);
            // Only width is compared; the new params set both width and height to targetDim, so
            // children end up square.
            if (dockView.getChildAt(i).getWidth() != targetDim) {
                Log.i(TAG, "set " + i + ":" + child + "'s size to: " + targetDim);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(targetDim, targetDim);
                child.setLayoutParams(params);
            }
        }
    }

    private LauncherModel getModel() {
        return AppComponents.getInstance(this).getApps();
    }

    /**
     * Builds the grid's page factory: pages are inflated by IconPageFactory and the page size is
     * columns times rows, each at least 1. With width 1080 and column width 270 there are 4
     * columns; with height 1600, a 40 px indicator and 300 px rows there are 5 rows, so 20 per
     * page. Single-page mode returns 32767 whatever the size.
     */
    private PagedGridView.PageFactory createPageFactory(final boolean singlePage) {
        Resources resources = getResources();
        final int columnWidth = resources.getDimensionPixelSize(R.dimen.app_icon_column_width);
        // One grid row holds the icon, its margin above and below, and the label.
        final int rowHeight = resources.getDimensionPixelSize(R.dimen.app_icon_size) +
                resources.getDimensionPixelOffset(R.dimen.app_icon_margin) * 2 +
                resources.getDimensionPixelSize(R.dimen.app_item_label_height);
        // Height kept out of the row calculation for the page indicator, two panel radii.
        final int indicatorHeight = resources.getDimensionPixelSize(R.dimen.panel_radius) * 2;
        return new IconPageFactory() {
            @Override
            public int getPageSize(int width, int height) {
                if (singlePage) {
                    return 32767;
                }
                return Math.max(width / columnWidth, 1) *
                        Math.max((height - indicatorHeight) / rowHeight, 1);
            }
        };
    }

    private void highlightIds(Set<Long> ids) {
        gridView.highlightItems(ids);
    }

    /**
     * Posted to the grid so the highlight runs on a later UI pass, after the dialog click or model
     * change that triggered it has finished.
     */
    private void postHighlightIds(final Set<Long> ids) {
        gridView.post(() -> highlightIdsNow(ids));
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A non-Checkable entry throws ClassCastException here.
     */
    private static Checkable asLauncherItem(Object item) {
        return (Checkable) item;
    }

    /**
     * Starts dragging a dock item: copies the model's dock list, puts the placeholder in the
     * item's slot, and passes the item as drag local state for the drop handler. Returns false,
     * leaving the long click unconsumed, when the item is no longer in the dock.
     */
    private boolean beginDrag(Checkable dockItem, View view) {
        List<Checkable> list = getModel().getDockItems();
        int index = list.indexOf(dockItem);
        if (index < 0) {
            return false;
        }
        dockItems = new ArrayList<>(list);
        dockItems.set(index, dragPlaceholder);
        view.startDrag(
                ClipData.newPlainText(dockItem.getLabel(), dockItem.getLabel()),
                new View.DragShadowBuilder(view),
                dockItem, 0);
        // Redraw so the placeholder replaces the dragged item at once.
        refreshDock();
        return true;
    }

    /**
     * Entries that are not Checkable get no listeners.
     */
    private void bindDockItem(Object item, View view) {
        if (item instanceof Checkable) {
            Checkable launcherItem = (Checkable) item;
            view.setOnClickListener(v -> onDockItemClick(launcherItem, v));
            view.setOnLongClickListener(v -> beginDrag(launcherItem, v));
        }
    }

    /**
     * A drop on the grid removes the placeholder and saves, so the dragged item leaves the dock;
     * the DRAG_ENDED that follows on the dock rereads the saved order. Returning true for every
     * event keeps the grid receiving them through to the drop.
     */
    private boolean onGridDrag(View view, DragEvent e) {
        if (e.getAction() == DragEvent.ACTION_DROP) {
            dockItems.remove(dragPlaceholder);
            persistDock();
        }
        return true;
    }

    /**
     * Apps launch and record the launch in the model; groups open their popup, after a password
     * when the group is a LockGroup.
     */
    private void onDockItemClick(Checkable item, View v) {
        if (item instanceof AppItem) {
            Intent intent = ((AppItem) item).getApp().createLaunchIntent();
            AppUtils.startActivitySafely(this, intent);
            getModel().recordLaunch(item.getId());
        } else if (item instanceof GroupItem) {
            showGroupPopupChecked(v, (GroupItem) item, false);
        }
    }

    private void highlightIdsNow(Set<Long> ids) {
        highlightIds(ids);
    }

    /**
     * Inflates each page as part_icons_page; concrete factories supply only getPageSize.
     */
    abstract static class IconPageFactory implements PagedGridView.PageFactory {

        @Override
        public AbsListView createPageView(ViewGroup parent) {
            return (AbsListView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.part_icons_page, parent, false);
        }
    }

    /**
     * Called through Task.callInBackground, so the packs are loaded off the UI thread.
     */
    private static IconPackManager.IconPack findIconPack(IconLoader iconLoader, String packageName) {
        return iconLoader.getIconPacks()
                .loadPacks(true).get(packageName);
    }

    /**
     * No prompt once the activity is finishing, or for a package that is not an installed icon
     * pack. Returns Void to fit the task continuation.
     */
    private Void onIconPackLoaded(AppComponents components, IconLoader iconLoader, Task<IconPackManager.IconPack> task) {
        if (isFinishing()) {
            return null;
        }
        IconPackManager.IconPack pack = task.getResult();
        if (pack == null) {
            return null;
        }
        // Offers the pack in a two-entry dialog: applying stores the pack and refreshes icons,
        // cancelling does nothing.
        AppUtils.showItemsDialog(this, new ApplyIconPackAction(this, getString(R.string.apply_icon_pack, pack.label),
                components, pack, iconLoader),
                new CancelAction(this, getString(android.R.string.cancel)));
        return null;
    }

    /**
     * Runs on the UI thread once the picked icon name is known; stores it under the app's short
     * flattened component name, the same key the remove-icon action deletes, then refreshes with
     * the loader invalidated so the new icon is drawn.
     */
    private Void onIconPicked(AppComponents components, Task<String> task) {
        Map<String, String> extraIcons = components.getStore().getExtraIcons();
        extraIcons.put(pendingIconTarget.flattenToShortString(), task.getResult());
        refreshItems(components.getIconLoader(), true);
        return null;
    }

    private TitledRunnable createSortOption(LauncherModel model, SortType sortType) {
        return new SortOptionAction(this, getString(sortType.titleRes), model, sortType);
    }

    /**
     * Apps launch through startActivitySafely, are recorded in the model and restart the auto-hide
     * timer; groups open their popup. A launch aimed at StartUpActivity gets the from_my_launcher
     * extra and has all its intent flags cleared.
     */
    private void onGridItemClick(LauncherModel model, AdapterView parent, View v, int position, long id) {
        Checkable item = itemAdapter.getItem(position);
        if (item instanceof AppItem) {
            Intent intent = ((AppItem) item).getApp().createLaunchIntent();
            ComponentName component = intent.getComponent();
            if (component != null && TextUtils.equals(component.getClassName(),
                    StartUpActivity.class.getName())) {
                intent.putExtra("from_my_launcher", true);
                intent.setFlags(0);
            }
            AppUtils.startActivitySafely(this, intent);
            model.recordLaunch(item.getId());
            resetAutoHide();
        } else if (item instanceof GroupItem) {
            showGroupPopupChecked(v, (GroupItem) item, false);
        }
    }

    /**
     * Returns true in every case so the long press is consumed and no click follows.
     */
    private boolean onGridItemLongClick(AdapterView parent, View view, int position, long id) {
        Checkable item = itemAdapter.getItem(position);
        if (item instanceof AppItem) {
            showAppMenu(((AppItem) item));
        } else if (item instanceof GroupItem) {
            showGroupMenu(view, ((GroupItem) item));
        }
        return true;
    }

    /**
     * Re-sizes the dock whenever its bounds change, which also covers the first layout pass that
     * layoutDock skipped while the size was zero.
     */
    private void onDockLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        layoutDock();
    }

    private void onPopupBackgroundClick(View view) {
        hidePopup();
    }

    private void showGroupPopupUnlocked(GroupItem groupItem, View anchor, boolean editName) {
        showGroupPopup(groupItem, anchor, editName);
    }

    /**
     * Handles the theme package extra of the launching or new intent: a missing or empty extra
     * does nothing; otherwise the pack is looked up in the background and the prompt shown on the
     * UI thread.
     */
    private void handleThemePackage(Intent intent) {
        String packageName = intent.getStringExtra("com.quadero.tinylauncher.themePackage");
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        AppComponents components = AppComponents.getInstance(this);
        IconLoader iconLoader = components.getIconLoader();
        Task.callInBackground(() -> findIconPack(iconLoader, packageName))
                .continueWith(task -> onIconPackLoaded(components, iconLoader, task), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * With invalidate true the loader is invalidated first; the adapter and dock are redrawn only
     * when the loader's version differs from itemVersion, so onResume's call with false is cheap
     * when nothing changed.
     */
    final void refreshItems(IconLoader iconLoader, boolean invalidate) {
        if (invalidate) {
            iconLoader.invalidate();
        }
        int version = iconLoader.getVersion();
        if (itemVersion != version) {
            itemVersion = version;
            itemAdapter.notifyDataSetChanged();
            refreshDock();
        }
    }

    /**
     * Places the popup by the anchor: centred horizontally on it and level with its top, passed
     * through AppUtils.relativePosition with anchor and container, then clamped inside the
     * container. Returns false while the popup measures to zero so the caller retries. Example:
     * container 1000 px wide, popup 300 px, x 800 gives 800 + 300 > 1000, so x becomes 700.
     */
    private boolean positionPopup(View anchor) {
        int width = popupContainer.getWidth();
        if (width <= 0) {
            width = 0;
        }
        int height = popupContainer.getHeight();
        if (height <= 0) {
            height = 0;
        }
        popupView.measure(width, height);
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();
        if (popupWidth <= 0 || popupHeight <= 0) {
            return false;
        }
        int x = (anchor.getWidth() - popupWidth) / 2;
        int y = 0;
        Point point = AppUtils.relativePosition(new Point(x, y), anchor, popupContainer);
        x = point.x;
        y = point.y;
        if (x < 0) {
            point.x = 0;
        } else if (x + popupWidth > popupContainer.getWidth()) {
            point.x = Math.max(0, popupContainer.getWidth() - popupWidth);
        }
        if (y < 0) {
            point.y = 0;
        } else if (y + popupHeight > popupContainer.getHeight()) {
            point.y = Math.max(0, popupContainer.getHeight() - popupHeight);
        }
        // The position is applied as left and top margins, so popupView's layout params must be
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) popupView.getLayoutParams();
        params.leftMargin = point.x;
        params.topMargin = point.y;
        popupView.setLayoutParams(params);
        return true;
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Builds the app's long-press menu: add to group, add to dock, hide or show, lock when app
     * lock is on, and app info. With an icon pack set, edit icon is inserted first and, if the app
     * already has a custom icon, remove icon ahead of it, giving remove icon, edit icon, add to
     * group and so on.
     */
    private void showAppMenu(AppItem appItem) {
        AppInfo app = appItem.getApp();
        LauncherModel model = getModel();
        String id = appItem.getId();
        boolean hidden = model.isHidden(id);
        List<TitledRunnable> actions = Lists.newArrayList(
                new TitledRunnable(getString(R.string.add_to_group)) {
                    @Override
                    public void run() {
                        GroupItem dummy = new GroupItem(new AppGroupData("", getString(R.string.new_group)),
                                Collections.<AppInfo>emptyList(), true);
                        List<GroupItem> list = new ArrayList<>(getModel().getGroups());
                        list.add(dummy);
                        ListAdapter adapter = new MultiTypeAdapter<>(Collections.singletonList(
                                Pair.create(GroupItem.class, new AppListAdapter(R.layout.group_item_list)
                                )), list);
                        new AlertDialog.Builder(MainActivity.this)
                                .setAdapter(adapter, (dialog, which) -> {
                                    String targetId;
                                    GroupItem group = (GroupItem) list.get(which);
                                    // The new-group entry creates a group holding just this app;
                                    // an existing group gets its current apps plus this one as a
                                    // set. Either way the target group is then highlighted.
                                    if (group == dummy) {
                                        List<AppInfo> newApps = Collections.singletonList(app);
                                        targetId = getModel().createGroup(newApps, getString(R.string.group));
                                    } else {
                                        Set<AppInfo> apps = Sets.newHashSet(group.getApps());
                                        apps.add(app);
                                        getModel().moveToGroup(group.getId(), apps);
                                        targetId = group.getId();
                                    }
                                    onGroupSelected(targetId);
                                })
                                .show();
                    }
                },
                new TitledRunnable(getString(R.string.add_to_dock)) {
                    @Override
                    public void run() {
                        // A false result from addToDock is reported as already added.
                        boolean result = getModel().addToDock(appItem);
                        Toast.makeText(MainActivity.this,
                                result ? R.string.added : R.string.already_added, Toast.LENGTH_SHORT).show();
                    }
                },
                new TitledRunnable(getString(hidden ? R.string.show : R.string.hide)) {
                    @Override
                    public void run() {
                        // Toggles the hidden state read when the menu was built.
                        model.setHidden(id, !hidden);
                    }
                });
        final AppComponents components = AppComponents.getInstance(this);
        final LauncherPrefs prefs = components.getStore();
        // Lock is offered only with app lock enabled and runs only after the password is
        // confirmed; then the item with group id lock is highlighted.
        if (prefs.getAppLockEnabled().get()) {
            actions.add(new TitledRunnable(getString(R.string.lock)) {
                @Override
                public void run() {
                    requirePassword(() -> {
                        getModel().lockApp(app);
                        onGroupSelected("lock");
                    });
                }
            });
        }
        actions.add(LauncherViewUtils.createAppInfoAction(this, app));

        final String iconPackPackage = prefs.getIconPack().get();
        if (!TextUtils.isEmpty(iconPackPackage)) {
            actions.add(0, new TitledRunnable(getString(R.string.edit_icon)) {
                @Override
                public void run() {
                    // Asks the chosen icon pack's picker for an icon under request code 1. The
                    // pending fields are set only when startActivityForResult did not throw and
                    // are read when the result arrives; with no picker installed a toast is shown
                    // instead.
                    Intent intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON")
                            .setPackage(iconPackPackage);
                    try {
                        startActivityForResult(intent, 1);
                        pendingIconTarget = appItem.getApp().getComponentName();
                        pendingIconPackage = iconPackPackage;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, R.string.nothing_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The short flattened component name is the key under which onIconPicked stores custom
            // icons.
            final String componentName = appItem.getApp().getComponentName().flattenToShortString();
            if (prefs.getExtraIcons().containsKey(componentName)) {
                actions.add(0, new TitledRunnable(getString(R.string.remove_icon)) {
                    @Override
                    public void run() {
                        // Drops the custom icon and invalidates the loader so the app's default
                        // icon is drawn again.
                        Map<String, String> extraIcons = prefs.getExtraIcons();
                        extraIcons.remove(componentName);
                        refreshItems(components.getIconLoader(), true);
                    }
                });
            }
        }

        AppUtils.showMenu(this, actions);
    }

    /**
     * Builds a group's long-press menu: add to dock, edit, rename, delete and hide or show. Edit
     * and delete ask for the password first when the group is a LockGroup; rename goes through
     * showGroupPopupChecked with the name in edit mode, which applies the same check.
     */
    private void showGroupMenu(final View view, final GroupItem groupItem) {
        LauncherModel model = getModel();
        final String id = groupItem.getId();
        final boolean hidden = model.isHidden(id);
        TitledRunnable toggle = new TitledRunnable(getString(
                hidden ? R.string.show : R.string.hide)) {
            @Override
            public void run() {
                model.setHidden(id, !hidden);
            }
        };
        AppUtils.showMenu(this, Arrays.asList(new TitledRunnable(getString(R.string.add_to_dock)) {
            @Override
            public void run() {
                boolean result = getModel().addToDock(groupItem);
                Toast.makeText(MainActivity.this,
                        result ? R.string.added : R.string.already_added, Toast.LENGTH_SHORT).show();
            }
        }, new TitledRunnable(getString(R.string.edit_group)) {
            private void edit(String id) {
                GroupPickerFragment.newInstance(id)
                        .show(getFragmentManager(), "group");
            }

            @Override
            public void run() {
                final Runnable task = () -> edit(id);
                if (groupItem instanceof LockGroup) {
                    requirePassword(task);
                } else {
                    task.run();
                }
            }
        }, new TitledRunnable(getString(R.string.rename_group)) {
            @Override
            public void run() {
                showGroupPopupChecked(view, groupItem, true);
            }
        }, new TitledRunnable(getString(R.string.delete_group)) {
            private void deleteGroup(GroupItem groupItem, DialogInterface dialog, int which) {
                // Collects the stable ids of the group's apps before the group is deleted so they
                // can be highlighted afterwards; Functions.compose applies ID_EXTRACTOR first and
                // the stable id function second.
                HashSet<Long> ids = Sets.newHashSet(Lists.transform(groupItem.getApps(),
                        Functions.compose(StableIdMapper.INSTANCE.getIdFunction(), Identifiable.ID_EXTRACTOR)));
                getModel().deleteGroup(groupItem);
                postHighlightIds(ids);
            }

            private void confirmDelete(final GroupItem groupItem) {
                // Deletion happens only from the positive button; cancel just closes the dialog.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.delete_group)
                        .setMessage(R.string.delete_group_message)
                        .setPositiveButton(R.string.delete_group, (dialog, which) -> deleteGroup(groupItem, dialog, which))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }

            @Override
            public void run() {
                Runnable task = () -> confirmDelete(groupItem);
                if (groupItem instanceof LockGroup) {
                    requirePassword(task);
                } else {
                    task.run();
                }
            }
        }, toggle));
    }

    /**
     * Adds the group fragment while the container is invisible, then shows it only once a posted
     * runnable, reposting itself each pass, has placed it. commitAllowingStateLoss lets the
     * transaction go through even after state has been saved. A click on the container background
     * closes the popup.
     */
    private void showGroupPopup(GroupItem groupItem, final View anchor, boolean editName) {
        popupContainer.setVisibility(View.INVISIBLE);
        getFragmentManager().beginTransaction()
                .add(R.id.groupPopup, GroupDialogFragment.newInstance(groupItem.getId(), editName))
                .commitAllowingStateLoss();
        // Retry until the popup has been measured so it can be placed next to the anchor
        popupContainer.post(new Runnable() {
            @Override
            public void run() {
                if (positionPopup(anchor)) {
                    popupContainer.setVisibility(View.VISIBLE);
                } else {
                    popupContainer.post(this);
                }
            }
        });

        popupContainer.setOnClickListener(v -> onPopupBackgroundClick(v));
    }

    private void showNewGroupDialog() {
        GroupPickerFragment.newInstance("").show(getFragmentManager(), "group");
    }

    /**
     * Reads the single-page setting and, only when it differs from singlePageMode, reinstalls the
     * adapter with a matching page factory and shows or hides the indicator; called from onCreate
     * and onResume so a changed setting applies on return.
     */
    private void refreshPagedMode() {
        final Boolean singlePage = AppComponents.getInstance(this).getStore().getSinglePage().get();
        if (singlePage != singlePageMode) {
            gridView.setAdapter(itemAdapter, createPageFactory(singlePage));
            pageIndicator.setVisibility(singlePage ? View.GONE : View.VISIBLE);
            singlePageMode = singlePage;
        }
    }

    /**
     * Stores the task and starts password confirmation under request code 0, passing the saved
     * app-lock password; a second call before the result arrives replaces the first task.
     */
    private void requirePassword(Runnable task) {
        pendingAction = task;
        startActivityForResult(PasswordActivity.createConfirmIntent(
                MainActivity.this, R.string.enter_password,
                AppComponents.getInstance(this)
                        .getStore().getAppLockPassword().get(),
                R.string.wrong_password), 0);
    }

    /**
     * Shows the group popup directly, or after password confirmation for a LockGroup.
     */
    private void showGroupPopupChecked(View view, GroupItem groupItem, boolean editName) {
        Runnable task = () -> showGroupPopupUnlocked(groupItem, view, editName);
        if (groupItem instanceof LockGroup) {
            requirePassword(task);
        } else {
            task.run();
        }
    }

    /**
     * Removes the popup fragment and hides its container; returns true only when a popup was open,
     * which lets onBackPressed consume the press.
     */
    public boolean hidePopup() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment popup = fragmentManager.findFragmentById(R.id.groupPopup);
        if (popup != null) {
            fragmentManager.beginTransaction().remove(popup)
                    .commitAllowingStateLoss();
            popupContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onGroupSelected(String groupId) {
        // Converts the group id to the grid's stable id and highlights that item after the current
        // UI pass.
        postHighlightIds(Collections.singleton(StableIdMapper.INSTANCE.idOf(groupId)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Password result: the pending task runs only on RESULT_OK and is cleared in every case,
        // so a cancelled prompt never runs it later.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK && pendingAction != null) {
                pendingAction.run();
            }
            pendingAction = null;
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK
                && pendingIconTarget != null && pendingIconPackage != null) {
            // Icon-pick result, taken in order from the data URI, then a ShortcutIconResource
            // extra, then an icon bitmap extra.
            String res = null;
            Uri uri = data.getData();
            Bitmap bitmap = null;
            if (uri != null) {
                res = uri.toString();
            }
            if (res == null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Object extra = bundle.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    if (extra instanceof Intent.ShortcutIconResource) {
                        res = ((Intent.ShortcutIconResource) extra).resourceName;
                    }
                    if (res == null) {
                        Object icon = bundle.get("icon");
                        if (icon instanceof Bitmap) {
                            bitmap = (Bitmap) icon;
                        }
                    }
                }
            }
            AppComponents components = AppComponents.getInstance(this);
            Task<String> task;
            if (res != null) {
                // A name is cut to the text after its last slash and before its first dot:
                // pack:drawable/clock.png becomes clock.
                int slash = res.lastIndexOf('/');
                if (slash >= 0) {
                    res = res.substring(slash + 1);
                }
                int dot = res.indexOf('.');
                if (dot >= 0) {
                    res = res.substring(0, dot);
                }
                task = Task.forResult(res);
            } else if (bitmap != null) {
                // A bitmap-only result is saved through the icon loader for the pending pack; the
                // task yields the stored name.
                task = components.getIconLoader().saveBitmap(pendingIconPackage, bitmap);
            } else {
                // No usable icon in the result, so nothing is stored.
                return;
            }
            // onIconPicked runs on the UI thread whether the name was known at once or came from
            // the save.
            task.continueWith(result -> onIconPicked(components, result), Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Back never reaches super, so it does not leave the launcher; it closes an open popup first,
     * else clears and closes an open search box via its clear button.
     */
    @Override
    public void onBackPressed() {
        if (hidePopup()) {
            return;
        }
        if (searchBox.getVisibility() == View.VISIBLE) {
            clearButton.performClick();
        }
    }

    /**
     * The search button swaps the button bar for the search box and focuses it; more and sort open
     * menus; any other id is ignored.
     */
    @Override
    public void onClick(final View v) {
        LauncherModel model = getModel();
        int id = v.getId();
        if (id == R.id.search) {
            searchBox.setVisibility(View.VISIBLE);
            buttonsBox.setVisibility(View.GONE);
            searchText.requestFocus();
        } else {
            final List<TitledRunnable> actions;
            if (id == R.id.more) {
                actions = Lists.newArrayList(new TitledRunnable(getString(R.string.new_group)) {
                    @Override
                    public void run() {
                        showNewGroupDialog();
                    }
                }, new TitledRunnable(getString(R.string.about)) {
                    @Override
                    public void run() {
                        openSettings();
                    }
                });
                // The show/hide-hidden toggle is offered, first in the list, only when some app is
                // hidden.
                if (model.hasHiddenApps()) {
                    final boolean showHidden = model.isShowHidden();
                    actions.add(0, new TitledRunnable(getString(showHidden ?
                            R.string.hide_hidden : R.string.show_hidden)) {
                        @Override
                        public void run() {
                            model.setShowHidden(!showHidden);
                        }
                    });
                }
            } else if (id == R.id.sort) {
                // One option per SortType in declaration order; Lists.transform builds each option
                // lazily as the menu reads it.
                actions = Lists.transform(Arrays.asList(SortType.values()),
                        sortType -> createSortOption(model, sortType));
            } else {
                return;
            }

            AppUtils.showMenu(this, actions);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        gridView = findViewById(R.id.list);
        pageIndicator = findViewById(R.id.pageIndicator);
        sortLabel = findViewById(R.id.sort);
        View searchButton = findViewById(R.id.search);
        View moreButton = findViewById(R.id.more);
        searchBox = findViewById(R.id.searchBox);
        buttonsBox = findViewById(R.id.buttonsBox);
        dockView = findViewById(R.id.dock);
        searchText = findViewById(R.id.searchText);
        clearButton = findViewById(R.id.clear);
        popupContainer = findViewById(R.id.groupPopupContainer);
        popupView = findViewById(R.id.groupPopup);
        emptySwitcher = findViewById(R.id.emptyContainer);
        searchGooglePlayView = findViewById(R.id.searchGooglePlay);

        // The search model must exist before the adapter that reads it, and both before
        // refreshPagedMode installs that adapter.
        itemModel = new ItemSearchModel();
        itemAdapter = new ItemAdapter(itemModel);

        gridView.setIndicator(pageIndicator);
        refreshPagedMode();

        final LauncherModel model = getModel();
        gridView.setOnItemClickListener((parent, view, position, id) ->
                onGridItemClick(model, parent, view, position, id));
        gridView.setOnItemLongClickListener((parent, view, position, id) ->
                onGridItemLongClick(parent, view, position, id));

        // The sort label starts with the current sort type's title; SortOptionAction updates it
        // when the sort changes.
        String title = getString(model.getSortType().titleRes);
        sortLabel.setText(title);
        searchButton.setOnClickListener(this);
        sortLabel.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // The dock axis follows orientation, matching the axis dockIndexAt and layoutDock measure
        // along.
        dockView.setOrientation(isLandscape() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        dockView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onDockLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        refreshDock();

        // Typing filters the grid; a non-empty query switches the empty view to its second child,
        // a link that searches Google Play apps for that query. Clearing resets the query to null
        // and brings the buttons back.
        new SearchField(searchText, clearButton, true) {
            private void openGooglePlay(String query, View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/search").buildUpon()
                        .appendQueryParameter("q", query)
                        .appendQueryParameter("c", "apps")
                        .build());
                startActivity(intent);
            }

            @Override
            protected void onQueryChanged(String text) {
                itemModel.setQuery(text);
                if (!TextUtils.isEmpty(text)) {
                    if (emptySwitcher.getDisplayedChild() != 1) {
                        emptySwitcher.setDisplayedChild(1);
                    }
                    searchGooglePlayView.setText(getString(R.string.search_google_play, text));
                    searchGooglePlayView.setOnClickListener(v -> openGooglePlay(text, v));
                }
            }

            @Override
            protected void onClear() {
                itemModel.setQuery(null);
                searchBox.setVisibility(View.GONE);
                buttonsBox.setVisibility(View.VISIBLE);
            }
        };
        gridView.setEmptyView(emptySwitcher);

        // Registered here and removed in onDestroy; these deliver onModelChange and
        // onItemListChange.
        model.addObserver(this);
        itemModel.getObservers().register(this);

        AppComponents components = AppComponents.getInstance(this);
        itemVersion = components.getIconLoader().getVersion();
        handleThemePackage(getIntent());

        // After recreation, a restored group popup fragment is removed.
        if (savedInstanceState != null) {
            hidePopup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getModel().removeObserver(this);
        itemModel.getObservers().unregister(this);
    }

    /**
     * Each list change posted by the search model redraws the grid.
     */
    @Subscribe
    public void onItemListChange(ItemSearchModel model) {
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * A ViewItems change reloads the search list and the dock; a ViewDockItems change alone
     * refreshes only the dock.
     */
    @Subscribe
    public void onModelChange(Set<LauncherModel.ModelChange> changes) {
        boolean viewItems = changes.contains(LauncherModel.ModelChange.ViewItems),
                dock = viewItems || changes.contains(LauncherModel.ModelChange.ViewDockItems);
        if (viewItems) {
            itemModel.reload();
        }
        if (dock) {
            refreshDock();
        }
    }

    /**
     * A theme package can also arrive on an intent delivered to the running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleThemePackage(intent);
    }

    /**
     * Stops the bedtime refresh loop and makes autoHideTask stop rescheduling.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        gridView.removeCallbacks(refreshTask);
    }

    /**
     * Starts the one-second bedtime refresh only when restriction is enabled, then applies a
     * changed page setting and redraws icons if the loader's version moved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AppComponents components = AppComponents.getInstance(this);
        if (components.getStore().getRestrictionEnabled().get()) {
            gridView.postDelayed(refreshTask, 1000);
        }
        refreshPagedMode();
        refreshItems(components.getIconLoader(), false);
    }

    /**
     * Read by autoHideTask to stop rescheduling once paused.
     */
    private boolean resumed = false;

    /**
     * Re-posts itself every 5000 ms while resumed; resetAutoHide restarts the wait after each grid
     * launch.
     */
    private final Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                gridView.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Removing first keeps these calls from stacking pending autoHideTask posts.
     */
    public void resetAutoHide() {
        gridView.removeCallbacks(autoHideTask);
        gridView.postDelayed(autoHideTask, 5000);
    }

    /**
     * Calls updateBedtime every 1000 ms; it re-posts unconditionally, so onPause's removeCallbacks
     * is what ends the loop.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            getModel().updateBedtime();
            gridView.postDelayed(this, 1000);
        }
    };

    /**
     * Search list over the model's items: filter returns the first non-empty result among prefix
     * matches on top-level items, prefix matches on apps inside groups, substring matches on
     * top-level items, then substring matches inside groups. Example: with Maps and Gmail, query
     * ma returns only Maps; query ail has no prefix match and returns Gmail.
     */
    private class ItemSearchModel extends AsyncFilterList<Checkable> {

        /**
         * Only the label is lowercased here; filter lowercases the query once beforehand.
         */
        private static boolean startsWithQuery(String query, String label) {
            return label.toLowerCase().startsWith(query);
        }

        private static boolean containsQuery(String query, String label) {
            return label.toLowerCase().contains(query);
        }

        @Override
        protected List<Checkable> loadItems() {
            return getModel().getItems();
        }

        @Override
        protected List<Checkable> filter(List<Checkable> items, String query) {
            String lowerQuery = query.toLowerCase();
            List<Predicate<String>> predicates = Arrays.asList(
                    label -> startsWithQuery(lowerQuery, label),
                    label -> containsQuery(lowerQuery, label));
            List<Checkable> ret = new ArrayList<>();
            // Try the stricter match first; within each, top-level items win over apps inside groups
            for (Predicate<String> predicate : predicates) {
                for (Checkable item : items) {
                    if (predicate.apply(item.getLabel())) {
                        ret.add(item);
                    }
                }
                if (!ret.isEmpty()) {
                    return ret;
                }
                for (Checkable item : items) {
                    // Apps in a LockGroup are never searched, and matching group apps are wrapped
                    // as AppItem entries so a grid click launches them.
                    if (item instanceof GroupItem && !(item instanceof LockGroup)) {
                        for (AppInfo app : ((GroupItem) item).getApps()) {
                            if (predicate.apply(app.getLabel())) {
                                ret.add(new AppItem(app, true));
                            }
                        }
                    }
                }
                if (!ret.isEmpty()) {
                    return ret;
                }
            }
            // Empty when neither test matched anything.
            return ret;
        }
    }
}
