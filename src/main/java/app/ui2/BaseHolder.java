/*
 * Holds an item's root view and its label view, found once by id; the label is null if the layout
 * lacks it.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import com.quadero.tinylauncher.R;

public class BaseHolder {
    public final View view;
    public final TextView label;

    BaseHolder(View view) {
        this.view = view;
        label = view.findViewById(R.id.label);
    }
}
