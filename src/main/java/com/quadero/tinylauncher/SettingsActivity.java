/*
 * Preference screen for the launcher's settings. onCreate inflates the preferences and attaches a
 * handler to each: wallpaper and plain colour, feedback and share, app lock and its password, app
 * restriction, bedtime and wake-up times, icon shape, icon pack and the default-launcher shortcut.
 * Setting or changing the lock password runs as a chain of PasswordActivity screens keyed by
 * RequestId and continued in onActivityResult. Icon packs load on a background task and only then
 * enable their preference, and restriction edits come back through onRestrictionChanged.
 */
package com.quadero.tinylauncher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TimePicker;

import bolts.Task;

import app.ui.AppComponents;

import app.launcher.LauncherPrefs;

import app.widget.AppUtils;
import app.widget.Preferences;

import icons.IconShape;
import icons.MaskedDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.google.common.collect.Lists;

public class SettingsActivity extends PreferenceActivity
        implements AllowListFragment.RestrictionChangedListener {
    /**
     * Shared components, set in onCreate before any handler can run; every store, app-model and
     * icon-loader access here goes through it.
     */
    private AppComponents appContainer;

    /**
     * Kept so that a cancelled password setup can switch the lock back off.
     */
    private TwoStatePreference appLockPreference;
    private Preference restrictedAppsPreference;
    /**
     * Enabled and given a click listener only after icon packs load and at least one is found.
     */
    private Preference iconPackPreference;

    /**
     * Lists the default pack first and the loaded packs after it in their sorted order, so dialog
     * index 0 is always the default; the picked index goes to onIconPackSelected. Returning true
     * marks the click as handled.
     */
    private boolean showIconPackDialog(
            IconPackManager packManager, List<IconPackManager.IconPack> list, LauncherPrefs launcherPrefs,
            Preference preference) {

        ArrayList<IconPackManager.IconPack> items =
                Lists.newArrayList(new IconPackManager.IconPack[]{packManager.defaultPack()});
        items.addAll(list);
        new AlertDialog.Builder(this)
                .setAdapter(
                        new ArrayAdapter<>(
                                this, android.R.layout.simple_dropdown_item_1line, items),
                        (dialog, which) -> {
                            onIconPackSelected(items, launcherPrefs, packManager, dialog, which);
                        })
                .show();
        return true;
    }

    /**
     * Continuation run on the UI thread after loadIconPacks; it reads the background result and
     * wires up the icon pack preference.
     */
    private Void onIconPacksLoaded(LauncherPrefs launcherPrefs, IconPackManager packManager,
                                   Task<List<IconPackManager.IconPack>> task) {
        List<IconPackManager.IconPack> packs = task.getResult();
        // With no packs installed, the preference is left untouched and no dialog is offered.
        if (packs.size() == 0) {
            return null;
        }

        iconPackPreference.setEnabled(true);
        Preferences.Preference<String> prefIconPack = launcherPrefs.getIconPack();
        IconPackManager.IconPack activePack = null;
        // The summary shows the label of the pack whose package name matches the stored one. An
        // empty preference, or a stored name that no installed pack matches, leaves the summary as
        // it was.
        if (!TextUtils.isEmpty(prefIconPack.get())) {
            for (IconPackManager.IconPack pack : packs) {
                if (TextUtils.equals(pack.packageName, prefIconPack.get())) {
                    activePack = pack;
                    break;
                }
            }
        }
        if (activePack != null) {
            iconPackPreference.setSummary(activePack.label);
        }

        iconPackPreference.setOnPreferenceClickListener(
                (preference) -> showIconPackDialog(
                        packManager, packs, launcherPrefs, preference));
        return null;
    }

    /**
     * Tries a specific home-role settings screen first and falls back to the platform's
     * default-apps settings when that start does not succeed; the click counts as handled either
     * way.
     */
    private boolean openDefaultLauncherSettings(Preference preference) {
        Intent intent =
                new Intent()
                        .setComponent(new ComponentName(
                                "com.google.android.permissioncontroller",
                                "com.android.packageinstaller.role.ui.HomeSettingsActivity"));
        if (AppUtils.startActivitySafely(this, intent)) {
            return true;
        }
        AppUtils.startActivitySafely(
                this, new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        return true;
    }

    /**
     * Starts the text intent AppUtils builds around the app's store listing address.
     */
    private static boolean shareApp(SettingsActivity activity, Preference preference) {
        AppUtils.startActivitySafely(
                activity,
                AppUtils.buildTextIntent(
                        "https://play.google.com/store/apps/details?id=" +
                                "com.quadero.tinylauncher"));
        return true;
    }

    /**
     * Only switching the lock on asks for a password, and switching it off needs none; returning
     * true always lets the new state persist.
     */
    private boolean onAppLockToggled(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            requestPassword(true);
        }
        return true;
    }

    private boolean onChangePasswordClicked(Preference preference) {
        requestPassword(false);
        return true;
    }

    private void refreshRestrictions() {
        appContainer.getApps().refresh();
    }

    /**
     * The change listener runs before the preference stores its new value, so the model refresh is
     * posted to a later main-loop pass, after the value is saved.
     */
    private boolean onRestrictionToggled(Preference preference, Object value) {
        new Handler().post(this::refreshRestrictions);
        return true;
    }

    private boolean openRestrictedAppsPicker(Preference preference) {
        AllowListFragment.newInstance().show(getFragmentManager(), "allow_list");
        return true;
    }

    /**
     * Stores the picked hour and minute in TimeOfDay's minute form and updates the summary to
     * match.
     */
    private void onTimePicked(final Preferences.Preference pref, Preference preference,
                              TimePicker view, int hourOfDay, int minute) {
        LauncherPrefs.TimeOfDay timeOfDay = LauncherPrefs.TimeOfDay.of(hourOfDay, minute);
        pref.set(timeOfDay.toMinutes());
        preference.setSummary(formatTime(timeOfDay));
    }

    /**
     * Opens a 12-hour time picker preset to the given time; the chosen values go to onTimePicked.
     */
    private boolean showTimePicker(final Preferences.Preference pref, LauncherPrefs.TimeOfDay time,
                                   Preference preference) {
        new TimePickerDialog(this, (v, h, m) ->
                onTimePicked(pref, preference, v, h, m),
                time.hour, time.minute, false).show();
        return true;
    }

    /**
     * Chooses which password screen starts the flow. With no stored password, it opens a set-new
     * screen whatever the caller asked for; with one stored and a change requested, it first
     * checks the current password.
     */
    private void requestPassword(boolean enableAppLock) {
        LauncherPrefs launcherPrefs = appContainer.getStore();
        String password = launcherPrefs.getAppLockPassword().get();

        Intent intent;
        int reqCode;
        if (password.isEmpty()) {
            intent = PasswordActivity.createSetPasswordIntent(this, R.string.enter_password);
            reqCode = RequestId.SET_NEW_PASSWORD;
        } else if (!enableAppLock) {
            intent = PasswordActivity.createConfirmIntent(
                    this, R.string.enter_current_password, password, R.string.wrong_password);
            reqCode = RequestId.CHANGE_PASSWORD;
        } else {
            // Enabling the lock while a password already exists needs no screen, because the
            // stored password is reused.
            return;
        }
        startActivityForResult(intent, reqCode);
    }

    @Override
    public void onRestrictionChanged() {
        restrictedAppsPreference.setSummary(restrictedAppsSummary());
    }

    /**
     * Drives the password chain: CHANGE_PASSWORD success asks for a new code, SET_NEW_PASSWORD
     * success asks to confirm that exact code, and only CONFIRM_PASSWORD success stores it. For
     * example, a first-time setup of "1234" runs SET_NEW_PASSWORD, then CONFIRM_PASSWORD expecting
     * "1234", then saves it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestId.CHANGE_PASSWORD) {
                startActivityForResult(PasswordActivity.createSetPasswordIntent(
                        this, R.string.enter_password), RequestId.SET_NEW_PASSWORD);
            } else if (requestCode == RequestId.SET_NEW_PASSWORD) {
                // The new code becomes the single expected entry, so any different entry shows
                // password_doesnt_match and stays on the confirm screen.
                startActivityForResult(
                        PasswordActivity.createConfirmIntent(
                                this,
                                R.string.confirm_new_password,
                                data.getStringExtra(PasswordActivity.OUT_EXTRA_PASSWORD),
                                R.string.password_doesnt_match),
                        RequestId.CONFIRM_PASSWORD);
            } else if (requestCode == RequestId.CONFIRM_PASSWORD) {
                String password = data.getStringExtra(PasswordActivity.OUT_EXTRA_PASSWORD);
                appContainer.getStore().getAppLockPassword().set(password);
            }
        } else {
            // Any cancelled step leaves the stored password as it was. If none exists, the lock
            // switch is turned back off so it does not show as enabled without a password.
            LauncherPrefs launcherPrefs = appContainer.getStore();
            String password = launcherPrefs.getAppLockPassword().get();
            if (TextUtils.isEmpty(password)) {
                appLockPreference.setChecked(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_general);
        appContainer = AppComponents.getInstance(this);

        // Alias of this activity, captured by the click lambdas and passed to the static and
        // helper handlers.
        SettingsActivity activity = this;
        findPreference("pref_key_wallpaper").setOnPreferenceClickListener(
                preference -> showWallpaperDialog(activity, preference));

        Preference buttonSendFeedback
                = findPreference("pref_key_feedback");
        buttonSendFeedback.setOnPreferenceClickListener(
                preference -> sendFeedback(activity, preference));

        Preference buttonShareApp =
                findPreference("pref_key_share_app");
        buttonShareApp.setOnPreferenceClickListener(
                preference -> shareApp(activity, preference));

        appLockPreference = (TwoStatePreference) findPreference(
                "pref_key_enable_app_lock");
        appLockPreference.setOnPreferenceChangeListener(this::onAppLockToggled);
        findPreference("pref_key_app_lock_password")
                .setOnPreferenceClickListener(this::onChangePasswordClicked);

        findPreference("pref_key_enable_app_restriction")
                .setOnPreferenceChangeListener(this::onRestrictionToggled);
        restrictedAppsPreference = findPreference("pref_key_restricted_apps");
        restrictedAppsPreference.setSummary(restrictedAppsSummary());
        restrictedAppsPreference.setOnPreferenceClickListener(preference -> openRestrictedAppsPicker(preference));

        Preference bedtimePreference = findPreference("pref_key_bedtime");
        Preference wakeupPreference = findPreference("pref_key_wake_up");
        LauncherPrefs launcherPrefs = appContainer.getStore();
        Preferences.Preference<Integer> prefBedtime = launcherPrefs.getBedtime();
        Preferences.Preference<Integer> prefWakeup = launcherPrefs.getWakeUp();
        // Bedtime and wake-up share the same setup: each summary shows its stored time, and each
        // click opens a picker bound to its own stored value.
        for (Pair<Preference, Preferences.Preference<Integer>> pair :
                Arrays.asList(Pair.create(bedtimePreference, prefBedtime),
                        Pair.create(wakeupPreference, prefWakeup))) {
            Preference preference = pair.first;
            Preferences.Preference<Integer> value = pair.second;
            LauncherPrefs.TimeOfDay timeOfDay = LauncherPrefs.TimeOfDay.ofMinutes(value.get());
            preference.setSummary(formatTime(timeOfDay));
            preference.setOnPreferenceClickListener(
                    (p) -> showTimePicker(value, timeOfDay, p));
        }

        Preference iconShapePreference = findPreference("pref_key_icon_shape");
        // The shape picker is usable only on API level O (26) and later.
        iconShapePreference.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        iconShapePreference.setOnPreferenceClickListener(preference ->
                showIconShapePicker(activity, launcherPrefs, preference));

        iconPackPreference = findPreference("pref_key_icon_pack");
        IconPackManager packManager = appContainer.getIconLoader().getIconPacks();
        // Pack discovery runs off the main thread, and the continuation switches back to the UI
        // thread because it touches preferences.
        Task
                .callInBackground(() -> loadIconPacks(packManager))
                .continueWith((task) -> onIconPacksLoaded(launcherPrefs, packManager, task),
                        Task.UI_THREAD_EXECUTOR);

        findPreference("pref_key_default_launcher")
                .setOnPreferenceClickListener(preference -> openDefaultLauncherSettings(preference));
    }

    /**
     * Builds the localized plural summary from the restricted list's size, passing the count both
     * to pick the plural form and to fill the text; for example, 3 selects the n_apps_restricted
     * form for 3.
     */
    private String restrictedAppsSummary() {
        int count = appContainer.getStore().getRestrictedApps().size();
        return getResources().getQuantityString(R.plurals.n_apps_restricted, count, count);
    }

    /**
     * The pattern prints only the hour, minute and AM/PM marker, so 13:05 prints as "01:05 PM" in
     * an English locale.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTime(LauncherPrefs.TimeOfDay timeOfDay) {
        return new SimpleDateFormat("hh:mm aa").format(
                new Date(2022, 1, 1,
                        timeOfDay.hour, timeOfDay.minute));
    }

    /**
     * Offers two wallpaper choices in one list: the system wallpaper picker and a single plain
     * colour.
     */
    private boolean showWallpaperDialog(SettingsActivity activity, Preference preference) {
        AppUtils.showItemsDialog(activity,
                new WallpaperOption(this, getString(R.string.wallpaper), activity),
                new PlainColorOption(this, getString(R.string.plain_color), activity));

        return true;
    }

    /**
     * Starts an email intent built from the support_email and feedback strings.
     */
    private boolean sendFeedback(SettingsActivity activity, Preference preference) {
        AppUtils.startActivitySafely(
                activity,
                AppUtils.buildEmailIntent(
                        getString(R.string.support_email), getString(R.string.feedback)
                )
        );
        return true;
    }

    /**
     * The shape is stored by name, and the icon loader is invalidated so icons redraw with it.
     */
    private void onShapeSelected(Preferences.Preference<String> pref, IconShape shape,
                                 AlertDialog dialog, View view) {
        pref.set(shape.name());
        dialog.dismiss();
        appContainer.getIconLoader().invalidate();
    }

    /**
     * Shows the dialog first, then fills its container with one masked swatch per shape, drawing
     * the current shape white and the others light grey. Each swatch click saves that shape and
     * dismisses this dialog.
     */
    private boolean showIconShapePicker(
            SettingsActivity activity, LauncherPrefs launcherPrefs, Preference preference) {

        LayoutInflater inflater = LayoutInflater.from(activity);

        View iconContainer = inflater.inflate(R.layout.part_shape_picker_container, null);
        ViewGroup iconRows = iconContainer.findViewById(R.id.container);
        AlertDialog prompt = new AlertDialog.Builder(activity)
                .setTitle(R.string.icon_shape)
                .setView(iconContainer)
                .show();

        Preferences.Preference<String> pref = launcherPrefs.getIconShape();
        for (IconShape shape : IconShape.getShapes()) {
            // A stored name that matches no shape leaves every swatch grey.
            boolean isSelected = shape.name().equals(pref.get());
            ImageView icon = (ImageView) inflater.inflate(R.layout.item_shape, iconRows, false);
            icon.setImageDrawable(
                    new MaskedDrawable(
                            new Drawable[]{
                                    new ColorDrawable(isSelected ? Color.WHITE : Color.LTGRAY)},
                            new float[]{ 1.0f },
                            shape));
            icon.setOnClickListener(v -> onShapeSelected(pref, shape, prompt, v));
            iconRows.addView(icon);
        }

        return true;
    }

    /**
     * Runs on a background thread; the packs from loadPacks(true) are copied into a list and
     * sorted by IconPack's natural order.
     */
    private static List<IconPackManager.IconPack> loadIconPacks(IconPackManager packManager) {
        ArrayList<IconPackManager.IconPack> list =
                Lists.newArrayList(packManager.loadPacks(true).values());
        Collections.sort(list);
        return list;
    }

    private void onIconPackSelected(ArrayList<IconPackManager.IconPack> list,
                                    LauncherPrefs launcherPrefs, IconPackManager packManager,
                                    DialogInterface dialog, int which) {
        // Ignores indexes outside the list before indexing it.
        if (which < 0 || which >= list.size()) {
            return;
        }

        IconPackManager.IconPack pack = list.get(which);
        // Saves the pack's package name, the same key onIconPacksLoaded matches against, and shows
        // its label right away.
        launcherPrefs.getIconPack().set(pack.packageName);
        iconPackPreference.setSummary(pack.label);
        // The other packs are deactivated before the icons reload with the chosen one.
        packManager.deactivateOthers(pack.packageName);
        appContainer.getIconLoader().invalidate();
    }

    /**
     * Request codes for the password chain; they only need to be distinct so that onActivityResult
     * can tell the steps apart.
     */
    private static class RequestId {
        static final int CHANGE_PASSWORD = 1;
        static final int SET_NEW_PASSWORD = 0;
        static final int CONFIRM_PASSWORD = 2;
    }

}
