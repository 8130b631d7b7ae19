package com.quadero.tinylauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import app.launcher.Checkable;
import app.launcher.LauncherModel;
import app.ui.AppComponents;
import app.widget.ContextProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in apps in Robolectric's package manager, the home screen started as a device starts it,
 * waits for the model's background work, taps on tiles and menus, and fresh process singletons
 * for every test's application.
 *
 * The signature check drops about half the apps at random on every load, so tests install each
 * label they rely on in several packages and work with the copies that remain.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {

    private static long installTime;

    /** The running home screen's controller, for its lifecycle. */
    static ActivityController<MainActivity> home;

    @After
    public void resetSingletons() throws Exception {
        setField(AppComponents.class, null, "instance", null);
        setField(ContextProvider.class, ContextProvider.getInstance(), "appContext", null);
    }

    /** Ends the home screen and the process singletons, as a new launcher process would. */
    void restartProcess() throws Exception {
        home.pause().stop().destroy();
        resetSingletons();
    }

    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * Waits for the application's own first load, on the empty package manager of a test's
     * start, which ends by storing firstUse.
     */
    static void awaitFirstLoad() {
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0);
        waitUntil(() -> config.contains("firstUse"));
    }

    /** Installs a package with the label and no activities, newer than the last. */
    static void installPackage(String packageName, String label) {
        awaitFirstLoad();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = ++installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packageManager().installPackage(info);
    }

    /** Adds an activity answering the filter to an installed package. */
    static ActivityInfo addActivity(ComponentName component, IntentFilter filter) {
        ActivityInfo info = packageManager().addActivityIfNotPresent(component);
        packageManager().addIntentFilterForActivity(component, filter);
        return info;
    }

    /** A filter for action with the default category, as implicit starts need. */
    static IntentFilter defaultFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** Installs a package with one launchable activity, packageName/.Main. */
    static ComponentName installApp(String packageName, String label) {
        installPackage(packageName, label);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        addActivity(component, launcherFilter());
        return component;
    }

    /** The package of the label at index in startHomeWith: org.example.label + index. */
    static String packageOf(String label, int index) {
        return "org.example." + label.toLowerCase().replaceAll("[^a-z0-9]", "") + index;
    }

    /**
     * Installs one app per label, then starts the launcher the way a device does, with the apps
     * already there: the components and stored settings left by the application's start on an
     * empty package manager are dropped, and MainActivity opens as HOME and waits for the apps.
     */
    static MainActivity startHomeWith(String... labels) throws Exception {
        awaitFirstLoad();
        for (int i = 0; i < labels.length; i++) {
            installApp(packageOf(labels[i], i), labels[i]);
        }
        setField(AppComponents.class, null, "instance", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().clear().commit();
        MainActivity activity = startHome();
        waitUntil(() -> !model().getAllApps().isEmpty());
        idle();
        return activity;
    }

    static MainActivity startHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return home.get();
    }

    static LauncherModel model() {
        return AppComponents.getInstance(RuntimeEnvironment.getApplication()).getApps();
    }

    static SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Puts every grid item on one page, so one GridView holds them all. */
    static void singlePage() {
        defaultPrefs().edit().putBoolean("pref_key_single_page", true).commit();
    }

    /** Labels prefix0, prefix1, ... */
    static String[] numbered(String prefix, int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = prefix + i;
        }
        return labels;
    }

    /** Each label count times. */
    static String[] copies(int count, String... labels) {
        String[] all = new String[labels.length * count];
        for (int i = 0; i < all.length; i++) {
            all[i] = labels[i / count];
        }
        return all;
    }

    /** Runs the main looper through the next frame, so posted work and layout passes run. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first page of the grid; with singlePage it holds every item. */
    static GridView grid(MainActivity activity) {
        return (GridView) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0);
    }

    /** The grid's item labels in order. */
    static String[] gridLabels(MainActivity activity) {
        GridView grid = grid(activity);
        String[] labels = new String[grid == null ? 0 : grid.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((Checkable) grid.getItemAtPosition(i)).getLabel();
        }
        return labels;
    }

    /** Scrolls the grid to the position and returns its tile. */
    static View tileAt(MainActivity activity, int position) {
        GridView grid = grid(activity);
        grid.setSelection(position);
        idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Scrolls the grid to the first item with the label and returns its tile. */
    static View tile(MainActivity activity, String label) {
        int position = Arrays.asList(gridLabels(activity)).indexOf(label);
        if (position < 0) {
            fail("no tile " + label + " in " + Arrays.toString(gridLabels(activity)));
        }
        return tileAt(activity, position);
    }

    /** Scrolls the grid to the item with the id and returns its tile. */
    static View tileOf(MainActivity activity, String id) {
        List<Checkable> items = model().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                return tileAt(activity, i);
            }
        }
        throw new AssertionError("no item " + id);
    }

    static void tap(MainActivity activity, String label) {
        View tile = tile(activity, label);
        GridView grid = (GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        idle();
    }

    static void longPress(MainActivity activity, String label) {
        longPress(tile(activity, label));
    }

    static void longPress(View tile) {
        GridView grid = (GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, grid.getItemIdAtPosition(position));
        idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The titles of the latest dialog's list. */
    static String[] menu() {
        ListView list = latestDialog().getListView();
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            Object item = list.getAdapter().getItem(i);
            titles[i] = item instanceof Checkable ? ((Checkable) item).getLabel() : item.toString();
        }
        return titles;
    }

    /** Picks the entry with the title in the latest dialog's list. */
    static void choose(String title) {
        int index = Arrays.asList(menu()).indexOf(title);
        if (index < 0) {
            fail("no entry " + title + " in " + Arrays.toString(menu()));
        }
        ListView list = latestDialog().getListView();
        list.performItemClick(null, index, list.getItemIdAtPosition(index));
        idle();
    }
}
