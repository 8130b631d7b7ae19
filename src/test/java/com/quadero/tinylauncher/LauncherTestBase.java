package com.quadero.tinylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.launcher.LauncherModel;
import app.ui.AppComponents;
import app.widget.ContextProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in apps in Robolectric's package manager, waits for the model's background work, and a
 * fresh AppComponents for every test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {

    @After
    public void resetSingletons() throws Exception {
        setField(AppComponents.class, null, "instance", null);
        setField(ContextProvider.class, ContextProvider.getInstance(), "appContext", null);
    }

    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs a package with one launchable activity, packageName/.Main. */
    static ComponentName installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packageManager().installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            packageManager().addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return component;
    }

    /** The package a label's stand-in app is installed in: org.example.label, letters and digits. */
    static String packageOf(String label) {
        return "org.example." + label.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /**
     * Installs one app per label, then starts the launcher the way a device does, with the apps
     * already there: the components and stored settings left by the application's start on an
     * empty package manager are dropped, and MainActivity opens as HOME and waits for the apps.
     */
    static MainActivity startHomeWith(String... labels) throws Exception {
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0);
        // The application's own first load ends by storing firstUse.
        waitUntil(() -> config.contains("firstUse"));
        for (String label : labels) {
            installApp(packageOf(label), label);
        }
        setField(AppComponents.class, null, "instance", null);
        config.edit().clear().commit();
        MainActivity activity = startHome();
        waitUntil(() -> !model().getAllApps().isEmpty());
        idle();
        return activity;
    }

    static LauncherModel model() {
        return AppComponents.getInstance(RuntimeEnvironment.getApplication()).getApps();
    }

    /** Labels prefix0, prefix1, ... */
    static String[] numbered(String prefix, int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = prefix + i;
        }
        return labels;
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

    /** The running home screen's controller, for its lifecycle. */
    static ActivityController<MainActivity> home;

    static MainActivity startHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return home.get();
    }
}
