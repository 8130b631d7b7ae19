package icons;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import logging.Logger;

public class DensityIconResolver implements IconResolver {
    /**
     * The standard ldpi through xxhdpi densities, with 160 as the baseline.
     */
    private static final int[] densities = new int[] {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH };

    /**
     * Returns the density at which an icon of density-independent size `sizeDp` comes closest to
     * desiredSize pixels. Ties keep the lower density. For 144 px with 48 dp, it picks 480.
     */
    private int closestDensity(int desiredSize, int sizeDp) {
        int closestDistance = Integer.MAX_VALUE;
        int closestDensity = DisplayMetrics.DENSITY_DEFAULT;

        for (int d : densities) {
            int fittedSize = scaleForDensity(d, sizeDp, DisplayMetrics.DENSITY_DEFAULT);
            int distance = Math.abs(desiredSize - fittedSize);
            if (distance < closestDistance) {
                closestDensity = d;
                closestDistance = distance;
            }
        }

        return closestDensity;
    }

    private Drawable resolveDrawable(Resources resources, int resId, int desiredSize) {
        // This first guess of the icon size in dp is refined once the drawable's real size is
        // known.
        int guessedSizeDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 72 : 48;
        int guessedBestDensity = closestDensity(desiredSize, guessedSizeDp);

        Drawable originalDrawable = getDrawableForDensity(resources, resId, guessedBestDensity);

        int guessedIconSize = originalDrawable.getIntrinsicWidth(); // assume that the drawable is square
        // A drawable with no intrinsic size cannot be measured, so the first guess is kept.
        if (guessedIconSize <= 0) {
            return originalDrawable;
        }

        // now, let's simulate how large the icon would be on the closest mdpi device, and using that
        // estimation, determine which is the best density we should actually use instead of the one
        // we have just obtained
        int mediumSize = scaleForDensity(DisplayMetrics.DENSITY_MEDIUM, guessedIconSize, guessedBestDensity);
        int bestDensity = closestDensity(desiredSize, mediumSize);

        Logger.debug("type=%s, expectedSize=%dpx, guessedSizeDp=%ddp, guessedBestDensity=%ddpi, guessedIconSize=%dpx, mediumSize=%dpx, bestDensity=%ddpi",
                originalDrawable.getClass().getSimpleName(), desiredSize, guessedSizeDp, guessedBestDensity, guessedIconSize, mediumSize, bestDensity);

        // The resource is loaded again only when the better density differs and the first result
        // is not already larger than desired.
        if (bestDensity != guessedBestDensity && guessedIconSize <= desiredSize) {
            originalDrawable = getDrawableForDensity(resources, resId, bestDensity);
        }

        return originalDrawable;
    }

    private static Drawable getDrawableForDensity(Resources resources, int resId, int density) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? resources.getDrawableForDensity(resId, density, null) :
                resources.getDrawableForDensity(resId, density);
    }

    private int scaleForDensity(int density, int size, int fromDensity) {
        // Converts size from fromDensity to `density`, with integer truncation.
        return size * density / fromDensity;
    }

    @Override
    public Drawable loadDrawable(Resources resources, int resId, int desiredSize) {
        return resolveDrawable(resources, resId, desiredSize);
    }
}
