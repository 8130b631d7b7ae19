/*
 * Drives group features through the home screen UI: a new group from the More menu's picker,
 * adding an app through its long-press menu, the popup that opens on tapping a group tile, and the
 * group's own long-press menu. Dialogs and menus are reached through latestDialog, menu and
 * choose. Each action is followed by idle or waitUntil so that posted work and fragment changes
 * finish before assertions run. The last test checks how many app rows the popup lays out for
 * groups of five and seven.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.AppInfo;
import app.launcher.GroupItem;
import app.widget.SelectableItem;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Groups: the picker, the app menu's "add to group", the popup and the group menu. */
public class GroupsTest extends LauncherTestBase {

    /** Ticks the picker's first count entries and confirms. */
    static void pickApps(int count) {
        // Clicks list positions 0 to count - 1, each toggling one entry, then confirms; idle lets
        // the group be created before the caller looks for it.
        AlertDialog picker = latestDialog();
        ListView list = picker.findViewById(R.id.list);
        for (int i = 0; i < count; i++) {
            list.performItemClick(null, i, 0);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The first group with this label, or null when none matches.
     */
    static GroupItem group(String label) {
        for (GroupItem group : model().getGroups()) {
            if (group.getLabel().equals(label)) {
                return group;
            }
        }
        return null;
    }

    /** The first EditText in the view's tree. */
    static EditText editText(View view) {
        // A depth-first search, so the first EditText in child order wins.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ViewGroup popupRows(MainActivity activity) {
        // The container inside the popup fragment whose children are the rows of app views.
        return activity.findViewById(R.id.groupPopup).findViewById(R.id.appsContainer);
    }

    @Test
    public void newGroupFromTheMoreMenuAndAddToGroupFromTheAppMenu() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps", "Notes"));
        activity.findViewById(R.id.more).performClick();
        choose("New group");
        idle();
        AlertDialog picker = latestDialog();
        // With nothing ticked, the picker's confirm button starts disabled.
        assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        pickApps(2);
        // A group made from the picker is named "Group".
        GroupItem group = group("Group");
        assertNotNull(group);
        assertEquals(2, group.getApps().size());
        assertTrue(Arrays.asList(gridLabels(activity)).contains("Group"));

        longPress(activity, "Notes");
        choose("Add to group");
        // The submenu lists the existing groups first, then "New group".
        assertArrayEquals(new String[]{"Group", "New group"}, menu());
        choose("Group");
        assertEquals(3, group("Group").getApps().size());
    }

    @Test
    public void groupPopupListsAppsLaunchesRemovesAndRenames() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(30, "Maps"));
        List<AppInfo> apps = new ArrayList<>(model().getAllApps()).subList(0, 4);
        String id = model().createGroup(apps, "Travel");
        idle();
        // The group tile shows its first four icons in two rows.
        assertEquals(View.VISIBLE, tile(activity, "Travel").findViewById(R.id.image3).getVisibility());
        tap(activity, "Travel");
        waitUntil(() -> activity.findViewById(R.id.groupPopupContainer).getVisibility() == View.VISIBLE);
        ViewGroup rows = popupRows(activity);
        // Four apps lay out as two rows of two.
        assertEquals(2, rows.getChildCount());
        assertEquals(2, ((ViewGroup) rows.getChildAt(0)).getChildCount());

        View first = ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        first.performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        // Tapping the first view in the popup launches the group's first app.
        assertEquals(model().getGroup(id).getApps().get(0).getComponentName(), launched.getComponent());

