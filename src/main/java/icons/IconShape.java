/*
 * Mask shapes for icons, each path built lazily once through a memoized supplier: path-data
 * strings drawn in a 100x100 box, a rounded square, or the platform adaptive-icon mask. The list
 * offered to callers holds System only from API 26 on. Its first entry is the default: System
 * there, Squircle below.
 */
package icons;

import android.annotation.SuppressLint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.os.Build;

import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.base.Enums;
import com.google.common.base.Suppliers;
import com.google.common.base.Supplier;

public enum IconShape {
    System(() -> systemMaskPath()),
    Squircle("M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"),
    Circle("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"),
    Teardrop("M50,0A50,50,0,0 1 100,50 L100,85 A15,15,0,0 1 85,100 L50,100 A50,50,0,0 1 50,0z"),
    Square(() -> roundedSquarePath());

    private final Supplier<Path> pathFactory;

    private static final List<IconShape> shapes = new ArrayList<>();

    static {
        final IconShape[] shapeArray = values();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) shapes.add(System);
        // Index 0 is skipped because System, declared first, was added above only where available.
        shapes.addAll(Arrays.asList(shapeArray).subList(1, shapeArray.length));
    }

    @SuppressLint("RestrictedApi")
    IconShape(String pathData) {
        this(() -> pathFromData(pathData));
    }

    IconShape(final Supplier<Path> pathFactory) {
        this.pathFactory = Suppliers.memoize(pathFactory);
    }

    public static IconShape fromNameOrDefault(String name) {
        // An unknown, null or unavailable shape name falls back to the default.
        IconShape shape = name == null ? null : Enums.getIfPresent(IconShape.class, name).orNull();
        // contains also rejects System below API 26, since it is missing from the list there.
        return getShapes().contains(shape) ? shape : getDefault();
    }

    public static IconShape getDefault() {
        return getShapes().get(0);
    }

    public static List<IconShape> getShapes() {
        return shapes;
    }

    private static Path pathFromData(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }

    /**
     * Calling getPath on System below API 26 reaches this and throws IllegalStateException.
     */
    private static Path systemMaskPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new AdaptiveIconDrawable(null, null).getIconMask();
        } else {
            throw new IllegalStateException("Wtf");
        }
    }

    private static Path roundedSquarePath() {
        Path path = new Path();
        // Uses the same 0..100 coordinates as the path data, with corner radius 10.
        path.addRoundRect(new RectF(0, 0, 100, 100), 10, 10, Path.Direction.CW);
        return path;
    }

    public Path getPath() {
        return pathFactory.get();
    }
}
