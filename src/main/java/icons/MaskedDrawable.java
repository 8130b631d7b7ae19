/*
 * Draws a stack of layers clipped to a shape path defined in 100x100 units and scaled to the
 * largest square centred in the bounds. onBoundsChange must run before draw, since it scales the
 * path and lays out the children. When the first layer is a colour, a bitmap or null, each layer
 * is painted into the path on its own. Otherwise all layers are rendered once into an offscreen
 * bitmap that then fills the path through a shader. getConstantState lets the framework clone it
 * from the layers' states.
 */
package icons;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class MaskedDrawable extends Drawable {
    /**
     * One matrix shared by every ScalingBitmapShader and reset before each use in fitToSize.
     */
    private static final Matrix scratchMatrix = new Matrix();
    private final boolean rasterize;

    private final float[] scales;
    private final Drawable[] layers;

    /**
     * One paint and one shader slot per layer, or a single slot when rasterizing; both are filled
     * lazily.
     */
    private final Paint[] paints;
    private final ScalingBitmapShader[] shaders;

    /**
     * basePath is in 100x100 units; drawPath is scaled to the square at the origin, matching the
     * translated canvas in draw; scaledPath is also offset to the square's position.
     */
    private final Path basePath;
    private final Path scaledPath;
    private final Path drawPath;

    private Rect tempRect;
    private final Matrix transform;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private MaskedDrawableState constantStateCache;

    public MaskedDrawable(Drawable[] layers, float[] scales, IconShape shape) {
        this(layers, scales, shape.getPath());
    }

    public MaskedDrawable(Drawable[] layers, float[] scales, Path path) {
        // scales must be at least as long as layers, since both are indexed together.
        if (layers.length == 0) {
            throw new IllegalArgumentException();
        }

        basePath = path;
        scaledPath = new Path(path);
        drawPath = new Path(scaledPath);
        transform = new Matrix();

        this.layers = layers;
        this.scales = scales;

        // we can draw each part separately (using bitmap shaders to scale), or we can draw the
        // result of rendering all the layers. the latter option is easier, but incurs extra
        // memory and cpu usage, so we only do it when the base layer is neither a plain color
        // nor a bitmap, forcing rendering of the entire bitmap.
        final Drawable base = layers[0];
        rasterize = !isSimple(base);

        final int paintCount = rasterize ? 1 : layers.length;
        paints = new Paint[paintCount];
        shaders = new ScalingBitmapShader[paintCount];
    }

    /**
     * Returns the shared tempRect, so the next call overwrites it. Coordinates start at 0, not at
     * bounds.left: bounds of 120x80 give (20, 0, 100, 80).
     */
    private Rect squareBounds(Rect bounds) {
        if (tempRect == null) tempRect = new Rect();

        int width = bounds.width();
        int height = bounds.height();
        if (width > height) {
            int offset = (width - height) / 2;
            tempRect.set(offset, 0, offset + height, height);
        } else {
            int offset = (height - width) / 2;
            tempRect.set(0, offset, width, offset + width);
        }

        return tempRect;
    }

    private void appendDescription(StringBuilder sb, int index) {
        Drawable layer = layers[index];
        float scale = scales[index];

        String name;
        if (layer instanceof ColorDrawable) {
            sb.append("#");
            name = Integer.toHexString(((ColorDrawable) layer).getColor() & 0xffffff);
            sb.append(name);
        } else if (layer instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) layer).getBitmap();
            sb.append("BMP");
            sb.append(bmp.getWidth());
            sb.append("x");
            sb.append(bmp.getHeight());
        } else {
            name = layer == null ? "null" : layer.getClass().getSimpleName();
            int ix = name.indexOf("Drawable");
            if (ix >= 0) name = name.substring(0, ix);
            sb.append(name);
        }

        if (scale != 1.0f) {
            sb.append(String.format(Locale.US, "@%.1f", scale));
        }
    }

    private Paint paintAt(int index) {
        if (paints[index] == null) paints[index] = new Paint(Paint.ANTI_ALIAS_FLAG);
        return paints[index];
    }

    /**
     * A new shader is built only when the slot is empty or holds a different bitmap instance, so a
     * resized maskBitmap also gets a new shader.
     */
    private ScalingBitmapShader shaderAt(int index, Bitmap bmp) {
        if (shaders[index] == null || shaders[index].bitmap != bmp) {
            shaders[index] = new ScalingBitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        return shaders[index];
    }

    /**
     * Null counts as simple, so a missing base layer does not force rasterizing.
     */
    public static boolean isSimple(Drawable layer) {
        return layer == null
                || layer instanceof ColorDrawable
                || layer instanceof BitmapDrawable;
    }

    private void layoutChildren(Rect bounds) {
        int cx = bounds.width() / 2;
        int cy = bounds.height() / 2;

        for (int i = 0, n = layers.length; i < n; i++) {
            Drawable layer = layers[i];
            if (layer == null) continue;

            // Relative to the square, since draw translates the canvas to it.
            Rect childBounds = new Rect(0, 0, bounds.width(), bounds.height());
            // Every scale other than 1 is treated alike: half-sides of size * 3/4 make the child
            // 1.5 times the square, overhanging it by a quarter per side. A 96 px square gives
            // (-24, -24, 120, 120).
            if (scales[i] != 1.0f) {
                final float scale = 4f / 3f;
                int sw = (int) (bounds.width() / scale);
                int sh = (int) (bounds.height() / scale);
                childBounds = new Rect(cx - sw, cy - sh, cx + sw, cy + sh);
            }

            layer.setBounds(childBounds);
        }
    }

    /**
     * Maps the 100-unit path onto the square: a 96 px square scales by 0.96.
     */
    private void updateTransform(Rect bounds) {
        transform.setScale(bounds.width() / 100f, bounds.height() / 100f);
        basePath.transform(transform, drawPath);

        transform.postTranslate(bounds.left, bounds.top);
        basePath.transform(transform, scaledPath);
    }

    public Drawable[] getLayers() {
        return layers;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = squareBounds(getBounds());
        // With no bounds set, or empty ones, nothing is drawn.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;

        int saved = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        if (rasterize) {
            // The offscreen bitmap is rendered only when created or resized, so later changes
            // inside the layers show only once the square's size changes. It matches the square,
            // so its shader needs no fitting.
            if (maskBitmap == null
                    || maskBitmap.getWidth() != bounds.width()
                    || maskBitmap.getHeight() != bounds.height()) {
                maskBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                if (maskCanvas == null) {
                    maskCanvas = new Canvas(maskBitmap);
                } else {
                    maskCanvas.setBitmap(maskBitmap);
                }

                for (Drawable layer : layers) {
                    if (layer != null) layer.draw(maskCanvas);
                }
            }

            ScalingBitmapShader shader = shaderAt(0, maskBitmap);
            Paint paint = paintAt(0);
            paint.setShader(shader);
            canvas.drawPath(drawPath, paint);
        } else {
            for (int i = 0, n = layers.length; i < n; i++) {
                Drawable layer = layers[i];
                if (layer == null) continue;

                // A layer that is neither colour nor bitmap is drawn within its own bounds,
                // without the path clip.
                if (!isSimple(layer)) {
                    layer.draw(canvas);
                    continue;
                }

                Paint paint = paintAt(i);

                if (layer instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable) layer).getBitmap();
                    ScalingBitmapShader shader = shaderAt(i, bitmap);
                    // The bitmap is stretched to the square whatever its own size; the layer's
                    // bounds play no part here.
                    shader.fitToSize(bounds.width(), bounds.height());
                    paint.setShader(shader);
                } else if (layer instanceof ColorDrawable) {
                    paint.setColor(((ColorDrawable) layer).getColor());
                }

                // Every simple layer fills the same path, so later layers cover earlier ones
                // inside the shape.
                canvas.drawPath(drawPath, paint);
            }
        }

        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        // won't implement
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // won't implement
    }

    @Override
    public int getOpacity() {
        // Pixels outside the shape path are left untouched, so the result is never reported
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Both calls get the shared tempRect and neither calls squareBounds, so it stays valid
        // while they run.
        Rect sq = squareBounds(bounds);
        updateTransform(sq);
        layoutChildren(sq);
    }

    @Override
    public MaskedDrawableState getConstantState() {
        // If any layer has no constant state, null is returned and nothing is cached, so the check
        // repeats on the next call. A null layer stays null in every copy.
        if (constantStateCache == null) {
            ConstantState[] states = new ConstantState[layers.length];
            for (int i = 0, n = layers.length; i < n; i++) {
                if (layers[i] == null) continue;
                ConstantState state = layers[i].getConstantState();
                if (state == null) return null;
                states[i] = state;
            }

            // The cached state holds this drawable's scales array and base path directly; each
            // copy rebuilds its layers from their own states.
            constantStateCache = new MaskedDrawableState(states, scales, basePath);
        }

        return constantStateCache;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Layers are joined with '/', as in #ffffff/BMP96x96.
        for (int i = 0, n = layers.length; i < n; i++) {
            if (sb.length() > 0) sb.append("/");
            appendDescription(sb, i);
        }

        return sb.toString();
    }

    /**
     * A BitmapShader that remembers its bitmap, so shaderAt can tell when it changes, and the size
     * its local matrix was last fitted to.
     */
    static class ScalingBitmapShader extends BitmapShader {
        final Bitmap bitmap;
        int fittedWidth;
        int fittedHeight;

        public ScalingBitmapShader(Bitmap bitmap, TileMode tileX, TileMode tileY) {
            super(bitmap, tileX, tileY);
            this.bitmap = bitmap;
            this.fittedWidth = bitmap.getWidth();
            this.fittedHeight = bitmap.getHeight();
        }

        /**
         * Compares against the size last fitted to, at first the bitmap's own. When they already
         * match, the local matrix is left untouched. A 192px bitmap fitted to 96 gets a scale of
         * 0.5.
         */
        void fitToSize(int width, int height) {
            if (fittedWidth == width && fittedHeight == height) return;

            final float sx = (float) width / (float) bitmap.getWidth();
            final float sy = (float) height / (float) bitmap.getHeight();
            scratchMatrix.reset();
            scratchMatrix.setScale(sx, sy);
            setLocalMatrix(scratchMatrix);
            fittedWidth = width;
            fittedHeight = height;
        }
    }

    static class MaskedDrawableState extends ConstantState {
        final Path path;
        final ConstantState[] states;
        final float[] scales;

        public MaskedDrawableState(ConstantState[] states, float[] scales, Path path) {
            this.states = states;
            this.scales = scales;
            this.path = path;
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        @Override
        public Drawable newDrawable() {
            // Each copy gets its own paints, shaders and offscreen bitmap, and needs its bounds
            // set before it draws.
            final Drawable[] layers = new Drawable[states.length];
            for (int i = 0, n = states.length; i < n; i++) {
                layers[i] = states[i] == null ? null : states[i].newDrawable();
            }
            return new MaskedDrawable(layers, scales, path);
        }
    }
}
