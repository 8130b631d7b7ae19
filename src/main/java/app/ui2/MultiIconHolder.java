/*
 * Holds a tile with up to four icon slots in two lines over a shaped background. bindComponents
 * redraws the background only when the icon shape setting differs from the last one drawn, fills
 * one slot per component in order, hides the rest, and hides the second line when two or fewer
 * icons show.
 */
package app.ui2;

import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadero.tinylauncher.LauncherViewUtils;
import com.quadero.tinylauncher.R;

import app.ui.AppComponents;

import icons.IconShape;

import java.util.List;

class MultiIconHolder extends BaseHolder {
    final View container;
    private final ImageView[] icons;
    private final ViewGroup[] lines;
    final TextView badge;

    /**
     * Last shape drawn, null before the first bind.
     */
    private IconShape iconShape;

    MultiIconHolder(View view) {
        super(view);
        container = view.findViewById(R.id.container);
        icons = new ImageView[]{
                view.findViewById(R.id.image0),
                view.findViewById(R.id.image1),
                view.findViewById(R.id.image2),
                view.findViewById(R.id.image3)};
        lines = new ViewGroup[]{
                view.findViewById(R.id.line1),
                view.findViewById(R.id.line2)};
        badge = view.findViewById(R.id.badge);
    }

    void bindComponents(List<ComponentName> components) {
        IconShape shape = IconShape.fromNameOrDefault(
                AppComponents.getInstance(view.getContext()).getStore().getIconShape().get());
        if (shape != iconShape) {
            iconShape = shape;
            ShapeDrawable shapeDrawable = new ShapeDrawable(
                    new PathShape(iconShape.getPath(), 100, 100));
            shapeDrawable.getPaint().setColor(Color.LTGRAY);
            container.setBackground(shapeDrawable);
        }

        int size = components.size();
        // Slots missing from the layout are skipped, and components past the fourth are not shown;
        // e.g. three components fill image0 to image2 and hide image3.
        for (int i = 0; i < icons.length; ++i) {
            ImageView imageView = icons[i];
            if (imageView == null) {
                continue;
            }
            if (i < size) {
                imageView.setVisibility(View.VISIBLE);
                LauncherViewUtils.loadIcon(imageView, components.get(i));
            } else {
                // Clearing the drawable keeps a recycled view from holding a previous tile's icon.
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }
        }
        // E.g. two components hide lines[1], three show it.
        lines[1].setVisibility(size <= 2 ? View.GONE : View.VISIBLE);
    }
}
