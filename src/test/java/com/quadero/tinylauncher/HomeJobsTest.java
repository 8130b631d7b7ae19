/*
 * Covers everyday home screen jobs in MainActivity: launching an app and recording its use, and
 * searching with a Google Play fallback when nothing matches. It also covers choosing the sort
 * order, hiding and showing apps, reloading the grid on package broadcasts, and opening app info.
 * Results are read from started intents, shared preferences, the model and the grid's labels.
 * waitUntil is used wherever the grid updates asynchronously.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.launcher.AppItem;
import app.launcher.SortType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Launch, search, sort, hide and show, package changes and app info, from the home screen. */
public class HomeJobsTest extends LauncherTestBase {

    private static AppItem appAt(MainActivity activity, String label) {
        View tile = tile(activity, label);
        // Maps the label's tile to its adapter position and returns the AppItem at that position.
        return (AppItem) grid(activity).getItemAtPosition(grid(activity).getPositionForView(tile));
    }

    @Test
    public void tapLaunchesTheAppAndRecordsItsUse() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        AppItem maps = appAt(activity, "Maps");
        // The time is taken before the tap, so the stored last-use time must be at or after it.
        long before = System.currentTimeMillis();
        tap(activity, "Maps");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(maps.getApp().getComponentName(), started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // "app_freq" counts launches per item id and "app_last_launcher" holds the time of the
        // last launch.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("app_freq", 0).getLong(maps.getId(), 0));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("app_last_launcher", 0)
                .getLong(maps.getId(), 0) >= before);
    }

    @Test
    public void searchFiltersOffersGooglePlayAndCloses() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps", "Gmail"));
        activity.findViewById(R.id.search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchBox).getVisibility());
        // Opening search shows the search box in place of the button row.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonsBox).getVisibility());

        EditText searchText = activity.findViewById(R.id.searchText);
        searchText.setText("gm");
        waitUntil(() -> Arrays.stream(gridLabels(activity)).allMatch("Gmail"::equals));
        // allMatch also holds on an empty grid, so this check makes sure at least one Gmail tile
        // is shown.
        assertTrue(gridLabels(activity).length > 0);

        searchText.setText("xyz");
        waitUntil(() -> gridLabels(activity).length == 0);
        TextView googlePlay = activity.findViewById(R.id.searchGooglePlay);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyContainer).getVisibility());
        // When nothing matches, the empty view offers a Google Play search quoting the typed text;
        // tapping it starts ACTION_VIEW with q=xyz.
        assertEquals("Search Google Play for \"xyz\"", googlePlay.getText().toString());
        googlePlay.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("xyz", play.getData().getQueryParameter("q"));

        // Back first empties the text, then closes the search.
        activity.onBackPressed();
        assertEquals("", searchText.getText().toString());
        // Once the text is empty, the grid shows all items again.
        waitUntil(() -> gridLabels(activity).length == model().getItems().size());
        activity.findViewById(R.id.clear).performClick();
        // The clear button then closes search and brings the button row back.
        assertEquals(View.GONE, activity.findViewById(R.id.searchBox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonsBox).getVisibility());
    }

    @Test
    public void sortMenuReordersShowsAndKeepsTheChoice() throws Exception {
        singlePage();
        // Mixed-case labels check that sorting by name ignores case.
        MainActivity activity = startHomeWith("banana", "Apple", "cherry", "Date", "elder", "Fig", "grape",
                "Hazel", "iris", "Juniper", "kiwi", "Lime", "mango", "Nut");
        TextView sortLabel = activity.findViewById(R.id.sort);
        sortLabel.performClick();
        assertArrayEquals(new String[]{"Default", "Name", "Last use", "Frequency"}, menu());
        Object apps = model().getAllApps();
        choose("Name");
        // The model replaces its app list when it re-sorts, so waiting for a different list
        // instance waits for the new order.
        waitUntil(() -> model().getAllApps() != apps);
        idle();
        assertEquals("Name", sortLabel.getText().toString());
        String[] labels = gridLabels(activity);
        String[] sorted = labels.clone();
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        // The grid's labels must already be in case-insensitive order.
        assertArrayEquals(sorted, labels);
        assertEquals(SortType.Name, model().getSortType());

        // A new launcher process starts with the stored order.
        restartProcess();
        assertEquals(SortType.Name, model().getSortType());
        // After the restart, a newly started home screen shows the stored sort name.
        assertEquals("Name", ((TextView) startHome().findViewById(R.id.sort)).getText().toString());
    }

    @Test
    public void hiddenAppsLeaveTheGridUntilShown() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        int count = gridLabels(activity).length;
        AppItem maps = appAt(activity, "Maps");
        activity.findViewById(R.id.more).performClick();
        // With nothing hidden, "Show hidden" does not appear in the More menu.
        assertFalse(Arrays.asList(menu()).contains("Show hidden"));

        longPress(activity, "Maps");
        choose("Hide");
        assertEquals(count - 1, gridLabels(activity).length);
        assertTrue(model().isHidden(maps.getId()));

        activity.findViewById(R.id.more).performClick();
        choose("Show hidden");
        assertEquals(count, gridLabels(activity).length);
        View dimmed = tileOf(activity, maps.getId());
        // Hidden apps shown through "Show hidden" are dimmed to alpha 0.4.
        assertEquals(0.4f, dimmed.getAlpha(), 0.01f);
        activity.findViewById(R.id.more).performClick();
        // While hidden apps are shown, the menu's first entry becomes "Hide hidden".
        assertEquals("Hide hidden", menu()[0]);
        choose("Hide hidden");
        assertEquals(count - 1, gridLabels(activity).length);

        activity.findViewById(R.id.more).performClick();
        choose("Show hidden");
        longPress(tileOf(activity, maps.getId()));
        choose("Show");
        assertFalse(model().hasHiddenApps());
        // "Show" un-hides the app, leaves no hidden apps and restores full alpha.
        assertEquals(1f, tileOf(activity, maps.getId()).getAlpha(), 0.01f);
    }

    @Test
    public void packageBroadcastsReloadTheGrid() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        String[] fresh = new String[16];
        for (int i = 0; i < fresh.length; i++) {
            fresh[i] = "org.example.fresh" + i;
            installApp(fresh[i], "Fresh");
        }
        // One ACTION_PACKAGE_ADDED broadcast naming the first package is followed by the grid
        // showing "Fresh" tiles.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + fresh[0])));
        waitUntil(() -> Arrays.asList(gridLabels(activity)).contains("Fresh"));

        for (String packageName : fresh) {
            packageManager().deletePackage(packageName);
        }
        // After all sixteen packages are deleted, one ACTION_PACKAGE_REMOVED broadcast is followed
        // by every "Fresh" tile leaving the grid.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + fresh[0])));
        waitUntil(() -> !Arrays.asList(gridLabels(activity)).contains("Fresh"));
    }

    @Test
    public void appMenuOpensAppInfo() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        AppItem maps = appAt(activity, "Maps");
        longPress(activity, "Maps");
        choose("App info");
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // App info opens the settings details page with the app's "package:" URI as data.
        assertEquals("package:" + maps.getApp().getPackageName(), info.getDataString());
    }
}
