/*
 * Exposes the launcher's user settings, stored in the default shared preferences, as preference
 * handles, a string map and a string list. They cover icon look, single-page layout, app lock and
 * the bedtime restriction. Bedtime and wake-up are stored as minutes since midnight; callers turn
 * them into TimeOfDay values to compare times.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;

import app.widget.Preferences;

import icons.IconShape;

import com.google.common.base.Supplier;

public class LauncherPrefs {

    private final Preferences.Preference<String> iconShape;
    private final Preferences.Preference<String> iconPack;
    private final Map<String, String> extraIcons;
    private final Preferences.Preference<Boolean> singlePage;
    private final Preferences.Preference<Boolean> appLock;
    private final Preferences.Preference<String> appLockPassword;
    private final Preferences.Preference<Boolean> restrictionEnabled;
    private final List<String> restrictedApps;
    private final Preferences.Preference<Integer> bedtime;
    private final Preferences.Preference<Integer> wakeUp;

    public LauncherPrefs(final Supplier<Context> contextProvider) {
        // The anonymous subclass fetches the default shared preferences from the supplier on each
        // call rather than capturing a Context here.
        Preferences prefs = new Preferences() {
            @Override
            public SharedPreferences getSharedPreferences() {
                return PreferenceManager.getDefaultSharedPreferences(
                        contextProvider.get());
            }
        };
        iconShape = prefs.getPreference("icon_shape_name", IconShape.getDefault().name(), String.class);
        iconPack = prefs.getPreference("pref_key_icon_pack", "", String.class);
        extraIcons = prefs.getStringMap("pref_key_extra_icons");
        singlePage = prefs.getPreference("pref_key_single_page", false, Boolean.class);
        appLock = prefs.getPreference("pref_key_enable_app_lock", false, Boolean.class);
        appLockPassword = prefs.getPreference("pref_key_app_lock_password", "", String.class);
        restrictionEnabled = prefs.getPreference("pref_key_enable_app_restriction", false, Boolean.class);
        restrictedApps = prefs.getStringList("pref_key_restricted_apps");
        // Defaults are in minutes since midnight: 22:00 is 1320 and 07:00 is 420.
        bedtime = prefs.getPreference("pref_key_bedtime", TimeOfDay.of(22, 0).toMinutes(), Integer.class);
        wakeUp = prefs.getPreference("pref_key_wake_up", TimeOfDay.of(7, 0).toMinutes(), Integer.class);
    }

    public Preferences.Preference<String> getAppLockPassword() {
        return appLockPassword;
    }

    public Preferences.Preference<Integer> getBedtime() {
        return bedtime;
    }

    public Preferences.Preference<Boolean> getAppLockEnabled() {
        return appLock;
    }

    public Preferences.Preference<Boolean> getRestrictionEnabled() {
        return restrictionEnabled;
    }

    public Map<String, String> getExtraIcons() {
        return extraIcons;
    }

    public Preferences.Preference<String> getIconPack() {
        return iconPack;
    }

    public Preferences.Preference<String> getIconShape() {
        return iconShape;
    }

    public List<String> getRestrictedApps() {
        return restrictedApps;
    }

    public Preferences.Preference<Boolean> getSinglePage() {
        return singlePage;
    }

    public Preferences.Preference<Integer> getWakeUp() {
        return wakeUp;
    }

    /**
     * An hour and minute within a day. The constructor does no range checks.
     */
    public static class TimeOfDay implements Comparable<TimeOfDay>{

        public final int hour;
        public final int minute;

        public TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public static TimeOfDay of(int hour, int minute) {
            return new TimeOfDay(hour, minute);
        }

        /**
         * Splits minutes since midnight into hour and minute. For example, 1320 gives 22:00 and
         * 425 gives 7:05.
         */
        public static TimeOfDay ofMinutes(int minutes) {
            return of(minutes / 60, minutes % 60);
        }

        /**
         * Orders by hour, then by minute. Within the same hour the minute difference is returned,
         * so 7:05 compared with 7:20 gives -15; only the sign carries meaning.
         */
        @Override
        public int compareTo(TimeOfDay other) {
            if (hour < other.hour) {
                return -1;
            }
            if (hour > other.hour) {
                return 1;
            }
            return minute - other.minute;
        }

        /**
         * Inverse of ofMinutes for minutes from 0 to 59. For example, 7:05 gives 425.
         */
        public int toMinutes() {
            return hour * 60 + minute;
        }
    }
}