        first.performLongClick();
        assertArrayEquals(new String[]{"Remove from group", "App info"}, menu());
        choose("App info");
        // "App info" opens a page whose data is the app's "package:" URI.
        assertEquals("package:" + model().getGroup(id).getApps().get(0).getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        first.performLongClick();
        choose("Remove from group");
        assertEquals(3, group("Travel").getApps().size());
        // Three remaining apps fit in one row.
        assertEquals(1, popupRows(activity).getChildCount());
        assertEquals(View.GONE, tile(activity, "Travel").findViewById(R.id.image3).getVisibility());

        TextView label = activity.findViewById(R.id.groupPopup).findViewById(R.id.label);
        label.performClick();
        AlertDialog rename = latestDialog();
        EditText name = editText(rename.getWindow().getDecorView());
        name.setText("");
        // An empty name disables the rename confirm button.
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Trips");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Trips", label.getText().toString());
        assertNotNull(group("Trips"));

        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.groupPopupContainer).getVisibility());
        // Back both hides the popup container and removes the popup fragment.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.groupPopup));
    }

    @Test
    public void groupMenuEditsRenamesDeletesAndHides() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(30, "Maps"));
        List<AppInfo> apps = new ArrayList<>(model().getAllApps()).subList(0, 3);
        String id = model().createGroup(apps, "Travel");
        idle();

        longPress(activity, "Travel");
        assertArrayEquals(new String[]{"Add to dock", "Edit group", "Rename group", "Delete group", "Hide"}, menu());
        choose("Edit group");
        idle();
        // The group's apps start ticked; untick one.
        ListView list = latestDialog().findViewById(R.id.list);
        int ticked = 0;
        // Walks to the first ticked entry, since the group's apps start selected.
        while (!((SelectableItem<?>) list.getItemAtPosition(ticked)).isSelected()) {
            ticked++;
        }
        list.performItemClick(null, ticked, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Unticking one of three leaves the group with two apps.
        assertEquals(2, model().getGroup(id).getApps().size());

        // Closing the popup before its rename dialog comes up keeps the dialog away.
        longPress(activity, "Travel");
        choose("Rename group");
        AlertDialog groupMenu = latestDialog();
        activity.onBackPressed();
        // Advancing the main looper by 300 ms runs any delayed work; the latest dialog still being
        // the menu shows that no rename dialog came up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(groupMenu, latestDialog());

        longPress(activity, "Travel");
        choose("Rename group");
        // The rename dialog's EditText appears only after a wait, so the test polls for it before
        // typing.
        waitUntil(() -> editText(latestDialog().getWindow().getDecorView()) != null);
        EditText name = editText(latestDialog().getWindow().getDecorView());
        name.setText("Trips");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Trips", model().getGroup(id).getLabel());
        activity.onBackPressed();
        idle();

        longPress(activity, "Trips");
        choose("Hide");
        // A hidden group leaves the grid; "Show hidden" brings it back so that it can be
        // long-pressed and deleted.
        assertFalse(Arrays.asList(gridLabels(activity)).contains("Trips"));
        activity.findViewById(R.id.more).performClick();
        choose("Show hidden");

        int before = gridLabels(activity).length;
        longPress(activity, "Trips");
        choose("Delete group");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(model().getGroup(id));
        // Deleting the two-app group removes its tile and adds its members as separate tiles:
        // before - 1 + 2.
        assertEquals(before - 1 + 2, gridLabels(activity).length);
    }

    @Test
    public void popupRowsHoldThreeAppsExceptForFour() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(60, "Maps"));
        List<AppInfo> apps = new ArrayList<>(model().getAllApps());
        model().createGroup(apps.subList(0, 5), "Five");
        model().createGroup(apps.subList(5, 12), "Seven");
        idle();
        tap(activity, "Five");
        waitUntil(() -> popupRows(activity) != null && popupRows(activity).getChildCount() > 0);
        // Five apps give rows of 3 and 2, seven give 3, 3 and 1, while four apps in the earlier
        // test give 2 and 2.
        assertRows(popupRows(activity), 3, 2);
        activity.onBackPressed();
        idle();
        tap(activity, "Seven");
        waitUntil(() -> popupRows(activity) != null && popupRows(activity).getChildCount() > 0);
        assertRows(popupRows(activity), 3, 3, 1);
    }

    /**
     * Checks the row count first, then each row's child count in order.
     */
    private static void assertRows(ViewGroup rows, int... sizes) {
        assertEquals(sizes.length, rows.getChildCount());
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], ((ViewGroup) rows.getChildAt(i)).getChildCount());
        }
    }
}
