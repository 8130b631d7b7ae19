/*
 * Drives icons through the real screens: tiles showing shaped or default icons, an ImageView
 * reused for two apps, the icon shape picker in SettingsActivity, and icon packs applied from an
 * intent extra or from settings. The helpers here install apps with framework icons or one package
 * with many activities, read a tile's icon or its corner pixel, and answer the pack's icon picker.
 * The last test runs the edit-icon flow with the three result forms it accepts: a resource uri, a
 * shortcut icon resource and a bitmap extra.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.launcher.AppInfo;
import app.cache.ResourceCache;
import app.launcher.AppItem;
import app.ui.AppComponents;

import bolts.Task;

import icons.IconShape;
import icons.MaskedDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Icons on tiles, the icon shape setting and icon packs, from their real starts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconsTest extends LauncherTestBase {

    /**
     * Colours the test pack's drawables draw, compared against ColorDrawable icons on tiles.
     */
    private static final int YELLOW = 0xFFFDD835;
    private static final int GREEN = 0xFF43A047;

    /** Installs count apps with the label and a framework resource as icon. */
    static void installWithIcon(String label, int icon, int count) {
        for (int i = 0; i < count; i++) {
            // Each copy gets its own package, and the launcher activity's icon is set straight on
            // its ActivityInfo.
            ComponentName app = installApp("org.example." + label.toLowerCase() + "icon" + i, label);
            packageManager().addActivityIfNotPresent(app).icon = icon;
        }
    }

    static ComponentName componentOf(MainActivity activity, String label) {
        // The tile's position gives its grid item, whose app supplies the component used as the
        // icon cache key.
        return ((AppItem) grid(activity).getItemAtPosition(grid(activity).getPositionForView(tile(activity, label))))
                .getApp().getComponentName();
    }

    /** Installs count launchable activities in one package, org.example.notes. */
    static void installNotes(int count) {
        // installApp adds .Main, and the loop adds A1 to A(count-1), so count 16 gives 16 Notes
        // activities.
        installApp("org.example.notes", "Notes");
        for (int i = 1; i < count; i++) {
            addActivity(new ComponentName("org.example.notes", "org.example.notes.A" + i), launcherFilter());
        }
    }

    static Drawable iconOf(View tile) {
        return ((ImageView) tile.findViewById(R.id.icon)).getDrawable();
    }

    /** The colour a drawable leaves near its top-left corner when drawn at 100x100. */
    static int corner(Drawable drawable) {
        // A circular mask leaves (5, 5) transparent, while a square one fills it; the shape checks
        // below rely on this.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    @Test
    public void tilesGetTheirIconsShapedOrTheDefault() throws Exception {
        singlePage();
        // Sixteen copies of each label leave some after the random drop.
        installWithIcon("Star", android.R.drawable.star_big_on, 16);
        installWithIcon("Blue", android.R.color.holo_blue_dark, 16);
        MainActivity activity = startHomeWith(copies(16, "Plain"));
        // Icons load in the background; the star's icon is replaced by a masked one once it
        // arrives.
        waitUntil(() -> iconOf(tile(activity, "Star")) instanceof MaskedDrawable);
        Drawable plain = iconOf(tile(activity, "Plain"));
        // Plain apps set no icon, so they show the package manager's default activity icon.
        assertEquals(activity.getPackageManager().getDefaultActivityIcon().getClass(), plain.getClass());

        // A view asked for another app before its icon came shows only the last one's: here the
        // star still loads while the blue one comes from the cache.
        ResourceCache<ComponentName, Drawable> cache = AppComponents.getInstance(activity).getIconLoader().getIconCache();
        ComponentName star = componentOf(activity, "Star");
        ComponentName blue = componentOf(activity, "Blue");
        // Evicting first and then loading only blue makes blue's icon ready in the cache while
        // star's must load from scratch.
        cache.evictAll();
        Task<Drawable> cached = cache.load(blue, null);
        waitUntil(cached::isCompleted);
        ImageView view = new ImageView(activity);
        LauncherViewUtils.loadIcon(view, star);
        // The view is asked for star and then blue before star's load completes.
        LauncherViewUtils.loadIcon(view, blue);
        // Waiting for star's load to finish shows its late result did not overwrite blue's icon on
        // the view.
        waitUntil(() -> cache.load(star, null).isCompleted() && view.getDrawable() != null);
        idle();
        // Blue's icon is a colour resource and comes out as a ColorDrawable, while star's would be
        // masked.
        assertTrue(view.getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void iconShapeSettingRedrawsIconsAndGroupTiles() throws Exception {
        singlePage();
        installWithIcon("Star", android.R.drawable.star_big_on, 16);
        MainActivity activity = startHomeWith(copies(16, "Plain"));
        List<AppInfo> plain = new ArrayList<>();
        for (AppInfo app : model().getAllApps()) {
            if (app.getLabel().equals("Plain") && plain.size() < 2) {
                plain.add(app);
            }
        }
        // Grouping two Plain apps gives a Folder tile whose container background must follow the
        // shape too.
        model().createGroup(plain, "Folder");
        SettingsActivity settings = SettingsTest.openSettings(activity);
        SettingsTest.click(settings, "pref_key_icon_shape");
        AlertDialog picker = latestDialog();
        ViewGroup shapes = picker.findViewById(R.id.container);
        List<IconShape> all = IconShape.getShapes();
        // The picker shows one preview per shape, in getShapes order.
        assertEquals(all.size(), shapes.getChildCount());
        for (int i = 0; i < all.size(); i++) {
            Drawable[] layers = ((MaskedDrawable) ((ImageView) shapes.getChildAt(i)).getDrawable()).getLayers();
            // Only the first preview has a white background layer; the rest are light grey.
            assertEquals(i == 0 ? Color.WHITE : Color.LTGRAY, ((ColorDrawable) layers[0]).getColor());
        }

        // Clicking a preview closes the picker and stores the shape's name.
        shapes.getChildAt(all.indexOf(IconShape.Square)).performClick();
        assertFalse(picker.isShowing());
        assertEquals("Square", defaultPrefs().getString("icon_shape_name", ""));
        // After the resume, tiles are redrawn with the stored shape.
        home.pause().resume();
        // Square fills the corner, so alpha is 255 there; Circle below leaves it at 0.
        waitUntil(() -> Color.alpha(corner(iconOf(tile(activity, "Star")))) == 255);
        assertEquals(255, Color.alpha(corner(tile(activity, "Folder").findViewById(R.id.container).getBackground())));

        SettingsTest.click(settings, "pref_key_icon_shape");
        shapes = (latestDialog()).findViewById(R.id.container);
        shapes.getChildAt(all.indexOf(IconShape.Circle)).performClick();
        home.pause().resume();
        waitUntil(() -> Color.alpha(corner(iconOf(tile(activity, "Star")))) == 0);
        assertEquals(0, Color.alpha(corner(tile(activity, "Folder").findViewById(R.id.container).getBackground())));
    }

    /** The icon of the first tile of an org.example.notes activity. */
    static int notesColour(MainActivity activity) {
        Drawable icon = iconOf(tile(activity, "Notes"));
        // Anything that is not a ColorDrawable counts as 0, which never equals YELLOW or GREEN, so
        // the waits keep polling.
        return icon instanceof ColorDrawable ? ((ColorDrawable) icon).getColor() : 0;
    }

    @Test
    public void iconPacksComeFromSettingsOrTheExtraAndTakePickedIcons() throws Exception {
        singlePage();
        IconRulesTest.installIconPack("org.example.iconpack", "Pack", "iconpack.apk");
        installNotes(16);
        MainActivity activity = startHomeWith(copies(16, "Plain"));

        // A request to apply a pack asks first.
        Intent apply = new Intent(activity, MainActivity.class)
                .putExtra("com.quadero.tinylauncher.themePackage", "org.example.iconpack");
        // The pack arrives as an extra on a new intent to the running activity, which asks before
        // it applies anything.
        home.newIntent(apply);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(new String[]{"Apply icon pack Pack", "Cancel"}, menu());
        choose("Cancel");
        // Cancel leaves the pack setting empty.
        assertEquals("", defaultPrefs().getString("pref_key_icon_pack", ""));
        home.newIntent(apply);
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        choose("Apply icon pack Pack");
        assertEquals("org.example.iconpack", defaultPrefs().getString("pref_key_icon_pack", ""));
        // With the pack applied, the Notes tile takes the pack's yellow icon.
        waitUntil(() -> notesColour(activity) == YELLOW);

        // Settings list the default and the installed packs.
        SettingsActivity settings = SettingsTest.openSettings(activity);
        // The preference is enabled once the installed packs have been listed.
        waitUntil(() -> settings.findPreference("pref_key_icon_pack").isEnabled());
        assertEquals("Pack", settings.findPreference("pref_key_icon_pack").getSummary());
        SettingsTest.click(settings, "pref_key_icon_pack");
        assertArrayEquals(new String[]{"Default", "Pack"}, menu());
        choose("Default");
        assertEquals("", defaultPrefs().getString("pref_key_icon_pack", ""));
        SettingsTest.click(settings, "pref_key_icon_pack");
        choose("Pack");
        home.pause().resume();
        waitUntil(() -> notesColour(activity) == YELLOW);

        // Without a picker in the pack, editing says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        longPress(activity, "Notes");
        assertEquals("Edit icon", menu()[0]);
        choose("Edit icon");
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());

        // The picker activity needs the default category, as implicit starts do.
        addActivity(new ComponentName("org.example.iconpack", "org.example.iconpack.Picker"),
                defaultFilter("org.adw.launcher.icons.ACTION_PICK_ICON"));
        // The first result form is a resource uri that names the pack's drawable.
        pickIcon(activity, new Intent().setData(Uri.parse("android.resource://org.example.iconpack/drawable/pack_chat.png")));
        waitUntil(() -> notesColour(activity) == GREEN);

        longPress(activity, "Notes");
        assertEquals("Remove icon", menu()[0]);
        choose("Remove icon");
        // Removing the picked icon falls back to the pack's yellow one.
        waitUntil(() -> notesColour(activity) == YELLOW);

        Intent.ShortcutIconResource resource = new Intent.ShortcutIconResource();
        resource.packageName = "org.example.iconpack";
        resource.resourceName = "org.example.iconpack:drawable/pack_chat";
        // The second form names the drawable through a shortcut icon resource.
        pickIcon(activity, new Intent().putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource));
        waitUntil(() -> notesColour(activity) == GREEN);

        pickIcon(activity, new Intent().putExtra("icon", IconRulesTest.bitmap(48, 0xFF8E24AA)));
        // The picture is kept as a webp file, which may shift its colour a little.
        waitUntil(() -> Math.abs(Color.red(notesColour(activity)) - 0x8E) < 8
                && Math.abs(Color.blue(notesColour(activity)) - 0xAA) < 8);
    }

    /** Opens "edit icon" on the first Notes tile and answers the pack's picker with the result. */
    static void pickIcon(MainActivity activity, Intent result) {
        longPress(activity, "Notes");
        choose("Edit icon");
        // Other activities may have started first, so they are skipped until the picker's action
        // comes up.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (!"org.adw.launcher.icons.ACTION_PICK_ICON".equals(started.intent.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        // The launcher starts the picker with request code 1.
        assertEquals(1, started.requestCode);
        // The result is delivered as if the picker returned OK, and idle lets the launcher handle
        // it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }
}
