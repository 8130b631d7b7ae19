/*
 * Checks that badge broadcasts in two intent formats update per-component badge text in the model.
 * It also checks that the text shows on grid tiles, dock icons, group tiles and the locked-apps
 * tile, and that badges survive a process restart. The helpers send each broadcast through the
 * application context, then call idle so the receiver and view updates run before assertions. The
 * other tests check how a group's badge combines its members' badges, and where the launcher
 * icon's start-up activity forwards.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.AppInfo;
import app.launcher.AppItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Badge broadcasts on tiles, and the launcher icon's trampoline. */
public class BadgesTest extends LauncherTestBase {

    /**
     * Sends the count-style broadcast, keyed by package and class name taken from the component.
     */
    static void sendCount(ComponentName component, int count) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", component.getPackageName())
                .putExtra("badge_count_class_name", component.getClassName())
                .putExtra("badge_count", count));
        idle();
    }

    /**
     * Sends the message-style broadcast, whose four extras share one prefix; the tests below show
     * that show=false or a message of "0" clears the badge.
     */
    static void sendMessage(String packageName, String className, boolean show, String message) {
        String extra = "com.sonyericsson.home.intent.extra.badge.";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sonyericsson.home.action.UPDATE_BADGE")
                .putExtra(extra + "PACKAGE_NAME", packageName)
                .putExtra(extra + "ACTIVITY_NAME", className)
                .putExtra(extra + "SHOW_MESSAGE", show)
                .putExtra(extra + "MESSAGE", message));
        idle();
    }

    static String badgeOf(View tile) {
        TextView badge = tile.findViewById(R.id.badge);
        // A badge view that is not VISIBLE reads as "", the same as having no badge, so assertions
        // can compare plain strings.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void badgesShowOnTilesDockGroupsAndTheLock() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(20, "Maps", "Mail", "Chat"));
        // Looks up the grid position of the "Maps" label and takes the adapter item there, so the
        // dock entry and the grid tile refer to the same AppItem.
        AppItem maps = (AppItem) grid(activity).getItemAtPosition(Arrays.asList(gridLabels(activity)).indexOf("Maps"));
        model().addToDock(maps);
        List<AppInfo> group = new ArrayList<>();
        AppInfo chat = null;
        // Puts the first two "Mail" apps into the group and keeps the last "Chat" app seen for
        // locking.
        for (AppInfo app : model().getAllApps()) {
            if (app.getLabel().equals("Mail") && group.size() < 2) {
                group.add(app);
            } else if (app.getLabel().equals("Chat")) {
                chat = app;
            }
        }
        model().createGroup(group, "Inbox");
        model().lockApp(chat);
        idle();

        sendCount(maps.getApp().getComponentName(), 3);
        assertEquals("3", badgeOf(tileOf(activity, maps.getId())));
        LinearLayout dock = activity.findViewById(R.id.dock);
        assertEquals("3", badgeOf(dock.getChildAt(0)));

        sendCount(group.get(0).getComponentName(), 4);
        sendMessage(group.get(1).getComponentName().getPackageName(), group.get(1).getComponentName().getClassName(),
                true, "2");
        // The group's badge adds its members' numbers: count 4 from one member plus message "2"
        // from the other gives "6".
        assertEquals("6", badgeOf(tile(activity, "Inbox")));
        sendCount(chat.getComponentName(), 1);
        // The locked-apps tile shows only an ellipsis when a locked app has a badge, not the app's
        // count.
        assertEquals("…", badgeOf(tile(activity, "Locked apps")));

        // A count of 0 clears the badge on both the grid tile and the dock icon.
        sendCount(maps.getApp().getComponentName(), 0);
        assertEquals("", badgeOf(tileOf(activity, maps.getId())));
        assertEquals("", badgeOf(dock.getChildAt(0)));

        // Badges are kept for the next launcher process.
        restartProcess();
        assertEquals("4", model().getBadge(group.get(0).getComponentName()));
    }

    @Test
    public void bothBroadcastFormatsSetOrClearTheBadge() throws Exception {
        startHomeWith(copies(16, "Maps"));
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Main");
        sendCount(maps, 1234);
        // The count is shown with a thousands separator, so 1234 reads as "1,234"; the negative
        // count that follows clears it.
        assertEquals("1,234", model().getBadge(maps));
        sendCount(maps, -1);
        assertEquals("", model().getBadge(maps));
        sendMessage("org.example.maps", "org.example.maps.Main", true, "new");
        assertEquals("new", model().getBadge(maps));
        sendMessage("org.example.maps", "org.example.maps.Main", false, "7");
        assertEquals("", model().getBadge(maps));
        sendMessage("org.example.maps", "org.example.maps.Main", true, "7");
        // A shown message of "0" clears the badge just like show=false.
        sendMessage("org.example.maps", "org.example.maps.Main", true, "0");
        assertEquals("", model().getBadge(maps));
        // Without a package or an activity nothing changes.
        sendMessage("org.example.maps", "org.example.maps.Main", true, "5");
        // A null activity name and an empty class name are both ignored, so the earlier "5" stays.
        sendMessage("org.example.maps", null, true, "9");
        sendCount(new ComponentName("org.example.maps", ""), 9);
        assertEquals("5", model().getBadge(maps));
    }

    @Test
    public void groupLabelSumsNumbersOrKeepsText() throws Exception {
        startHomeWith(copies(16, "Maps"));
        ComponentName a = new ComponentName("a", "a.A");
        ComponentName b = new ComponentName("b", "b.B");
        ComponentName c = new ComponentName("c", "c.C");
        // With no badge set on any member, the group badge is null rather than "".
        assertNull(LauncherViewUtils.getGroupBadge(RuntimeEnvironment.getApplication(), Arrays.asList(a, b)));
        model().setBadge(a, "2");
        model().setBadge(b, "3 new");
        model().setBadge(c, "Games");
        // "2" and "3 new" add up to 5 and the text-only "Games" does not stop the sum; a group
        // whose only badge is text keeps that text.
        assertEquals("5", LauncherViewUtils.getGroupBadge(RuntimeEnvironment.getApplication(), Arrays.asList(a, b, c)));
        assertEquals("Games", LauncherViewUtils.getGroupBadge(RuntimeEnvironment.getApplication(), Arrays.asList(c)));
    }

    @Test
    public void launcherIconOpensHomeOrTheHomeChooser() {
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartUpActivity.class.getName());
        // Started from its launcher intent without the extra, the activity starts MainActivity
        // with the HOME category and finishes itself.
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, icon).setup().get();
        Intent home = shadowOf(startUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(startUp.isFinishing());

        // With "from_my_launcher" set, the next started activity is the system resolver, which
        // lists home apps to choose from, and the start-up activity still finishes.
        startUp = Robolectric.buildActivity(StartUpActivity.class, icon.putExtra("from_my_launcher", true)).setup().get();
        assertEquals("com.android.internal.app.ResolverActivity",
                shadowOf(startUp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startUp.isFinishing());
    }
}
