/*
 * Contract for loading a resource drawable suited to a requested pixel size.
 */
package icons;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public interface IconResolver {
    Drawable loadDrawable(Resources resources, int resId, int desiredSize);
}
