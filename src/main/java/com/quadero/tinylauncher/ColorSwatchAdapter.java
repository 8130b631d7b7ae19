/*
 * Renders each ColorTag as a plain swatch row for the plain-colour dialog, painting the row's
 * background with the tag's colour resource taken from the option's host activity.
 */
package com.quadero.tinylauncher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.launcher.ColorTag;

class ColorSwatchAdapter extends ArrayAdapter<ColorTag> {
    final PlainColorOption option;

    ColorSwatchAdapter(
            PlainColorOption option, Context context, int resource,
            ColorTag[] colors) {

        super(context, resource, colors);
        this.option = option;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list supplies one and inflates a new theme_item only
        // otherwise.
        View view =
                convertView == null
                        ? LayoutInflater.from(getContext())
                        .inflate(R.layout.theme_item, parent, false)
                        : convertView;
        ColorTag color = getItem(position);
        // Null items are skipped, and the row is returned without being painted.
        if (color != null) {
            view.setBackgroundColor(option.host.getResources().getColor(color.colorRes));
        }
        return view;
    }
}
