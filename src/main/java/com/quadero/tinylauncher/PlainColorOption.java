/*
 * Wallpaper option that fills the wallpaper with a single chosen colour. run shows a dialog
 * listing every ColorTag through ColorSwatchAdapter. onColorSelected turns the picked tag into a
 * 64×64 bitmap of that colour, installs it through WallpaperManager and closes the settings
 * activity.
 */
package com.quadero.tinylauncher;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;

import app.launcher.ColorTag;
import app.widget.AppUtils;
import app.widget.TitledRunnable;

import java.io.IOException;

class PlainColorOption extends TitledRunnable {
    /**
     * The settings activity whose resources supply the colours and which is finished after a pick;
     * owner serves as the dialog and wallpaper context.
     */
    final SettingsActivity host;
    final SettingsActivity owner;

    PlainColorOption(SettingsActivity host, String title, SettingsActivity owner) {
        super(title);
        this.host = host;
        this.owner = owner;
    }

    private void onColorSelected(ColorTag[] colors, SettingsActivity owner, DialogInterface dialog, int which) {
        // Rejects indexes outside the colour array before indexing it.
        if (which < 0 || which >= colors.length) {
            return;
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(owner);
        try {
            // A failed wallpaper write is swallowed, and the settings screen still closes
            // afterwards.
            wallpaperManager.setBitmap(
                    AppUtils.createColorBitmap(
                            64, 64, host.getResources().getColor(colors[which].colorRes)));
        } catch (IOException ignored) { }
        host.finish();
    }

    @Override
    public void run() {
        final ColorTag[] colors = ColorTag.values();
        new AlertDialog.Builder(owner)
                .setTitle(R.string.plain_color)
                .setNegativeButton(android.R.string.cancel, null)
                .setAdapter(
                        new ColorSwatchAdapter(
                                this, owner, R.layout.theme_item, colors),
                        (dialog, which) -> onColorSelected(colors, owner, dialog, which)).show();
    }
}
