/*
 * Checks how the model persists groups in shared preferences. A JSON array under "groups" in
 * "app_config" holds each group's id and name, and the "group_id" preferences map each app id to
 * the id of its group. The JSON tests go through create, rename, move, restart and delete. A
 * second test checks that AppUtils.bindGroup reuses a child view when the item in that slot has
 * the same type, and drops children beyond the list.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.AppInfo;
import app.launcher.AppItem;
import app.launcher.Checkable;
import app.widget.AppUtils;
import app.widget.ItemViewBinder;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Group storage in the model, and bindGroup's reuse of child views. */
public class GroupRulesTest extends LauncherTestBase {

    private static JSONArray storedGroups() throws Exception {
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0);
        // A missing key reads as "[]", so an empty store gives an empty array instead of a parse
        // error.
        return new JSONArray(config.getString("groups", "[]"));
    }

    /** The stored name of the group with the id, or null. */
    private static String storedName(String id) throws Exception {
        JSONArray groups = storedGroups();
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("id").equals(id)) {
                return groups.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    private static String storedGroupOf(AppInfo app) {
        // "" means the app belongs to no group.
        return RuntimeEnvironment.getApplication().getSharedPreferences("group_id", 0).getString(app.getId(), "");
    }

    @Test
    public void groupsAreStoredAsJsonAndMembershipPerApp() throws Exception {
        startHomeWith(copies(100, "Maps"));
        List<AppInfo> apps = new ArrayList<>(model().getAllApps());
        String id = model().createGroup(apps.subList(0, 3), "Travel");
        assertEquals("Travel", storedName(id));
        assertEquals(id, storedGroupOf(apps.get(0)));

        model().renameGroup(id, "Trips");
        assertEquals("Trips", storedName(id));
        assertEquals("Trips", model().getGroup(id).getLabel());

        // The members become exactly the given set; the app moved out stands alone again.
        // Twenty members, so some remain after the next load's signature check.
        model().moveToGroup(id, new HashSet<>(apps.subList(1, 21)));
        // The comparison uses sets, so only membership is checked, not member order.
        assertEquals(new HashSet<>(apps.subList(1, 21)), new HashSet<>(model().getGroup(id).getApps()));
        assertEquals("", storedGroupOf(apps.get(0)));

        // A new launcher process reads the groups back.
        restartProcess();
        // The first model() call after the restart starts loading, and waitUntil waits for the
        // group to appear.
        model();
        waitUntil(() -> model().getGroup(id) != null);
        assertEquals("Trips", model().getGroup(id).getLabel());

        model().deleteGroup(model().getGroup(id));
        // Deleting removes the stored JSON entry as well as the model's group.
        assertNull(storedName(id));
        assertNull(model().getGroup(id));
        // With the only group gone, every grid item is a plain app again.
        for (Checkable item : model().getItems()) {
            assertTrue(item instanceof AppItem);
        }
    }

    /** Binds a label's text into a TextView tile. */
    private static class LabelBinder implements ItemViewBinder<Checkable, TextView> {
        @Override
        public View createView(Context context, ViewGroup root) {
            return new TextView(context);
        }

        @Override
        public TextView createHolder(View view) {
            return (TextView) view;
        }

        @Override
        public void bind(Checkable item, TextView view) {
            view.setText(item.getLabel());
        }
    }

    @Test
    public void bindGroupReusesChildrenOfTheSameType() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.maps";
        info.activityInfo.name = "org.example.maps.Main";
        // A bare ResolveInfo with only a package and an activity name is enough to build an
        // AppItem.
        Checkable appItem = new AppItem(new AppInfo(info, "Maps", 0, 0, 0), true);
        Checkable placeholder = new app.ui2.PlaceholderItem();
        // Each item class is paired with its own LabelBinder instance.
        List<Pair<Class<?>, ItemViewBinder>> binders = Arrays.asList(
                Pair.create(AppItem.class, new LabelBinder()),
                Pair.create(app.ui2.PlaceholderItem.class, new LabelBinder()));
        LinearLayout group = new LinearLayout(RuntimeEnvironment.getApplication());
        AppUtils.bindGroup(group, Arrays.asList(appItem, placeholder), binders, null);
        View appView = group.getChildAt(0);
        View placeholderView = group.getChildAt(1);

        AppUtils.bindGroup(group, Arrays.asList(appItem, placeholder), binders, null);
        // Binding the same list again keeps the same child objects in place instead of creating
        // new views.
        assertSame(appView, group.getChildAt(0));
        assertSame(placeholderView, group.getChildAt(1));

        // Swapped types: the app's view moves to its new slot; extra children go.
        AppUtils.bindGroup(group, Arrays.asList(placeholder, appItem), binders, null);
        assertSame(appView, group.getChildAt(1));
        // A one-item list removes the second child and rebinds the label of the remaining one.
        AppUtils.bindGroup(group, Arrays.asList(appItem), binders, null);
        assertEquals(1, group.getChildCount());
        assertEquals("Maps", ((TextView) group.getChildAt(0)).getText().toString());
    }
}
