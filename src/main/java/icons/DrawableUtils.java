/*
 * Prepares icon drawables for display and estimates their memory. fitDrawable shrinks or crops
 * bitmaps and turns an adaptive icon's layers into a MaskedDrawable, calling itself again for
 * bitmap layers. withBackground, when supportsAdaptive allows, gives a bitmap a backing colour
 * picked from DominantColors samples and masks it to an IconShape. flatten exposes a drawable's
 * direct children so estimateMemory can total a whole drawable tree recursively.
 */
package icons;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.Locale;

public class DrawableUtils {

    /**
     * width is the target size for halving and for adaptive layers; height matters only for
     * cropping. Drawables other than bitmaps and adaptive icons come back unchanged.
     */
    public static Drawable fitDrawable(Drawable d, int width, int height, boolean crop, IconShape shape) {
        int size = width;
        if (d instanceof BitmapDrawable) {
            // Resize the icon
            BitmapDrawable bd = (BitmapDrawable) d;
            Bitmap bmp = bd.getBitmap();

            /* Check if this is a single-color bitmap; if so, a ColorDrawable of that color is
               enough. */
            long color = DominantColors.dominantColor(bmp);
            // dominantColor returns -1 unless the samples share one colour, so only single-colour
            // bitmaps become a ColorDrawable.
            if (color >= 0) {
                return new ColorDrawable((int) color);
            }

            int sWidth = bmp.getWidth();
            int sHeight = bmp.getHeight();
            int dWidth = sWidth;
            int dHeight = sHeight;

            // Halves only while both halves stay at least width, so the result never drops below
            // the target: 192x192 with width 48 goes to 96, then 48, and stops.
            while (dWidth / 2 >= width && dHeight / 2 >= width) {
                dWidth /= 2;
                dHeight /= 2;
            }

            boolean scale = dWidth != sWidth;

            // Cropping is skipped when the target is square.
            if (!crop || width == height) crop = false;

            if (scale || crop) {
                Matrix matrix = new Matrix();

                // Downscale
                if (scale) {
                    float scaleFactor = (float) dWidth / (float) sWidth;
                    matrix.setScale(scaleFactor, scaleFactor);
                }

                // Crop the centre of the icon by the ratio height / width
                int cx = sWidth;
                int cy = sHeight;
                int ox = 0;
                int oy = 0;
                if (crop) {
                    // Both source sides are cut by height / width and the window is centred: a
                    // 200x200 source with width 100 and height 80 keeps 160x160 from offset (20,
                    // 20).
                    cx = sWidth * height / width;
                    cy = height * sHeight / width;
                    ox = (sWidth - cx) / 2;
                    oy = (sHeight - cy) / 2;
                }

                // createBitmap cuts the window first, then applies the downscale matrix to it,
                // with filtering.
                bmp = Bitmap.createBitmap(bmp, ox, oy, cx, cy, matrix, true);
                d = new BitmapDrawable(null, bmp);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) d;
            int targetSize = Math.max(adaptive.getIntrinsicWidth(), adaptive.getIntrinsicHeight());
            Drawable[] layers = new Drawable[2];
            float[] scales = new float[2];

            int actualCount = 0;
            Drawable[] raw = new Drawable[] { adaptive.getBackground(), adaptive.getForeground() };
            for (int i = 0; i < 2; i++) {
                Drawable child = raw[i];
                if (child != null) {
                    int childSize = Math.max(child.getIntrinsicWidth(), child.getIntrinsicHeight());
                    float scale = 1.0f;
                    // A layer or icon without an intrinsic size keeps scale 1 and is used as is.
                    if (childSize > 0 && targetSize > 0) {
                        // childScale compares the layer to the whole icon: a 216 px layer against
                        // a 108 px icon gives 2.
                        float childScale = (float) childSize / (float) targetSize;
                        if (child instanceof BitmapDrawable) {
                            // preserve the highest resolution possible for bitmap layers
                            int fitSize = childSize > targetSize ? (int) (size * childScale) : size;
                            child = fitDrawable(child, fitSize, size, true, shape);
                        } else {
                            scale = childScale;
                        }
                    }
                    layers[actualCount] = child;
                    scales[actualCount] = scale;
                    actualCount++;
                }
            }

            // Null background or foreground layers are dropped; with both null the arrays are
            // empty and the MaskedDrawable constructor throws IllegalArgumentException.
            if (actualCount < layers.length) {
                layers = Arrays.copyOf(layers, actualCount);
                scales = Arrays.copyOf(scales, actualCount);
            }

            d = new MaskedDrawable(layers, scales, shape);
        }

        return d;
    }

