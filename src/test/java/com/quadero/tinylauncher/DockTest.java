/*
 * Exercises the dock through the model and the activity's dock LinearLayout. The tests cover
 * adding items from the app menu with their toasts, tapping to launch an app or open a group
 * popup, dragging to reorder within the dock or out onto the grid, shrinking icons to fit, and the
 * groups made on first start. Drag events are built by hand and dispatched straight to the dock
 * and grid views in the order STARTED, LOCATION, DROP, ENDED, as a real drag would send them.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.launcher.AppInfo;
import app.launcher.AppItem;
import app.launcher.Checkable;
import app.launcher.GroupItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The dock: adding, tapping, dragging to reorder or out, fitting, and first-start seeding. */
public class DockTest extends LauncherTestBase {

    /**
     * Builds an event at (x, 10) that carries the dragged item as local state; only ACTION_DROP
     * events get plain-text clip data and a true final flag.
     */
    static DragEvent drag(int action, float x, Object item) {
        return DragEvent.obtain(action, x, 10, 0, 0, 0, item, null,
                action == DragEvent.ACTION_DROP ? ClipData.newPlainText("", "") : null, null, null,
                action == DragEvent.ACTION_DROP);
    }

    /**
     * Dock item ids in the model's order, which is the order the drag tests compare.
     */
    static List<String> dockIds() {
        return model().getDockItems().stream().map(Checkable::getId).collect(Collectors.toList());
    }

    @Test
    public void addsTapsAndDragsDockItems() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps", "Notes"));
        longPress(activity, "Maps");
        choose("Add to dock");
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        longPress(activity, "Maps");
        choose("Add to dock");
        // Adding the same app a second time only shows a toast; the count of 3 below confirms
        // there is no duplicate entry.
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        longPress(activity, "Notes");
        choose("Add to dock");
        List<AppInfo> apps = new ArrayList<>(model().getAllApps());
        String groupId = model().createGroup(apps.subList(0, 2), "Travel");
        idle();
        longPress(activity, "Travel");
        choose("Add to dock");
        // Maps, Notes and the Travel group make three dock entries.
        assertEquals(3, dockIds().size());

        LinearLayout dock = activity.findViewById(R.id.dock);
        dock.getChildAt(0).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(((AppItem) model().getDockItems().get(0)).getApp().getComponentName(), launched.getComponent());
        // A dock tap counts as a use: the item's launch count under its id in "app_freq" becomes
        // 1.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("app_freq", 0)
                .getLong(model().getDockItems().get(0).getId(), 0));
        // The third child is the Travel group, so tapping it opens the group popup; back closes it
        // again before the drag.
        dock.getChildAt(2).performClick();
        waitUntil(() -> activity.findViewById(R.id.groupPopupContainer).getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        idle();

        // Drag the first item past the last one: the placeholder follows, the drop stores the order.
        List<String> before = dockIds();
        Checkable first = model().getDockItems().get(0);
        assertTrue(dock.getChildAt(0).performLongClick());
        idle();
        dock.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, first));
        // One pixel inside the right edge of the last child, so the placeholder moves to the end
        // and the order [a, b, c] becomes [b, c, a].
        float end = dock.getChildAt(2).getRight() - 1;
        dock.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, end, first));
        idle();
        dock.dispatchDragEvent(drag(DragEvent.ACTION_DROP, end, first));
        dock.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, end, first));
        idle();
        assertEquals(List.of(before.get(1), before.get(2), before.get(0)), dockIds());
        // Still three children after the drop, so the placeholder does not remain as an extra
        // view.
        assertEquals(3, dock.getChildCount());

        // A drop on the grid takes the item out of the dock.
        Checkable group = model().getDockItems().get(1);
        assertTrue(group instanceof GroupItem);
        View grid = activity.findViewById(R.id.list);
        dock.getChildAt(1).performLongClick();
        idle();
        // Both views get DRAG_STARTED, but only the grid gets the drop, while the dock gets
        // DRAG_ENDED.
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 10, group));
        dock.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 10, group));
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DROP, 10, group));
        dock.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 10, group));
        idle();
        // Dropping on the grid removes only the dock entry: [Notes, Travel, Maps] becomes [Notes,
        // Maps] and the group itself still exists.
        assertEquals(List.of(before.get(1), before.get(0)), dockIds());
        assertNotNull(model().getGroup(groupId));
    }

    @Test
    public void dockIconsShrinkToFit() throws Exception {
        MainActivity activity = startHomeWith(copies(60, "Maps"));
        List<AppInfo> apps = new ArrayList<>(model().getAllApps());
        for (AppInfo app : apps.subList(0, 10)) {
            model().addToDock(new AppItem(app, true));
        }
        idle();
        LinearLayout dock = activity.findViewById(R.id.dock);
        assertEquals(10, dock.getChildCount());
        // The usable width is the dock width minus its padding; ten icons at the default size
        // exceed it, so each child gets room / 10 with integer division.
        int room = dock.getWidth() - dock.getPaddingLeft() - dock.getPaddingRight();
        int size = activity.getResources().getDimensionPixelSize(R.dimen.dock_icon_size);
        assertTrue(10 * size > room);
        for (int i = 0; i < 10; i++) {
            assertEquals(room / 10, dock.getChildAt(i).getWidth());
        }
    }

    @Test
    public void firstStartDocksSystemAppsAndGroupsGoogleApps() throws Exception {
        // Thirty com.google packages are installed before the first start.
        for (int i = 0; i < 30; i++) {
            installApp("com.google.android.app" + i, "Google " + i);
        }
        startHomeWith(copies(4, "Maps"));
        GroupItem google = model().getGroup("GOOGLE");
        assertNotNull(google);
        assertEquals("Google", google.getLabel());
        // The seeded "GOOGLE" group is labelled "Google" and holds four of those packages, not all
        // thirty.
        assertEquals(4, google.getApps().size());
        for (AppInfo app : google.getApps()) {
            assertTrue(app.getPackageName().startsWith("com.google"));
        }
    }
}
