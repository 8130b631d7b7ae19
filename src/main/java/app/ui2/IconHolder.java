/*
 * Adds the icon and badge views to the base holder; either is null if the layout lacks that id.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadero.tinylauncher.R;

class IconHolder extends BaseHolder {
    final ImageView icon;
    final TextView badge;

    IconHolder(View view) {
        super(view);
        icon = view.findViewById(R.id.icon);
        badge = view.findViewById(R.id.badge);
    }
}
