/*
 * Wallpaper option that closes the settings activity and opens the system's set-wallpaper chooser.
 */
package com.quadero.tinylauncher;

import android.content.Intent;

import app.widget.AppUtils;
import app.widget.TitledRunnable;

class WallpaperOption extends TitledRunnable {
    final SettingsActivity host;
    final SettingsActivity owner;

    WallpaperOption(SettingsActivity host, String title, SettingsActivity owner) {
        super(title);
        this.host = host;
        this.owner = owner;
    }

    @Override
    public void run() {
        // The host is finished before the picker starts, while owner, which is the same activity
        // in the shown callers, still serves as the launch context.
        host.finish();
        AppUtils.startActivitySafely(owner, new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
