/*
 * Static view helpers for the launcher: an app-info menu action, a group badge built from its
 * members' badges, and loading a component's icon into an ImageView. Icon loading keeps per-view
 * state in a tag, namely the component, the icon cache version and a cancellation source. A repeat
 * request for the same component and version is skipped, and a new request cancels the one in
 * flight. Results are applied on the UI thread and fall back to the system default icon.
 */
package com.quadero.tinylauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import app.launcher.AppInfo;
import app.launcher.LauncherModel;
import app.ui.AppComponents;
import app.widget.AppUtils;
import app.widget.TitledRunnable;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;

import com.google.common.base.Objects;

import logging.Logger;

import java.text.NumberFormat;
import java.text.ParseException;

public class LauncherViewUtils {

    /**
     * Attached to each ImageView as a tag and replaced field by field on every new load; version 0
     * never equals IconLoader's version, which starts at 1.
     */
    static class IconLoadingInfo {
        ComponentName component;
        int version;
        CancellationTokenSource loadCancellation = new CancellationTokenSource();
    }

    static TitledRunnable createAppInfoAction(final Context context, final AppInfo app) {
        return new TitledRunnable(
                context.getString(R.string.app_info)) {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The application-details settings screen identifies the app by a package: URI.
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                AppUtils.startActivitySafely(context, intent);
            }
        };
    }

    /**
     * Badges that parse as numbers are summed, and the formatted sum is returned when it is
     * positive. Otherwise the last non-numeric badge is returned, or null if none exists.
     * Example: badges "2", "3" and "Games" give "5".
     */
    public static String getGroupBadge(
            Context context, Iterable<ComponentName> components) {
        LauncherModel model = AppComponents.getInstance(context).getApps();
        // Uses the default locale's format for both parsing and output, so separators follow the
        // device locale.
        NumberFormat format = NumberFormat.getInstance();
        String textBadge = null;
        int sum = 0;
        for (ComponentName component : components) {
            String badge = model.getBadge(component);
            if (TextUtils.isEmpty(badge)) {
                continue;
            }
            boolean isNumber = false;
            try {
                // NumberFormat.parse reads a leading number and ignores the rest, so a badge like
                // "3 apps" counts as 3.
                Number number = format.parse(badge);
                if (number != null) {
                    // intValue truncates, so a badge of 2.7 adds 2 to the sum.
                    sum += number.intValue();
                    isNumber = true;
                }
            } catch (ParseException ignored) {
            }
            if (!isNumber) {
                // Each non-numeric badge overwrites the previous one, so the last one in iteration
                // order wins.
                textBadge = badge;
            }
        }
        if (sum > 0) {
            return format.format(sum);
        }
        return textBadge;
    }

    /**
     * Fetched lazily from the first view that needs it, then shared by all views.
     */
    private static Drawable defaultIcon;

    /**
     * Runs on the UI thread. A null icon, whether the component did not resolve or the load
     * failed, shows the default activity icon, and a failure is logged.
     */
    private static Void applyIconResult(ImageView view, Task<Drawable> task) {
        Drawable icon = task.getResult();
        if (icon == null) {
            if (task.isFaulted()) {
                Logger.exception(task.getError());
            }
            if (defaultIcon == null) {
                defaultIcon = view.getContext().getPackageManager()
                        .getDefaultActivityIcon();
            }
            icon = defaultIcon;
        }

        Drawable.ConstantState constantState = icon.getConstantState();
        // A new drawable from the constant state gives this view its own instance, so bounds set
        // on it do not disturb other views showing the same cached icon.
        view.setImageDrawable(constantState != null ? constantState.newDrawable() : icon);
        return null;
    }

    public static void loadIcon(final ImageView view, ComponentName component) {
        Object imageLoadingInfoObject = view.getTag(R.id.imageLoadingInfo);
        IconLoadingInfo imageLoadingInfo;
        if (!(imageLoadingInfoObject instanceof IconLoadingInfo)) {
            imageLoadingInfo = new IconLoadingInfo();
            view.setTag(R.id.imageLoadingInfo, imageLoadingInfo);
        } else {
            imageLoadingInfo = (IconLoadingInfo) imageLoadingInfoObject;
        }

        IconLoader iconLoader = AppComponents.getInstance(view.getContext()).getIconLoader();
        // Nothing to do when the view already shows this component for the current cache version
        if (imageLoadingInfo.version == iconLoader.getVersion() &&
                Objects.equal(imageLoadingInfo.component, component)) {
            return;
        }

        // Cancelling the earlier token keeps a late result for the old component from being
        // applied to this view.
        CancellationTokenSource loadCancellation = imageLoadingInfo.loadCancellation;
        if (loadCancellation != null) {
            loadCancellation.cancel();
        }

        imageLoadingInfo.loadCancellation = new CancellationTokenSource();
        imageLoadingInfo.component = component;
        imageLoadingInfo.version = iconLoader.getVersion();
        CancellationToken token = imageLoadingInfo.loadCancellation.getToken();
        Task<Void> task = iconLoader.getIconCache()
                .load(component, token)
                .continueWith(loaded -> applyIconResult(view, loaded), Task.UI_THREAD_EXECUTOR, token);
        // While the result is not there yet, the view is cleared so it does not keep the previous
        // component's icon.
        if (!task.isCompleted()) {
            view.setImageDrawable(null);
        }
    }
}
