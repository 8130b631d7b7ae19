/*
 * Tests the icon building blocks directly, without the home screen: appfilter lookups in
 * IconPackManager, TaskQueue's key merging, run limit and shared cancellation,
 * DensityIconResolver, the fitting and background rules in DrawableUtils, IconShape lookup by
 * name, MaskedDrawable drawing and the icon loader's file naming. Native graphics mode is on, so
 * the pixel reads check real rendering. The static helpers installIconPack and bitmap are reused
 * by IconsTest.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import app.cache.KeyedTask;
import app.cache.TaskQueue;
import app.ui.AppComponents;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;
import bolts.TaskCompletionSource;

import icons.DensityIconResolver;
import icons.DrawableUtils;
import icons.IconShape;
import icons.MaskedDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules icons rest on: the task queue, appfilters, densities, colours, fitting and shapes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconRulesTest extends LauncherTestBase {

    /**
     * Installs a stand-in icon pack: a package with an ADW theme activity whose Resources come
     * from the apk the build made of src/test/NAME.
     */
    static void installIconPack(String packageName, String label, String apk) {
        // The theme action filter added below is what lets IconPackManager find the package as a
        // pack.
        installPackage(packageName, label);
        addActivity(new ComponentName(packageName, packageName + ".Theme"), new IntentFilter("org.adw.launcher.THEMES"));
        // The pack's resources come from an apk in target/, so lookups by drawable name and
        // appfilter reads hit real compiled resources.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(new File("target/" + apk).getAbsolutePath());
        // The application's own display metrics and configuration are reused, so the pack's
        // resources resolve densities the same way the app does.
        Resources own = RuntimeEnvironment.getApplication().getResources();
        // Robolectric's shadow keeps this map by package name; registering the Resources here is
        // what lets later resource lookups for the pack return them.
        ShadowPackageManager.resources.put(packageName,
                new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    @Test
    public void appfilterMapsComponentsThenPackages() {
        installIconPack("org.example.iconpack", "Pack", "iconpack.apk");
        installIconPack("org.example.assetpack", "Assets", "assetpack.apk");
        IconPackManager manager = new IconPackManager(RuntimeEnvironment::getApplication);
        IconPackManager.IconPack pack = manager.loadPacks(true).get("org.example.iconpack");
        assertEquals("Pack", pack.label);
        // Reading ids by drawable name gives the values the component lookups must match, and a
        // non-zero id shows the apk's resources resolved.
        int maps = pack.getDrawableId("pack_maps");
        int notes = pack.getDrawableId("pack_notes");
        assertNotEquals(0, maps);
        assertEquals(maps, pack.getDrawableId(new ComponentName("org.example.maps0", "org.example.maps0.Main")));
        // A second drawable for a package is kept for its component; others use the package's.
        assertEquals(notes, pack.getDrawableId(new ComponentName("org.example.notes", "org.example.notes.Main")));
        // Other has no entry of its own, so it gets the package-level drawable, which here is
        // pack_maps.
        assertEquals(maps, pack.getDrawableId(new ComponentName("org.example.notes", "org.example.notes.Other")));
        assertEquals(notes, pack.getDrawableId(new ComponentName("org.example.notes", "org.example.notes.Third")));
        // An unrelated class name x.Y still gets pack_chat, so a package entry matches every
        // component of the package.
        assertEquals(pack.getDrawableId("pack_chat"), pack.getDrawableId(new ComponentName("org.example.chat", "x.Y")));
        // Zero is the answer when no drawable is found for a component.
        assertEquals(0, pack.getDrawableId(new ComponentName("org.example.broken", "org.example.broken.Main")));
        assertEquals(0, pack.getDrawableId(new ComponentName("org.example.other", "org.example.other.Main")));

        // The second pack is read through loadPacks(false) and must map the same component to its
        // own drawable.
        IconPackManager.IconPack assetPack = manager.loadPacks(false).get("org.example.assetpack");
        assertEquals(assetPack.getDrawableId("asset_maps"),
                assetPack.getDrawableId(new ComponentName("org.example.maps0", "org.example.maps0.Main")));
    }

    /** Work whose result the test sets; counts its runs and keeps the token it ran with. */
    static class Work implements KeyedTask<String> {
        /**
         * Two Work objects with equal keys are merged by the queue into one run.
         */
        final String key;
        /**
         * The test completes this source by hand to finish the run at a chosen moment.
         */
        final TaskCompletionSource<String> result = new TaskCompletionSource<>();
        /**
         * Counting runs shows whether the queue started this work or folded it into another
         * request.
         */
        int runs;
        /**
         * The token is kept so the test can check whether cancellation reached the running work.
         */
        CancellationToken token;

        Work(String key) {
            this.key = key;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public Task<String> run(CancellationToken token) {
            runs++;
            this.token = token;
            return result.getTask();
        }
    }

    @Test
    public void taskQueueMergesKeysKeepsItsLimitAndCancels() throws InterruptedException {
        // The limit of 1 means only one key runs at a time; b below waits until a finishes.
        TaskQueue<String> queue = new TaskQueue<>("test", 1);
        Work a = new Work("a");
        Work sameKey = new Work("a");
        Work b = new Work("b");
        Task<String> first = queue.enqueue(a, null);
        // Same key as a, so this joins a's run: sameKey never runs and second also gets "A".
        Task<String> second = queue.enqueue(sameKey, null);
        Task<String> waiting = queue.enqueue(b, null);
        assertEquals(1, a.runs);
        assertEquals(0, b.runs);
        a.result.setResult("A");
        assertEquals("A", first.getResult());
        assertEquals("A", second.getResult());
        assertEquals(0, sameKey.runs);
        // Finishing a frees the only slot, so b starts at once.
        assertEquals(1, b.runs);

        // One of two requests going keeps the shared run; the last one going stops it.
        CancellationTokenSource one = new CancellationTokenSource();
        CancellationTokenSource two = new CancellationTokenSource();
        Work c = new Work("c");
        // Both c requests share c's single run; each request has its own token source.
        Task<String> c1 = queue.enqueue(c, one.getToken());
        Task<String> c2 = queue.enqueue(new Work("c"), two.getToken());
        // Cancelling one request cancels only its own task, and the shared run keeps an
        // uncancelled token (checked below).
        one.cancel();
        assertTrue(c1.isCancelled());
        // b finishing lets c start, which happens after one was cancelled, yet c still runs once.
        b.result.setResult("B");
        assertEquals("B", waiting.getResult());
        assertEquals(1, c.runs);
        assertFalse(c.token.isCancellationRequested());
        Work d = new Work("d");
        // d waits, because c holds the only slot.
        Task<String> next = queue.enqueue(d, null);
        // With two cancelled, no request for c remains, so the run's token is cancelled and its
        // slot is freed.
        two.cancel();
        assertTrue(c2.isCancelled());
        assertTrue(c.token.isCancellationRequested());
        // The freed slot goes to the waiting work at once.
        assertEquals(1, d.runs);
        // c's late result arrives after every request for c is gone and no one waits on it.
        c.result.setResult("late");
        d.result.setResult("D");
        assertEquals("D", next.getResult());

        // A request for the key that comes as its answer goes out gets that answer too.
        Work e = new Work("e");
        List<Task<String>> again = new ArrayList<>();
        // The new request is made inside the completion callback, while e's answer is being
        // delivered; it must still receive "E".
        queue.enqueue(e, null).continueWith(task -> again.add(queue.enqueue(new Work("e"), null)));
        e.result.setResult("E");
        assertEquals("E", again.get(0).getResult());

        // A request that joins while the finishing load waits for the queue gets its answer too.
        TaskQueue<String> icons = new TaskQueue<>("icons", 2);
        Work sun = new Work("sun");
        Task<String> sunFirst = icons.enqueue(sun, null);
        List<Task<String>> joined = new ArrayList<>();
        // The finisher completes sun's result on its own thread, so the queue's finishing path
        // runs there.
        Thread finisher = new Thread(() -> sun.result.setResult("sun-icon"));
        Thread joiner = new Thread(() -> {
            // The joiner holds the queue's lock, so the finisher blocks as soon as its finishing
            // path needs that lock.
            synchronized (icons) {
                finisher.start();
                // The loop spins until the finisher is blocked, or has ended, so the enqueue below
                // happens exactly while the finishing load waits.
                while (finisher.isAlive() && finisher.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                joined.add(icons.enqueue(new Work("sun"), null));
            }
        });
        // Daemon threads and bounded joins keep a hang from stalling the run; the assert then
        // fails instead.
        finisher.setDaemon(true);
        joiner.setDaemon(true);
        joiner.start();
        joiner.join(5000);
        finisher.join(5000);
        assertFalse(joiner.isAlive() || finisher.isAlive());
        assertEquals("sun-icon", joined.get(0).getResult());
        assertEquals("sun-icon", sunFirst.getResult());
    }

    @Test
    public void densityResolverPicksTheDensityNearestTheSize() {
        installIconPack("org.example.iconpack", "Pack", "iconpack.apk");
        Resources res = ShadowPackageManager.resources.get("org.example.iconpack");
        int id = res.getIdentifier("density", "drawable", "org.example.iconpack");
        DensityIconResolver resolver = new DensityIconResolver();
        // Asking for 144 px must give a 144-wide bitmap from one density variant, and 48 px a
        // variant of a different colour.
        Bitmap large = ((BitmapDrawable) resolver.loadDrawable(res, id, 144)).getBitmap();
        assertEquals(144, large.getWidth());
        assertEquals(0xFF3949AB, large.getPixel(5, 5));
        Bitmap small = ((BitmapDrawable) resolver.loadDrawable(res, id, 48)).getBitmap();
        assertEquals(0xFFE53935, small.getPixel(5, 5));
    }

    /**
     * Opaque solid-colour bitmap of the given side, used as a test icon.
     */
    static Bitmap bitmap(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void fittingKeepsOneColourScalesDownAndShapesAdaptiveIcons() {
        // One colour all over is drawn as that colour.
        Drawable solid = DrawableUtils.fitDrawable(new BitmapDrawable(null, bitmap(96, 0xFF112233)), 48, 48, false,
                IconShape.Circle);
        // A bitmap of a single colour becomes a plain ColorDrawable of that colour.
        assertEquals(0xFF112233, ((ColorDrawable) solid).getColor());
        // A large picture is halved while the halves stay at least the size.
        Bitmap picture = bitmap(512, Color.RED);
        // The one blue pixel keeps the picture from counting as a single colour, so the bitmap
        // path is taken.
        picture.setPixel(0, 0, Color.BLUE);
        Drawable fitted = DrawableUtils.fitDrawable(new BitmapDrawable(null, picture), 100, 100, false, IconShape.Circle);
        // Trace: 512 halves to 256 and then 128; halving again would give 64 < 100, so 128 is
        // kept.
        assertEquals(128, ((BitmapDrawable) fitted).getBitmap().getWidth());
        Drawable adaptive = DrawableUtils.fitDrawable(new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE),
                new ColorDrawable(Color.BLACK)), 48, 48, false, IconShape.Circle);
        // The adaptive icon comes back masked, with its background and foreground as two layers.
        assertEquals(2, ((MaskedDrawable) adaptive).getLayers().length);
    }

    @Test
    public void backgroundFollowsTheIconsEdges() {
        // An opaque picture is only masked.
        Bitmap opaque = bitmap(40, Color.RED);
        // The blue pixel stops the single-colour rule, so the opaque picture itself must be kept.
        opaque.setPixel(20, 20, Color.BLUE);
        Drawable[] layers = ((MaskedDrawable) DrawableUtils.withBackground(new BitmapDrawable(null, opaque),
                IconShape.Circle)).getLayers();
        // A single layer means no background was added under the picture.
        assertEquals(1, layers.length);
        // A light one-colour glyph on a transparent edge gets black behind it, a dark one white.
        assertEquals(Color.BLACK, backgroundOf(glyph(Color.YELLOW)));
        assertEquals(Color.WHITE, backgroundOf(glyph(Color.rgb(0, 0, 80))));
        // Otherwise the commonest edge colour is the background.
        Bitmap framed = glyph(Color.GREEN);
        for (int i = 0; i < 40; i++) {
            framed.setPixel(i, 39, Color.BLUE);
            framed.setPixel(i, 38, Color.BLUE);
            framed.setPixel(39, i, Color.BLUE);
        }
        assertEquals(Color.BLUE, backgroundOf(framed));
    }

    /** A square of colour in the middle of a transparent 40px bitmap. */
    static Bitmap glyph(int color) {
        Bitmap bitmap = bitmap(40, Color.TRANSPARENT);
        for (int x = 12; x < 28; x++) {
            for (int y = 12; y < 28; y++) {
                bitmap.setPixel(x, y, color);
            }
        }
        return bitmap;
    }

    static int backgroundOf(Bitmap bitmap) {
        // With Square the result is masked, and its first layer is the chosen background
        // ColorDrawable.
        Drawable shaped = DrawableUtils.withBackground(new BitmapDrawable(null, bitmap), IconShape.Square);
        return ((ColorDrawable) ((MaskedDrawable) shaped).getLayers()[0]).getColor();
    }

    @Test
    public void shapesAreFoundByName() {
        assertEquals(IconShape.Circle, IconShape.fromNameOrDefault("Circle"));
        assertEquals(IconShape.System, IconShape.getDefault());
        assertEquals(IconShape.values().length, IconShape.getShapes().size());
        // Unknown names and null both fall back to the default shape, System.
        assertEquals(IconShape.getDefault(), IconShape.fromNameOrDefault("Star"));
        assertEquals(IconShape.getDefault(), IconShape.fromNameOrDefault(null));
    }

    @Test
    public void maskedLayersFitTheirSquareAtEverySizeAndSkipEmptyLayers() {
        // A bitmap drawn smaller once is drawn whole again at its own size.
        Bitmap halves = bitmap(96, Color.BLUE);
        // The clip limits the red fill to the left half, so the right half stays blue.
        Canvas left = new Canvas(halves);
        left.clipRect(0, 0, 48, 96);
        left.drawColor(Color.RED);
        MaskedDrawable picture = new MaskedDrawable(new Drawable[]{new BitmapDrawable(null, halves)},
                new float[]{1f}, IconShape.Square);
        // At 48 px the left half spans x 0 to 23, so (20, 24) is red.
        assertEquals(Color.RED, drawn(picture, 48, 48).getPixel(20, 24));
        // At full size the left half spans x 0 to 47, so (30, 48) is red only if the whole bitmap
        // is drawn again rather than a smaller copy.
        assertEquals(Color.RED, drawn(picture, 96, 96).getPixel(30, 48));
        // A drawn layer on wide bounds fills the centred square; an empty layer is skipped.
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Color.GREEN);
        MaskedDrawable layered = new MaskedDrawable(new Drawable[]{fill, null}, new float[]{1f, 1f},
                IconShape.Square);
        // On 120x100 bounds the centred square runs from x = 10 to 110, so x = 12 lies inside it
        // and is green.
        assertEquals(Color.GREEN, drawn(layered, 120, 100).getPixel(12, 50));
        Drawable.ConstantState state = layered.getConstantState();
        // A copy made from the constant state keeps the null slot instead of filling it.
        assertNull(((MaskedDrawable) state.newDrawable()).getLayers()[1]);
    }

    /**
     * Renders the drawable onto a fresh bitmap of exactly the given bounds.
     */
    static Bitmap drawn(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void savedBitmapIsNamedByItsPixels() {
        Bitmap icon = bitmap(4, Color.RED);
        int[] pixels = new int[16];
        icon.getPixels(pixels, 0, 4, 0, 0, 4, 4);
        Task<String> saved = AppComponents.getInstance(RuntimeEnvironment.getApplication()).getIconLoader()
                .saveBitmap("org.example.iconpack", icon);
        // The save runs in the background, so the looper is run until the task completes.
        waitUntil(saved::isCompleted);
        // The name is the hex of Arrays.hashCode over the 4x4 pixels read above, and the file sits
        // under cacheDir/icons/<package>/ with a .webp suffix.
        assertEquals(Integer.toHexString(Arrays.hashCode(pixels)), saved.getResult());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "icons/org.example.iconpack/" + saved.getResult() + ".webp").isFile());
    }
}
