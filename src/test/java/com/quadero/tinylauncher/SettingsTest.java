/*
 * Drives the settings and password screens through the clicks and result hand-offs a user would
 * cause. It covers the app-lock password, locking an app and opening or deleting the lock group,
 * the bedtime restriction, the wallpaper choice, the feedback, share and default-launcher intents,
 * and the PasswordActivity modes on their own. Robolectric records activities started for a result
 * but does not run them. typePassword therefore builds the password screen from the recorded
 * intent, and retype feeds a finished screen's result back to the caller, with lastPrompt linking
 * the two. The bedtime tests set times just around the real clock, read through stableMinuteOfDay.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.AppInfo;
import app.launcher.Checkable;
import app.launcher.ColorTag;
import app.launcher.LauncherPrefs;
import app.launcher.LockGroup;
import app.widget.SelectableItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/** App lock, bedtime restriction, wallpaper and the other settings, from their real starts. */
public class SettingsTest extends LauncherTestBase {

    /**
     * Settings is reached through the home screen's "more" menu. It is built from the recorded
     * intent so that it sees the same extras the app sent.
     */
    static SettingsActivity openSettings(MainActivity activity) {
        activity.findViewById(R.id.more).performClick();
        choose("Settings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static void click(SettingsActivity settings, String key) {
        // Idling after the click lets callers check the click's effects straight away.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        idle();
    }

    /**
     * Opens the password screen the caller started for a result, types each entry, and hands
     * its result back to the caller once it finishes.
     */
    static PasswordActivity typePassword(Activity caller, String... entries) {
        ShadowActivity.IntentForResult started;
        // Other activities the caller started for a result are skipped until a password screen
        // turns up.
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(PasswordActivity.class.getName()));
        // It is kept so that retype can deliver the result against the same request intent.
        lastPrompt = started.intent;
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, started.intent).setup().get();
        for (String entry : entries) {
            retype(caller, password, entry);
        }
        return password;
    }

    /** Types an entry into an open password screen; a finished screen's result goes to the caller. */
    static void retype(Activity caller, PasswordActivity password, String entry) {
        type(password, entry);
        // Only a finished screen has accepted the entry. A rejected entry leaves it open, so the
        // test can read its info text.
        if (password.isFinishing()) {
            shadowOf(caller).receiveResult(lastPrompt, shadowOf(password).getResultCode(),
                    shadowOf(password).getResultIntent());
            idle();
        }
    }

    /** The password screen typePassword opened last. */
    static Intent lastPrompt;

    static String storedPassword() {
        // An empty string means no password is stored.
        return defaultPrefs().getString("pref_key_app_lock_password", "");
    }

    @Test
    public void appLockSetsConfirmsAndLocksApps() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        SettingsActivity settings = openSettings(activity);
        TwoStatePreference lock = (TwoStatePreference) settings.findPreference("pref_key_enable_app_lock");

        // Cancelling the first prompt leaves the switch off.
        click(settings, "pref_key_enable_app_lock");
        ShadowActivity.IntentForResult cancelled = shadowOf(settings).getNextStartedActivityForResult();
        // A cancelled first prompt must not leave the switch on.
        shadowOf(settings).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertFalse(lock.isChecked());

        click(settings, "pref_key_enable_app_lock");
        // The switch shows as checked as soon as it is clicked, before any password is entered.
        assertTrue(lock.isChecked());
        typePassword(settings, "1234");
        // The first prompt sets the password and the second confirms it. A mismatch keeps the
        // confirm screen open with a message and an emptied field.
        PasswordActivity confirm = typePassword(settings, "1243");
        assertEquals("Passwords don't match", ((TextView) confirm.findViewById(R.id.info)).getText().toString());
        assertEquals("", ((TextView) confirm.findViewById(R.id.password)).getText().toString());
        retype(settings, confirm, "1234");
        assertEquals("1234", storedPassword());

        // Changing it asks for the current one first; only the confirmation stores the new one.
        click(settings, "pref_key_app_lock_password");
        typePassword(settings, "1234");
        typePassword(settings, "5678");
        // The new password has been entered once but is not yet stored.
        assertEquals("1234", storedPassword());
        typePassword(settings, "5678");
        assertEquals("5678", storedPassword());

        String id = model().getItems().get(0).getId();
        longPress(tileOf(activity, id));
        choose("Lock");
        // A wrong password keeps the screen open. The test then cancels it, so no lock group may
        // appear.
        PasswordActivity wrong = typePassword(activity, "0000");
        assertEquals("Wrong password", ((TextView) wrong.findViewById(R.id.info)).getText().toString());
        shadowOf(activity).receiveResult(lastPrompt, Activity.RESULT_CANCELED, null);
        assertNull(model().getGroup("lock"));
        longPress(tileOf(activity, id));
        choose("Lock");
        typePassword(activity, "5678");
        // The right password creates the "lock" group as a LockGroup holding the pressed app.
        assertTrue(model().getGroup("lock") instanceof LockGroup);
        assertEquals(id, model().getGroup("lock").getApps().get(0).getId());

        // Opening the locked group asks the password first.
        tap(activity, "Locked apps");
        // The group popup stays closed until the password is accepted.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.groupPopup));
        typePassword(activity, "5678");
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.groupPopup));
        activity.onBackPressed();
        longPress(activity, "Locked apps");
        choose("Delete group");
        // Deleting asks for the password before the confirmation dialog is shown, and only its
        // positive button removes the group.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        typePassword(activity, "5678");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(model().getGroup("lock"));
    }

    /** Waits while the clock is within two minutes of midnight or a minute's end; returns minutes. */
    static int stableMinuteOfDay() throws InterruptedException {
        while (true) {
            Calendar now = Calendar.getInstance();
            int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // Minutes from 2 to 1437 keep now - 2 and now + 2 inside 0..1439, and seconds below 50
            // leave ten seconds before the minute turns. So 00:01 (1) waits, 23:58 (1438) waits,
            // and 12:30:55 waits five seconds.
            if (minutes >= 2 && minutes <= 1437 && now.get(Calendar.SECOND) < 50) {
                return minutes;
            }
            Thread.sleep(1000);
        }
    }

    static void setTime(SettingsActivity settings, String key, int minutes) {
        click(settings, key);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes split into hour and minute: 21 * 60 + 5 = 1265 becomes 21 and 5.
        picker.updateTime(minutes / 60, minutes % 60);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<String> itemIds() {
        return model().getItems().stream().map(Checkable::getId).collect(Collectors.toList());
    }

    @Test
    public void bedtimeRestrictionTakesTheChosenAppsOffAtNight() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(30, "Maps"));
        List<String> ids = itemIds();
        // Restricted apps are stored as newline-separated ids, starting with only the first app.
        defaultPrefs().edit().putString("pref_key_restricted_apps", ids.get(0)).commit();
        // The second app is docked, to check that a restricted app also leaves the dock.
        model().addToDock(model().getItems().get(1));
        SettingsActivity settings = openSettings(activity);
        assertEquals("1 app restricted", settings.findPreference("pref_key_restricted_apps").getSummary());

        // The picker starts with the stored app ticked; its choice replaces the list.
        click(settings, "pref_key_restricted_apps");
        ListView list = latestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            String id = ((SelectableItem<?>) list.getItemAtPosition(i)).getId();
            // Clicks toggle the ticks. App 0 was stored, so it is unticked, while apps 1 and 2 are
            // ticked, leaving ids.subList(1, 3).
            if (id.equals(ids.get(0)) || id.equals(ids.get(1)) || id.equals(ids.get(2))) {
                list.performItemClick(null, i, 0);
            }
        }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 apps restricted", settings.findPreference("pref_key_restricted_apps").getSummary());
        assertEquals(new HashSet<>(ids.subList(1, 3)),
                new HashSet<>(Arrays.asList(defaultPrefs().getString("pref_key_restricted_apps", "").split("\n"))));

        setTime(settings, "pref_key_bedtime", 21 * 60 + 5);
        assertEquals(21 * 60 + 5, defaultPrefs().getInt("pref_key_bedtime", 0));
        // 1265 minutes shows in twelve-hour form as 09:05 PM.
        assertEquals("09:05 PM", settings.findPreference("pref_key_bedtime").getSummary());
        int now = stableMinuteOfDay();
        // Bedtime at now - 1 and wake-up at now - 2 make a window that wraps past midnight and
        // covers now.
        setTime(settings, "pref_key_bedtime", now - 1);
        setTime(settings, "pref_key_wake_up", now - 2);
        click(settings, "pref_key_enable_app_restriction");
        assertTrue(defaultPrefs().getBoolean("pref_key_enable_app_restriction", false));

        // The home screen checks once a second while it is resumed.
        home.pause().resume();
        waitUntil(() -> !itemIds().contains(ids.get(1)));
        assertFalse(itemIds().contains(ids.get(2)));
        // App 0 is no longer restricted, so it stays.
        assertTrue(itemIds().contains(ids.get(0)));
        // Restricting the docked app 1 empties the dock.
        assertTrue(model().getDockItems().isEmpty());

        // Bedtime at now + 2 with wake-up at now - 2 leaves now outside the window, so app 1
        // returns, to the dock as well.
        setTime(settings, "pref_key_bedtime", now + 2);
        waitUntil(() -> itemIds().contains(ids.get(1)));
        assertEquals(1, model().getDockItems().size());
    }

    /**
     * The device's wallpaper manager: Robolectric's own shadow of it does not load on SDK 35 (it
     * names a class of a later SDK), so this one takes the bitmap instead.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * It is static so the test can read the bitmap that the settings screen handed over.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = bitmap;
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperIsThePickerOrAPlainColour() throws Exception {
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        SettingsActivity settings = openSettings(activity);
        click(settings, "pref_key_wallpaper");
        assertArrayEquals(new String[]{"Wallpaper", "Plain colour"}, menu());
        choose("Plain colour");
        // The plain-colour menu offers one entry per ColorTag.
        assertEquals(ColorTag.values().length, menu().length);
        choose("Teal");
        // Native graphics mode makes the bitmap hold real pixels. A sample pixel equal to teal
        // shows that the wallpaper is filled with the chosen colour.
        assertEquals(settings.getColor(R.color.teal_50), WallpaperShadow.wallpaper.getPixel(10, 10));
        // Settings closes after either wallpaper choice.
        assertTrue(settings.isFinishing());

        settings = openSettings(activity);
        click(settings, "pref_key_wallpaper");
        choose("Wallpaper");
        // Choosing "Wallpaper" hands over to the system wallpaper picker.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackShareAndDefaultLauncherStartTheirIntents() throws Exception {
        MainActivity activity = startHomeWith(copies(16, "Maps"));
        SettingsActivity settings = openSettings(activity);
        click(settings, "pref_key_feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The feedback mail is addressed to the support address from the app's strings.
        assertArrayEquals(new String[]{settings.getString(R.string.support_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(settings, "pref_key_share_app");
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // The shared text ends with this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.quadero.tinylauncher"));

        click(settings, "pref_key_default_launcher");
        // The default-launcher entry first targets the home-role screen by class name.
        assertEquals("com.android.packageinstaller.role.ui.HomeSettingsActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Where the home settings screen is missing, the default-apps settings open instead.
        addActivity(new ComponentName("com.android.settings", "com.android.settings.DefaultApps"),
                defaultFilter(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        // With activity checking on, Robolectric resolves intents only against registered
        // activities. The home-role class is not registered, so the fallback is taken.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(settings, "pref_key_default_launcher");
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    static PasswordActivity passwordScreen(Intent intent) {
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    static void type(PasswordActivity screen, String entry) {
        ((TextView) screen.findViewById(R.id.password)).setText(entry);
    }

    @Test
    public void passwordScreenAcceptsRejectsAndExcludes() {
        // A plain activity serves only as the context for building the intents.
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        PasswordActivity confirm = passwordScreen(PasswordActivity.createConfirmIntent(
                context, R.string.enter_password, "1234", R.string.wrong_password));
        // A three-character entry does not finish the screen.
        type(confirm, "123");
        assertFalse(confirm.isFinishing());
        // A wrong four-character entry keeps the screen open and shows the wrong-password text.
        type(confirm, "1111");
        assertFalse(confirm.isFinishing());
        assertEquals("Wrong password", ((TextView) confirm.findViewById(R.id.info)).getText().toString());
        type(confirm, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("1234", shadowOf(confirm).getResultIntent().getStringExtra(PasswordActivity.OUT_EXTRA_PASSWORD));

        // In this mode "1234" is excluded: typing it keeps the screen open, while a different
        // entry finishes it.
        PasswordActivity exclude = passwordScreen(PasswordActivity.createVerifyIntent(
                context, R.string.enter_password, "1234", true, R.string.password_doesnt_match));
        type(exclude, "1234");
        assertFalse(exclude.isFinishing());
        type(exclude, "4321");
        assertTrue(exclude.isFinishing());

        // A new password takes any entry, and the caller's state comes back with it.
        ArrayList<Intent> state = new ArrayList<>(Arrays.asList(new Intent("state")));
        // The set-password mode accepts any entry and hands back the caller's state extra
        // unchanged.
        PasswordActivity any = passwordScreen(PasswordActivity.createSetPasswordIntent(context, R.string.enter_password)
                .putParcelableArrayListExtra("IN_OUT_EXTRA_STATE", state));
        type(any, "abcd");
        assertEquals("abcd", shadowOf(any).getResultIntent().getStringExtra(PasswordActivity.OUT_EXTRA_PASSWORD));
        assertEquals("state", ((Intent) shadowOf(any).getResultIntent()
                .getParcelableArrayListExtra("IN_OUT_EXTRA_STATE").get(0)).getAction());
    }

    @Test
    public void bedtimeWindowHoldsBothEdges() throws Exception {
        // 1290 minutes is 21 * 60 + 30.
        assertEquals(21, LauncherPrefs.TimeOfDay.ofMinutes(1290).hour);
        assertEquals(30, LauncherPrefs.TimeOfDay.ofMinutes(1290).minute);
        assertTrue(LauncherPrefs.TimeOfDay.of(22, 0).compareTo(LauncherPrefs.TimeOfDay.of(21, 59)) > 0);
        assertTrue(LauncherPrefs.TimeOfDay.of(7, 0).compareTo(LauncherPrefs.TimeOfDay.of(7, 1)) < 0);
        // 7:00 equals 420 minutes, so the two factories agree.
        assertEquals(0, LauncherPrefs.TimeOfDay.of(7, 0).compareTo(LauncherPrefs.TimeOfDay.ofMinutes(420)));

        startHomeWith(copies(16, "Maps"));
        // Every app is restricted, so an empty grid means now is inside the window.
        defaultPrefs().edit().putString("pref_key_restricted_apps", String.join("\n", itemIds()))
                .putBoolean("pref_key_enable_app_restriction", true).commit();
        int now = stableMinuteOfDay();
        // Bedtime equal to now counts as inside.
        assertBedtime(now, now - 2, true);
        // A wake-up one minute before now counts as outside.
        assertBedtime(now + 1, now - 1, false);
        // A wake-up equal to now still counts as inside, so both edges are inclusive.
        assertBedtime(now + 2, now, true);
        assertBedtime(now + 2, now - 1, false);
    }

    private static void assertBedtime(int bedtime, int wakeUp, boolean inside) {
        defaultPrefs().edit().putInt("pref_key_bedtime", bedtime).putInt("pref_key_wake_up", wakeUp).commit();
        // updateBedtime is called directly instead of waiting for the resumed screen's per-second
        // check.
        model().updateBedtime();
        assertEquals(inside, model().getItems().isEmpty());
    }
}
