/*
 * Reads a bitmap at an evenly spaced grid of points and derives colour facts from that sample.
 * sample builds a square PixelGrid in row-major order; dominantColor uses a 7x7 grid to spot a
 * single-colour bitmap, and histogram counts colours in a grid's outer rings, folding nearly
 * transparent pixels into key 0.
 */
package icons;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;

public class DominantColors {
    private static final int ALPHA_THRESHOLD = 63;

    /**
     * Returns the shared colour as an unsigned ARGB value when all 49 samples match the first. It
     * returns -1 when any sample is fully transparent or differs. The long result keeps opaque
     * colours, which are negative as int, apart from -1.
     */
    static long dominantColor(Bitmap bitmap) {
        PixelGrid pixelGrid = sample(bitmap, 7);

        int[] visitedPixels = pixelGrid.pixels;
        int anchor = -1;
        for (int i = 0; i < visitedPixels.length; i++) {
            final int pixel = visitedPixels[i];
            if (Color.alpha(pixel) == 0) {
                return -1;
            } else {
                if (anchor == -1) {
                    anchor = i;
                } else {
                    final int anchorPixel = visitedPixels[anchor];
                    if (anchorPixel != pixel) return -1;
                }
            }
        }

        return anchor != -1 ? (0xffffffffL & visitedPixels[anchor]) : -1;
    }

    static PixelGrid sample(Bitmap bitmap, int size) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        final int last = size - 1;
        final int[] xPositions = new int[size];
        final int[] yPositions = new int[size];

        // Positions include both edges: width 100 with size 7 gives x = 0, 16, 33, 50, 66, 83, 99,
        // the last forced to width - 1 so it stays inside the bitmap.
        for (int i = 0; i < size; i++) {
            xPositions[i] = i == last ? width - 1 : width * i / last;
        }
        for (int i = 0; i < size; i++) {
            yPositions[i] = i == last ? height - 1 : height * i / last;
        }

        final int totalPixels = size * size;
        final int[] pixels = new int[totalPixels];

        int j = 0;
        for (int i = 0; i < size; i++) {
            int y = yPositions[i];
            for (int k = 0; k < size; k++) {
                pixels[j++] = bitmap.getPixel(xPositions[k], y);
            }
        }

        return new PixelGrid(size, pixels);
    }

    static SparseIntArray histogram(PixelGrid grid, int maxDepth) {
        SparseIntArray histogram = new SparseIntArray();
        for (int y = 0; y < grid.size; y++) {
            for (int x = 0; x < grid.size; x++) {
                // With size 10 and maxDepth 3, rings 0 to 2 are counted: 84 of the 100 samples,
                // leaving out the inner 4x4.
                int depth = grid.ringDepth(x, y);
                if (depth >= maxDepth) continue; // only examine outer pixels
                int pixel = grid.pixelAt(x, y);

                // Transparent pixels are grouped together, and we consider any opacity below
                // ALPHA_THRESHOLD to be fully transparent. Every other pixel is treated as
                // fully opaque.
                pixel = Color.alpha(pixel) < ALPHA_THRESHOLD ? 0 : pixel | 0xff000000;

                // Because alpha was forced to 0xff, no opaque colour, not even black, lands on the
                // transparent key 0.
                int count = histogram.get(pixel, 0);
                histogram.put(pixel, count + 1);
            }
        }
        return histogram;
    }

    static class PixelGrid {
        final int size;
        final int[] pixels;

        public PixelGrid(int size, int[] pixels) {
            this.size = size;
            this.pixels = pixels;
        }

        private static int edgeDistance(int index, int size) {
            return Math.min(index, size - 1 - index);
        }

        /**
         * Distance to the nearest edge on either axis: in a 10-wide grid, (0, 5) is 0 and (4, 5)
         * is 4.
         */
        public int ringDepth(int x, int y) {
            final int xd = edgeDistance(x, size);
            final int yd = edgeDistance(y, size);
            return Math.min(xd, yd);
        }

        public int pixelAt(int x, int y) {
            return pixels[y * size + x];
        }
    }
}
