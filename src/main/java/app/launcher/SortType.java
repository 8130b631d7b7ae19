/*
 * Lists the ways the home items can be sorted, each with a string resource for its title. The
 * constant's name is the value stored in settings.
 */
package app.launcher;

import com.quadero.tinylauncher.R;

public enum SortType {
    Default(R.string.sort_default),
    Name(R.string.sort_name),
    LastUse(R.string.sort_last_use),
    Freq(R.string.sort_frequency);

    public final int titleRes;

    SortType(int titleRes) {
        this.titleRes = titleRes;
    }
}
