/*
 * Loads launcher icons for activities into a background-filled cache, choosing each icon from the
 * selected icon pack when possible. For one component the order is: a custom image saved for the
 * pack, the pack drawable named by the component's extra icon name, the pack drawable mapped to
 * the component, and finally the app's own icon. Every result is fitted to the app icon size and
 * shape, and only icons that did not come from the pack also get a shaped background. invalidate
 * clears the cache and increments a version counter that views compare against to know they must
 * reload. saveBitmap stores custom images in the same cache folder that the loader reads them
 * from.
 */
package com.quadero.tinylauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;

import app.cache.ResourceCache;
import app.launcher.LauncherPrefs;
import app.widget.GcScheduler;

import bolts.Task;

import icons.DensityIconResolver;
import icons.DrawableUtils;
import icons.IconResolver;
import icons.IconShape;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import com.google.common.io.Closer;

import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class IconLoader {

    private final Supplier<Context> contextSupplier;
    private final IconPackManager packs;
    private final LauncherPrefs settings;
    /**
     * Picks drawable variants suited to the requested pixel size, both for icon-pack resources and
     * for the app's own resources.
     */
    private final IconResolver resolver = new DensityIconResolver();

    public IconLoader(
            Supplier<Context> contextSupplier,
            LauncherPrefs settings) {
        this.contextSupplier = contextSupplier;
        this.packs = new IconPackManager(contextSupplier);
        this.settings = settings;
    }

    /**
     * Returns null when the component does not resolve to an activity. Otherwise the Boolean is
     * true when the icon came from the pack (a saved file or a pack drawable) and false for the
     * app's own icon. NameNotFoundException comes only from the final fallback.
     */
    private Pair<Drawable, Boolean> loadActivityIcon(
            final ComponentName name, int iconSize) throws PackageManager.NameNotFoundException {
        final PackageManager pm = contextSupplier.get().getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(name);
        final ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null) {
            return null;
        }
        Drawable drawable;

        // An empty pack name skips straight to the app's own icon.
        final String packName = settings.getIconPack().get();
        if (!TextUtils.isEmpty(packName)) {
            // Uses the cached pack list; a pack that has since been uninstalled is simply not in
            // the map and falls through.
            final HashMap<String, IconPackManager.IconPack> packMap = packs.loadPacks(false);
            final IconPackManager.IconPack pack = packMap.get(packName);
            if (pack != null) {
                int resId = 0;
                // Keyed by the component's flattened short name; the value is either a file name
                // produced by saveBitmap or a drawable name inside the pack.
                String extraName = settings.getExtraIcons().get(name.flattenToShortString());
                if (extraName != null) {
                    // Matches the cache/icons/<pack>/<hex>.webp layout that saveBitmap writes.
                    File file = new File(getIconDirectory(packName), extraName + ".webp");
                    if (file.exists()) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            // An unreadable file falls back to the pack or app icon.
                            if (bitmap != null) {
                                drawable = new BitmapDrawable(null, bitmap);
                                return Pair.create(drawable, true);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // When no saved file is found, the same extra name is tried as a drawable resource
                // name in the pack.
                if (extraName != null) {
                    resId = pack.getDrawableId(extraName);
                }
                // 0 means not found, because getIdentifier returns 0 for a missing resource, so
                // the component's own pack mapping is tried next.
                if (resId == 0) {
                    resId = pack.getDrawableId(name);
                }
                if (resId != 0) {
                    try {
                        drawable = resolver.loadDrawable(
                                pack.getResources(), resId, iconSize);
                        return Pair.create(drawable, true);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            }
        }

        // Fallback to the icon resource declared for the activity, loaded from the owning app's
        // resources.
        drawable = resolver.loadDrawable(
                pm.getResourcesForApplication(
                        name.getPackageName()), info.activityInfo.getIconResource(), iconSize);
        return Pair.create(drawable, false);
    }

    private File getIconDirectory(String packName) {
        Context context = contextSupplier.get();
        return new File(context.getCacheDir(), "icons/" + packName);
    }

    /**
     * Each cached icon is weighed by DrawableUtils.estimateMemory against the 5242880 limit. The
     * last argument, the processor count plus one, is the concurrency passed to ResourceCache. The
     * loader does all its work on a Bolts background thread.
     */
    private final ResourceCache<ComponentName, Drawable> iconCache = new ResourceCache<>(
            "activity_image",
            new ResourceCache.Loader<ComponentName, Drawable>() {
                @Override
                public Task<Drawable> apply(ComponentName param) {
                    return Task.callInBackground(new Callable<Drawable>() {
                        @Override
                        public Drawable call() throws PackageManager.NameNotFoundException {
                            // Shape and size are read on each load, so a new shape setting shows
                            // up for icons loaded after invalidate has evicted the old ones.
                            IconShape iconShape = IconShape.fromNameOrDefault(settings.getIconShape().get());
                            Context context = contextSupplier.get();
                            int iconSize = context.getResources().getDimensionPixelSize(
                                    R.dimen.app_icon_size);
                            Pair<Drawable, Boolean> drawableAndFitted = loadActivityIcon(param, iconSize);
                            if (drawableAndFitted == null) {
                                // A null result reaches LauncherViewUtils.applyIconResult, which
                                // shows the system default activity icon instead.
                                return null;
                            }

                            Drawable result = drawableAndFitted.first;
                            Boolean fitted = drawableAndFitted.second;

                            // Fits the icon into a square of the icon size; when fitDrawable
                            // returns a different object, the size change is logged.
                            Drawable fittedDrawable = DrawableUtils.fitDrawable(result, iconSize, iconSize, false, iconShape);
                            if (fittedDrawable != result) {
                                Logger.debug("Icon scaled for %s, (%d, %d) => (%d, %d)",
                                        param,
                                        DrawableUtils.safeIntrinsicWidth(result),
                                        DrawableUtils.safeIntrinsicHeight(result),
                                        DrawableUtils.safeIntrinsicWidth(fittedDrawable),
                                        DrawableUtils.safeIntrinsicHeight(fittedDrawable)
                                );
                            }
                            GcScheduler.instance.scheduleGc();

                            // Pack icons are used as fitted, while app icons are drawn on a
                            // background in the chosen shape.
                            return !fitted ? DrawableUtils.withBackground(fittedDrawable, iconShape)
                                    : fittedDrawable;
                        }
                    });
                }
            },
            5242880,
            new Function<Drawable, Integer>() {
                @Override
                public Integer apply(Drawable drawable) {
                    return DrawableUtils.estimateMemory(drawable);
                }
            }, Runtime.getRuntime().availableProcessors() + 1);

    public ResourceCache<ComponentName, Drawable> getIconCache() {
        return iconCache;
    }

    public IconPackManager getIconPacks() {
        return packs;
    }

    /**
     * Starts at 1 and only ever increases, so a fresh IconLoadingInfo, whose version is 0, never
     * matches it.
     */
    private int version = 1;

    public int getVersion() {
        return version;
    }

    /**
     * Evicts before incrementing the version, so a view reloading for the new version cannot get
     * an entry cached under the old one.
     */
    public void invalidate() {
        iconCache.evictAll();
        version++;
    }

    /**
     * The file name is the hex of Arrays.hashCode over all pixels, so identical images map to the
     * same file and overwrite it. For example, a hash of -1 gives ffffffff.webp. The task's result
     * is that hex name without the extension.
     */
    public Task<String> saveBitmap(
            final String packName, final Bitmap bitmap) {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws IOException {
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                        bitmap.getWidth(), bitmap.getHeight());
                int hashCode = Arrays.hashCode(pixels);
                File iconDirectory = getIconDirectory(packName);
                // A missing directory that cannot be created makes the task fault with
                // IllegalStateException.
                if (!iconDirectory.isDirectory() && !iconDirectory.mkdirs()) {
                    throw new IllegalStateException();
                }

                String hexHashCode = Integer.toHexString(hashCode);
                Closer closer = Closer.create();
                try {
                    FileOutputStream stream = closer.register(
                            new FileOutputStream(
                                    new File(iconDirectory, hexHashCode + ".webp")));
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, stream);
                } finally {
                    // The Closer closes the stream even when compress throws.
                    closer.close();
                }
                return hexHashCode;
            }
        });
    }

}
