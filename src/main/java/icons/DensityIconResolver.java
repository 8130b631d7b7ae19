package icons;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import logging.Logger;

public class DensityIconResolver implements IconResolver {
    /**
     * The standard ldpi through xxhdpi densities, with 160 as the baseline.
     */
    private static final int[] densities = new int[] { 120, 160, 240, 320, 480 };

    /**
     * Returns the density at which an icon of density-independent size `density` comes closest to
     * desiredSize pixels. Ties keep the lower density. For 144 px with 48 dp, it picks 480.
     */
    private int closestDensity(int desiredSize, int density) {
        int closestDistance = Integer.MAX_VALUE;
        int closestDensity = 160;

        for (int d : densities) {
            int fittedSize = scaleForDensity(d, density, 160);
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
        int guessedSizeDp = Build.VERSION.SDK_INT >= 26 ? 72 : 48;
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
        int mediumSize = scaleForDensity(160, guessedIconSize, guessedBestDensity);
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
        return Build.VERSION.SDK_INT >= 21 ? resources.getDrawableForDensity(resId, density, null) :
                resources.getDrawableForDensity(resId, density);
    }

    private int scaleForDensity(int density, int size, int guessedBestDensity) {
        // Converts size from the density in the third argument to `density`, with integer
        // truncation.
        return size * density / guessedBestDensity;
    }

    @Override
    public Drawable loadDrawable(Resources resources, int resId, int desiredSize) {
        return resolveDrawable(resources, resId, desiredSize);
    }
}
