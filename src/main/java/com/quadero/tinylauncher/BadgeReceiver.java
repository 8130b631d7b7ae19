/*
 * Turns badge broadcasts into badge text on an app icon. onReceive accepts two broadcast formats
 * and reads the target package, activity and badge from each format's own extras. It drops the
 * broadcast if either name is empty, then hands the update to the UI thread, where the app model's
 * setBadge applies it to that component. An empty badge string stands for no badge.
 */
package com.quadero.tinylauncher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ui.AppComponents;

import bolts.Task;

import logging.Logger;

import java.text.NumberFormat;

public class BadgeReceiver extends BroadcastReceiver {
    private static void updateBadge(Context context, String pack, String activity, String badge) {
        AppComponents.getInstance(context).getApps()
                .setBadge(new ComponentName(pack, activity), badge);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pack, activity;
        String badge = "";
        if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
            pack = intent.getStringExtra("badge_count_package_name");
            activity = intent.getStringExtra("badge_count_class_name");
            // A missing count reads as 0, and only a positive count becomes text, formatted for
            // the default locale: 1234 becomes "1,234" in an English locale, while 0 leaves the
            // badge empty.
            int count = intent.getIntExtra("badge_count", 0);
            if (count > 0) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                badge = numberFormat.format(count);
            }
        } else if ("com.sonyericsson.home.action.UPDATE_BADGE".equals(action)) {
            pack = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
            activity = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");
            boolean show = intent.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
            if (show) {
                badge = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE");
                // A message of "0" is treated like a hidden badge.
                if ("0".equals(badge)) {
                    badge = "";
                }
            }
        } else {
            Logger.warn("Unrecognized action %s", action);
            return;
        }

        Logger.debug("receiver(%s, %s, %s, %s)", action, pack, activity, badge);
        if (TextUtils.isEmpty(pack) || TextUtils.isEmpty(activity)) {
            Logger.warn("Empty package name / activity name, (%s/%s)", pack, activity);
            return;
        }

        // Lambdas may only capture effectively final locals, and badge is reassigned above, so it
        // is copied first.
        final String finalBadge = badge;
        Task
                .UI_THREAD_EXECUTOR
                .execute(() -> updateBadge(context, pack, activity, finalBadge));
    }
}