    /**
     * Returns only direct children, or an empty array for types not matched below. A
     * DrawableContainer whose state is not a DrawableContainerState yields its current drawable,
     * unless that is the container itself.
     */
    public static Drawable[] flatten(Drawable d) {
        Drawable[] layers = new Drawable[0];
        if (d instanceof DrawableContainer) {
            Drawable.ConstantState state = d.getConstantState();
            if (state instanceof DrawableContainer.DrawableContainerState) {
                layers = ((DrawableContainer.DrawableContainerState) state).getChildren();
            }
            else {
                Drawable current = d.getCurrent();
                if (current != d) {
                    layers = new Drawable[] { current };
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && d instanceof DrawableWrapper) {
            layers = new Drawable[] { ((DrawableWrapper) d).getDrawable() };
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            layers = new Drawable[ld.getNumberOfLayers()];
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                layers[i] = ld.getDrawable(i);
            }
        } else if (d instanceof MaskedDrawable) {
            layers = ((MaskedDrawable) d).getLayers();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable ad = (AdaptiveIconDrawable) d;
            layers = new Drawable[] { ad.getBackground(), ad.getForeground() };
        }

        return layers;
    }

    /**
     * Recursively adds 1024 bytes per drawable plus each bitmap's pixel buffer: a 48x48 ARGB_8888
     * bitmap drawable counts 1024 + 192 * 48 = 10240. Null children add nothing, so null slots
     * from flatten need no filtering.
     */
    public static int estimateMemory(Drawable d) {
        if (d == null) return 0;

        int bytes = 0;

        Drawable[] layers = flatten(d);
        for (Drawable layer : layers) {
            bytes += estimateMemory(layer);
        }

        // fixed overhead per drawable
        bytes += 1024;
        if (d instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            bytes += bmp.getRowBytes() * bmp.getHeight();
        }

        return bytes;
    }

    /**
     * Returns -1 for null, the value Drawable uses for no intrinsic size.
     */
    public static int safeIntrinsicHeight(Drawable d) {
        return d != null ? d.getIntrinsicHeight() : -1;
    }

    /**
     * Only bitmaps are changed, and only when supportsAdaptive is true; other drawables come back
     * as given.
     */
    public static Drawable withBackground(Drawable d, IconShape shape) {
        if (!supportsAdaptive()) {
            return d;
        }

        if (d instanceof BitmapDrawable) {
            final BitmapDrawable bd = (BitmapDrawable) d;
            final DominantColors.PixelGrid pixelGrid = DominantColors.sample(bd.getBitmap(), 10);

            // are there any transparent outer pixels?
            int depth = 3; // up to 3 pixels deep from the edge
            // Only the three outer rings of the 10x10 sample are looked at here; key 0 counts the
            // nearly transparent ones.
            SparseIntArray histogram = DominantColors.histogram(pixelGrid, depth);
            int backgroundColor = 0;

            final int transparent = histogram.get(0, 0);
            if (transparent == 0) {
                // nope: by itself, this is already a fully-opaque bitmap
                return new MaskedDrawable(new Drawable[] { bd }, new float[] { 1.0f }, shape);
            } else {
                histogram.delete(0);
                // With at most one opaque edge colour, the whole grid is checked. No opaque sample
                // at all returns the bitmap as is. Exactly one opaque colour picks black when its
                // HSV value is above 0.75, else white. Two or more fall through to the edge vote
                // below.
                if (histogram.size() <= 1) {
                    // maybe this is actually a simplish background bitmap
                    SparseIntArray fullHistogram = DominantColors.histogram(pixelGrid, 10);
                    fullHistogram.delete(0);

                    if (fullHistogram.size() < 1) return d;

                    if (fullHistogram.size() == 1) {
                        int edgeColor = fullHistogram.keyAt(0);
                        float[] hsv = new float[3];
                        Color.colorToHSV(edgeColor, hsv);
                        backgroundColor = hsv[2] > 0.75f ? Color.BLACK : Color.WHITE;
                    }
                }
            }

            // The most frequent opaque edge colour wins, the first key in the array's order on
            // ties. With no opaque edge sample the loop finds nothing and -1 is used, which as
            // ARGB is opaque white.
            if (backgroundColor == 0) {
                // choose the most dominant color to use for the background
                int maxCount = -1;
                int dominantColor = -1;
                for (int i = 0; i < histogram.size(); i++) {
                    int color = histogram.keyAt(i);
                    if (color == 0) continue;

                    int count = histogram.valueAt(i);
                    if (count > maxCount) {
                        maxCount = count;
                        dominantColor = color;
                    }
                }
                backgroundColor = dominantColor;
            }

            return new MaskedDrawable(new Drawable[] { new ColorDrawable(backgroundColor), bd }, new float[]{ 1f, 1f }, shape);
        }

        return d;
    }

    private static Boolean adaptiveSupported = null;
    /**
     * Computed once and cached under the class lock: true only from API 26 on and when the
     * manufacturer string lacks the lowercase name checked below.
     */
    public static synchronized boolean supportsAdaptive() {
        if (adaptiveSupported == null) {
            String manufacturer = Build.MANUFACTURER;
            adaptiveSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    (manufacturer == null || !manufacturer.toLowerCase(Locale.US).contains("huawei"));
        }

        return adaptiveSupported;
    }

    /**
     * Returns -1 for null, matching the no-intrinsic-size value.
     */
    public static int safeIntrinsicWidth(Drawable d) {
        return d != null ? d.getIntrinsicWidth() : -1;
    }
}
